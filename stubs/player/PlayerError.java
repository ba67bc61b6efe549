/*
 * Stand-in for the media engine's playback error (media3 is not served here): 2000 unspecified
 * I/O, 2001 network connection failed, 2002 network timeout, 2004 bad HTTP status.
 */
package player;

public final class PlayerError extends Exception {
	public final int errorCode;

	public PlayerError(int errorCode, Throwable cause) {
		super("Playback error " + errorCode, cause);
		this.errorCode = errorCode;
	}
}
