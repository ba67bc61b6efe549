/*
 * Stand-in for the media engine (media3's player is not served here). It decodes nothing: it
 * loads the item's URL over HTTP(S) on a worker thread with the options' user agent and timeouts,
 * reads an HLS master playlist into track groups and a media playlist into a duration, and reports
 * on the main looper. States: 1 idle, 2 buffering, 3 ready, 4 ended. While ready and playing the
 * position follows the main looper's clock, and playback ends at a known duration.
 */
package playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import datasource.EngineOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.MediaGroup;
import media.TrackFormat;
import media.TrackGroup;
import media.TrackOverride;
import media.TrackSelectionParameters;
import media.Tracks;

import player.PlaybackItem;
import player.PlayerError;
import player.PlayerListener;
import player.VideoDimensions;

/**
 * Keeps one item's state for main-thread callers: prepare fetches on a worker thread, only the
 * latest load is applied, then groups are parsed, tracks selected and the state goes ready. Unlike
 * media3's player, the video size comes from the playlist's RESOLUTION and every track counts as
 * supported.
 */
public final class PlayerEngine {
	static final int MAX_BODY = 1 << 20;
	static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

	public final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
	public final NoisyManager noisyManager;
	public boolean playerReleased;
	public float volume = 1f;
	public TextureView videoView;

	final Context context;
	final EngineOptions options;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable endTask = this::end;
	TrackSelectionParameters parameters = new TrackSelectionParameters();
	PlaybackItem item;
	int state = 1;
	boolean playWhenReady;
	long position;
	long positionTime;
	long duration = -1;
	int loadCount;
	boolean firstFrameSent;
	PlayerError error;
	List<MediaGroup> groups = Collections.emptyList();
	Tracks tracks = new Tracks(Collections.emptyList());

	public PlayerEngine(PlayerBuilder builder) {
		context = builder.context;
		options = builder.mediaSourceFactory != null ? builder.mediaSourceFactory.holder.options : new EngineOptions(0, false);
		noisyManager = new NoisyManager();
	}

	/** Pauses playback when audio is about to become noisy (headphones unplugged). */
	public final class NoisyManager extends BroadcastReceiver {
		boolean registered;

		public void setEnabled(boolean enabled) {
			if (enabled && !registered) {
				context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
			} else if (!enabled && registered) {
				context.unregisterReceiver(this);
			}
			registered = enabled;
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			updatePlayWhenReady(3, false);
		}
	}

