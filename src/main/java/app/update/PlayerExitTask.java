/*
 * Ends the player activity, optionally returning an offset. Action 0 finishes without a result,
 * action 1 returns RESULT_OK with offset -1, and any other action returns offset 1.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;

import com.fendalin.app.PlayerActivity;

public final class PlayerExitTask implements Runnable{
	public final int action;
	public final PlayerActivity activity;

	public PlayerExitTask(PlayerActivity a,int action){this.action=action;this.activity=a;}

	@Override public final void run(){
		Activity a=activity;
		switch(action){
			case 0:
				a.finish();
				return;
			case 1:
				a.setResult(Activity.RESULT_OK,new Intent().putExtra("offset",-1));
				a.finish();
				return;
			default:
				a.setResult(Activity.RESULT_OK,new Intent().putExtra("offset",1));
				a.finish();
				return;
		}
	}
}
