/*
 * Stand-in for the media engine's builder (media3 is not served here): the context and media
 * source factory a PlayerEngine is built from.
 */
package playback;

import android.content.Context;

import source.SourceFactory;

public final class PlayerBuilder {
	public final Context context;
	public SourceFactory mediaSourceFactory;
	public boolean buildCalled;

	public PlayerBuilder(Context context) {
		this.context = context;
	}
}