	public void verifyApplicationThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Player is accessed on the wrong thread");
		}
	}

	/** Audio attributes take no effect here: the stand-in has no audio output. */
	public void applyAudioAttributes() {
	}

	public void setVideoTextureView(TextureView view) {
		videoView = view;
	}

	public void setMediaItem(PlaybackItem item) {
		if (playerReleased) return;
		this.item = item;
		position = 0;
		positionTime = SystemClock.uptimeMillis();
	}

	public void seekToCurrentItem(int reason, long positionMs) {
		if (playerReleased) return;
		position = Math.max(0, duration >= 0 ? Math.min(positionMs, duration) : positionMs);
		positionTime = SystemClock.uptimeMillis();
		// media3 passes through buffering after such a seek; here the ended state goes straight
		// back to ready.
		if (state == 4) setState(3);
		scheduleEnd();
	}

	public void prepare() {
		if (playerReleased || item == null) return;
		error = null;
		firstFrameSent = false;
		int load = ++loadCount;
		String uri = item.uri;
		setState(2);
		new Thread(() -> {
			Object result;
			try {
				result = fetch(uri);
			} catch (PlayerError e) {
				result = e;
			}
			Object loaded = result;
			handler.post(() -> loaded(load, loaded));
		}, "engine-load").start();
	}

	public int getPlaybackState() {
		return state;
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void updatePlayWhenReady(int reason, boolean play) {
		if (playerReleased || play == playWhenReady) return;
		position = getCurrentPosition();
		positionTime = SystemClock.uptimeMillis();
		playWhenReady = play;
		for (PlayerListener l : listeners) l.onPlayWhenReadyChanged(reason, play);
		started();
	}

	public long getCurrentPosition() {
		if (state == 3 && playWhenReady) {
			long now = position + SystemClock.uptimeMillis() - positionTime;
			return duration >= 0 ? Math.min(now, duration) : now;
		}
		return position;
	}

	public PlayerError getPlayerError() {
		return error;
	}

	public void stop() {
		if (playerReleased) return;
		position = getCurrentPosition();
		loadCount++;
		setState(1);
	}

	public void release() {
		if (playerReleased) return;
		position = getCurrentPosition();
		loadCount++;
		handler.removeCallbacks(endTask);
		noisyManager.setEnabled(false);
		listeners.clear();
		playerReleased = true;
	}

	public TrackSelectionParameters getTrackSelectionParameters() {
		return parameters;
	}

	public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
		if (playerReleased) return;
		this.parameters = parameters;
		if (state != 1) {
			select();
		}
	}

	public Tracks getCurrentTracks() {
		return tracks;
	}

	void setState(int next) {
		if (next == state) return;
		if (state == 3 && playWhenReady) {
			position = getCurrentPosition();
		}
		state = next;
		positionTime = SystemClock.uptimeMillis();
		for (PlayerListener l : listeners) l.onPlaybackStateChanged(next);
		started();
	}

	/** Reports the first frame once ready and playing, and plans the end of a known duration. */
	void started() {
		if (state == 3 && playWhenReady && !firstFrameSent) {
			firstFrameSent = true;
			// Fires with no decoded frame and no attached view, where media3 reports the first
			// frame a surface shows.
			for (PlayerListener l : listeners) l.onFirstFrame();
		}
		scheduleEnd();
	}

	void scheduleEnd() {
		handler.removeCallbacks(endTask);
		if (state == 3 && playWhenReady && duration >= 0) {
			handler.postDelayed(endTask, Math.max(0, duration - getCurrentPosition()));
		}
	}

	void end() {
		if (playerReleased || state != 3) return;
		position = duration;
		setState(4);
	}

	void loaded(int load, Object result) {
		if (playerReleased || load != loadCount) return;
		if (result instanceof PlayerError) {
			error = (PlayerError) result;
			setState(1);
			for (PlayerListener l : listeners) l.onError(error);
			return;
		}
		parse((String) result);
		select();
		for (MediaGroup g : groups) {
			if (g.type == 2 && g.formats[0].height > 0) {
				VideoDimensions size = new VideoDimensions(g.formats[0].width, g.formats[0].height, 1f);
				for (PlayerListener l : listeners) l.onVideoSize(size);
				break;
			}
		}
		setState(3);
	}

	/** Reads at most 1 MiB of the body; a status of 400 or more is an error. */
	String fetch(String uri) throws PlayerError {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (options.userAgent != null) connection.setRequestProperty("User-Agent", options.userAgent);
			connection.setConnectTimeout(options.connectTimeoutMs);
			connection.setReadTimeout(options.readTimeoutMs);
			int code = connection.getResponseCode();
			if (code >= 400) throw new PlayerError(2004, null);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] chunk = new byte[8192];
				int n;
				while (body.size() < MAX_BODY && (n = in.read(chunk)) != -1) body.write(chunk, 0, n);
			}
			return body.toString(StandardCharsets.UTF_8.name());
		} catch (ConnectException | UnknownHostException e) {
			throw new PlayerError(2001, e);
		} catch (SocketTimeoutException e) {
			throw new PlayerError(2002, e);
		} catch (IOException | RuntimeException e) {
			throw new PlayerError(2000, e);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * A master playlist gives a video group from its variants, then one audio or text group per
	 * GROUP-ID in order; a media playlist gives one video track and, when it ends, a duration; any
	 * other body gives one video track with no duration.
	 */
	void parse(String body) {
		List<TrackFormat> variants = new ArrayList<>();
		Map<String, List<TrackFormat>> audio = new LinkedHashMap<>();
		Map<String, List<TrackFormat>> text = new LinkedHashMap<>();
		double seconds = 0;
		boolean ended = false;
		for (String line : body.split("\r?\n")) {
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				TrackFormat f = new TrackFormat();
				Map<String, String> a = attributes(line);
				String resolution = a.get("RESOLUTION");
				if (resolution != null && resolution.matches("\\d+x\\d+")) {
					f.width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
					f.height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
				}
				variants.add(f);
			} else if (line.startsWith("#EXT-X-MEDIA:")) {
				Map<String, String> a = attributes(line);
				Map<String, List<TrackFormat>> target = "AUDIO".equals(a.get("TYPE")) ? audio : "SUBTITLES".equals(a.get("TYPE")) ? text : null;
				if (target == null) continue;
				TrackFormat f = new TrackFormat();
				f.language = a.get("LANGUAGE");
				f.label = a.get("NAME");
				String channels = a.get("CHANNELS");
				if (channels != null && channels.matches("\\d+.*")) f.channelCount = Integer.parseInt(channels.replaceAll("\\D.*", ""));
				target.computeIfAbsent(String.valueOf(a.get("GROUP-ID")), k -> new ArrayList<>()).add(f);
			} else if (line.startsWith("#EXTINF:")) {
				String value = line.substring(8).split(",", 2)[0].trim();
				if (value.matches("\\d+(\\.\\d+)?")) seconds += Double.parseDouble(value);
			} else if (line.startsWith("#EXT-X-ENDLIST")) {
				ended = true;
			}
		}
		List<MediaGroup> next = new ArrayList<>();
		if (variants.isEmpty()) variants.add(new TrackFormat());
		next.add(new MediaGroup(2, variants.toArray(new TrackFormat[0])));
		for (List<TrackFormat> g : audio.values()) next.add(new MediaGroup(1, g.toArray(new TrackFormat[0])));
		for (List<TrackFormat> g : text.values()) next.add(new MediaGroup(3, g.toArray(new TrackFormat[0])));
		groups = next;
		duration = ended ? Math.round(seconds * 1000) : -1;
		// MediaGroup has no equals, so every override is dropped on each new load; media3 compares
		// track groups by content, so its overrides survive a reload of the same playlist.
		parameters.overrides.keySet().retainAll(groups);
	}

	static Map<String, String> attributes(String line) {
		Map<String, String> map = new LinkedHashMap<>();
		Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
		while (m.find()) {
			String v = m.group(2);
			map.put(m.group(1), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
		}
		return map;
	}

	/**
	 * Video and audio take their override, else (audio) the first track in a preferred language,
	 * else the first track of the first group of that type. Text is off unless enabled, and then
	 * takes its override or the first track in the preferred text language.
	 */
	void select() {
		List<TrackGroup> next = new ArrayList<>();
		boolean[] done = new boolean[4];
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < groups.size(); i++) {
				MediaGroup g = groups.get(i);
				boolean[] selected = pass == 0 ? new boolean[g.formats.length] : next.get(i).trackSelected;
				if (pass == 0) {
					boolean[] supported = new boolean[g.formats.length];
					java.util.Arrays.fill(supported, true);
					next.add(new TrackGroup(g, selected, supported));
				}
				if (done[g.type]) continue;
				TrackOverride o = parameters.overrides.get(g);
				int pick = -1;
				if (pass == 0 && o != null && o.track < g.formats.length && !(g.type == 3 && parameters.textDisabled)) {
					pick = o.track;
				} else if (pass == 1 && !hasOverride(g.type) && !(g.type == 3 && parameters.textDisabled)) {
					// Only the first preferred audio language counts, and the match is exact apart
					// from case; media3 tries each preference in order and also matches related
					// tags such as a regional variant.
					String language = g.type == 1 && !parameters.preferredAudioLanguages.isEmpty() ? parameters.preferredAudioLanguages.get(0) : g.type == 3 ? parameters.preferredTextLanguage : null;
					for (int k = 0; language != null && k < g.formats.length; k++) {
						if (language.equalsIgnoreCase(g.formats[k].language)) {
							pick = k;
							break;
						}
					}
				} else if (pass == 2 && g.type != 3 && !hasOverride(g.type)) {
					// With no override or language match, video and audio take track 0 of the
					// first group, where media3 selects video adaptively across the supported
					// variants.
					pick = 0;
				}
				if (pick >= 0) {
					selected[pick] = true;
					done[g.type] = true;
				}
			}
		}
		tracks = new Tracks(Collections.unmodifiableList(next));
		for (PlayerListener l : listeners) l.onTracksChanged(tracks);
	}

	boolean hasOverride(int type) {
		for (TrackOverride o : parameters.overrides.values()) {
			if (o.mediaGroup.type == type && groups.contains(o.mediaGroup)) return true;
		}
		return false;
	}
}
