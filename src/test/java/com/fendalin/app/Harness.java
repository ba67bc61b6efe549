package com.fendalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.update.JsBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import media.Tracks;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import player.PlayerError;
import player.PlayerListener;

/** Starts activities as the device does, serves files over local HTTP and waits for the engine. */
final class Harness {
	static final List<String> hits = new CopyOnWriteArrayList<>();
	static volatile String userAgent;

	static ActivityController<MainActivity> main() {
		AndroidKeyStoreProvider.install();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static JsBridge bridge(MainActivity a) {
		return (JsBridge) shadowOf(a.webView).getJavascriptInterface("OOKAndroid");
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets worker threads finish and their results run on the main looper, without moving the clock. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	/** Serves path -> body on 127.0.0.1; other paths are 404. Each request path is kept in hits. */
	static HttpServer serve(Map<String, String> files) throws Exception {
		hits.clear();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			hits.add(ex.getRequestURI().getPath());
			userAgent = ex.getRequestHeaders().getFirst("User-Agent");
			String body = files.get(ex.getRequestURI().getPath());
			byte[] bytes = (body == null ? "missing" : body).getBytes("UTF-8");
			ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Records what the page was last told after each engine event. */
	static List<String> pageLog(MainActivity a) {
		List<String> log = new CopyOnWriteArrayList<>();
		a.player.listeners.add(new PlayerListener() {
			void keep() { log.add(String.valueOf(shadowOf(a.webView).getLastEvaluatedJavascript())); }
			@Override public void onPlaybackStateChanged(int state) { keep(); }
			@Override public void onTracksChanged(Tracks tracks) { keep(); }
			@Override public void onFirstFrame() { keep(); }
			@Override public void onError(PlayerError error) { keep(); }
		});
		return log;
	}
}
