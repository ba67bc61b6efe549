/*
 * Shows one stream, taken from the url intent extra, in a full-screen PlayerView with a top bar
 * holding back, previous and next buttons and the title extra. The player exists only between
 * onStart and onStop. onStop saves the position and play-when-ready and releases the player,
 * onStart builds a fresh one that resumes from those values, and onSaveInstanceState carries the
 * same two values across recreation.
 */
package com.fendalin.app;

import common.VisibilityListener;

import widgets.CancelClickListener;
import widgets.PlayerView;

import app.bridge.LivePlayerListener;

import app.update.InsetsListener;
import app.update.PlayerExitTask;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import player.PlaybackItem;

import playback.PlayerBuilder;
import playback.PlayerEngine;

import datasource.EngineOptions;

import source.OptionsHolder;
import source.SourceFactory;

public final class PlayerActivity extends Activity {
    
    public static final int REQUEST_NONE = 0;

    public PlayerEngine player;
    public PlayerView playerView;
    public String url;
    /**
     * Last known playback position, 0 until a player has run. It passes from onStop to the next
     * onStart and through saved state.
     */
    public long position;
    public boolean playWhenReady = true;
    public boolean tsFallbackUsed;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Live values are read while a player exists; after onStop, the values it captured are
        // saved instead.
        if (player != null) {
            this.position = player.getCurrentPosition();
            this.playWhenReady = player.getPlayWhenReady();
        }

        outState.putLong("position", this.position);
        outState.putBoolean("playing", this.playWhenReady);
        super.onSaveInstanceState(outState);
    }

    public final ImageButton createControlButton(int iconRes, String description, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconRes);
        button.setColorFilter(Color.WHITE);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        
        // Buttons are 48 dp square, so at a density of 2.0 each one is 96 px.
        int size = (int) (48 * this.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        button.setLayoutParams(params);
        
        button.setOnClickListener(new CancelClickListener(6, action));
        return button;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.url = this.getIntent().getStringExtra("url");

        if (savedInstanceState != null) {
            this.position = savedInstanceState.getLong("position");
            // Playback starts again by default when the saved state has no playing entry.
            this.playWhenReady = savedInstanceState.getBoolean("playing", true);
        }

        // The screen is kept on for as long as this window is shown, whatever the player is doing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        this.playerView = new PlayerView(this);
        this.playerView.setShowBuffering(1);
        this.playerView.setControllerShowTimeoutMs(3000);
        this.playerView.setShowSubtitleButton(true);
        rootLayout.addView(this.playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(8, 8, 8, 8);
        topBar.setBackgroundColor(0x99000000);

        String backLabel = "Listeye don";
        topBar.addView(this.createControlButton(android.R.drawable.ic_menu_revert, backLabel, new PlayerExitTask(this, 0)));

        TextView titleText = new TextView(this);
        titleText.setText(this.getIntent().getStringExtra("title"));
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(16.0f);
        titleText.setMaxLines(2);
        // Zero width with weight 1 makes the title take all the space left between the buttons.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        topBar.addView(titleText, titleParams);

        String previousItem = "Onceki icerik";
        topBar.addView(this.createControlButton(android.R.drawable.ic_media_previous, previousItem, new PlayerExitTask(this, 1)));

        String nextItem = "Sonraki icerik";
        topBar.addView(this.createControlButton(android.R.drawable.ic_media_next, nextItem, new PlayerExitTask(this, 2)));

        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        rootLayout.addView(topBar, topBarParams);

        this.playerView.setControllerVisibilityListener(new VisibilityListener(9, topBar));

        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(1));

        this.setContentView(rootLayout);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A player that is still alive is kept. Since onStop nulls the field, each start after a
        // stop builds a new one.
        if (player != null) {
            return;
        }

        // Network requests use a fixed user agent, a 15 s connect timeout and a 20 s read timeout.
        EngineOptions options = new EngineOptions(4, false);
        options.userAgent = "VLC/3.0.21 LibVLC/3.0.21";
        options.connectTimeoutMs = 15000;
        options.readTimeoutMs = 20000;
        OptionsHolder holder = new OptionsHolder(options);

        PlayerBuilder builder = new PlayerBuilder(this);
        Preconditions.checkState(!builder.buildCalled);
        builder.mediaSourceFactory = new SourceFactory(1, holder);

        // buildCalled is checked before each change to the builder and set before the engine is
        // constructed, so the builder serves only this one engine.
        Preconditions.checkState(!builder.buildCalled);
        builder.buildCalled = true;
        PlayerEngine engine = new PlayerEngine(builder);
        this.player = engine;

        engine.applyAudioAttributes();

        engine.verifyApplicationThread();
        if (!engine.playerReleased) {
            engine.noisyManager.setEnabled(true);
        }
        this.playerView.setPlayer(this.player);

        // The listener is added before the media is set and prepared, so it sees the first events.
        engine.listeners.add(new LivePlayerListener(this));

        this.player.setMediaItem(PlaybackItem.fromUri(this.url));
        // Seeks to the saved position before prepare, so loading starts there rather than at 0.
        this.player.seekToCurrentItem(5, this.position);
        this.player.prepare();

        engine.verifyApplicationThread();
        // The saved play-when-ready is applied last, and it is true on a first launch.
        engine.updatePlayWhenReady(1, this.playWhenReady);
    }

    @Override
    public final void onStop() {

        // The position and play state are read before release, and the view is detached before the
        // player it shows is released.
        if (player != null) {
            this.position = player.getCurrentPosition();
            this.playWhenReady = player.getPlayWhenReady();
            this.playerView.setPlayer(null);
            this.player.release();
            this.player = null;
        }
        super.onStop();
    }
}
