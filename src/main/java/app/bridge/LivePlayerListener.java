package app.bridge;

import android.widget.Toast;

import com.fendalin.app.PlayerActivity;

import player.PlaybackItem;
import player.PlayerError;
import player.PlayerListener;

public final class LivePlayerListener implements PlayerListener {
        public final PlayerActivity activity;

        public LivePlayerListener(final PlayerActivity owner) { activity = owner; }

        @Override
        public final void onError(final PlayerError error) {
                // The retry applies only to live intents and only once. tsFallbackUsed is set before
                // retrying, so a second failure shows the error.
                final PlayerActivity playerActivity = activity;
                // A failing live HLS stream is retried once as a plain TS stream.
                if (playerActivity.getIntent().getBooleanExtra("live", false)
                        && !playerActivity.tsFallbackUsed
                        && playerActivity.url.matches("(?i).*\\.m3u8(?:\\?.*)?$")) {
                    playerActivity.tsFallbackUsed = true;
                    playerActivity.url = playerActivity.url.replaceFirst("(?i)\\.m3u8(?=\\?|$)", ".ts");
                    playerActivity.player.setMediaItem(PlaybackItem.fromUri(playerActivity.url));
                    playerActivity.player.prepare();
                    playerActivity.player.verifyApplicationThread();
                    playerActivity.player.updatePlayWhenReady(1, true);
                    return;
                }
                // The player error code is appended to the message for diagnosis.
                Toast.makeText(playerActivity, "Yayin acilamadi. Kaynak veya cihaz kodek destegini kontrol edin. (" + error.errorCode + ")", Toast.LENGTH_LONG).show();
                playerActivity.playerView.showController();
        }
    }
