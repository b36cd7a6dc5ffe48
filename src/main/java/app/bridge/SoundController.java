package app.bridge;

import android.content.Context;
import android.media.AudioManager;

/**
 * The audio mode a page sets (SMP3M): setMode keeps it and applyMode hands it to the system's
 * AudioManager.
 */
public class SoundController {
    public final MainController owner;
    public int mode = AudioManager.MODE_NORMAL;

    public SoundController(MainController owner) {
        this.owner = owner;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void applyMode() {
        ((AudioManager) owner.activity.getSystemService(Context.AUDIO_SERVICE)).setMode(mode);
    }
}
