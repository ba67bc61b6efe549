/*
 * Applies the page's subtitle mode when the player still plays the session the page was told of:
 * "off" disables subtitles, any other mode enables them preferring that language. The tracks are
 * then sent again.
 */
package app.update;

import com.fendalin.app.MainActivity;

import media.TrackSelectionParameters;

public final class TrackConfigTask implements Runnable{
	public final JsBridge bridge;
	public final String subtitleMode;
	public final String session;

	public TrackConfigTask(JsBridge bridge,String subtitleMode,String session){
		this.bridge=bridge;
		this.subtitleMode=subtitleMode;
		this.session=session;
	}

	@Override public final void run(){
		MainActivity a=bridge.activity;
		if(a.player==null||!a.sessionId.equals(session)||subtitleMode==null)return;
		TrackSelectionParameters p=a.player.getTrackSelectionParameters();
		p.textDisabled=subtitleMode.equals("off");
		if(!p.textDisabled)p.preferredTextLanguage=subtitleMode;
		a.player.setTrackSelectionParameters(p);
		MainActivity.pushTracks(a);
	}
}
