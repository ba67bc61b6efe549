/*
 * Stand-in for the media engine's video size (media3 is not served here).
 */
package player;

public final class VideoDimensions {
	public final int width;
	public final int height;
	public final float pixelRatio;

	public VideoDimensions(int width, int height, float pixelRatio) {
		this.width = width;
		this.height = height;
		this.pixelRatio = pixelRatio;
	}
}
