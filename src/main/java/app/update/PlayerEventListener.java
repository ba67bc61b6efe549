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
	public final void onPlaybackStateChanged(int state){
		MainActivity.updateKeepScreenOn(bridge.activity);
		// Each script call checks that the page function exists, so a page without the handler
		// ignores it.
		if(state==4)bridge.activity.webView.evaluateJavascript("window.ookNativeEnded && window.ookNativeEnded()",null);
	}

	@Override public final void onFirstFrame(){
		bridge.activity.videoView.setAlpha(1f);
		bridge.activity.webView.evaluateJavascript("window.ookNativeFirstFrame && window.ookNativeFirstFrame()",null);
	}

	@Override public final void onPlayWhenReadyChanged(int reason,boolean playWhenReady){
		MainActivity.updateKeepScreenOn(bridge.activity);
	}

	@Override public final void onCues(List cues){
		bridge.activity.subtitleView.setCues(cues);
	}

	@Override public final void onTracksChanged(Tracks tracks){
		MainActivity a=bridge.activity;
		PlayerEngine p=a.player;
		boolean turkish=false;
		Iterator languages=p.getTrackSelectionParameters().preferredAudioLanguages.listIterator(0);
		while(languages.hasNext()){
			String language=(String)languages.next();
			if(language.equals("tr")||language.equals("tur")){turkish=true;}
		}
		if(turkish){
			// An audio override already set wins over the automatic Turkish pick
			boolean selected=false;
			Iterator overrides=p.getTrackSelectionParameters().overrides.values().iterator();
			while(overrides.hasNext()){
				if(((TrackOverride)overrides.next()).mediaGroup.type==1){selected=true;break;}
			}
			if(!selected){
				Iterator groups=p.getCurrentTracks().groups.listIterator(0);
				int groupIndex=0;
				boolean done=false;
				while(!done&&groups.hasNext()){
					TrackGroup group=(TrackGroup)groups.next();
					if(group.mediaGroup.type==1){
						for(int k=0;k<group.length;k++){
							TrackFormat format=group.mediaGroup.formats[k];
							if(!group.isTrackSupported(k))continue;
							String language=format.language,label=format.label;
							// An unlabelled or "und" track qualifies when its name starts with a
							// Turkish label, e.g. "Türkçe 5.1" or "turkish". "trailer" does not,
							// because the word must end at whitespace or the end of the string.
							if((language==null||language.equals("und"))&&label!=null&&label.toLowerCase(Locale.ROOT).matches("^(t\u00fcrk\u00e7e|turkce|turkish|tr)(?:\\s.*|$)")){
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

	@Override public final void onVideoSize(VideoDimensions size){
		// A zero size.height skips the update and keeps the previous videoAspectRatio.
		if(size.height>0)bridge.activity.videoAspectRatio=size.width*size.pixelRatio/size.height;
		MainActivity.applyVideoAspect(bridge.activity);
	}

	@Override public final void onError(PlayerError error){
		MainActivity a=bridge.activity;
		a.videoView.setAlpha(0f);
		int code=error.errorCode;
		// Network errors are retried up to 3 times with a growing delay
		if((code==2001||code==2002||code==2000)&&a.playerRetries<3){
			String id=a.sessionId;
			long position=a.player.getCurrentPosition();
			boolean playing=a.player.getPlayWhenReady();
			a.playerRetries++;
			// Delays grow with playerRetries: 1000, then 2000, then 3000 ms. A fourth error moves on
			// to the fallbacks below.
			a.webView.postDelayed(new ResumePlaybackTask(this,id,position,playing),a.playerRetries*1000);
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
			a.player.verifyApplicationThread();
			a.player.updatePlayWhenReady(1,true);
			return;
		}
		a.player.verifyApplicationThread();
		a.player.updatePlayWhenReady(1,false);
		a.webView.evaluateJavascript("window.ookNativeError && window.ookNativeError()",null);
	}
}
