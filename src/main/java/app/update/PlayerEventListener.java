/*
 * Receives media player callbacks and mirrors them to the activity and the web page: screen-on
 * state, first-frame and end events, subtitle cues, aspect ratio and track lists. On an error it
 * first retries network errors with growing delays. It then falls back once from an .m3u8 URL to
 * .ts, and only after that notifies the page through ookNativeError.
 */
package app.update;

import com.fendalin.app.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import media.TrackFormat;
import media.TrackGroup;
import media.TrackOverride;
import media.Tracks;

import player.PlaybackItem;
import player.PlayerError;
import player.PlayerListener;
import player.VideoDimensions;

import playback.PlayerEngine;

public final class PlayerEventListener implements PlayerListener{
	public final JsBridge bridge;

	public PlayerEventListener(JsBridge bridge){this.bridge=bridge;}

	@Override
	public final void onPlaybackStateChanged(int i){
		JsBridge b=bridge;
		MainActivity.updateKeepScreenOn(b.activity);
		// Each script call checks that the page function exists, so a page without the handler
		// ignores it.
		if(i==4)b.activity.webView.evaluateJavascript("window.ookNativeEnded && window.ookNativeEnded()",null);
	}

	@Override public final void onFirstFrame(){
		JsBridge b=bridge;
		b.activity.videoView.setAlpha(1f);
		b.activity.webView.evaluateJavascript("window.ookNativeFirstFrame && window.ookNativeFirstFrame()",null);
	}

	@Override public final void onPlayWhenReadyChanged(int i,boolean q){
		MainActivity.updateKeepScreenOn(bridge.activity);
	}

	@Override public final void onCues(List c){
		JsBridge b=bridge;
		b.activity.subtitleView.setCues(c);
	}

	@Override public final void onTracksChanged(Tracks t){
		JsBridge b=bridge;
		MainActivity a=b.activity;
		PlayerEngine p=a.player;
		boolean turkish=false;
		Iterator languages=p.getTrackSelectionParameters().preferredAudioLanguages.listIterator(0);
		while(languages.hasNext()){
			String l=(String)languages.next();
			if(l.equals("tr")||l.equals("tur")){turkish=true;}
		}
		if(turkish){
			// An audio override already set wins over the automatic Turkish pick
			boolean selected=false;
			Iterator m=p.getTrackSelectionParameters().overrides.values().iterator();
			while(m.hasNext()){
				if(((TrackOverride)m.next()).mediaGroup.type==1){selected=true;break;}
			}
			if(!selected){
				Iterator i=p.getCurrentTracks().groups.listIterator(0);
				int groupIndex=0;
				boolean done=false;
				while(!done&&i.hasNext()){
					TrackGroup g=(TrackGroup)i.next();
					if(g.mediaGroup.type==1){
						for(int k=0;k<g.length;k++){
							TrackFormat x=g.mediaGroup.formats[k];
							if(!g.isTrackSupported(k))continue;
							String l=x.language,n=x.label;
							// An unlabelled or "und" track qualifies when its name starts with a
							// Turkish label, e.g. "Türkçe 5.1" or "turkish". "trailer" does not,
							// because the word must end at whitespace or the end of the string.
							if((l==null||l.equals("und"))&&n!=null&&n.toLowerCase(Locale.ROOT).matches("^(t\u00fcrk\u00e7e|turkce|turkish|tr)(?:\\s.*|$)")){
								// The id joins the group's position among all groups with the
								// track index, e.g. "2:0". groupIndex grows for every group, so
								// groups whose type is not 1 still count.
								TrackSelectTask.select(p,"audio",groupIndex+":"+k);
								done=true;
								break;
							}
						}
					}
					groupIndex++;
				}
			}
		}
		MainActivity.pushTracks(a);
	}

	@Override public final void onVideoSize(VideoDimensions v){
		JsBridge b=bridge;
		// A zero v.height skips the update and keeps the previous videoAspectRatio.
		if(v.height>0)b.activity.videoAspectRatio=v.width*v.pixelRatio/v.height;
		MainActivity.applyVideoAspect(b.activity);
	}

	@Override public final void onError(PlayerError e){
		JsBridge b=bridge;
		MainActivity a=b.activity;
		a.videoView.setAlpha(0f);
		int c=e.errorCode;
		// Network errors are retried up to 3 times with a growing delay
		if((c==2001||c==2002||c==2000)&&a.playerRetries<3){
			String id=a.sessionId;
			long p=a.player.getCurrentPosition();
			boolean r=a.player.getPlayWhenReady();
			a.playerRetries++;
			// Delays grow with playerRetries: 1000, then 2000, then 3000 ms. A fourth error moves on
			// to the fallbacks below.
			a.webView.postDelayed(new ResumePlaybackTask(this,id,p,r),a.playerRetries*1000);
			return;
		}
		// One fallback from an HLS playlist to the plain .ts stream
		if(a.playerVisible&&!a.tsFallbackUsed&&a.playerUrl.matches("(?i).*\\.m3u8(?:\\?.*)?$")){
			// tsFallbackUsed is set first so a failing .ts stream cannot fall back again. A query
			// string is kept, e.g. a.m3u8?x=1 becomes a.ts?x=1.
			a.tsFallbackUsed=true;
			a.playerUrl=a.playerUrl.replaceFirst("(?i)\\.m3u8(?=\\?|$)",".ts");
			a.player.setMediaItem(PlaybackItem.fromUri(a.playerUrl));
			a.player.prepare();
			PlayerEngine t=a.player;
			t.verifyApplicationThread();
			t.updatePlayWhenReady(1,true);
			return;
		}
		PlayerEngine f=a.player;
		PlayerEngine g=f;
		g.verifyApplicationThread();
		g.updatePlayWhenReady(1,false);
		a.webView.evaluateJavascript("window.ookNativeError && window.ookNativeError()",null);
	}
}
