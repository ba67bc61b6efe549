package app.bridge;

import android.media.SoundPool;

import com.fendalin.app.MainActivity;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final MainActivity activity;

    public SoundLoadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // A SoundPool status of 0 means the sample loaded. Any other status leaves introSoundLoaded
        // false.
        this.activity.introSoundLoaded = status == 0;
    }
}
