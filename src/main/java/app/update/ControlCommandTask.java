/*
 * Carries out a playback command string from JavaScript against the activity's media player. With
 * no player, or with an unknown command, it does nothing.
 */
package app.update;

import com.fendalin.app.MainActivity;

import java.util.Collections;

import playback.PlayerEngine;

public final class ControlCommandTask implements Runnable{
	public final JsBridge bridge;
	public final String command;
	public final double value;

	public ControlCommandTask(JsBridge bridge,String command,double value){
		this.bridge=bridge;
		this.command=command;
		this.value=value;
	}

	@Override public final void run(){
		MainActivity a=bridge.activity;
		if(a.player==null)return;
		switch(command){
			case "toggle":
				// The flag passed to updatePlayWhenReady is the inverse of getPlayWhenReady(): true leads to false, and false
				// leads to true.
				if(a.player.getPlayWhenReady()){
					PlayerEngine t=a.player;
					t.verifyApplicationThread();
					t.updatePlayWhenReady(1,false);
				}else{
					PlayerEngine t=a.player;
					t.verifyApplicationThread();
					t.updatePlayWhenReady(1,true);
				}
				return;
			case "seek":
				// value is in seconds and is converted to milliseconds, e.g. 12.5 gives 12500.
				a.player.seekToCurrentItem(5,(long)(value*1000d));
				return;
			case "volume":
				PlayerEngine v=a.player;
				v.verifyApplicationThread();
				float f=Math.max(0f,Math.min(1f,(float)value));
				// The new value is stored only when it differs from the current v.volume.
				if(v.volume!=f){
					v.volume=f;}
				return;
			case "stop":
				// The video stays transparent until PlayerEventListener.onFirstFrame sets alpha back to 1.
				a.videoView.setAlpha(0f);
				a.player.stop();
				a.player.release();
				a.subtitleView.setCues(Collections.emptyList());
				MainActivity.updateKeepScreenOn(a);
				return;
			case "pause":
				a.player.verifyApplicationThread();
				a.player.updatePlayWhenReady(1,false);
				return;
			default:
				break;
		}
	}
}
