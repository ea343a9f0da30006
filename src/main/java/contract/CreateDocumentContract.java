package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Launches the given "create document" intent as it is and returns the picked document's Uri, or
 * null when the picker is cancelled.
 */
public class CreateDocumentContract extends ActivityResultContract<Intent, Uri> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if ((resultCode != Activity.RESULT_OK) || (intent == null)) {
            return null;
        }
        return intent.getData();
    }
}
