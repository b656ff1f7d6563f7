/*
 * Starts the activity under Robolectric and checks its startup: the permissions it requests, in
 * order, two startup log lines, and the speaker mode PlayerManager sets.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.zendanex.droid.Logger;

public class LaunchTest extends UnityHost {
    private static boolean logged(String tag, String msg) {
        // The whole message must match exactly, not just a prefix.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void startsUnderRobolectric() {
        // The log level is set to none and the log cleared before start, yet both startup lines
        // are still expected.
        Logger.setLogLevel(Logger.LogLevel.LOG_NONE);
        ShadowLog.clear();
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();

        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(logged("UnityActivity", "onCreate===nativeInitStrat"));
        assertTrue(logged("ZendanexClient", "initialize " + activity.getPackageName()));

        PlayerManager.getManager().changeToSpeakerMode();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // A result for request code 3 with a null intent must not throw.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
    }
}
