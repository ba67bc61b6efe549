/*
 * Exposes native functions to the WebView's JavaScript. Calls arrive on a WebView background
 * thread, so every method that touches views or the player posts a task to the UI thread and
 * returns at once. Only isTelevision and the storage methods do their work and return a value on
 * the calling thread. Most UI work shares UiActionTask, selected by action number.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.fendalin.app.MainActivity;
import com.fendalin.app.PlayerActivity;

public final class JsBridge{
	public final MainActivity activity;

	public JsBridge(MainActivity activity){this.activity=activity;}

	@JavascriptInterface public boolean isTelevision(){
		Context c=this.activity;
		// The device counts as a TV when it has the leanback feature or its UI mode type is
		// television.
		return c.getPackageManager().hasSystemFeature("android.software.leanback")||((c.getResources().getConfiguration().uiMode&android.content.res.Configuration.UI_MODE_TYPE_MASK)==android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
	}
	/**
	 * Any exception returns null to JavaScript and schedules action 2, which shows a toast and
	 * finishes the activity.
	 */
	@JavascriptInterface public String protectStorage(String key,String text){MainActivity a=activity;try{return a.secureStore.protect(key,text);}catch(Exception e){a.runOnUiThread(new UiActionTask(this,2));return null;}}
	@JavascriptInterface public String unprotectStorage(String key,String text){MainActivity a=activity;try{return a.secureStore.unprotect(key,text);}catch(Exception e){a.runOnUiThread(new UiActionTask(this,2));return null;}}
	/**
	 * Coordinates are passed through unscaled, and BoundsUpdateTask converts them to pixels.
	 */
	@JavascriptInterface public void bounds(float left,float top,float width,float height){activity.runOnUiThread(new BoundsUpdateTask(this,left,top,width,height));}
	@JavascriptInterface public void play(String url){activity.runOnUiThread(new util.UiRunnable(this,url,18));}
	/**
	 * Opens the full-screen player for request 11; its result comes back to the page as
	 * ookNativeReturned(offset).
	 */
	@JavascriptInterface public void openPlayer(String url,String title,boolean live){activity.runOnUiThread(new util.UiRunnable(this,new Intent(activity,PlayerActivity.class).putExtra("url",url).putExtra("title",title).putExtra("live",live),19));}
	@JavascriptInterface public void control(String action,double value){activity.runOnUiThread(new ControlCommandTask(this,action,value));}
	@JavascriptInterface public void configureTracks(String subtitleMode,String offHint){activity.runOnUiThread(new TrackConfigTask(this,subtitleMode,offHint));}
	@JavascriptInterface public void selectTrack(String kind,String id,String offHint){activity.runOnUiThread(new TrackSelectTask(this,offHint,kind,id));}
	@JavascriptInterface public void showKeyboard(){activity.runOnUiThread(new UiActionTask(this,4));}
	@JavascriptInterface public void hideKeyboard(){activity.runOnUiThread(new UiActionTask(this,0));}
	@JavascriptInterface public void exitApp(){activity.runOnUiThread(new UiActionTask(this,3));}
	@JavascriptInterface public void checkForUpdates(){activity.runOnUiThread(new UiActionTask(this,6));}
	@JavascriptInterface public void stopIntroSound(){activity.runOnUiThread(new UiActionTask(this,5));}
	@JavascriptInterface public void playIntroSound(){activity.runOnUiThread(new UiActionTask(this,7));}

	@JavascriptInterface public void introComplete(){
		activity.runOnUiThread(new UiActionTask(this,8));
	}
}
