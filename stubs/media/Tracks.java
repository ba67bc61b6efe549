/*
 * Stand-in for the media engine's current tracks (media3 is not served here).
 */
package media;

import java.util.List;

public final class Tracks {
	public final List<TrackGroup> groups;

	public Tracks(List<TrackGroup> groups) {
		this.groups = groups;
	}
}
