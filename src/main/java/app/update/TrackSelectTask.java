/*
 * Applies the page's track choice when the player still plays the session the page was told of
 * in ookNativeTracks, then sends the tracks again. select takes kind audio or subtitles and an id
 * g:t that overrides group g (its index in getCurrentTracks) with track t, replacing an override
 * of the same type; subtitles "off" disables text.
 */
package app.update;

import com.fendalin.app.MainActivity;

import java.util.List;

import media.TrackGroup;
import media.TrackOverride;
import media.TrackSelectionParameters;

import playback.PlayerEngine;

public final class TrackSelectTask implements Runnable{
	public final JsBridge bridge;
	public final String session;
	public final String kind;
	public final String id;

	public TrackSelectTask(JsBridge bridge,String session,String kind,String id){
		this.bridge=bridge;
		this.session=session;
		this.kind=kind;
		this.id=id;
	}

	@Override public final void run(){
		MainActivity a=bridge.activity;
		if(a.player==null||!a.sessionId.equals(session))return;
		select(a.player,kind,id);
		MainActivity.pushTracks(a);
	}

	public static void select(PlayerEngine player,String kind,String id){
		int type="audio".equals(kind)?1:"subtitles".equals(kind)?3:0;
		if(type==0||id==null)return;
		TrackSelectionParameters p=player.getTrackSelectionParameters();
		if(type==3&&id.equals("off")){
			p.textDisabled=true;
			player.setTrackSelectionParameters(p);
			return;
		}
		if(!id.matches("\\d{1,9}:\\d{1,9}"))return;
		int g=Integer.parseInt(id.substring(0,id.indexOf(':')));
		int t=Integer.parseInt(id.substring(id.indexOf(':')+1));
		List<TrackGroup> groups=player.getCurrentTracks().groups;
		if(g>=groups.size())return;
		TrackGroup group=groups.get(g);
		if(group.mediaGroup.type!=type||t>=group.length)return;
		p.overrides.values().removeIf(o->o.mediaGroup.type==type);
		p.overrides.put(group.mediaGroup,new TrackOverride(group.mediaGroup,t));
		if(type==3)p.textDisabled=false;
		player.setTrackSelectionParameters(p);
	}
}
