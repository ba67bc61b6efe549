/*
 * Pads the root view by the system-bar insets and consumes them. Kind 0 (the web shell) also pads
 * by the keyboard, so focused inputs stay above it; kind 1 (the player) by the bars alone.
 */
package app.update;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
	public final int kind;

	public InsetsListener(int kind) {
		this.kind = kind;
	}

	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int types = WindowInsets.Type.systemBars();
			if (kind == 0) {
				types |= WindowInsets.Type.ime();
			}
			Insets i = insets.getInsets(types);
			view.setPadding(i.left, i.top, i.right, i.bottom);
			return WindowInsets.CONSUMED;
		}
		// Before API 30 the system window insets already hold the keyboard's.
		view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		return insets.consumeSystemWindowInsets();
	}
}
