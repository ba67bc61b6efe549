/*
 * Stand-in for the media engine's track group with its selection (media3 is not served here).
 */
package media;

public final class TrackGroup {
	public final MediaGroup mediaGroup;
	public final int length;
	public final boolean[] trackSelected;
	final boolean[] trackSupported;

	public TrackGroup(MediaGroup mediaGroup, boolean[] trackSelected, boolean[] trackSupported) {
		this.mediaGroup = mediaGroup;
		this.length = mediaGroup.formats.length;
		this.trackSelected = trackSelected;
		this.trackSupported = trackSupported;
	}

	public final boolean isTrackSupported(int index) {
		return trackSupported[index];
	}
}
