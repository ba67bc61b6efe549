/*
 * Stand-in for the media engine's track selection override (media3 is not served here): one track
 * of one group chosen by hand.
 */
package media;

public final class TrackOverride {
	public final MediaGroup mediaGroup;
	public final int track;

	public TrackOverride(MediaGroup mediaGroup, int track) {
		this.mediaGroup = mediaGroup;
		this.track = track;
	}
}
