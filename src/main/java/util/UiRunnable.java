/*
 * Runs one UI-thread step chosen by kind. 16 runs an update task unless its UpdateManager was
 * cancelled meanwhile; 17 shows the keyboard for the WebView; 18 plays a url inline under a new
 * session, building the engine as PlayerActivity does when there is none or it was released; 19
 * starts the PlayerActivity intent for request 11.
 */
package util;

import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import app.update.JsBridge;
import app.update.PlayerEventListener;
import app.update.UpdateManager;

import com.fendalin.app.MainActivity;

import datasource.EngineOptions;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import playback.PlayerBuilder;
import playback.PlayerEngine;

import player.PlaybackItem;

import source.OptionsHolder;
import source.SourceFactory;

public final class UiRunnable implements Runnable {
	public final Object first;
	public final Object second;
	public final int kind;

	public UiRunnable(Object first, Object second, int kind) {
		this.first = first;
		this.second = second;
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 16:
				if (!((UpdateManager) first).cancelled) {
					((Runnable) second).run();
				}
				return;
			case 17:
				((InputMethodManager) second).showSoftInput(((JsBridge) first).activity.webView, InputMethodManager.SHOW_IMPLICIT);
				return;
			case 19:
				((JsBridge) first).activity.startActivityForResult((Intent) second, 11);
				return;
			default:
				JsBridge bridge = (JsBridge) first;
				MainActivity a = bridge.activity;
				String url = (String) second;
				// A new session makes retries and track requests of the previous stream stale,
				// and arms the one .m3u8 -> .ts fallback again.
				a.sessionId = UUID.randomUUID().toString();
				a.playerUrl = url;
				a.playerRetries = 0;
				a.playerVisible = true;
				a.tsFallbackUsed = false;
				if (a.player == null || a.player.playerReleased) {
					EngineOptions options = new EngineOptions(4, false);
					options.userAgent = "VLC/3.0.21 LibVLC/3.0.21";
					options.connectTimeoutMs = 15000;
					options.readTimeoutMs = 20000;
					PlayerBuilder builder = new PlayerBuilder(a);
					builder.mediaSourceFactory = new SourceFactory(1, new OptionsHolder(options));
					builder.buildCalled = true;
					PlayerEngine engine = new PlayerEngine(builder);
					engine.setVideoTextureView(a.videoView);
					engine.getTrackSelectionParameters().preferredAudioLanguages = Collections.singletonList(Locale.getDefault().getLanguage());
					engine.listeners.add(new PlayerEventListener(bridge));
					a.player = engine;
				}
				// The video stays hidden until PlayerEventListener.onFirstFrame shows it.
				a.videoView.setAlpha(0f);
				a.player.setMediaItem(PlaybackItem.fromUri(url));
				a.player.prepare();
				a.player.verifyApplicationThread();
				a.player.updatePlayWhenReady(1, true);
				MainActivity.updateKeepScreenOn(a);
				return;
		}
	}
}
