/*
 * Receives a value from a WebView callback and, unless it is the string "true", shows an exit
 * confirmation whose positive button finishes the activity through DialogClickListener kind 3.
 */
package app.update;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import com.fendalin.app.MainActivity;

public final class ExitConfirmCallback implements ValueCallback { 
	public final MainActivity activity;

	public ExitConfirmCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceiveValue(Object allowed) {
		if ("true".equals(allowed)) {
			// Any other value, null included, shows the dialog; its negative button only closes
			// it.
			return;
		}
		new AlertDialog.Builder(activity).setTitle("Çıkmak istediğinizden emin misiniz?")
				.setNegativeButton("Vazgeç", null)
				.setPositiveButton("Evet, çık", new DialogClickListener(3, activity))
				.show();
	}
}
