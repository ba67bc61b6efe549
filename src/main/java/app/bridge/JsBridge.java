/*
 * Exposes native methods to the page's JavaScript through @JavascriptInterface. These calls arrive
 * on a WebView background thread, so every method that touches views, the player or the activity's
 * lifecycle wraps its work in a Runnable for runOnUiThread: DeferredCall for playback,
 * LayoutBoundsTask for placing the player view, PlayerControlTask for commands, and UiActionTask
 * with an opcode for the rest. Only isTelevision and the two storage methods return a value
 * straight to the page.
 */
package app.bridge;

import assets.DeferredCall;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.JavascriptInterface;

import com.fendalin.app.MainActivity;

public final class JsBridge {
        public final MainActivity activity;

        public JsBridge(final MainActivity owner) { activity = owner; }

        @JavascriptInterface public boolean isTelevision() {
                // Either signal alone is enough: a declared leanback feature or a television UI
                // mode.
                return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                        || (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        }

        @JavascriptInterface public void play(final String url) {
                    activity.runOnUiThread(new DeferredCall(this, url, 17));
        }

        @JavascriptInterface public void bounds(final float left, final float top, final float width, final float height) {
                // The argument order changes here: LayoutBoundsTask takes width and height before
                // left and top.
                activity.runOnUiThread(new LayoutBoundsTask(this, width, height, left, top));
        }

        @JavascriptInterface public void control(final String command, final double value) {
                activity.runOnUiThread(new PlayerControlTask(this, command, value));
        }

        @JavascriptInterface public void showKeyboard() { activity.runOnUiThread(new UiActionTask(this, 4)); }
        @JavascriptInterface public void playIntroSound() { activity.runOnUiThread(new UiActionTask(this, 6)); }
        @JavascriptInterface public void stopIntroSound() { activity.runOnUiThread(new UiActionTask(this, 5)); }
        @JavascriptInterface public void introComplete() { activity.runOnUiThread(new UiActionTask(this, 7)); }
        @JavascriptInterface public void exitApp() { activity.runOnUiThread(new UiActionTask(this, 3)); }
        @JavascriptInterface public void hideKeyboard() { activity.runOnUiThread(new UiActionTask(this, 0)); }

        /**
         * Any exception from secureStorage gives the page null and queues opcode 1, which shows a
         * toast and finishes the activity.
         */
        @JavascriptInterface public String protectStorage(final String encoded, final String context) {
                    try { return activity.secureStorage.protect(encoded, context); }
                catch (final Exception ignored) { activity.runOnUiThread(new UiActionTask(this, 1)); return null; }
        }

        /**
         * Same failure path as protectStorage: null to the page, opcode 1 on the UI thread.
         */
        @JavascriptInterface public String unprotectStorage(final String encoded, final String context) {
                try { return activity.secureStorage.unprotect(encoded, context); }
                catch (final Exception ignored) { activity.runOnUiThread(new UiActionTask(this, 1)); return null; }
        }
}
