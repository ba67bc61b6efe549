/*
 * A click handler chosen by kind: 5 cancels the UpdateManager (the overlay's cancel button), and 6
 * runs the Runnable it was given (the player's top-bar buttons).
 */
package widgets;

import android.view.View;

import app.update.UpdateManager;

public final class CancelClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;

	public CancelClickListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
		switch (kind) {
			case 5:
				((UpdateManager) target).cancel();
				return;
			default:
				((Runnable) target).run();
				return;
		}
	}
}
