/*
 * Takes a string result from a WebView evaluation and, unless it is exactly "true", shows an exit
 * confirmation dialog.
 */
package app.bridge;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import com.fendalin.app.MainActivity;

public final class ExitPromptCallback implements ValueCallback {
    public final MainActivity activity;

    public ExitPromptCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        MainActivity activity = this.activity;
        // A null result also shows the dialog. The positive button passes kind 3 and the activity
        // to the app.update listener, and the negative button only closes the dialog.
        if (!"true".equals(result)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Çıkmak istediğinizden emin misiniz?")
                    .setNegativeButton("Vazgeç", null)
                    .setPositiveButton("Evet, çık", new app.update.DialogClickListener(3, activity))
                    .show();
        }
    }
}
