package handlers;

import android.text.Editable;
import android.text.TextWatcher;

import ru.ralbefen.bending.MainActivity;

/**
 * Main screen's text watcher. Case 0 (thickness and radius) looks the k-factor up in the table;
 * case 1 (k-factor) and case 2 (legs A–E) recalculate the results.
 */
public class InputWatcher implements TextWatcher {

    public final MainActivity activity;

    public final int mode;

    public InputWatcher(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 0:
                activity.lookupKFactor();
                break;
            case 1:
            case 2:
                activity.calculate();
                break;
            default:
                break;
        }
    }
}
