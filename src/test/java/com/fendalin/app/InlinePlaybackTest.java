package com.fendalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.view.WindowManager;

import app.update.JsBridge;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InlinePlaybackTest {
	static final String MASTER = "#EXTM3U\n"
			+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",CHANNELS=\"6\",URI=\"en.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Türkçe\",CHANNELS=\"2\",URI=\"tr.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"tr\",NAME=\"Türkçe\",URI=\"st.m3u8\"\n"
			+ "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"en\",NAME=\"English\",URI=\"se.m3u8\"\n"
			+ "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"subs\"\nvod.m3u8\n";
	static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:2.5,\nb.ts\n#EXT-X-ENDLIST\n";
	HttpServer server;
	MainActivity a;
	JsBridge bridge;
	List<String> page;

	@Before
	public void start() throws Exception {
		server = Harness.serve(Map.of("/master.m3u8", MASTER, "/vod.m3u8", VOD));
		a = Harness.main().get();
		bridge = Harness.bridge(a);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void play(String url) throws Exception {
		bridge.play(url);
		page = Harness.pageLog(a);
		Harness.waitFor(() -> a.player.getPlaybackState() != 2);
	}

	String lastScript() {
		return shadowOf(a.webView).getLastEvaluatedJavascript();
	}

	static JSONObject tracks(String script) throws Exception {
		assertTrue(script, script.startsWith("window.ookNativeTracks&&window.ookNativeTracks("));
		return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
	}

	static String selected(JSONArray list) throws Exception {
		String ids = "";
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getBoolean("selected")) ids += list.getJSONObject(i).getString("id");
		}
		return ids;
	}

	String closedPortUrl(String path) throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + path;
		}
	}

	@Test
	public void playSendsTracksAndShowsFirstFrame() throws Exception {
		play(Harness.url(server, "/master.m3u8"));
		JSONObject t = tracks(page.get(0));
		assertEquals(a.sessionId, t.getString("session"));
		JSONArray audio = t.getJSONArray("audio");
		assertEquals("1:1", audio.getJSONObject(1).getString("id"));
		assertEquals("", audio.getJSONObject(1).getString("language"));
		assertEquals("Türkçe", audio.getJSONObject(1).getString("label"));
		assertEquals(2, audio.getJSONObject(1).getInt("channels"));
		assertEquals("en", audio.getJSONObject(0).getString("language"));
		assertEquals("1:0", selected(audio));
		JSONArray subtitles = t.getJSONArray("subtitles");
		assertEquals("2:1", subtitles.getJSONObject(1).getString("id"));
		assertEquals("English", subtitles.getJSONObject(1).getString("label"));
		assertEquals("", selected(subtitles));
		assertTrue(page.contains("window.ookNativeFirstFrame && window.ookNativeFirstFrame()"));
		assertEquals(1f, a.videoView.getAlpha(), 0f);
	}

	@Test
	@Config(qualifiers = "tr-rTR")
	public void turkishDeviceGetsUnlabelledTurkishAudio() throws Exception {
		play(Harness.url(server, "/master.m3u8"));
		assertEquals("1:1", selected(tracks(page.get(0)).getJSONArray("audio")));
	}

	@Test
	public void pageChoosesTracksOnlyForCurrentSession() throws Exception {
		play(Harness.url(server, "/master.m3u8"));
		String session = a.sessionId;
		bridge.selectTrack("audio", "1:1", session);
		assertEquals("1:1", selected(tracks(lastScript()).getJSONArray("audio")));
		bridge.configureTracks("tr", session);
		assertEquals("2:0", selected(tracks(lastScript()).getJSONArray("subtitles")));
		bridge.selectTrack("subtitles", "2:1", session);
		assertEquals("2:1", selected(tracks(lastScript()).getJSONArray("subtitles")));
		bridge.configureTracks("off", session);
		assertEquals("", selected(tracks(lastScript()).getJSONArray("subtitles")));
		String before = lastScript();
		bridge.selectTrack("audio", "1:0", "another-session");
		bridge.configureTracks("en", "another-session");
		assertEquals(before, lastScript());
		MainActivity.pushTracks(a);
		JSONObject now = tracks(lastScript());
		assertEquals("1:1", selected(now.getJSONArray("audio")));
		assertEquals("", selected(now.getJSONArray("subtitles")));
	}

	@Test
	public void controlsActOnTheEngine() throws Exception {
		play(Harness.url(server, "/vod.m3u8"));
		bridge.control("pause", 0);
		assertFalse(a.player.getPlayWhenReady());
		bridge.control("toggle", 0);
		assertTrue(a.player.getPlayWhenReady());
		bridge.control("seek", 2.5);
		assertEquals(2500, a.player.getCurrentPosition());
		bridge.control("volume", 0.4);
		assertEquals(0.4f, a.player.volume, 0f);
		bridge.control("volume", 7);
		assertEquals(1f, a.player.volume, 0f);
		bridge.control("stop", 0);
		assertTrue(a.player.playerReleased);
		assertEquals(0f, a.videoView.getAlpha(), 0f);
	}

	@Test
	public void exitAppStopsPlayerAndFinishes() throws Exception {
		play(Harness.url(server, "/vod.m3u8"));
		bridge.exitApp();
		assertEquals(1, a.player.getPlaybackState());
		assertTrue(a.isFinishing());
	}

	@Test
	public void keepScreenOnFollowsPlaying() throws Exception {
		play(Harness.url(server, "/vod.m3u8"));
		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		bridge.control("pause", 0);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void vodEndsAndTellsPage() throws Exception {
		play(Harness.url(server, "/vod.m3u8"));
		// Frames drawn meanwhile move the looper's clock a little, so the end is checked around 6.5 s.
		Harness.idle(6300);
		assertEquals(3, a.player.getPlaybackState());
		Harness.idle(300);
		assertEquals(4, a.player.getPlaybackState());
		assertEquals(6500, a.player.getCurrentPosition());
		assertTrue(page.contains("window.ookNativeEnded && window.ookNativeEnded()"));
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void videoIsLetterboxedToItsAspect() throws Exception {
		bridge.bounds(0, 0, 100, 100);
		Harness.idle(100);
		assertTrue(a.videoView.getWidth() > 0 && a.videoView.getWidth() == a.videoView.getHeight());
		play(Harness.url(server, "/master.m3u8"));
		float[] m = new float[9];
		a.videoView.getTransform(null).getValues(m);
		assertEquals(1f, m[Matrix.MSCALE_X], 0.001f);
		assertEquals(720f / 1280f, m[Matrix.MSCALE_Y], 0.001f);
	}

	@Test
	public void unreachableStreamIsRetriedThenFallsBackToTsOnceThenErrors() throws Exception {
		play(closedPortUrl("/live.m3u8"));
		for (int retry = 1; retry <= 3; retry++) {
			player.PlayerError error = a.player.getPlayerError();
			assertEquals(2001, error.errorCode);
			assertEquals(retry, a.playerRetries);
			Harness.idle(retry * 1000 - 50);
			assertEquals(error, a.player.getPlayerError());
			Harness.idle(50);
			Harness.waitFor(() -> a.player.getPlayerError() != null && a.player.getPlayerError() != error);
		}
		assertTrue(a.playerUrl.endsWith("/live.ts"));
		assertEquals(3, a.playerRetries);
		assertEquals("window.ookNativeError && window.ookNativeError()", page.get(page.size() - 1));
		assertFalse(a.player.getPlayWhenReady());
	}

	@Test
	public void badStatusIsNotRetriedAndFallsBackOnlyOnce() throws Exception {
		play(Harness.url(server, "/gone.m3u8?token=1"));
		Harness.waitFor(() -> Harness.hits.size() == 2 && a.player.getPlaybackState() == 1);
		Harness.idle(10000);
		assertEquals(List.of("/gone.m3u8", "/gone.ts"), Harness.hits);
		assertEquals(2004, a.player.getPlayerError().errorCode);
		assertEquals(0, a.playerRetries);
		assertEquals("window.ookNativeError && window.ookNativeError()", page.get(page.size() - 1));
	}

	@Test
	public void retryOfAnOldSessionIsSkipped() throws Exception {
		play(closedPortUrl("/live.m3u8"));
		play(Harness.url(server, "/vod.m3u8"));
		Harness.idle(1000);
		assertEquals(3, a.player.getPlaybackState());
		assertEquals(List.of("/vod.m3u8"), Harness.hits);
	}
}
