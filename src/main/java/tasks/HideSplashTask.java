/*
 * Kind 4 hides the launch splash, which is the theme's window background, by clearing that
 * background once the page has had time to draw.
 */
package tasks;

import android.app.Activity;

public final class HideSplashTask implements Runnable {
	public final int kind;
	public final Object target;

	public HideSplashTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		((Activity) target).getWindow().setBackgroundDrawable(null);
	}
}
