/*
 * Stand-in for the media engine's default audio attributes (media3 is not served here).
 */
package media;

public final class Defaults {
	public static final Defaults DEFAULT = new Defaults();
}
