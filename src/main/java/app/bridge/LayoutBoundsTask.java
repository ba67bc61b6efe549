/*
 * Places the native player view over a rectangle the page reports in density-independent units.
 * run scales the values by the display density, sets them as FrameLayout size and margins, then
 * posts opcode 2 so the video aspect is applied again.
 */
package app.bridge;

import android.view.View;
import android.widget.FrameLayout;

import com.fendalin.app.MainActivity;

public final class LayoutBoundsTask implements Runnable {
    public final JsBridge bridge;
    public final float width;
    public final float height;
    public final float left;
    public final float top;
    public LayoutBoundsTask(final JsBridge bridge, final float width, final float height, final float left, final float top) {
        this.bridge = bridge;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }

    @Override
    public final void run() {
                final MainActivity activity = bridge.activity;
                final float density = activity.getResources().getDisplayMetrics().density;
                // Size is floored at 1 px, so a zero or negative result never reaches
                // LayoutParams, which would read -1 as MATCH_PARENT and -2 as WRAP_CONTENT.
                // Example: width 320 at density 2.0 gives 640 px; width 0 gives 1 px.
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, (int) (width * density)), Math.max(1, (int) (height * density)));
                params.leftMargin = (int) (left * density);
                params.topMargin = (int) (top * density);
                activity.playerView.setLayoutParams(params);
                // Posted rather than called, so applyVideoAspect runs on a later pass of the UI
                // queue, after this method has returned.
                activity.playerView.post(new UiActionTask(bridge, 2));
                // A zero or negative size hides the view but keeps its layout, so it still takes
                // its 1 px box.
                activity.playerView.setVisibility(width > 0f && height > 0f ? View.VISIBLE : View.INVISIBLE);
    }
}
