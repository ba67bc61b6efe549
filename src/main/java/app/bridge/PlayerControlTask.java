/*
 * Runs one player command from the page on the UI thread. The command string picks the branch;
 * value is read only by seek, as seconds, and volume. Unknown commands do nothing, and every
 * command does nothing while the activity has no player.
 */
package app.bridge;

import com.fendalin.app.MainActivity;

import util.MathUtil;

import media.VideoPlayer;
import media.VolumeChange;

public final class PlayerControlTask implements Runnable {
    public final JsBridge bridge;
    public final String command;
    public final double value;
    public PlayerControlTask(final JsBridge bridge, final String command, final double value) { this.bridge = bridge; this.command = command; this.value = value; }

    @Override
    public final void run() {
                final MainActivity activity = bridge.activity;
                if (activity.player == null) return;
                switch (command) {
                    case "pause":
                        activity.player.verifyThread();
                        activity.player.setPlayWhenReady(1, false);
                        break;
                    case "toggle":
                        // toggle flips the current play-when-ready flag, not the reported playback
                        // state.
                        if (activity.player.getPlayWhenReady()) {
                            activity.player.verifyThread();
                            activity.player.setPlayWhenReady(1, false);
                        } else {
                            activity.player.verifyThread();
                            activity.player.setPlayWhenReady(1, true);
                        }
                        break;
                    case "seek":
                        // value is seconds: 2.5 becomes 2500 ms, and the cast truncates, so 1.0009
                        // becomes 1000.
                        activity.player.seekTo(5, (long) (value * 1000.0));
                        break;
                    case "volume": {
                        final VideoPlayer player = activity.player;
                        player.verifyThread();
                        final float volume = MathUtil.clamp((float) value, 0f, 1f);
                        // An unchanged volume stops here, so no message or event goes out for it.
                        if (player.volume == volume) break;
                        // The field is set before the handler message and the listener event, so
                        // both see the new value already stored.
                        player.volume = volume;
                        player.internalPlayer.handler.obtainMessage(32, volume).sendToTarget();
                        player.listeners.sendEvent(22, new VolumeChange(volume));
                        break;
                    }
                    case "stop":
                        // The view is made transparent before stopping;
                        // PlayerEventListener.onFirstFrame sets alpha back to 1 when video arrives
                        // again.
                        activity.playerView.setAlpha(0f);
                        activity.player.stop();
                        activity.player.release();
                        // Called after release so the keep-screen-on state is worked out for the
                        // stopped player.
                        MainActivity.updateKeepScreenOn(activity);
                        break;
                }
    }
}
