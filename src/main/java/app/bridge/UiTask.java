/*
 * A small UI-thread action chosen by kind. Kind 0 sets the updater's progress bar to value, kind 1
 * forwards value as an audio-focus change to the wrapped listener, and other kinds send a
 * dispatcher event for a playlist slot.
 */
package app.bridge;

import audio.AudioFocusListener;
import core.EventDispatcher;
import core.EventTask;
import player.PlaylistPlayer;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * Arguments come in the order value, kind, target; UpdateTask passes a 0–100 percentage with
     * kind 0.
     */
    public UiTask(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    public UiTask(PlaylistPlayer target, int value, boolean flag) {
        this.kind = 2;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ApkUpdater) this.target).progressBar.setProgress(this.value);
                return;
            case 1:
                ((AudioFocusListener) this.target).listener.onAudioFocusChange(this.value);
                return;
            default:
                PlaylistPlayer playlist = (PlaylistPlayer) this.target;
                // value indexes playlist.slots, so it must be a valid slot index.
                int grabbedId = playlist.slots[value].entry.id;
                EventDispatcher dispatcher = playlist.eventDispatcher;
                dispatcher.sendEvent(dispatcher.currentEventTime(), 1033, new EventTask(11));
                return;
        }
    }
}
