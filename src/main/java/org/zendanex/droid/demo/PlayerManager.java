/*
 * Singleton that switches call audio between speakerphone and earpiece on the system AudioManager
 * and sets the voice-call volume.
 */
package org.zendanex.droid.demo;

import android.content.Context;
import android.media.AudioManager;

/** Routes call audio to the speaker or the earpiece/headset and sets the call volume. */
public class PlayerManager {
    private static final PlayerManager manager = new PlayerManager();
    private AudioManager audioManager;

    public static PlayerManager getManager() {
        return manager;
    }

    /**
     * Must run before either mode change, since audioManager stays null until then.
     */
    public void init(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void changeToSpeakerMode() {
        setSpeaker(true);
    }

    public void changeToHeadsetMode() {
        setSpeaker(false);
    }

    private void setSpeaker(boolean on) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Fetches its own AudioManager from the context, so it works without init; flags 0 shows no
     * volume UI.
     */
    public void setVolume(Context context, int volume) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }
}
