/*
 * Stand-in for the media engine's media item (media3 is not served here).
 */
package player;

public final class PlaybackItem {
	public final String uri;

	PlaybackItem(String uri) {
		this.uri = uri;
	}

	public static PlaybackItem fromUri(String uri) {
		return new PlaybackItem(uri);
	}
}
