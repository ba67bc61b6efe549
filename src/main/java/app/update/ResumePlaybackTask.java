/*
 * Retries playback after a network error. PlayerEventListener schedules it with the session id,
 * position and playing flag captured when the error happened.
 */
package app.update;

import com.fendalin.app.MainActivity;

import playback.PlayerEngine;

public final class ResumePlaybackTask implements Runnable{
	public final PlayerEventListener owner;
	public final String sessionId;
	public final long position;
	public final boolean playing;

	public ResumePlaybackTask(PlayerEventListener owner,String sessionId,long position,boolean playing){
		this.owner=owner;
		this.sessionId=sessionId;
		this.position=position;
		this.playing=playing;
	}

	@Override public final void run(){
		MainActivity a=owner.bridge.activity;
		if(a.player==null)return;
		// Skip the retry if another stream was started meanwhile
		if(!sessionId.equals(a.sessionId))return;
		PlayerEngine p=a.player;
		p.verifyApplicationThread();
		if(p.getPlayerError()==null)return;
		// Playback returns to the saved position, and the saved playing flag is applied again.
		a.player.seekToCurrentItem(5,position);
		a.player.prepare();
		p.verifyApplicationThread();
		p.updatePlayWhenReady(1,playing);
	}
}
