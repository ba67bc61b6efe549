/*
 * Lets pages in the WebView pick a file through the system document picker. The page's pending
 * ValueCallback is stored on the activity in filePathCallback, where it waits until something
 * completes it.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fendalin.app.MainActivity;

public final class FileChooserChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public FileChooserChromeClient(final MainActivity owner) {
        activity = owner;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback, final FileChooserParams params) {
        // An older pending callback is answered with null first, so it is not left waiting once
        // the new one replaces it in the single slot.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        try {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, 10);
        } catch (final Exception ignored) {
            callback.onReceiveValue(null);
            activity.filePathCallback = null;
        }
        // Returning true tells the WebView the callback will be answered, here on failure or later
        // through the activity.
        return true;
    }
}
