/*
 * Hosts the app's web interface in a full-screen WebView, loaded from the local asset origin and
 * layered over a TextureView and a SubtitleView used for native video. onCreate builds the views,
 * asset routing, JavaScript bridge, intro sound and update manager in that order, and the later
 * lifecycle callbacks stop the intro sound, pause the player and release every resource. Native
 * code reaches the page only through evaluateJavascript calls to window.ook* functions, each
 * guarded so that a page without the function ignores the call. The intro state decides what the
 * back button does.
 */
package com.fendalin.app;

import common.AssetLoader;
import common.ConnectionCloser;

import widgets.UpdateConfig;

import tasks.HideSplashTask;

import assets.AssetRoute;
import assets.AssetRouter;

import java.util.ListIterator;

import app.bridge.FileChooserChromeClient;

import app.update.ExitConfirmCallback;
import app.update.InsetsListener;
import app.update.JsBridge;
import app.update.SoundLoadListener;
import app.update.UpdateManager;
import app.update.WebInterceptClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.ui.SubtitleView;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import routes.AssetEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import media.TrackFormat;
import media.TrackGroup;

import playback.PlayerEngine;

public final class MainActivity extends Activity {
    public static final int REQUEST_NONE = 0;
    public FrameLayout rootLayout;
    public WebView webView;
    public TextureView videoView;
    public SubtitleView subtitleView;
    public PlayerEngine player;
    public AssetRouter assetRouter;
    public ValueCallback filePathCallback;
    public AssetLoader secureStore;
    public SoundPool soundPool;
    public int introSoundId;
    public int introStreamId;
    public boolean introSoundLoaded;
    public UpdateManager updateManager;
    public boolean introFinished;
    public String playerUrl;
    /**
     * Width over height, starting at 16:9; applyVideoAspect skips scaling while this is zero or
     * negative.
     */
    public float videoAspectRatio = 1.7777778f;
    public boolean playerVisible;
    public String sessionId = "";
    public boolean tsFallbackUsed;
    public int playerRetries;

    /**
     * Runs its body only once, and not while the activity is finishing or destroyed. It marks the
     * intro done, stops any intro sound still playing and starts the update manager with false.
     */
    public final void finishIntro() {
        if (!this.introFinished && !this.isFinishing() && !this.isDestroyed()) {
            this.introFinished = true;
            SoundPool sp = this.soundPool;
            if (sp != null && this.introStreamId != 0) {
                sp.stop(this.introStreamId);
                this.introStreamId = 0;
            }
            this.updateManager.start(false);
        }
    }

    @Override
    public final void onBackPressed() {
        // Before the intro ends, back finishes it both in the page and natively. After that, back
        // first cancels an update that is still running, and only when there is none is the page
        // asked to handle back, with its result passed to ExitConfirmCallback.
        if (this.introFinished) {
            UpdateManager um = this.updateManager;
            if (um != null && !um.cancelled) {
                this.updateManager.cancel();
            } else {
                this.webView.evaluateJavascript("window.ookAndroidBack && window.ookAndroidBack()", new ExitConfirmCallback(this));
            }
        } else {
            // If the page has no ookFinishIntro, the ook-starting class is removed from the root
            // element directly so the page still leaves its starting state.
            this.webView.evaluateJavascript("window.ookFinishIntro ? window.ookFinishIntro() : document.documentElement.classList.remove('ook-starting')", null);
            this.finishIntro();
        }
    }

