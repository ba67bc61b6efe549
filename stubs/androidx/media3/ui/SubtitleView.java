/*
 * Stand-in for media3's SubtitleView (not served here): it shows the text of the cues it is
 * handed, one per line.
 */
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

public class SubtitleView extends TextView {
	public boolean applyEmbeddedStyles;

	public SubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		setTextColor(Color.WHITE);
	}

	public void setApplyEmbeddedStyles(boolean apply) {
		applyEmbeddedStyles = apply;
	}

	public void setCues(List<?> cues) {
		StringBuilder text = new StringBuilder();
		for (Object cue : cues) {
			if (text.length() > 0) text.append('\n');
			text.append(cue);
		}
		setText(text);
	}
}
