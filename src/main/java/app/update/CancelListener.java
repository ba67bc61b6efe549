/*
 * Ends the update flow through cancel when a dialog is dismissed without a button; every kind
 * value leads to the same call.
 */
package app.update;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
	public final int kind;
	public final UpdateManager updater;

	public CancelListener(UpdateManager updater, int kind) {
		this.kind = kind;
		this.updater = updater;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		switch (this.kind) { 
			case 0:
			default:
				updater.cancel();
				break;
		}
	}
}
