/*
 * Retries playback after a network error. PlayerEventListener schedules it with the stream id,
 * position and playing flag captured when the error happened.
 */
package app.update;

import com.fendalin.app.MainActivity;

import z.D_2;

public final class ResumePlaybackTask implements Runnable{
	public final PlayerEventListener owner;
	public final String url;
	public final long position;
	public final boolean playing;

	public ResumePlaybackTask(PlayerEventListener owner,String url,long position,boolean playing){
		this.owner=owner;
		this.url=url;
		this.position=position;
		this.playing=playing;
	}

	@Override public final void run(){
		JsBridge b=owner.bridge;
		MainActivity a=b.activity;
		if(a.mediaPlayer==null)return;
		// Skip the retry if another stream was started meanwhile
		if(!url.equals(a.sessionId))return;
		D_2 p=a.mediaPlayer;
		p.d0();
		if(p.i0.f==null)return;
		// Playback returns to the saved position, and the saved playing flag is applied again.
		a.mediaPlayer.i(5,position);
		a.mediaPlayer.K();
		D_2 p2=a.mediaPlayer;
		p2.d0();
		p2.a0(1,playing);
	}
}
