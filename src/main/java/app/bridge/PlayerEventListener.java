/*
 * Forwards player events to the activity and the page. Play-when-ready and state changes recompute
 * keep-screen-on; end, first frame and error call optional global functions in the page, guarded
 * with && so a page lacking them raises no error. The view is shown on the first frame and hidden
 * on error, and a failing .m3u8 url may be retried once as .ts.
 */
package app.bridge;

import com.fendalin.app.MainActivity;

import player.PlaybackItem;
import player.PlayerError;
import player.PlayerListener;
import player.VideoDimensions;

public final class PlayerEventListener implements PlayerListener {
        public final JsBridge bridge;
        public PlayerEventListener(final JsBridge bridge) { this.bridge = bridge; }
        @Override public final void onPlayWhenReadyChanged(final int reason, final boolean playing) { MainActivity.updateKeepScreenOn(bridge.activity); }
        @Override public final void onPlaybackStateChanged(final int state) {
                MainActivity.updateKeepScreenOn(bridge.activity);
                // State 4: playback has ended.
                if (state == 4) bridge.activity.webView.evaluateJavascript("window.ookNativeEnded && window.ookNativeEnded()", null);
        }
        @Override public final void onFirstFrame() {
                bridge.activity.playerView.setAlpha(1f);
                // The only place alpha returns to 1, undoing the 0 set on stop or error, so the
                // view stays transparent until real video shows.
                bridge.activity.webView.evaluateJavascript("window.ookNativeFirstFrame && window.ookNativeFirstFrame()", null);
        }
        @Override public final void onVideoSize(final VideoDimensions videoSize) {
            // A zero height is skipped to avoid dividing by zero, keeping the previous ratio.
            // Example: 1440 x 1080 with pixelRatio 1.333 gives about 1.78.
            if (videoSize.height > 0) {
                bridge.activity.aspectRatio =
                        videoSize.width * videoSize.pixelRatio / videoSize.height;
            }
            // The aspect is applied again even when the ratio was not updated.
            MainActivity.applyVideoAspect(bridge.activity);
        }
        @Override public final void onError(final PlayerError error) {
                final MainActivity activity = bridge.activity;
                activity.playerView.setAlpha(0f);
                // A failing HLS stream is retried once as a plain TS stream.
                if (activity.paused && !activity.videoReady && activity.lastUrl.matches("(?i).*\\.m3u8(?:\\?.*)?$")) {
                    activity.videoReady = true;
                    // Only the extension before ? or the end is replaced: a.M3U8?x=1 becomes
                    // a.ts?x=1.
                    activity.lastUrl = activity.lastUrl.replaceFirst("(?i)\\.m3u8(?=\\?|$)", ".ts");
                    activity.player.setMediaItem(PlaybackItem.fromUri(activity.lastUrl));
                    activity.player.prepare();
                    activity.player.verifyThread();
                    activity.player.setPlayWhenReady(1, true);
                    return;
                }
                activity.player.verifyThread();
                // On a final failure playback is paused before the page's ookNativeError handler
                // is called.
                activity.player.setPlayWhenReady(1, false);
                bridge.activity.webView.evaluateJavascript("window.ookNativeError && window.ookNativeError()", null);
        }
}
