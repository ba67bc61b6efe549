/*
 * Carries out a playback command string from JavaScript against the activity's media player. With
 * no player, or with an unknown command, it does nothing.
 */
package app.update;

import com.fendalin.app.MainActivity;

import java.util.Collections;

import v.w_2;

import z.D_2;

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
		JsBridge b=bridge;
		MainActivity a=b.activity;
		if(a.mediaPlayer==null)return;
		String x=command;
		switch(x){
			case "toggle":
				// The flag passed to a0 is the inverse of B(): true leads to false, and false
				// leads to true.
				if(a.mediaPlayer.B()){
					D_2 t=a.mediaPlayer;
					t.d0();
					t.a0(1,false);
				}else{
					D_2 t=a.mediaPlayer;
					t.d0();
					t.a0(1,true);
				}
				return;
			case "seek":
				// value is in seconds and is converted to milliseconds, e.g. 12.5 gives 12500.
				a.mediaPlayer.i(5,(long)(value*1000d));
				return;
			case "volume":
				D_2 v=a.mediaPlayer;
				v.d0();
				float f=w_2.h((float)value,0f,1f);
				// The new value is stored and passed on only when it differs from the current v.Z.
				if(v.Z!=f){
					v.Z=f;
					v.l.m.a(32,f).b();
					z.w_2 g=new z.w_2(f);
					v.m.e(22,g);}
				return;
			case "stop":
				// The video stays transparent until PlayerEventListener.j sets alpha back to 1.
				a.videoView.setAlpha(0f);
				a.mediaPlayer.X();
				a.mediaPlayer.a();
				a.subtitleView.setCues(Collections.emptyList());
				MainActivity.updateKeepScreenOn(a);
				return;
			case "pause":
				D_2 p=a.mediaPlayer;
				D_2 p2=p;
				p2.d0();
				p2.a0(1,false);
				return;
			default:
				break;
		}
	}
}
