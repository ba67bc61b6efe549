/*
 * Stand-in for media3's PlayerView (not served here): it holds the player, shows its controller
 * when a player is set or the view is touched, hides it again after the timeout, and tells the
 * visibility listener each time.
 */
package widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import playback.PlayerEngine;

public class PlayerView extends FrameLayout {
	public interface ControllerVisibilityListener {
		void onVisibilityChanged(int visibility);
	}

	public PlayerEngine player;
	public int showBuffering;
	public int controllerShowTimeoutMs = 5000;
	public boolean showSubtitleButton;
	public boolean controllerVisible;
	ControllerVisibilityListener visibilityListener;
	final Runnable hideTask = () -> setControllerVisible(false);

	public PlayerView(Context context) {
		super(context);
	}

	public void setPlayer(PlayerEngine player) {
		this.player = player;
		if (player != null) {
			showController();
		}
	}

	public void setShowBuffering(int mode) {
		showBuffering = mode;
	}

	public void setControllerShowTimeoutMs(int timeoutMs) {
		controllerShowTimeoutMs = timeoutMs;
	}

	public void setShowSubtitleButton(boolean show) {
		showSubtitleButton = show;
	}

	public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
		visibilityListener = listener;
	}

	public void showController() {
		setControllerVisible(true);
		removeCallbacks(hideTask);
		if (controllerShowTimeoutMs > 0) {
			postDelayed(hideTask, controllerShowTimeoutMs);
		}
	}

	void setControllerVisible(boolean visible) {
		controllerVisible = visible;
		if (visibilityListener != null) {
			visibilityListener.onVisibilityChanged(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (controllerVisible) {
				removeCallbacks(hideTask);
				setControllerVisible(false);
			} else {
				showController();
			}
		}
		return true;
	}
}
