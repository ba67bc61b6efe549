/*
 * Drives an in-app APK update. One background thread does the download work, and a volatile flag
 * and connection field let cancel stop it from another thread. UI-thread hooks show progress and
 * hand the verified file to the system installer. Each HTTP request goes through
 * openUpdateConnection, which records it so cancel can disconnect it. promptInstall needs
 * statusText and downloadedFile set before it runs.
 */
package app.bridge;

import core.CancelDisconnectTask;
import core.DeferredCall;
import host.UpdateHost;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fendalin.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApkUpdater {
    public final MainActivity activity;
    /**
     * A single worker thread. cancel calls shutdownNow on it, which interrupts a running task and
     * drops queued ones, so the executor is unusable after a cancel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final FrameLayout container;
    public final UpdateHost host;
    public volatile HttpURLConnection connection;
    /**
     * Set only by cancel and never cleared; the worker's read loops poll it between reads.
     */
    public volatile boolean cancelled;
    public TextView statusText;
    public ProgressBar progressBar;
    public LinearLayout progressLayout;
    public File downloadedFile;

    public ApkUpdater(MainActivity activity, FrameLayout container, UpdateHost host) {
        this.activity = activity;
        this.container = container;
        this.host = host;
    }

    // Signer certificates of the package, each as the string form of its bytes.
    public static HashSet<String> getSignatureSet(PackageInfo packageInfo) {
        Signature[] signers;
        // Signers come from signingInfo on API 28 and later. A missing signingInfo or signer array
        // yields an empty set, which UpdateTask rejects for a download.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else {
            signers = packageInfo.signatures;
        }
        HashSet<String> values = new HashSet<>();
        if (signers != null) {
            for (Signature signer : signers) {
                values.add(Arrays.toString(signer.toByteArray()));
            }
        }
        return values;
    }

    public final HttpURLConnection openUpdateConnection(URL url) throws IOException, InterruptedException {
        if (cancelled) {
            throw new InterruptedException();
        }
        // The field is set before the request is made, so a cancel during the connect or the
        // response wait can still disconnect it.
        this.connection = (HttpURLConnection) url.openConnection();
        HttpURLConnection connection = this.connection;
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // Redirects are not followed, so any 3xx reply fails the 200 check below. Identity
        // encoding keeps the bytes read equal to the served file, so they can be counted against
        // the expected size.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Sample-Android-Updater");
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("Update unavailable");
        }
        return connection;
    }

    public final void promptInstall() {
        this.statusText.setText(2131492930);
        // Without install permission, the dialog either sends the user to settings or cancels, and
        // this call returns without installing.
        if (!this.activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this.activity)
                    .setTitle(2131492929)
                    .setMessage(2131492928)
                    .setPositiveButton(2131492927, new DialogClickListener(0, this))
                    .setNegativeButton(2131492931, new DialogClickListener(1, this))
                    .setOnCancelListener(new UpdateCancelListener(this))
                    .show();
            return;
        }
        try {
            Uri path = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".updates", this.downloadedFile);
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(path, "application/vnd.android.package-archive");
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the
            // FileProvider URI; RETURN_RESULT reports the outcome under request code 40.
            intent.addFlags(1);
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            this.activity.startActivityForResult(intent, 40);
        } catch (Exception e) {
            cancel();
        }
    }

    public final void cancel() {
        // Repeated calls do nothing, so the dialog listeners and the failure path can all call it.
        if (this.cancelled) {
            return;
        }
        this.cancelled = true;
        this.executor.shutdownNow();
        HttpURLConnection connection = this.connection;
        if (connection != null) {
            // The disconnect runs on its own thread rather than the caller's, which for the dialog
            // listeners is the UI thread.
            new Thread(new CancelDisconnectTask(8, connection), "update-cancel").start();
        }
        LinearLayout layout = this.progressLayout;
        if (layout != null) {
            this.container.removeView(layout);
        }
    }

    public final void runOnUi(Runnable callback) {
        this.activity.runOnUiThread(new DeferredCall(this, callback, 16));
    }
}
