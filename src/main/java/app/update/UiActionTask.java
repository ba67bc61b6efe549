/*
 * Runs one UI-thread action on the activity, chosen by the number JsBridge passes in. The numbers
 * cover hiding and showing the keyboard, the video aspect, exiting after a storage failure, app
 * exit, update checks and the intro sound. Any number above 7 takes the default branch, which
 * JsBridge uses with 8.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fendalin.app.MainActivity;

import java.net.HttpURLConnection;

import common.ConnectionCloser;

import playback.PlayerEngine;

import widgets.UpdateConfig;

public final class UiActionTask implements Runnable{
	public final int action;
	public final JsBridge bridge;

	public UiActionTask(JsBridge bridge,int action){this.action=action;this.bridge=bridge;}

	@Override public final void run(){
		switch(action){
			case 0:
				MainActivity a0=bridge.activity;
				InputMethodManager imm0=(InputMethodManager)a0.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm0!=null){
					imm0.hideSoftInputFromWindow(a0.webView.getWindowToken(),0);
				}
				return;
			case 1:
				MainActivity.applyVideoAspect(bridge.activity);
				return;
			case 2:
				Activity a2=bridge.activity;
				// Reached when protecting or unprotecting storage throws, and the activity
				// finishes right after the toast.
				Toast.makeText(a2,"Saklanan veri do\u011frulanamad\u0131. Veriler silinmedi.",Toast.LENGTH_LONG).show();
				a2.finish();
				return;
			case 3:
				MainActivity a3=bridge.activity;
				PlayerEngine k3=a3.player;
				if(k3!=null){
					k3.stop();
				}
				a3.finishAndRemoveTask();
				return;
			case 4:
				MainActivity a4=bridge.activity;
				a4.webView.requestFocus();
				InputMethodManager i=(InputMethodManager)a4.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(i!=null){
					// Focus is requested first, and UiRunnable runs 100 ms later with the input method
					// manager.
					a4.webView.postDelayed(new util.UiRunnable(bridge,i,17),100L);
				}
				return;
			case 5:
				MainActivity a5=bridge.activity;
				// Resetting introStreamId to 0 makes a repeated stop do nothing until case 7 stores a
				// new stream.
				if(a5.soundPool!=null&&a5.introStreamId!=0){a5.soundPool.stop(a5.introStreamId);a5.introStreamId=0;}
				return;
			case 6:
				MainActivity a6=bridge.activity;
				// A check starts only while introFinished is set and the index page is shown, and never
				// while an uncancelled checker exists.
				if(a6.introFinished&&
					a6.webView.getUrl().equals("https://appassets.androidplatform.net/assets/web/index.html")){
					if(a6.updateManager==null||a6.updateManager.cancelled){
						UpdateManager previous=a6.updateManager;
						if(previous!=null){
							previous.cancelled=true;
							// A cancelled previous checker has its executor shut down and its open
							// connection handed to a separate thread before it is replaced.
							previous.executor.shutdownNow();
							HttpURLConnection c6=previous.connection;
							if(c6!=null){
								new Thread(new ConnectionCloser(8,c6),"update-cancel").start();
							}
						}
						a6.updateManager=new UpdateManager(a6,a6.rootLayout,new UpdateConfig(0));
						a6.updateManager.start(true);
					}
				}
				return;
			case 7:
				MainActivity a7=bridge.activity;
				if(a7.introFinished||!a7.introSoundLoaded||a7.soundPool==null)return;
				// The sound plays once at 0.55 volume on both channels, and the returned id is
				// what case 5 stops.
				a7.introStreamId=a7.soundPool.play(a7.introSoundId,0.55f,0.55f,1,0,1f);
				return;
			default:
				bridge.activity.finishIntro();
				return;
		}
	}
}
