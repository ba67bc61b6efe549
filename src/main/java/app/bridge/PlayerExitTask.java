/*
 * Ends the player screen in one of three ways chosen by action: 0 finishes with no result, 1
 * returns offset -1, and any other value returns offset 1, the last two with RESULT_OK.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;

import com.fendalin.app.PlayerActivity;

public final class PlayerExitTask implements Runnable {
    public final int action;
    public final PlayerActivity activity;
    public PlayerExitTask(final PlayerActivity activity, final int action) { this.action = action; this.activity = activity; }

    @Override
    public final void run() {
        switch (action) {
                case 0:
                    activity.finish();
                    break;
                case 1:
                    // offset is put as an int extra, so a receiver has to read it with
                    // getIntExtra.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("offset", -1));
                    activity.finish();
                    break;
                default:
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("offset", 1));
                    activity.finish();
        }
    }
}
