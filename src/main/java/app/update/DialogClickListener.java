/*
 * Handles dialog button presses for the update flow and the exit prompt, choosing the action by
 * kind and casting target to the matching type. Kinds 0 and 2 end the update flow through cancel.
 * Kind 1 opens the per-app setting for installing unknown apps. Any other kind finishes the
 * activity and removes its task.
 */
package app.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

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
		switch (this.kind) { 
			case 0:
				UpdateManager updater = (UpdateManager)this.target;
				updater.cancel();
				return;
			case 1:
				// Open the "install unknown apps" settings for this app
				updater = (UpdateManager)this.target;
				Activity activity = updater.activity;
				try {
					Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
					// The result returns under REQUEST_INSTALL_SETTINGS; if no activity handles
					// the intent, the flow is cancelled instead.
					activity.startActivityForResult(i, UpdateManager.REQUEST_INSTALL_SETTINGS);
				} catch (Exception e) {
					updater.cancel();
				}
				return;
			case 2:
				updater = (UpdateManager)this.target;
				updater.cancel();
				return;
			default:
				// For this kind, target must be a MainActivity, as ExitConfirmCallback passes with
				// kind 3.
				activity = (MainActivity)this.target;
				activity.finishAndRemoveTask();
				return;
		}
	}
}
