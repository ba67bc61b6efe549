/*
 * Exercises PlayerActivity under Robolectric against a local HTTP server that serves one short
 * playlist. Each test launches the activity through open, which puts the url, title and live
 * extras in the intent, runs the activity to resumed and waits until the player has left state 2.
 * Tests then read the player engine, the top bar found beside playerView, the activity result and
 * the latest toast. The server is started before every test and stopped after it, while the
 * failure tests point at a closed port or at an unmapped path instead.
 */
package com.fendalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Started in serve and stopped in stop for each test; tests build playlist URLs from it
	 * through Harness.url.
	 */
	HttpServer server;

	@Before
	public void serve() throws Exception {
		// One 60-second segment followed by the end tag, so the playlist is a finished stream
		// rather than a live one; no other path is mapped, so /gone.m3u8 has nothing behind it.
		server = Harness.serve(Map.of("/film.m3u8", "#EXTM3U\n#EXTINF:60,\na.ts\n#EXT-X-ENDLIST\n"));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * setup() drives create, start and resume; the wait then returns once the player is past state
	 * 2, which Launch's state table labels buffering.
	 */
	static ActivityController<PlayerActivity> open(String url, boolean live) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
				.putExtra("url", url).putExtra("title", "Gece Yarısı").putExtra("live", live);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		Harness.waitFor(() -> controller.get().player.getPlaybackState() != 2);
		return controller;
	}

	static ViewGroup topBar(PlayerActivity a) {
		// The top bar is the second child of playerView's parent, and its children are used by
		// index: 0 back, 1 title, 2 previous, 3 next.
		return (ViewGroup) ((ViewGroup) a.playerView.getParent()).getChildAt(1);
	}

	@Test
	public void startsWithTitleAndPlaysFromStart() throws Exception {
		PlayerActivity a = open(Harness.url(server, "/film.m3u8"), false).get();
		assertEquals("Gece Yarısı", ((TextView) topBar(a).getChildAt(1)).getText().toString());
		// State 3 is ready in Launch's table; with the next two checks this means playback starts
		// at once from the beginning, within the first 100 ms.
		assertEquals(3, a.player.getPlaybackState());
		assertTrue(a.player.getPlayWhenReady());
		assertTrue(a.player.getCurrentPosition() < 100);
		// The playlist request must carry this exact User-Agent value, as recorded by Harness.
		assertEquals("VLC/3.0.21 LibVLC/3.0.21", Harness.userAgent);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void resumesAcrossStopAndRecreationAndPausesWhenNoisy() throws Exception {
		ActivityController<PlayerActivity> controller = open(Harness.url(server, "/film.m3u8"), false);
		// Lets playback run so there is a position to compare against after the restart.
		Harness.idle(5000);
		long reached = controller.get().player.getCurrentPosition();
		controller.pause().stop();
		// Stopping must release the player and null the field; start must build a new one that
		// seeks back to the saved position and keeps playing.
		assertNull(controller.get().player);
		controller.start();
		Harness.waitFor(() -> controller.get().player.getPlaybackState() == 3);
		assertEquals(reached, controller.get().player.getCurrentPosition());
		assertTrue(controller.get().player.getPlayWhenReady());
		// An audio-becoming-noisy broadcast must pause playback without releasing the player.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Harness.idle(0);
		assertFalse(controller.get().player.getPlayWhenReady());
		// Recreation must keep both the saved position and the paused state chosen by the
		// broadcast.
		controller.resume().recreate();
		Harness.waitFor(() -> controller.get().player.getPlaybackState() == 3);
		assertEquals(reached, controller.get().player.getCurrentPosition());
		assertFalse(controller.get().player.getPlayWhenReady());
	}

	@Test
	public void topBarButtonsGiveTheirResults() throws Exception {
		// Parallel arrays: back (child 0) must cancel, previous (child 2) must return offset -1
		// and next (child 3) offset +1.
		int[] offsets = {0, -1, 1};
		int[] buttons = {0, 2, 3};
		// A new activity each round, because every click finishes the activity it was pressed in.
		for (int i = 0; i < 3; i++) {
			PlayerActivity a = open(Harness.url(server, "/film.m3u8"), false).get();
			View button = topBar(a).getChildAt(buttons[i]);
			// Each button is 48 dp wide; the cast truncates, so density 1.5 gives 72 px and
			// density 2.0 gives 96 px.
			assertEquals((int) (48 * a.getResources().getDisplayMetrics().density), button.getLayoutParams().width);
			button.performClick();
			assertTrue(a.isFinishing());
			if (offsets[i] == 0) {
				assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
			} else {
				assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
				assertEquals(offsets[i], shadowOf(a).getResultIntent().getIntExtra("offset", 0));
			}
		}
	}

	@Test
	public void topBarShowsAndHidesWithTheControls() throws Exception {
		PlayerActivity a = open(Harness.url(server, "/film.m3u8"), false).get();
		assertEquals(View.VISIBLE, topBar(a).getVisibility());
		// After three seconds of idling the top bar must be gone, and a tap (ACTION_UP on
		// playerView) must bring it back.
		Harness.idle(3000);
		assertEquals(View.GONE, topBar(a).getVisibility());
		a.playerView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.VISIBLE, topBar(a).getVisibility());
	}

	@Test
	public void liveHlsFailureIsRetriedOnceAsTsThenShown() throws Exception {
		int port;
		// Port 0 picks a free loopback port, and the try closes the socket at once, so nothing
		// listens there and every connection fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		// Because live is true and the URL has a query, the retry must swap only the .m3u8 ending
		// for .ts and keep ?k=1.
		PlayerActivity a = open("http://127.0.0.1:" + port + "/live.m3u8?k=1", true).get();
		Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("http://127.0.0.1:" + port + "/live.ts?k=1", a.url);
		// The toast checked is the one from the final failure and ends with the error code in
		// parentheses; the top bar stays shown so the user can leave.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(2001)"));
		assertEquals(View.VISIBLE, topBar(a).getVisibility());
	}

	@Test
	public void otherFailureIsShownAtOnce() throws Exception {
		// No wait for the toast is needed here, because open already waits past buffering and the
		// missing path fails at once.
		PlayerActivity a = open(Harness.url(server, "/gone.m3u8"), false).get();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(2004)"));
		// Exactly one request reaches the server, so a failure that is not live is never retried
		// as .ts.
		assertEquals(List.of("/gone.m3u8"), Harness.hits);
		assertFalse(a.tsFallbackUsed);
	}
}
