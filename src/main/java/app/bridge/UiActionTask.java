/*
 * Runs one UI-thread action for JsBridge and LayoutBoundsTask, picked by the opcode fixed at
 * construction. The branches act on the shared MainActivity: keyboard, player, sound pool, update
 * check and finishing. Opcodes 6 and 5 share soundStreamId, where 0 means no intro stream is
 * playing.
 */
package app.bridge;

import assets.DeferredCall;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fendalin.app.MainActivity;

public final class UiActionTask implements Runnable {

    public final int action;
    public final JsBridge bridge;

    public UiActionTask(final JsBridge bridge, final int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Opcodes: 0 = hide keyboard, 1 = secure storage failed, 2 = apply aspect,
        // 3 = exit app, 4 = show software keyboard, 5 = stop intro sound,
        // 6 = play intro sound, 7 = intro complete.
        final MainActivity activity = bridge.activity;
        switch (action) {
            case 0:
                    final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A missing InputMethodManager skips the call instead of failing.
                    if (manager != null) manager.hideSoftInputFromWindow(activity.webView.getWindowToken(), 0);
                    break;
                case 1:
                    Toast.makeText(activity, "Saklanan veri do\u011frulanamad\u0131. Veriler silinmedi.", Toast.LENGTH_LONG).show();
                    // The activity finishes after the toast; JsBridge has already handed the page
                    // null.
                    activity.finish();
                    break;
                case 2:
                    MainActivity.applyVideoAspect(activity);
                    break;
                case 3:
                    // Playback is stopped first, if a player exists, then the activity is finished
                    // and its task removed.
                    if (activity.player != null) activity.player.stop();
                    activity.finishAndRemoveTask();
                    break;
                case 4:
                    activity.webView.requestFocus();
                    final InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is shown from a DeferredCall 100 ms later, giving requestFocus
                    // time to take effect; with no InputMethodManager nothing is posted.
                    if (keyboard != null) activity.webView.postDelayed(new DeferredCall(bridge, keyboard, 18), 100L);
                    break;
                case 5:
                    // Stopping only for a non-zero id and resetting it to 0 makes a repeated stop
                    // do nothing.
                    if (activity.soundPool != null && activity.soundStreamId != 0) {
                        activity.soundPool.stop(activity.soundStreamId);
                        activity.soundStreamId = 0;
                    }
                    break;
                case 6:
                    // Plays only once the intro is shown and no update has started, at 0.55 on
                    // both channels, priority 1, no loop, normal rate. The returned id is kept for
                    // opcode 5; SoundPool returns 0 when play fails.
                    if (!activity.updateStarted && activity.introShown && activity.soundPool != null) {
                        activity.soundStreamId = activity.soundPool.play(activity.soundLoadId, 0.55f, 0.55f, 1, 0, 1f);
                    }
                    break;
                // Any opcode not listed above, including 7, starts the update check.
                default:
                    activity.checkForUpdate();
                    break;
        }
    }
}
