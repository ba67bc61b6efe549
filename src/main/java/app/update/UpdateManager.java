/*
 * Owns one update session. start builds a full-screen overlay on the container and queues the
 * background UpdateTask on a single-thread executor, and postToUi routes results back to the main
 * thread. The worker and UI threads share the volatile connection and cancelled fields, so cancel
 * can stop the executor and close a blocked connection from the UI. cancel is the single exit path
 * that removes the overlay and runs onFinished, while promptInstall starts the system installer
 * for the verified file or asks for install permission first.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fendalin.app.R;

import common.ConnectionCloser;
import widgets.CancelClickListener;
import util.UiRunnable;

public final class UpdateManager { 
	/**
	 * Request codes passed to startActivityForResult for the installer and the settings screen.
	 */
	public static final int REQUEST_INSTALL = 40;
	public static final int REQUEST_INSTALL_SETTINGS = 41;
	public final Activity activity;
	/**
	 * One thread means one background task at a time; shutdownNow in cancel leaves it unusable and
	 * cancelled is never reset, so a manager serves a single session.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final FrameLayout container;
	public File downloadedFile;
	public boolean forceCheck;
	/**
	 * Volatile because the worker writes it and cancel reads it on the UI thread.
	 */
	public volatile HttpURLConnection connection;
	public LinearLayout layout;
	public final Runnable onFinished;
	public TextView statusText;
	public ProgressBar progressBar;
	/**
	 * Once set it stays set; the worker checks it between reads and before staging the file.
	 */
	public volatile boolean cancelled;

	public UpdateManager(Activity activity, FrameLayout container, Runnable onFinished) {
		this.activity = activity;
		this.container = container;
		this.onFinished = onFinished;
	}

	// Collects the signer certificates of a package as comparable strings
	public static HashSet getSignatureSet(PackageInfo info) {
		Signature[] signatures = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (info.signingInfo == null) {
				signatures = null;
			} else {
				signatures = info.signingInfo.getApkContentsSigners();
			}
		} else {
			signatures = info.signatures;
		}
		HashSet signatureSet = new HashSet();
		if (signatures != null) {
			Signature[] signatureArray = signatures;
			// Arrays.toString of the encoded bytes gives equal strings for equal certificates, so
			// the sets compare by content; missing signing info yields an empty set.
			for (int i = 0; i < signatureArray.length; i++) {
				signatureSet.add(Arrays.toString(signatureArray[i].toByteArray()));
			}
		}
		return signatureSet;
	}

	public final HttpURLConnection openChecked(URL url) throws IOException, InterruptedException {
		if (cancelled) {
			throw new InterruptedException();
		}
		HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
		// Stored before the response is awaited, so a cancel during that blocking wait can
		// disconnect it.
		connection = httpURLConnection;
		httpURLConnection.setConnectTimeout(5000);
		httpURLConnection.setReadTimeout(10000);
		// Redirects aren't followed, so any status other than 200, a redirect included, throws.
		httpURLConnection.setInstanceFollowRedirects(false);
		httpURLConnection.setUseCaches(false);
		httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
		// Identity encoding keeps the bytes read equal to the file's size, which the download
		// compares with the announced size.
		httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
		httpURLConnection.setRequestProperty("User-Agent", "Acme-Android-Updater");
		if (httpURLConnection.getResponseCode() == 200) {
			return httpURLConnection;
		}
		throw new IllegalStateException("Update unavailable");
	}

	public final void promptInstall() { 
		statusText.setText(R.string.update_ready);
		Activity activity = this.activity;
		// Without the user's permission for this app to install packages, the dialog below leads
		// to the settings screen or cancels.
		if (activity.getPackageManager().canRequestPackageInstalls()) {
			try {
				// getUriForFile throws when no provider with this authority covers the file, and
				// the catch then cancels.
				Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", downloadedFile);
				Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(apkUri, "application/vnd.android.package-archive");
				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				activity.startActivityForResult(installIntent, REQUEST_INSTALL);
			} catch (Exception exception) {
				cancel();
			}
			return;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.update_permission_title).setMessage(R.string.update_permission_message).setPositiveButton(R.string.update_settings, new DialogClickListener(1, this)).setNegativeButton(R.string.update_cancel, new DialogClickListener(2, this)).setOnCancelListener(new CancelListener(this, 1)).show();
	}

	public final void cancel() {
		// Guards against a second run, so onFinished runs at most once even when several dialogs
		// or listeners call cancel.
		if (cancelled) {
			return;
		}
		cancelled = true;
		// Interrupts the worker; the cancelled flag covers loops that don't react to interrupts.
		executor.shutdownNow();
		HttpURLConnection activeConnection = connection;
		// Disconnect off the UI thread
		if (activeConnection != null) {
			new Thread(new ConnectionCloser(8, activeConnection), "update-cancel").start();
		}
		if (layout != null) {
			container.removeView(layout);
		}
		onFinished.run();
	}

	public final void start(boolean force) {
		forceCheck = force;
		Context context = activity;
		SharedPreferences preferences = context.getSharedPreferences("update-check", Context.MODE_PRIVATE);
		// LocalDate.toString gives a year-month-day string, so equal strings mean the same local
		// day.
		String today = LocalDate.now().toString();
		// Automatic checks run at most once a day
		if (!forceCheck && today.equals(preferences.getString("attempt-day", ""))) {
			cancel();
			return;
		}
		// The day is recorded before the check runs, so a failed or cancelled automatic check also
		// counts for today.
		preferences.edit().putString("attempt-day", today).apply();
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(32, 32, 32, 32);
		layout.setBackgroundColor(0xFF101112);
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.mipmap.ic_launcher_round);
		layout.addView(imageView, new LinearLayout.LayoutParams(120, 120));
		statusText = new TextView(context);
		statusText.setTextColor(0xFFE8E8E8);
		statusText.setGravity(Gravity.CENTER);
		statusText.setText(R.string.update_checking);
		layout.addView(statusText);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(240, 16));
		Button button = new Button(context);
		button.setText(R.string.update_cancel);
		button.setOnClickListener(new CancelClickListener(5, this));
		layout.addView(button);
		container.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Runs on the executor's thread; all view changes come back through postToUi.
		executor.execute(new UpdateTask(this, 3));
	}

	public final void postToUi(Runnable runnable) {
		activity.runOnUiThread(new UiRunnable(this, runnable, 16));
	}
}
