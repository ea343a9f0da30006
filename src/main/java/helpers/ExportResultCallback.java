package helpers;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import ru.ralbefen.bending.kfactor;

/**
 * Answer of the "create document" picker on the k-factor screen. Cases 0, 1 and 2 write the
 * picked document as RTF, CSV and TXT (writeExport modes 1, 2 and 3); a cancelled picker writes
 * nothing.
 */
public class ExportResultCallback implements ActivityResultCallback<ActivityResult> {

    public final kfactor activity;

    public final int mode;

    public ExportResultCallback(kfactor activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if ((result.getResultCode() != Activity.RESULT_OK) || (data == null)) {
            return;
        }
        switch (mode) {
            case 0:
                activity.writeExport(data.getData(), 1);
                break;
            case 1:
                activity.writeExport(data.getData(), 2);
                break;
            case 2:
                activity.writeExport(data.getData(), 3);
                break;
            default:
                break;
        }
    }
}
