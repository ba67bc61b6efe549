/*
 * Sets the activity's introSoundLoaded flag when a SoundPool sample finishes loading, using status 0 as
 * success; a failed load sets it to false even after an earlier success.
 */
package app.update;

import android.media.SoundPool;

import com.fendalin.app.MainActivity;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
	public final MainActivity activity;

	public SoundLoadListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		this.activity.introSoundLoaded = status == 0;
	}
}
