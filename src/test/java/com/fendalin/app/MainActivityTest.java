package com.fendalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.update.JsBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String INDEX = "https://appassets.androidplatform.net/assets/web/index.html";
	ActivityController<MainActivity> controller;
	MainActivity a;
	JsBridge bridge;

	@Before
	public void start() {
		controller = Harness.main();
		a = controller.get();
		bridge = Harness.bridge(a);
	}

	static WebResourceRequest request(String url, boolean gesture) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return gesture; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	WebResourceResponse get(String url) {
		return shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, request(url, false));
	}

	WebResourceResponse proxy(String target) {
		return get("https://appassets.androidplatform.net/provider?url=" + Uri.encode(target));
	}

	static String body(WebResourceResponse response) throws IOException {
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void startsWithStoreBridgeAndPageServedFromAssets() throws Exception {
		assertNotNull(a.secureStore);
		assertEquals(INDEX, shadowOf(a.webView).getLastLoadedUrl());
		assertTrue(shadowOf(a.webView).getJavascriptInterface("OOKAndroid") instanceof JsBridge);
		WebResourceResponse page = get(INDEX);
		assertEquals("text/html", page.getMimeType());
		assertTrue(body(page).contains("window.ookNativeTracks"));
	}

	@Test
	public void assetRules() throws Exception {
		WebResourceResponse missing = get("https://appassets.androidplatform.net/assets/web/none.js");
		assertNotNull(missing);
		assertNull(missing.getData());
		for (String blocked : new String[] {"http://appassets.androidplatform.net/assets/web/index.html",
				"https://example.com/assets/web/index.html", "https://appassets.androidplatform.net/web/index.html"}) {
			WebResourceResponse r = get(blocked);
			assertEquals(403, r.getStatusCode());
			assertEquals("Blocked", body(r));
			assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
			assertEquals("https://appassets.androidplatform.net", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
		}
	}

	@Test
	public void proxyRefusesUnsafeTargetsWithoutConnecting() throws Exception {
		HttpServer local = Harness.serve(Map.of("/x", "secret"));
		try {
			for (String target : new String[] {"ftp://192.0.2.10/x", "http:///x", "http://user@192.0.2.10/x",
					"http://192.0.2.10/" + "a".repeat(8200), Harness.url(local, "/x"), "http://10.0.0.1/x",
					"http://169.254.1.1/x", "http://224.0.0.1/x", "http://0.0.0.0/x"}) {
				assertEquals(target, 502, proxy(target).getStatusCode());
			}
			assertTrue(Harness.hits.isEmpty());
		} finally {
			local.stop(0);
		}
	}

	@Test
	public void proxyFollowsCheckedRedirectsAndPassesUpstreamStatus() throws Exception {
		HttpServer local = Harness.serve(Map.of("/x", "secret"));
		// The upstream 192.0.2.10 (a documentation address) is answered by this HTTP proxy on
		// loopback, so no request leaves the machine while the app checks the upstream's address.
		HttpServer upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		upstream.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] bytes = path.equals("/big") ? new byte[32 * 1024 * 1024 + 1] : "done".getBytes();
			int status = path.equals("/missing") ? 404 : 200;
			if (path.startsWith("/hop/") && !path.equals("/hop/0")) {
				status = 302;
				ex.getResponseHeaders().set("Location", "/hop/" + (Integer.parseInt(path.substring(5)) - 1));
			} else if (path.equals("/local")) {
				status = 302;
				ex.getResponseHeaders().set("Location", Harness.url(local, "/x"));
			}
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
			ex.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (status != 302) out.write(bytes);
			}
		});
		upstream.start();
		ProxySelector previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, upstream.getAddress())); }
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			WebResourceResponse ok = proxy("http://192.0.2.10/hop/5");
			assertEquals(200, ok.getStatusCode());
			assertEquals("text/html", ok.getMimeType());
			assertEquals("ISO-8859-1", ok.getEncoding());
			assertEquals("no-store", ok.getResponseHeaders().get("Cache-Control"));
			assertEquals("done", body(ok));
			assertEquals(502, proxy("http://192.0.2.10/hop/6").getStatusCode());
			WebResourceResponse missing = proxy("http://192.0.2.10/missing");
			assertEquals(404, missing.getStatusCode());
			assertEquals("Kaynak istegi basarisiz.", body(missing));
			assertEquals(502, proxy("http://192.0.2.10/local").getStatusCode());
			assertTrue(Harness.hits.isEmpty());
			assertEquals(502, proxy("http://192.0.2.10/big").getStatusCode());
		} finally {
			ProxySelector.setDefault(previous);
			upstream.stop(0);
			local.stop(0);
		}
	}

	@Test
	public void navigationKeepsIndexAndOpensGestureHttpsOutside() {
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(a.webView, request(INDEX, false)));
		assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.com/a", false)));
		assertTrue(client.shouldOverrideUrlLoading(a.webView, request("http://example.com/a", true)));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.com/a", true)));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/a", view.getDataString());
	}

	@Test
	public void fileChooserAnswersPageOnceAndReplacedCallbackWithNull() {
		List<Uri[]> first = new ArrayList<>();
		List<Uri[]> second = new ArrayList<>();
		shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, first::add, null);
		shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, second::add, null);
		assertEquals(1, first.size());
		assertNull(first.get(0));
		assertEquals(10, shadowOf(a).getNextStartedActivityForResult().requestCode);
		Uri picked = Uri.parse("content://documents/7");
		a.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(picked));
		a.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, second.size());
		assertEquals(picked, second.get(0)[0]);
	}

	@Test
	public void backEndsIntroThenCancelsUpdateThenAsksPageBeforeExit() {
		a.onBackPressed();
		assertTrue(a.introFinished);
		assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("ookFinishIntro"));
		assertFalse(a.updateManager.cancelled);
		a.onBackPressed();
		assertTrue(a.updateManager.cancelled);
		a.onBackPressed();
		assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("ookAndroidBack"));
		shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.onBackPressed();
		shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle(0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void introSoundPlaysOnlyBeforeIntroEndsWhichHappensOnce() {
		ShadowSoundPool pool = shadowOf(a.soundPool);
		pool.notifyResourceLoaded(R.raw.anhtro, true);
		assertTrue(a.introSoundLoaded);
		bridge.playIntroSound();
		ShadowSoundPool.Playback played = pool.getResourcePlaybacks(R.raw.anhtro).get(0);
		assertEquals(0.55f, played.leftVolume, 0f);
		assertEquals(0.55f, played.rightVolume, 0f);
		assertNotEquals(0, a.introStreamId);
		bridge.stopIntroSound();
		assertEquals(0, a.introStreamId);
		bridge.introComplete();
		assertTrue(a.introFinished);
		// The automatic update check started with its overlay.
		assertEquals(a.rootLayout, a.updateManager.layout.getParent());
		a.finishIntro();
		assertFalse(a.updateManager.cancelled);
		assertEquals(a.rootLayout, a.updateManager.layout.getParent());
		bridge.playIntroSound();
		assertEquals(1, pool.getResourcePlaybacks(R.raw.anhtro).size());
	}

	@Test
	public void splashHidesAfterHalfSecondAndIntroEndsAfterEightSeconds() {
		assertNotNull(a.getWindow().getDecorView().getBackground());
		Harness.idle(500);
		assertNull(a.getWindow().getDecorView().getBackground());
		assertFalse(a.introFinished);
		Harness.idle(7500);
		assertTrue(a.introFinished);
		assertNotNull(a.updateManager.layout);
	}

	@Test
	public void bridgeKeyboardAndTelevision() {
		assertFalse(bridge.isTelevision());
		shadowOf(a.getPackageManager()).setSystemFeature("android.software.leanback", true);
		assertTrue(bridge.isTelevision());
		ShadowInputMethodManager keyboard = shadowOf(a.getSystemService(InputMethodManager.class));
		bridge.showKeyboard();
		Harness.idle(99);
		assertFalse(keyboard.isSoftInputVisible());
		Harness.idle(1);
		assertTrue(keyboard.isSoftInputVisible());
		bridge.hideKeyboard();
		assertFalse(keyboard.isSoftInputVisible());
	}

	@Test
	@Config(qualifiers = "television")
	public void televisionUiModeCountsAsTelevision() {
		assertTrue(bridge.isTelevision());
	}

	@Test
	public void pageOpensPlayerAndHearsItsOffsetOnlyWhenOk() throws Exception {
		HttpServer server = Harness.serve(Map.of("/film.m3u8", "#EXTM3U\n#EXTINF:60,\na.ts\n#EXT-X-ENDLIST\n"));
		try {
			int[] buttons = {3, 0};
			for (int button : buttons) {
				bridge.openPlayer(Harness.url(server, "/film.m3u8"), "Başlık", false);
				Harness.idle(0);
				ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
				assertEquals(11, started.requestCode);
				assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
				PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
				Harness.waitFor(() -> player.player.getPlaybackState() == 3);
				assertEquals(Harness.url(server, "/film.m3u8"), player.url);
				assertEquals("Başlık", ((TextView) PlayerActivityTest.topBar(player).getChildAt(1)).getText().toString());
				PlayerActivityTest.topBar(player).getChildAt(button).performClick();
				shadowOf(a).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
				assertEquals("window.ookNativeReturned && window.ookNativeReturned(" + (button == 3 ? 1 : 0) + ")",
						shadowOf(a.webView).getLastEvaluatedJavascript());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pauseStopsSoundAndPlayerAndDestroyReleasesEverything() throws Exception {
		HttpServer server = Harness.serve(Map.of("/v.m3u8", "#EXTM3U\n#EXTINF:9,\na.ts\n#EXT-X-ENDLIST\n"));
		try {
			shadowOf(a.soundPool).notifyResourceLoaded(R.raw.anhtro, true);
			bridge.playIntroSound();
			bridge.play(Harness.url(server, "/v.m3u8"));
			Harness.waitFor(() -> a.player.getPlaybackState() == 3);
			List<Uri[]> chooser = new ArrayList<>();
			shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, chooser::add, null);
			controller.pause();
			assertEquals(0, a.introStreamId);
			assertFalse(a.player.getPlayWhenReady());
			playback.PlayerEngine engine = a.player;
			app.update.UpdateManager updater = a.updateManager;
			controller.stop().destroy();
			assertNull(a.soundPool);
			assertNull(a.player);
			assertTrue(engine.playerReleased);
			assertTrue(updater.cancelled);
			assertEquals(1, chooser.size());
			assertNull(chooser.get(0));
			assertNull(shadowOf(a.webView).getJavascriptInterface("OOKAndroid"));
			assertTrue(shadowOf(a.webView).wasDestroyCalled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void storageRoundTripsPerKeyAndAcrossRecreation() {
		String profile = bridge.protectStorage("profile", "Ayşe");
		String token = bridge.protectStorage("token", "abc123");
		String empty = bridge.protectStorage("empty", "");
		assertFalse(profile.contains("Ayşe"));
		assertEquals("Ayşe", bridge.unprotectStorage("profile", profile));
		assertEquals("abc123", bridge.unprotectStorage("token", token));
		assertEquals("", bridge.unprotectStorage("empty", empty));
		MainActivity recreated = controller.recreate().get();
		assertEquals("Ayşe", Harness.bridge(recreated).unprotectStorage("profile", profile));
	}

	@Test
	public void storageRefusesTamperedOrSwappedData() {
		String stored = bridge.protectStorage("profile", "Ayşe");
		char[] chars = stored.toCharArray();
		chars[chars.length / 2] = chars[chars.length / 2] == 'A' ? 'B' : 'A';
		assertNull(bridge.unprotectStorage("profile", new String(chars)));
		assertEquals("Saklanan veri doğrulanamadı. Veriler silinmedi.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		MainActivity other = Harness.main().get();
		assertNull(Harness.bridge(other).unprotectStorage("token", stored));
		assertTrue(other.isFinishing());
	}

	@Test
	public void withoutKeyStoreTheActivityWarnsAndFinishesBeforeViews() {
		AndroidKeyStoreProvider.uninstall();
		try {
			MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertNull(refused.rootLayout);
			assertTrue(refused.isFinishing());
			assertEquals("Güvenli depolama açılamadı. Uygulama verileri korunuyor.", ShadowToast.getTextOfLatestToast());
		} finally {
			AndroidKeyStoreProvider.install();
		}
	}
}
