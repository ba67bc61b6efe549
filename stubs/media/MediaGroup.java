/*
 * Stand-in for the media engine's track group (media3 is not served here): the tracks of one type
 * (1 audio, 2 video, 3 text) that one playlist group offers.
 */
package media;

public final class MediaGroup {
	public final int type;
	public final TrackFormat[] formats;

	public MediaGroup(int type, TrackFormat[] formats) {
		this.type = type;
		this.formats = formats;
	}
}
