/*
 * Stand-in for the media engine's track format (media3 is not served here): what a playlist says
 * of one track.
 */
package media;

public final class TrackFormat {
	public String language;
	public String label;
	public int channelCount = -1;
	public int width = -1;
	public int height = -1;
}
