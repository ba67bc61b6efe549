/*
 * Handles dialog button presses, chosen by kind. Kind 0 opens the unknown-sources settings screen
 * for this package, kind 1 cancels the update, and any other kind closes the activity's task.
 * Kinds 0 and 1 expect an ApkUpdater target; the others expect a MainActivity.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fendalin.app.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object outer = this.target;
        switch (this.kind) {
            case 0:
                ApkUpdater updater = (ApkUpdater) outer;
                MainActivity context = updater.activity;
                try {
                    Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName()));
                    // Request code 41 reports back to the activity; if the settings screen cannot
                    // be started, the update is cancelled instead.
                    context.startActivityForResult(intent, 41);
                } catch (Exception e) {
                    updater.cancel();
                }
                return;
            case 1:
                ((ApkUpdater) outer).cancel();
                return;
            default:
                ((MainActivity) outer).finishAndRemoveTask();
                return;
        }
    }
}
