/*
 * Stand-in for the media engine's listener (media3 is not served here).
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
package player;

import java.util.List;

import media.Tracks;

public interface PlayerListener {
	default void onPlaybackStateChanged(int state) {}

	default void onPlayWhenReadyChanged(int reason, boolean playWhenReady) {}

	default void onFirstFrame() {}

	default void onCues(List cues) {}

	default void onTracksChanged(Tracks tracks) {}

	default void onVideoSize(VideoDimensions size) {}

	default void onError(PlayerError error) {}
}
