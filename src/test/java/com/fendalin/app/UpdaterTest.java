/*
 * Drives the in-app updater through MainActivity's JavaScript bridge, with an update server
 * serving a temp directory that holds the APK bytes and a metadata JSON each test rewrites through
 * publish. Setup makes the package manager report the installed app at version 1, makes the
 * downloaded .part file parse as the same package at version 2 with the same signer, and denies
 * install permission at first. introComplete starts the automatic check and checkForUpdates a
 * manual one; awaitEnd then polls until the current UpdateManager is cancelled or shows the ready
 * text with a file. Tests then check the status text, progress bar, dialogs, toasts and the staged
 * files in the cache directory.
 */
package com.fendalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import app.update.JsBridge;
import app.update.UpdateManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	/**
	 * Fixed payload that publish(version) hashes and measures, so the announced hash and size
	 * match what is downloaded.
	 */
	static final byte[] APK = "bytes of the new release, hashed and counted".getBytes();
	File root;
	UpdateServer server;
	ShadowPackageManager packages;
	MainActivity a;
	JsBridge bridge;

	/**
	 * Builds a SigningInfo through Robolectric's shadow so its single signature can be set;
	 * Signature reads the string as hex, so equal strings mean the same signer.
	 */
	static SigningInfo signedBy(String certificate) {
		SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
		((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(certificate)});
		return info;
	}

	@Before
	public void start() throws Exception {
		root = Files.createTempDirectory("update-server").toFile();
		new File(root, "downloads").mkdirs();
		Files.write(new File(root, "downloads/app.apk").toPath(), APK);
		// Serves the temp directory, from whose downloads folder the metadata and the APK are
		// read.
		server = new UpdateServer(root, 443);
		a = Harness.main().get();
		bridge = Harness.bridge(a);
		packages = shadowOf(a.getPackageManager());
		// Edits the installed package's record in place, so the updater sees version 1 and this
		// signer.
		PackageInfo installed = packages.getInternalMutablePackageInfo("com.fendalin.app");
		installed.setLongVersionCode(1);
		installed.signingInfo = signedBy("c0ffee");
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.fendalin.app";
		archive.setLongVersionCode(2);
		archive.signingInfo = signedBy("c0ffee");
		// The archive info is keyed by the .part path, so the updater must inspect the download
		// while it still has that name, before it becomes update.apk.
		packages.setPackageArchiveInfo(new File(a.getCacheDir(), "updates/update.apk.part").getAbsolutePath(), archive);
		// With install permission refused at first, installation has to go through the
		// unknown-sources settings screen.
		packages.setCanRequestPackageInstalls(false);
	}

	@After
	public void stop() {
		server.close();
	}

	/**
	 * Overwrites downloads/android-update.json with every field the updater reads, so a test can
	 * break one field at a time.
	 */
	void publish(long version, String sha, long size, String packageName, int minSdk, String url) throws Exception {
		JSONObject meta = new JSONObject().put("versionCode", version).put("sha256", sha).put("size", size)
				.put("packageName", packageName).put("minSdk", minSdk).put("url", url);
		Files.write(new File(root, "downloads/android-update.json").toPath(), meta.toString().getBytes());
	}

	void publish(long version) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Lower-case hex with two digits per byte, 64 characters for the 32-byte digest.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
		publish(version, hex.toString(), APK.length, "com.fendalin.app", 26, "https://acme.example/downloads/app.apk");
	}

	void awaitEnd(UpdateManager updater) throws Exception {
		// Returns once cancelled is set, which the failure and up-to-date tests show happens when
		// a check ends without an update; otherwise it waits for both a downloaded file and the
		// ready text. && binds tighter than ||, so the ready branch needs both.
		Harness.waitFor(() -> updater.cancelled || updater.downloadedFile != null && getString(R.string.update_ready).equals(updater.statusText.getText().toString()));
	}

	String getString(int id) {
		return a.getString(id);
	}

	File staged() {
		return new File(a.getCacheDir(), "updates/update.apk");
	}

	@Test
	public void newerVersionDownloadsVerifiesAndGoesToInstallerThroughSettings() throws Exception {
		publish(2);
		bridge.introComplete();
		UpdateManager updater = a.updateManager;
		// The checking text is already shown when introComplete returns, before any download has
		// finished.
		assertEquals(getString(R.string.update_checking), updater.statusText.getText().toString());
		awaitEnd(updater);
		assertFalse(updater.progressBar.isIndeterminate());
		assertEquals(100, updater.progressBar.getProgress());
		assertEquals(getString(R.string.update_ready), updater.statusText.getText().toString());
		// The positive button on the ready dialog starts installation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		// Without install permission the updater opens the settings screen with request code 41
		// and waits for its result.
		assertEquals(41, settings.requestCode);
		// Once permission is granted, coming back with 41 must lead to the installer with request
		// code 40, even though the result code is 0 (RESULT_CANCELED).
		packages.setCanRequestPackageInstalls(true);
		a.onActivityResult(41, 0, null);
		ShadowActivity.IntentForResult install = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
		assertEquals(40, install.requestCode);
		// The APK is handed over as a content URI under the app's updates authority, and reading
		// it back must give the full payload length.
		assertEquals("content://com.fendalin.app.updates/cache/updates/update.apk", install.intent.getDataString());
		try (ParcelFileDescriptor file = a.getContentResolver().openFileDescriptor(install.intent.getData(), "r")) {
			assertEquals(APK.length, new FileInputStream(file.getFileDescriptor()).readAllBytes().length);
		}
		// Returning from the installer ends the session and detaches the overlay.
		a.onActivityResult(40, 0, null);
		assertTrue(updater.cancelled);
		assertNull(updater.layout.getParent());
	}

	@Test
	public void wrongHashOrSizeFailsAndLeavesNoFile() throws Exception {
		// First run: correct size but wrong hash. Second run, published below: wrong hash and a
		// size one byte too large.
		publish(2, "ab".repeat(32), APK.length, "com.fendalin.app", 26, "https://acme.example/downloads/app.apk");
		bridge.introComplete();
		awaitEnd(a.updateManager);
		publish(2, "ab".repeat(32).replace("ab", "cd"), APK.length + 1, "com.fendalin.app", 26, "https://acme.example/downloads/app.apk");
		// Both runs must end the same way: a failure toast, the overlay removed, and neither the
		// .part file nor update.apk left behind.
		for (int run = 0; run < 2; run++) {
			if (run == 1) {
				// Reset so the second run cannot pass on the first run's toast.
				ShadowToast.reset();
				bridge.checkForUpdates();
				awaitEnd(a.updateManager);
			}
			assertEquals(getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
			assertNull(a.updateManager.layout.getParent());
			assertFalse(staged().exists());
			assertFalse(new File(a.getCacheDir(), "updates/update.apk.part").exists());
		}
	}

	@Test
	public void versionNotNewerIsSilentAutomaticallyAndToldOnManualCheck() throws Exception {
		publish(1);
		// A manual check before the intro completes creates no overlay.
		bridge.checkForUpdates();
		assertNull(a.updateManager.layout);
		// The automatic check with version 1, equal to the installed one, must end with no dialog
		// and no toast.
		bridge.introComplete();
		awaitEnd(a.updateManager);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		// A manual check for the same version must instead show the up-to-date dialog, and the
		// session stays open until its button is pressed.
		bridge.checkForUpdates();
		UpdateManager manual = a.updateManager;
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Güncel sürüm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(manual.cancelled);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertTrue(manual.cancelled);
	}

	@Test
	public void automaticCheckRunsOnceADay() throws Exception {
		publish(1);
		bridge.introComplete();
		awaitEnd(a.updateManager);
		// A second activity's automatic check right after the first ends at once without an
		// overlay, so the time of the last check outlives the activity instance.
		MainActivity again = Harness.main().get();
		Harness.bridge(again).introComplete();
		assertTrue(again.updateManager.cancelled);
		assertNull(again.updateManager.layout);
	}

	@Test
	public void cancelButtonStopsARunningDownload() throws Exception {
		// Counted down when a write to the client fails, which shows that cancelling closed the
		// connection.
		CountDownLatch closed = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", ex -> {
			// It announces 1,000,000 bytes but sends 1000 bytes every 20 ms, about 20 seconds in
			// all, so the download is still running when cancel is pressed.
			ex.sendResponseHeaders(200, 1000000);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				closed.countDown();
			}
		});
		slow.start();
		try {
			// The hash is wrong, so a failure toast would appear if the download ever reached
			// verification.
			publish(2, "ab".repeat(32), 1000000, "com.fendalin.app", 26, "http://127.0.0.1:" + slow.getAddress().getPort() + "/app.apk");
			bridge.introComplete();
			UpdateManager updater = a.updateManager;
			Harness.waitFor(() -> getString(R.string.update_downloading).equals(updater.statusText.getText().toString()));
			// The cancel button is the overlay's last child.
			updater.layout.getChildAt(updater.layout.getChildCount() - 1).performClick();
			assertTrue(updater.cancelled);
			assertNull(updater.layout.getParent());
			assertTrue(closed.await(10, java.util.concurrent.TimeUnit.SECONDS));
			// Idling after the cancel lets late callbacks run, and afterwards there must still be
			// no toast and no staged file.
			Harness.idle(100);
			assertNull(ShadowToast.getTextOfLatestToast());
			assertFalse(staged().exists());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void archiveMustBeThisAppAtTheAnnouncedVersionWithTheSameSigners() throws Exception {
		publish(1);
		bridge.introComplete();
		awaitEnd(a.updateManager);
		publish(2);
		String part = new File(a.getCacheDir(), "updates/update.apk.part").getAbsolutePath();
		// Each row breaks one rule: another package, a version other than the announced 2, or a
		// different signer.
		Object[][] archives = {{"com.other.app", 2L, "c0ffee"}, {"com.fendalin.app", 3L, "c0ffee"}, {"com.fendalin.app", 2L, "bad0"}};
		for (Object[] archive : archives) {
			PackageInfo info = new PackageInfo();
			info.packageName = (String) archive[0];
			info.setLongVersionCode((Long) archive[1]);
			info.signingInfo = signedBy((String) archive[2]);
			// Changes what the package manager reports for the .part file before each check.
			packages.setPackageArchiveInfo(part, info);
			ShadowToast.reset();
			bridge.checkForUpdates();
			awaitEnd(a.updateManager);
			assertEquals(getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
			assertFalse(staged().exists());
		}
	}

	@Test
	public void metadataRules() throws Exception {
		publish(1);
		bridge.introComplete();
		awaitEnd(a.updateManager);
		String hash = "ab".repeat(32);
		String url = "https://acme.example/downloads/app.apk";
		// Rows hold package, size, hash and minSdk, and each breaks one rule: other package, size
		// 0, size 157286401 (150 × 1024 × 1024 + 1), a hash that is not hex, a 65-character hash,
		// minSdk 25 and minSdk 99.
		Object[][] refused = {{"com.other.app", 10L, hash, 26}, {"com.fendalin.app", 0L, hash, 26},
				{"com.fendalin.app", 157286401L, hash, 26}, {"com.fendalin.app", 10L, "xy".repeat(32), 26},
				{"com.fendalin.app", 10L, hash + "0", 26}, {"com.fendalin.app", 10L, hash, 25}, {"com.fendalin.app", 10L, hash, 99}};
		for (Object[] meta : refused) {
			// Version 1 is not newer, so only the rules can make these fail rather than end quietly.
			publish(1, (String) meta[2], (Long) meta[1], (String) meta[0], (Integer) meta[3], url);
			ShadowToast.reset();
			bridge.checkForUpdates();
			awaitEnd(a.updateManager);
			// The row serves as the assertion message, so a failing case names itself.
			assertEquals(meta[0] + " " + meta[1] + " " + meta[2] + " " + meta[3], getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
		}
	}
}
