/*
 * Robolectric test that stands in for the Unity host. It grants the permissions, builds
 * UnityActivity and gives one printing javaSDKCallbackListener to two bridges. The room bridge
 * unitytojava is set up, told the socket host and handed a router-capabilities reply. The cast
 * bridge TouPing is started for a nickname and handed a login reply. Output is only printed, with
 * no assertions.
 */
package org.zendanex.droid.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zendanex.droid.demo.rtc.TouPing;
import org.zendanex.droid.demo.rtc.unitytojava;

/**
 * Plays Unity's part: starts the activity, hands both bridges a listener, makes the calls Unity's
 * scripts make and relays one server reply to each. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() {
        // Granted before the activity is built, so any permission check made during setup sees
        // them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        // Each callback only prints its arguments, padded so the four kinds line up in the output.
        javaSDKCallbackListener unity = new javaSDKCallbackListener() {
            public void OnSDKInited(String msg) { System.out.println("OnSDKInited      " + msg); }
            public void onFail(String code, String msg) { System.out.println("onFail           " + code + " " + msg); }
            public void OnSocketMeassage(String msg) { System.out.println("OnSocketMeassage " + msg); }
            public void OnListener(String msg) { System.out.println("OnListener       " + msg); }
        };

        unitytojava room = unitytojava.instance(activity);
        room.initSDK(unity);
        room.SetConfig("room1", "secret", true, true, true, true, 640, 360, 30);
        room.InitSocket("localhost");
        System.out.println("-- server: router RTP capabilities");
        // Plays the server's reply to getRouterRtpCapabilities: Opus audio at 48000 Hz in two
        // channels and VP9 video at 90000 Hz.
        room.initRtpCapabilities("{\"codecs\":[{\"kind\":\"audio\",\"mimeType\":\"audio/opus\",\"clockRate\":48000,"
                + "\"channels\":2},{\"kind\":\"video\",\"mimeType\":\"video/VP9\",\"clockRate\":90000}]}");

        TouPing cast = TouPing.instance(activity);
        cast.initSDK(unity);
        cast.InitTouPin("alice");
        System.out.println("-- server: User/Login");
        cast.onMessage("{\"type\":\"User\",\"data\":{\"method\":\"Login\",\"nickname\":\"alice\","
                + "\"socketId\":\"s-alice\",\"message\":\"login ok\"}}");
        // Runs the tasks queued on the main looper, so work posted there is done before IVCache is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("logged in as " + IVCache.getNickname() + " / " + IVCache.getSocketId());
    }
}
