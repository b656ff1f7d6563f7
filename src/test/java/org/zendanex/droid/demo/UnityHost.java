/*
 * Base for Robolectric tests of the Unity bridge. Before each test it clears the static state held
 * by unitytojava, TouPing, RoomClient and UrlFactory, grants permissions and starts UnityActivity.
 * Tests then act as the Unity side through the shared listener, whose callbacks append to the
 * sent, fails, inited and listened lists for later assertions. room() and cast() return the two
 * bridge objects wired to that listener, and joinedRoom drives a room through its setup calls in a
 * fixed order. The remaining helpers filter socket messages by action, wait for queued or
 * background work, and build one-colour pixel data.
 */
package org.zendanex.droid.demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;
import org.zendanex.droid.demo.rtc.TouPing;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.UrlFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays Unity: starts the activity and records what the plug-in tells its listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    protected static final String CAPS = "{\"codecs\":[{\"kind\":\"audio\",\"mimeType\":\"audio/opus\"},"
            + "{\"kind\":\"video\",\"mimeType\":\"video/VP8\"},{\"kind\":\"video\",\"mimeType\":\"video/VP9\"}]}";
    /**
     * Callers put {"id":"<name> in front, so "{\"id\":\"send" + TRANSPORT gives
     * {"id":"send","iceParameters":{},"iceCandidates":[],"dtlsParameters":{}}.
     */
    protected static final String TRANSPORT = "\",\"iceParameters\":{},\"iceCandidates\":[],\"dtlsParameters\":{}}";

    protected UnityActivity activity;
    protected final List<JSONObject> sent = new ArrayList<>();
    protected final List<String> fails = new ArrayList<>();
    protected final List<String> inited = new ArrayList<>();
    protected final List<String> listened = new ArrayList<>();
    protected final javaSDKCallbackListener unity = new javaSDKCallbackListener() {
        public void OnSDKInited(String msg) { inited.add(msg); }
        public void onFail(String code, String msg) { fails.add(code + ": " + msg); }
        public void OnSocketMeassage(String msg) {
            // A socket message that is not a JSON object fails the test at once with the raw text,
            // instead of being dropped.
            try { sent.add(new JSONObject(msg)); } catch (JSONException e) { throw new AssertionError(msg); }
        }
        public void OnListener(String msg) { listened.add(msg); }
    };

    @Before
    public void startHost() {
        // Static fields keep their values from one test to the next in the same JVM, so each is
        // reset before the activity is built.
        unitytojava._instance = null;
        unitytojava.LTextureID = 0;
        unitytojava.cameraByte = null;
        unitytojava.isUpdate = false;
        TouPing._instance = null;
        TouPing.cst = null;
        TouPing.toupinID = 0;
        RoomClient.loacalTexture = null;
        UrlFactory.RoomID = "";
        UrlFactory.FPS = 30;
        // Granting these first means any permission check made while the activity starts finds
        // them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume before the test body runs.
        activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
    }

    protected unitytojava room() {
        unitytojava room = unitytojava.instance(activity);
        room.initSDK(unity);
        return room;
    }

    /** A room joined with peer p1, sending and receiving what the flags say. */
    protected unitytojava joinedRoom(boolean mic, boolean video) throws Exception {
        unitytojava room = room();
        room.SetConfig("r1", "pw", mic, video, true, true, 32, 16, 30);
        room.InitSocket("localhost");
        room.initRtpCapabilities(CAPS);
        room.createSendTransport("{\"id\":\"send" + TRANSPORT);
        room.createRecvTransport("{\"id\":\"recv" + TRANSPORT);
        // The join lists one peer, p1, and consume() names p1 as the owner of every consumer it
        // adds.
        room.joinRoom("{\"peers\":[{\"id\":\"p1\",\"displayName\":\"Bob\"}]}");
        return room;
    }

    protected void consume(unitytojava room, String id, String kind) {
        // For example, consume(room, "c1", "video") passes
        // {"id":"c1","producerId":"pr-c1","peerId":"p1","kind":"video","rtpParameters":{}} with
        // "q-c1" as the second argument.
        room.onNewConsumer("{\"id\":\"" + id + "\",\"producerId\":\"pr-" + id + "\",\"peerId\":\"p1\",\"kind\":\"" + kind
                + "\",\"rtpParameters\":{}}", "q-" + id);
    }

    protected TouPing cast() {
        TouPing cast = TouPing.instance(activity);
        cast.initSDK(unity);
        return cast;
    }

    /** The data of every message sent with this action. */
    protected List<JSONObject> all(String action) {
        List<JSONObject> data = new ArrayList<>();
        // A message with no action gives "" and matches only an empty action. A match without a
        // data object adds null to the list.
        for (JSONObject m : sent) if (action.equals(m.optString("action"))) data.add(m.optJSONObject("data"));
        return data;
    }

    protected JSONObject last(String action) {
        List<JSONObject> data = all(action);
        // Returns null when no message had this action.
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    protected static void idle() {
        // Runs every task queued on the main looper, so work posted there happens before the test
        // checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, up to 500 times, so about 5 s passes before failing. The check after
        // the loop still passes a condition that turned true during the last sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A frame of one colour: every Y, U and V sample the same. */
    protected static VideoFrame frame(int w, int h, int y, int u, int v) {
        // Chroma planes use halves rounded up, so odd sizes keep a sample for the last row and
        // column. For w=3, h=3: c=4, the buffer holds 17 bytes, Y is 0..8, U is 9..12 and V is
        // 13..16.
        int c = ((w + 1) / 2) * ((h + 1) / 2);
        ByteBuffer b = ByteBuffer.allocateDirect(w * h + 2 * c);
        for (int i = 0; i < b.capacity(); i++) b.put(i, (byte) (i < w * h ? y : i < w * h + c ? u : v));
        return new VideoFrame(TextureThread.allocate(w, h, b), 0, 0);
    }

    /** RGBA pixels of one colour, as the texture read-back gives them. */
    protected static ByteBuffer rgba(int w, int h, int r, int g, int b) {
        ByteBuffer p = ByteBuffer.allocateDirect(w * h * 4);
        // putInt writes big-endian by default, so each pixel's bytes are r, g, b, 0xFF in that
        // order. Red (255,0,0) gives FF 00 00 FF.
        for (int i = 0; i < w * h; i++) p.putInt(i * 4, r << 24 | g << 16 | b << 8 | 0xFF);
        return p;
    }
}
