/*
 * Listens to the PlayerView's controller: kind 9 gives the target view (the top bar) the
 * controller's visibility, so both show and hide together.
 */
package common;

import android.view.View;

import widgets.PlayerView;

public final class VisibilityListener implements PlayerView.ControllerVisibilityListener {
	public final int kind;
	public final Object target;

	public VisibilityListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onVisibilityChanged(int visibility) {
		((View) target).setVisibility(visibility);
	}
}
