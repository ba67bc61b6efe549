/*
 * The start: Robolectric is the app's host here. This launcher does only the host's part: it
 * puts the device stand-in in place (the AndroidKeyStore provider), lets Robolectric create the
 * real activity and set it going, and prints what the screen then holds. It is not a test.
 *
 *   mvn -q process-test-classes exec:exec                       MainActivity
 *   mvn -q process-test-classes exec:exec -Dstart.args="main URL"   MainActivity, then the page plays URL
 *   mvn -q process-test-classes exec:exec -Dstart.args="main updates=DIR"  MainActivity, with DIR served
 *       as https://acme.example/ by the update-server stand-in (DIR/downloads/android-update.json)
 *   mvn -q process-test-classes exec:exec -Dstart.args="main open URL TITLE [live] [back|previous|next]"
 *       MainActivity, then the page opens PlayerActivity, the button is pressed and its result returned
 *   mvn -q process-test-classes exec:exec -Dstart.args="player URL TITLE [live]"
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import app.update.JsBridge;

import com.fendalin.app.MainActivity;
import com.fendalin.app.PlayerActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import playback.PlayerEngine;

import updateserver.UpdateServer;

/**
 * Runs as a one-test JUnit class so that Robolectric supplies the Android environment; main passes
 * its arguments through a system property because the test method takes none.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	public static void main(String[] args) {
		// The arguments are joined with newlines and split again on whitespace in start, so a
		// title with spaces becomes several words.
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Launch.class);
		// Each failure's stack trace is printed, and any failure makes the exit code 1.
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Polls every 20 ms and runs pending main-looper tasks between polls; it returns when done
	 * holds or ms have passed, without saying which.
	 */
	static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String state(PlayerEngine engine) {
		if (engine == null) return "none";
		// Indexes 1 to 4 name the engine's playback states, and index 0 is empty.
		String[] states = {"", "idle", "buffering", "ready", "ended"};
		// For example "ready, playing at 1200 ms", with the numeric error code added when the
		// engine reports an error.
		return states[engine.getPlaybackState()] + (engine.getPlayWhenReady() ? ", playing" : ", paused") + " at " + engine.getCurrentPosition() + " ms"
				+ (engine.getPlayerError() != null ? ", error " + engine.getPlayerError().errorCode : "");
	}

	static ViewGroup showPlayer(PlayerActivity a) throws InterruptedException {
		// Waits up to 25 seconds for the player to get past buffering before reporting.
		waitFor(() -> a.player.getPlaybackState() != 2, 25000);
		// The top bar is the second child beside playerView, with the title at index 1, as in the
		// tests.
		ViewGroup topBar = (ViewGroup) ((ViewGroup) a.playerView.getParent()).getChildAt(1);
		System.out.println("Screen: PlayerActivity");
		System.out.println("Title: " + ((TextView) topBar.getChildAt(1)).getText());
		System.out.println("Top bar: " + (topBar.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", " + topBar.getChildCount() + " views");
		System.out.println("Player: " + state(a.player));
		return topBar;
	}

	@Test
	public void start() throws Exception {
		// Without the property the launcher behaves as main.
		String[] args = System.getProperty("start.args", "main").trim().split("\\s+");
		// Installed before any activity is built so that the activities can find the
		// AndroidKeyStore provider.
		AndroidKeyStoreProvider.install();
		if (args[0].equals("player")) {
			// A missing URL or title becomes an empty string, and live is true only when the
			// fourth word is exactly live.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
					.putExtra("url", args.length > 1 ? args[1] : "").putExtra("title", args.length > 2 ? args[2] : "")
					.putExtra("live", args.length > 3 && args[3].equals("live"));
			PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
			showPlayer(a);
			// Advances two seconds of looper time, then polls 300 ms so player work on other
			// threads can post back before the second report.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			waitFor(() -> false, 300);
			System.out.println("Player after 2 s: " + state(a.player));
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		// updates=DIR counts only as the last word; substring(8) drops the updates= prefix.
		String updates = args[args.length - 1].startsWith("updates=") ? args[args.length - 1].substring(8) : null;
		// The server runs only when a directory was given, and it is closed at the end.
		UpdateServer server = updates != null ? new UpdateServer(new java.io.File(updates), 443) : null;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowWebView web = shadowOf(a.webView);
		System.out.println("Screen: MainActivity");
		System.out.println("Secure store: " + (a.secureStore != null ? "open" : "closed"));
		System.out.println("Loaded URL: " + web.getLastLoadedUrl());
		System.out.println("Bridge OOKAndroid: " + (web.getJavascriptInterface("OOKAndroid") != null ? "registered" : "missing"));
		System.out.println("Title: " + a.getTitle());
		// open needs a URL after it; press is the last word, so previous or next must come last,
		// and any other last word means back.
		if (args.length > 2 && args[1].equals("open")) {
			String press = args[args.length - 1];
			((JsBridge) web.getJavascriptInterface("OOKAndroid")).openPlayer(args[2], args.length > 3 ? args[3] : "", args.length > 4 && args[4].equals("live"));
			shadowOf(Looper.getMainLooper()).idle();
			// openPlayer must have asked for PlayerActivity with a result; Robolectric records
			// that intent without starting the activity, so it is built here by hand.
			ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
			System.out.println("Started for request " + started.requestCode + ": " + started.intent.getComponent().getShortClassName());
			PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
			// Child 2 is previous, 3 is next and 0 is back.
			showPlayer(p).getChildAt(press.equals("previous") ? 2 : press.equals("next") ? 3 : 0).performClick();
			// Hands the player's result code and intent back to MainActivity, which passes them on
			// to the page as script.
			shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
			System.out.println("Pressed " + (press.matches("previous|next") ? press : "back") + ", page was told: " + web.getLastEvaluatedJavascript());
		} else if (args.length > 1 && !args[1].startsWith("updates=")) {
			((JsBridge) web.getJavascriptInterface("OOKAndroid")).play(args[1]);
			shadowOf(Looper.getMainLooper()).idle();
			// play makes MainActivity's own player load the URL, and the wait lasts until it gets
			// past buffering.
			waitFor(() -> a.player.getPlaybackState() != 2, 25000);
			System.out.println("Player: " + state(a.player));
			System.out.println("Page was told: " + web.getLastEvaluatedJavascript());
		} else {
			System.out.println("Player: " + state(a.player));
		}
		// Advances eight seconds of main-looper time before reading introFinished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		System.out.println("Intro finished (8 s): " + a.introFinished);
		// Then waits up to 15 real seconds for the update check to end; the status text is printed
		// only if the overlay was created.
		waitFor(() -> a.updateManager.cancelled, 15000);
		System.out.println("Update check: " + (a.updateManager.cancelled ? "ended" : "running")
				+ (a.updateManager.statusText != null ? ", overlay said \"" + a.updateManager.statusText.getText() + "\"" : ""));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		if (server != null) server.close();
	}
}
