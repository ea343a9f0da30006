package helpers;

import android.view.View;
import android.widget.PopupMenu;

import ru.ralbefen.bending.R;
import ru.ralbefen.bending.kfactor;

/**
 * Click listener of the k-factor screen's export button (case 9): the same TXT, CSV, RTF popup
 * as the main screen's, each item opening the "create document" picker of its mode.
 */
public class ExportButtonListener implements View.OnClickListener {

    public final int mode;

    public final kfactor activity;

    public ExportButtonListener(int mode, kfactor activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (mode != 9) {
            return;
        }
        PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.result_menu);
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.txt) {
                activity.launchCreateDocument(3);
                return true;
            } else if (itemId == R.id.xls) {
                activity.launchCreateDocument(2);
                return true;
            } else if (itemId == R.id.rtf) {
                activity.launchCreateDocument(1);
                return true;
            }
            return false;
        });
        popup.show();
    }
}
