/*
 * Cancels the update when its dialog is dismissed without pressing a button, for example with the
 * back key.
 */
package app.bridge;

import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final ApkUpdater updater;

    public UpdateCancelListener(ApkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        updater.cancel();
    }
}