    @Override
    public final void onPause() {
        // An intro stream ID of 0 means nothing is playing, and every stop path resets it to 0.
        SoundPool sp = this.soundPool;
        if (sp != null && this.introStreamId != 0) {
            sp.stop(this.introStreamId);
            this.introStreamId = 0;
        }
        PlayerEngine engine = this.player;
        if (engine != null) {
            engine.verifyApplicationThread();
            engine.updatePlayWhenReady(1, false);
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Each resource is released and its field nulled, so later code that tests for null sees
        // it as gone.
        SoundPool sp = this.soundPool;
        if (sp != null) {
            sp.release();
            this.soundPool = null;
        }
        PlayerEngine engine = this.player;
        if (engine != null) {
            engine.release();
            this.player = null;
        }
        UpdateManager um = this.updateManager;
        if (um != null) {
            // Flags the update as cancelled and stops its executor. Any open connection is handed
            // to a ConnectionCloser on a separate thread named update-cancel, which keeps that
            // work off the main thread.
            um.cancelled = true;
            um.executor.shutdownNow();
            HttpURLConnection connection = um.connection;
            if (connection != null) {
                new Thread(new ConnectionCloser(8, connection), "update-cancel").start();
            }
        }
        ValueCallback cb = this.filePathCallback;
        if (cb != null) {
            // A pending file chooser callback must be answered; null reports that nothing was
            // chosen.
            cb.onReceiveValue(null);
        }
        if (this.webView != null) {
            // The bridge added in onCreate under this name is removed before the WebView is
            // destroyed.
            this.webView.removeJavascriptInterface("OOKAndroid");
            this.webView.destroy();
        }
        super.onDestroy();
    }

    public static void updateKeepScreenOn(MainActivity activity) {
        PlayerEngine engine = activity.player;
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The screen stays on only while a player exists, wants to play and is in neither state 1
        // nor state 4. Otherwise the flag is cleared.
        if (engine != null && engine.getPlayWhenReady() && activity.player.getPlaybackState() != 1 && activity.player.getPlaybackState() != 4) {
            activity.getWindow().addFlags(flags);
        } else {
            activity.getWindow().clearFlags(flags);
        }
    }

    /**
     * Letterboxes the video inside the TextureView by shrinking one axis about the view centre.
     * For a 1000x1000 view and a 16:9 video, pw is 1, the x scale is min(1, 1.78) = 1 and the y
     * scale is min(1, 0.5625) = 0.5625, so the picture fills the width at 562.5 px high. Nothing
     * happens until the view has a size and the ratio is positive.
     */
    public static void applyVideoAspect(MainActivity activity) {
        float vw = activity.videoView.getWidth();
        float vh = activity.videoView.getHeight();
        if (vw <= 0.0f || vh <= 0.0f || activity.videoAspectRatio <= 0.0f) {
            return;
        }
        float pw = vw / vh;
        Matrix m = new Matrix();

        m.setScale(Math.min(1.0f, activity.videoAspectRatio / pw), Math.min(1.0f, pw / activity.videoAspectRatio), vw / 2.0f, vh / 2.0f);
        activity.videoView.setTransform(m);
    }

    /**
     * Builds a plain-text UTF-8 reply that is never cached and that pages on the local asset
     * origin may read. The reason phrase is OK below 400 and Error from 400 up, so a status of 404
     * gives Error.
     */
    public static WebResourceResponse buildAssetResponse(int statusCode, String payload) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
        String reason;
        if (statusCode < 400) {
            reason = "OK";
        } else {
            reason = "Error";
        }
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                statusCode,
                reason,
                headers,
                new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8))
        );
    }

    public static URL toSafeUrl(String value) throws MalformedURLException, URISyntaxException {
        if (value == null || value.length() > 8192) {
            throw new IllegalArgumentException();
        }
        URI uri = new URI(value);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException();
        } else if (uri.getHost() == null || uri.getUserInfo() != null) {
            throw new IllegalArgumentException();
        } else {
            return uri.toURL();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The store is opened first, and if that fails the user is told and the activity
            // finishes before any views are built.
            this.secureStore = new AssetLoader(23);
        } catch (Exception e) {
            Toast.makeText(this, "Güvenli depolama açılamadı. Uygulama verileri korunuyor.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        this.rootLayout = new FrameLayout(this);
        this.rootLayout.setBackgroundColor(0xFF101112);
        this.rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(0));

        this.webView = new WebView(this);
        // Children stack in the order they are added: the video at the bottom, the subtitles above
        // it, and the transparent WebView on top. The video and subtitle views start at 1x1 pixel.
        this.videoView = new TextureView(this);
        this.rootLayout.addView(this.videoView, new FrameLayout.LayoutParams(1, 1));
        this.subtitleView = new SubtitleView(this, null);
        this.subtitleView.setApplyEmbeddedStyles(true);
        this.rootLayout.addView(this.subtitleView, new FrameLayout.LayoutParams(1, 1));
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.rootLayout.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.setContentView(this.rootLayout);

        ArrayList<AssetEntry> entries = new ArrayList<>();
        AssetLoader loader = new AssetLoader();
        loader.pathHandler = new AssetLoader(this);
        entries.add(new AssetEntry(loader));

        ArrayList<AssetRoute> routes = new ArrayList<>();
        for (AssetEntry entry : entries) {
            routes.add(new AssetRoute(entry.loader));
        }
        this.assetRouter = new AssetRouter(routes);

        WebSettings ws = this.webView.getSettings();
        // JavaScript and DOM storage are on. File access, content access, cross-origin file
        // access, mixed content and remote debugging are off, and media playback needs a user
        // gesture.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setSafeBrowsingEnabled(true);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        WebView.setWebContentsDebuggingEnabled(false);

        // The interface is registered before loadUrl so that the first page load already sees
        // window.OOKAndroid.
        this.webView.addJavascriptInterface(new JsBridge(this), "OOKAndroid");
        this.webView.setWebViewClient(new WebInterceptClient(this));
        this.webView.setWebChromeClient(new FileChooserChromeClient(this));

        // At most one stream plays at a time. Loading is asynchronous, so the listener is set
        // before load is called.
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        this.soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        this.introSoundId = this.soundPool.load(this, R.raw.anhtro, 1);

        this.updateManager = new UpdateManager(this, this.rootLayout, new UpdateConfig(2));
        // Loads the page from the same origin that buildAssetResponse allows in its CORS header.
        this.webView.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");
        this.webView.postDelayed(new ConnectionCloser(9, this), 8000L);
        this.webView.postDelayed(new HideSplashTask(4, this), 500L);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UpdateManager um = this.updateManager;
        // Codes 40 and 41 belong to the update manager whenever it exists, and nothing happens if
        // the update was already cancelled. Code 41 goes on to the install prompt only if the app
        // may now install packages; every other case cancels the update.
        if (um != null && (requestCode == UpdateManager.REQUEST_INSTALL || requestCode == UpdateManager.REQUEST_INSTALL_SETTINGS)) {
            if (!um.cancelled) {
                if (requestCode == UpdateManager.REQUEST_INSTALL_SETTINGS && um.activity.getPackageManager().canRequestPackageInstalls()) {
                    um.promptInstall();
                } else {
                    um.cancel();
                }
            }
        } else {
            // Code 10 answers the file chooser with the single picked Uri, or with null when the
            // result is not OK or carries no data. The callback is then cleared so it is answered
            // only once.
            if (requestCode == 10) {
                if (this.filePathCallback != null) {
                    Uri[] results = null;
                    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    }
                    this.filePathCallback.onReceiveValue(results);
                    this.filePathCallback = null;
                }
            }
            if (requestCode == 11) {
                // The page always hears back on code 11. It gets the offset extra when the result
                // is OK and 0 otherwise, so an OK result with offset 1500 calls
                // ookNativeReturned(1500).
                int ms = 0;
                if (resultCode == RESULT_OK && data != null) {
                    ms = data.getIntExtra("offset", 0);
                }
                String script = "window.ookNativeReturned && window.ookNativeReturned(" + ms + ")";
                this.webView.evaluateJavascript(script, null);
            }
        }
    }

    /**
     * Sends the current audio and subtitle tracks to the page as one JSON object holding audio and
     * subtitles arrays and the session ID. Nothing is sent when there is no player.
     */
    public static void pushTracks(MainActivity activity) {
        if (activity.player == null) {
            return;
        }
        PlayerEngine engine = activity.player;
        String session = activity.sessionId;
        JSONObject result = new JSONObject();
        JSONArray audioTracks = new JSONArray();
        JSONArray subtitleTracks = new JSONArray();
        try {
            ListIterator groups = engine.getCurrentTracks().groups.listIterator(0);
            int groupIndex = 0;
            while (groups.hasNext()) {
                TrackGroup group = (TrackGroup) groups.next();
                int type = group.mediaGroup.type;
                // 1 = audio, 3 = text
                if (type == 1 || type == 3) {
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        TrackFormat format = group.mediaGroup.formats[trackIndex];
                        JSONObject track = new JSONObject();
                        // groupIndex counts every group, including skipped ones. With the groups
                        // video, audio with two tracks, and text, the IDs are 1:0, 1:1 and 2:0.
                        track.put("id", groupIndex + ":" + trackIndex);
                        String language = format.language;
                        String label = "";
                        if (language == null) {
                            language = "";
                        }
                        track.put("language", language);
                        String formatLabel = format.label;
                        if (formatLabel != null) {
                            label = formatLabel;
                        }
                        track.put("label", label);
                        track.put("selected", group.trackSelected[trackIndex]);
                        track.put("supported", group.isTrackSupported(trackIndex));
                        track.put("channels", format.channelCount);
                        (type == 1 ? audioTracks : subtitleTracks).put(track);
                    }
                }
                groupIndex++;
            }
            result.put("audio", audioTracks);
            result.put("subtitles", subtitleTracks);
            result.put("session", session);
        } catch (Exception e) {
            // Whatever was collected so far is still sent.
        }
        // The JSON text is inlined as an object literal argument, so the page receives an object
        // directly.
        String js = "window.ookNativeTracks&&window.ookNativeTracks(" + result.toString() + ")";
        activity.webView.evaluateJavascript(js, null);
    }
}
