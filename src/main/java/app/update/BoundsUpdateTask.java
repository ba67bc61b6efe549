/*
 * Moves and resizes the video and subtitle views to a rectangle given in density-independent
 * units, re-applies the video aspect, and hides both views when the rectangle is empty.
 */
package app.update;

import android.widget.FrameLayout;

import com.fendalin.app.MainActivity;

public final class BoundsUpdateTask implements Runnable{
	public final JsBridge bridge;
	public final float left;
	public final float top;
	public final float width;
	public final float height;

	public BoundsUpdateTask(JsBridge bridge,float left,float top,float width,float height){
		this.bridge=bridge;
		this.left=left;
		this.top=top;
		this.width=width;
		this.height=height;
	}

	@Override public final void run(){
		MainActivity a=bridge.activity;
		float s=a.getResources().getDisplayMetrics().density;
		// Units are scaled by display density, e.g. width 320 at density 2.0 gives 640 px. A width
		// of 0.3 truncates to 0 and is raised to 1.
		FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(
			Math.max(1,(int)(width*s)),
			Math.max(1,(int)(height*s))
		);
		p.leftMargin=(int)(left*s);
		p.topMargin=(int)(top*s);
		a.videoView.setLayoutParams(p);
		a.subtitleView.setLayoutParams(new FrameLayout.LayoutParams(p));
		a.videoView.post(new UiActionTask(bridge,1));
		int v=width>0&&height>0?android.view.View.VISIBLE:android.view.View.INVISIBLE;
		a.videoView.setVisibility(v);
		a.subtitleView.setVisibility(v);
	}
}
