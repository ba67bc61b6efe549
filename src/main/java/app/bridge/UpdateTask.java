/*
 * Runs one step of the in-app update, chosen by kind. Kind 3 is the background job. It reads
 * update metadata, compares it with the installed package, and downloads the APK to a partial file
 * while hashing it. It then checks length, SHA-256, package name, version and signers, renames the
 * file and posts kind 1 to install. Kinds 0, 1 and 2 are UI-thread steps posted through runOnUi,
 * and kind 4 or any other kind just cancels.
 */
package app.bridge;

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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

import web.UriParser;

public final class UpdateTask implements Runnable {
    public final int kind;
    public final ApkUpdater updater;

    public UpdateTask(ApkUpdater updater, int kind) {
        this.kind = kind;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                updater.statusText.setText(2131492926);
                updater.progressBar.setIndeterminate(false);
                return;
            case 1:
                updater.promptInstall();
                return;
            case 2:
                ApkUpdater updater = this.updater;
                Toast.makeText(updater.activity, 2131492932, 0).show();
                updater.cancel();
                return;
            case 3:
                // Fetch the update metadata, download the APK, verify size, hash, package and signers, then install.
                ApkUpdater updater2 = this.updater;
                File partialFile = null;
                try {
                    PackageManager pm = updater2.activity.getPackageManager();
                    String pkg = updater2.activity.getPackageName();
                    // The signing flags are needed so that getSignatureSet on this PackageInfo
                    // yields the installed signer set that the download is compared with.
                    PackageInfo installed = pm.getPackageInfo(pkg, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                    // The timestamp query parameter makes each metadata URL distinct, so no stale
                    // copy is served.
                    HttpURLConnection conn = updater2.openUpdateConnection(new URL("https://updates.example/downloads/android-update.json?t=" + System.currentTimeMillis()));
                    JSONObject json;
                    try {
                        try (InputStream input = conn.getInputStream();
                             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                            byte[] chunk = new byte[4096];
                            int read;
                            // The 15-second deadline is checked only after each read returns, so a
                            // stalled read is bounded by the 10-second read timeout instead.
                            long deadline = SystemClock.elapsedRealtime() + 15000L;
                            while ((read = input.read(chunk)) != -1) {
                                // The limit is checked before writing. With 14336 bytes buffered,
                                // a 4096-byte read makes 18432 > 16384 and aborts, so the buffer
                                // never exceeds 16384 bytes.
                                if (updater2.cancelled || buffer.size() + read > 16384 || SystemClock.elapsedRealtime() > deadline) {
                                    throw new IllegalStateException();
                                }
                                buffer.write(chunk, 0, read);
                            }
                            json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
                        }
                    } finally {
                        conn.disconnect();
                        updater2.connection = null;
                    }
                    long code = json.getLong("versionCode");
                    long size = json.getLong("size");
                    String sha = json.getString("sha256");
                    String packageName = json.getString("packageName");
                    String packageName2 = updater2.activity.getPackageName();
                    int minSdk = json.getInt("minSdk");
                    int sdkInt = Build.VERSION.SDK_INT;
                    // All of these must hold: the same package as this app, a positive version and
                    // size, a size of at most 150 MiB (157286400 bytes), a 64-digit hex SHA-256,
                    // and a minSdk from 26 up to this device's SDK level.
                    boolean valid = packageName2.equals(packageName) && code >= 1 && size >= 1 && size <= 157286400 && sha.matches("[a-fA-F0-9]{64}") && minSdk >= 26 && minSdk <= sdkInt;
                    if (!valid) {
                        throw new IllegalArgumentException("Invalid update metadata");
                    }
                    URL url = UriParser.parse(json.getString("url")).toURL();
                    long installedCode = sdkInt >= 28 ? installed.getLongVersionCode() : (long) installed.versionCode;
                    // An update that is not newer than the installed version posts kind 4, which
                    // cancels; the finally block still runs.
                    if (code <= installedCode) {
                        updater2.runOnUi(new UpdateTask(updater2, 4));
                        return;
                    }
                    updater2.runOnUi(new UpdateTask(updater2, 0));
                    File updatesDir = new File(updater2.activity.getCacheDir(), "updates");
                    if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
                        throw new IllegalStateException();
                    }
                    partialFile = new File(updatesDir, "update.apk.part");
                    File apkFile = new File(updatesDir, "update.apk");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    HttpURLConnection downloadConnection = updater2.openUpdateConnection(url);
                    long downloadDeadline = SystemClock.elapsedRealtime() + 180000L;
                    long downloaded = 0;
                    try {
                        try (InputStream downloadInput = downloadConnection.getInputStream();
                             FileOutputStream output = new FileOutputStream(partialFile)) {
                            int lastProgress = -1;
                            byte[] data = new byte[32768];
                            int length;
                            while ((length = downloadInput.read(data)) != -1) {
                                downloaded += (long) length;
                                // downloaded is counted before the check, so a single byte beyond
                                // the advertised size stops the download.
                                if (updater2.cancelled || downloaded > size || SystemClock.elapsedRealtime() > downloadDeadline) {
                                    throw new IllegalStateException();
                                }
                                digest.update(data, 0, length);
                                output.write(data, 0, length);
                                // This cannot overflow, because downloaded is at most 157286400.
                                // For example, 32768 of 1000000 bytes gives 3276800 / 1000000 = 3.
                                int progress = (int) ((downloaded * 100) / size);
                                // Posting only when the integer percentage changes means at most
                                // 101 UI updates per download.
                                if (progress != lastProgress) {
                                    updater2.runOnUi(new UiTask(progress, 0, updater2));
                                    lastProgress = progress;
                                }
                            }
                            // Forces the written bytes to storage before the file is parsed and
                            // renamed.
                            output.getFD().sync();
                        }
                    } finally {
                        downloadConnection.disconnect();
                        updater2.connection = null;
                    }
                    // A shorter download falls through to the SecurityException below.
                    if (downloaded == size) {
                        byte[] actual = digest.digest();
                        byte[] expected = new byte[32];
                        for (int i = 0; i < 32; i++) {
                            int j = i * 2;
                            // Byte i is parsed from characters 2i and 2i+1. For example, "ff"
                            // gives 255, which the cast stores as -1, matching the signed bytes
                            // from digest().
                            expected[i] = (byte) Integer.parseInt(sha.substring(j, j + 2), 16);
                        }
                        if (MessageDigest.isEqual(actual, expected)) {
                            int archiveSdkInt = Build.VERSION.SDK_INT;
                            int archiveFlags = archiveSdkInt >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                            PackageInfo downloadedPackage = pm.getPackageArchiveInfo(partialFile.getAbsolutePath(), archiveFlags);
                            // The archive must name this package, carry exactly the advertised
                            // version code, and have a non-empty signer set equal to the installed
                            // app's.
                            if (downloadedPackage == null
                                    || !updater2.activity.getPackageName().equals(downloadedPackage.packageName)
                                    || (archiveSdkInt >= 28 ? downloadedPackage.getLongVersionCode() : downloadedPackage.versionCode) != code
                                    || !ApkUpdater.getSignatureSet(installed).equals(ApkUpdater.getSignatureSet(downloadedPackage))
                                    || ApkUpdater.getSignatureSet(downloadedPackage).isEmpty()) {
                                throw new SecurityException();
                            }
                            // A cancel during verification still stops the file from being
                            // published for installation.
                            if (updater2.cancelled) {
                                throw new InterruptedException();
                            }
                            // Any earlier update.apk is removed first, because renameTo may fail
                            // when the target exists.
                            if (apkFile.exists() && !apkFile.delete()) {
                                throw new IllegalStateException();
                            }
                            if (!partialFile.renameTo(apkFile)) {
                                throw new IllegalStateException();
                            }
                            // downloadedFile must be set before kind 1 is posted, since
                            // promptInstall reads it on the UI thread.
                            updater2.downloadedFile = apkFile;
                            updater2.runOnUi(new UpdateTask(updater2, 1));
                            return;
                        }
                    }
                    throw new SecurityException();
                } catch (Exception e) {
                    // Every failure, including cancellation and rejected metadata, ends in kind 2,
                    // which shows a toast and cancels.
                    updater2.runOnUi(new UpdateTask(updater2, 2));
                } finally {
                    // A connection is still in the field when openUpdateConnection threw after
                    // storing it, for example on a non-200 status.
                    if (updater2.connection != null) {
                        updater2.connection.disconnect();
                        updater2.connection = null;
                    }
                    // After a successful rename the partial file no longer exists, so only failed
                    // or abandoned downloads are deleted.
                    if (partialFile != null && partialFile.exists()) {
                        partialFile.delete();
                    }
                }
                return;
            default:
                this.updater.cancel();
                return;
        }
    }
}
