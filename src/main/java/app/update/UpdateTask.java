/*
 * Runs one step of the in-app update flow, chosen by the task code. Code 3 does the network and
 * file work on the manager's executor. The other codes are posted back through postToUi and change
 * the UI on the main thread. The background step fetches JSON metadata and checks it against the
 * installed package, then streams the APK into a cache file while hashing it. It verifies size,
 * SHA-256, package name, version code and signers, renames the file into place and posts code 1,
 * while any failure posts code 2 and a version that isn't newer posts code 4; all steps share the
 * manager's connection, cancelled flag and downloadedFile.
 */
package app.update;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import com.fendalin.app.R;

public final class UpdateTask implements Runnable { 
	/**
	 * Selects the branch in run: 0 download started, 1 prompt install, 2 failure, 3 background
	 * work, and any other value the up-to-date outcome.
	 */
	public final int task;
	public final UpdateManager updater;

	public UpdateTask(UpdateManager updater, int task) {
		this.task = task;
		this.updater = updater;
	}

	@Override
	public final void run() {
		switch (task) {
			case 0:
				// Download started: switch to determinate progress
				updater.statusText.setText(R.string.update_downloading);
				// The bar starts indeterminate in start; turning that off lets the percentages
				// posted during the download show.
				updater.progressBar.setIndeterminate(false);
				return;
			case 1:
				updater.promptInstall();
				return;
			case 2:
				Toast.makeText(updater.activity, R.string.update_failed, Toast.LENGTH_SHORT).show();
				// cancel removes the overlay and runs onFinished, so a failure ends the flow the
				// same way a user cancel does.
				updater.cancel();
				return;
			case 3:
				// Background work: fetch metadata, download the APK, verify it and stage it for install
				File partialFile = null;
				try {
					PackageManager packageManager = updater.activity.getPackageManager();
					// The installed package's signers are loaded with the same flag used later for
					// the downloaded archive, so both sets come from the same source.
					PackageInfo currentPackage = packageManager.getPackageInfo(updater.activity.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
					// The timestamp parameter makes every request URL distinct, in addition to the
					// no-cache settings in openChecked.
					HttpURLConnection metadataConnection = updater.openChecked(new URL("https://acme.example/downloads/android-update.json?t=" + System.currentTimeMillis()));
					JSONObject meta;
					long version;
					long expectedSize;
					String expectedSha;
					int minSdk;
					try (InputStream metadataStream = metadataConnection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
						byte[] buffer = new byte[4096];
						// The metadata read is capped at 16384 bytes and 15 seconds in total,
						// beyond the per-read timeout; e.g. with 16000 bytes buffered, a further
						// 4096-byte read gives 20096 and aborts.
						long deadline = SystemClock.elapsedRealtime() + 15000L;
						int read;
						while (true) {
							read = metadataStream.read(buffer);
							if (read == -1) {
								break;
							}
							if (updater.cancelled || response.size() + read > 16384 || SystemClock.elapsedRealtime() > deadline) {
								throw new IllegalStateException();
							}
							response.write(buffer, 0, read);
						}
						meta = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
					}
					metadataConnection.disconnect();
					// Clearing the shared field keeps cancel and the finally block from
					// disconnecting a connection that is already closed.
					updater.connection = null;
					version = meta.getLong("versionCode");
					expectedSize = meta.getLong("size");
					expectedSha = meta.getString("sha256");
					String metadataPackage = meta.getString("packageName");
					String currentPackageName = updater.activity.getPackageName();
					minSdk = meta.getInt("minSdk");
					long safeVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? currentPackage.getLongVersionCode() : currentPackage.versionCode;
					// Rejects metadata for another package, non-positive versions or sizes, sizes
					// above 157286400 bytes, a hash that isn't exactly 64 hex digits, or a minSdk
					// below 26 or above this device's level.
					if (!currentPackageName.equals(metadataPackage) || version < 1 || expectedSize < 1 || expectedSize > 157286400 || !expectedSha.matches("[a-fA-F0-9]{64}") || minSdk < 26 || minSdk > Build.VERSION.SDK_INT) {
						throw new IllegalArgumentException("Invalid update metadata");
					}
					URL apkUrl = new URI(meta.getString("url")).toURL();
					// Checked only after validation, so bad metadata counts as a failure rather
					// than "up to date"; an equal version also goes to code 4.
					if (version <= safeVersionCode) {
						updater.postToUi(new UpdateTask(updater, 4));
						return;
					}
					updater.postToUi(new UpdateTask(updater, 0));

					File updateDirectory = new File(updater.activity.getCacheDir(), "updates");
					if (!updateDirectory.isDirectory() && !updateDirectory.mkdirs()) {
						throw new IllegalStateException();
					}
					File partialFile2 = new File(updateDirectory, "update.apk.part");
					// Assigned to the outer variable so the finally block deletes the part file on
					// every exit; after a successful rename it no longer exists, so nothing is
					// removed.
					partialFile = partialFile2;
					File targetFile = new File(updateDirectory, "update.apk");
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					HttpURLConnection apkConnection = updater.openChecked(apkUrl);
					// The whole APK download gets 180 seconds.
					long downloadDeadline = SystemClock.elapsedRealtime() + 180000L;
					long downloadedBytes = 0;
					int lastProgress = -1;
					try (InputStream apkStream = apkConnection.getInputStream(); FileOutputStream output = new FileOutputStream(partialFile2)) {
						int read;
						byte[] chunk = new byte[32768];
						while ((read = apkStream.read(chunk)) != -1) {
							downloadedBytes += read;
							// Checked before writing, so a body longer than the announced size
							// stops at the first chunk that crosses it.
							if (updater.cancelled || downloadedBytes > expectedSize || SystemClock.elapsedRealtime() > downloadDeadline) {
								throw new IllegalStateException();
							}
							digest.update(chunk, 0, read);
							output.write(chunk, 0, read);
							// A percentage is posted only when the whole number changes, e.g.
							// 1,000,000 of 4,000,000 bytes gives 25, so at most 101 posts reach
							// the UI thread.
							int currentProgress = (int)(downloadedBytes * 100 / expectedSize);
							if (currentProgress != lastProgress) {
								updater.postToUi(new ProgressRunnable(currentProgress, 0, updater));
								lastProgress = currentProgress;
							}
						}
						// Forces the data to storage before the file is parsed and renamed.
						output.getFD().sync();
					}
					apkConnection.disconnect();
					updater.connection = null;
					// A short body ends the loop normally, so the exact length is checked here.
					if (downloadedBytes != expectedSize) {
						throw new SecurityException();
					}
					byte[] actual = digest.digest();
					byte[] expected = new byte[32];
					// Turns each pair of hex digits into one byte, e.g. "ff" becomes -1; the
					// pattern check above guarantees 64 valid digits.
					for (int i = 0; i < expected.length; i++) {
						expected[i] = (byte)Integer.parseInt(expectedSha.substring(i * 2, i * 2 + 2), 16);
					}
					if (!MessageDigest.isEqual(actual, expected)) {
						throw new SecurityException();
					}
					PackageInfo downloadedPackage = packageManager.getPackageArchiveInfo(partialFile2.getAbsolutePath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
					// The downloaded APK must be the announced version of this app, signed by the same signers
					if (downloadedPackage == null || !updater.activity.getPackageName().equals(downloadedPackage.packageName) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloadedPackage.getLongVersionCode() : downloadedPackage.versionCode) != version || !UpdateManager.getSignatureSet(currentPackage).equals(UpdateManager.getSignatureSet(downloadedPackage)) || UpdateManager.getSignatureSet(downloadedPackage).isEmpty()) {
						throw new SecurityException();
					}
					// A cancel that arrived during verification still stops the file from being
					// staged.
					if (updater.cancelled) {
						throw new InterruptedException();
					}
					if (targetFile.exists() && !targetFile.delete()) {
						throw new IllegalStateException();
					}
					// The final name appears only after every check passes, so promptInstall never
					// sees a partial or unverified file.
					if (!partialFile2.renameTo(targetFile)) {
						throw new IllegalStateException();
					}
					updater.downloadedFile = targetFile;
					updater.postToUi(new UpdateTask(updater, 1));
					return;
				} catch (Exception exception) {
					// Every exception, including the interruption caused by cancel, ends in code
					// 2.
					updater.postToUi(new UpdateTask(updater, 2));
				} finally {
					// Covers failures and early returns that left a connection open.
					if (updater.connection != null) {
						updater.connection.disconnect();
						updater.connection = null;
					}
					if (partialFile != null && partialFile.exists()) {
						partialFile.delete();
					}
				}
				return;
			default:
				// Already up to date: tell the user only for a manual check
				if (updater.forceCheck) {
					// Both the button and dismissing the dialog call cancel, so the overlay stays
					// until the user responds.
					new AlertDialog.Builder(updater.activity).setTitle("Güncel sürüm").setMessage("Acme Viewer zaten en yeni sürümünde.").setPositiveButton("Tamam", new DialogClickListener(0, updater)).setOnCancelListener(new CancelListener(updater, 0)).show();
				} else {
					updater.cancel();
				}
				return;
		}
	}
}
