/*
 * Drives the room bridge, unitytojava, through the signaling exchange using hand-written server
 * replies. It checks the requests sent, the peers kept in RoomStore and the consumers kept in
 * mRoomClient.mConsumers. The handshake runs in a fixed order: SetConfig, then InitSocket sending
 * getRouterRtpCapabilities, then initRtpCapabilities asking for a send and a receive transport.
 * join goes out only once both createSendTransport and createRecvTransport have their replies.
 * Server notifications arrive as text through onSocketMesseage. Errors are expected as strings
 * beginning "error: " in the inherited fails list rather than as exceptions.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.zendanex.droid.Consumer;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.RoomMessageHandler.ConsumerHolder;

import java.util.List;
import java.util.Map;

public class RoomTest extends UnityHost {
    private static List<String> actions(List<JSONObject> msgs) {
        // optString gives a blank entry instead of throwing for messages without an action.
        return msgs.stream().map(m -> m.optString("action")).toList();
    }

    private Consumer consumer(unitytojava room, String id) {
        // Throws NullPointerException if no consumer with that id is held.
        return room.mRoomClient.mConsumers.get(id).mConsumer;
    }

    @Test
    public void connectNeedsRoomIdAndNoOpenRoom() {
        unitytojava room = room();
        // Before SetConfig there is no room id, so the call fails and sends nothing.
        room.InitSocket("localhost");
        assertEquals(List.of("error: no RoomID()"), fails);
        assertTrue(sent.isEmpty());
        room.SetConfig("r1", "pw", false, false, true, true, 32, 16, 30);
        room.InitSocket("localhost");
        assertEquals(List.of("getRouterRtpCapabilities"), actions(sent));
        // A second InitSocket while the client is still open fails and sends nothing more.
        room.InitSocket("localhost");
        assertEquals("error: no mRoomClient mClosed()", fails.get(1));
        assertEquals(1, sent.size());
    }

    @Test
    public void handshakeJoinsRoomAndStoresPeers() throws Exception {
        unitytojava room = room();
        room.SetConfig("r1", "pw", false, false, true, true, 32, 16, 30);
        room.InitSocket("localhost");
        // The capabilities trigger two transport requests: the first producing only, the second
        // consuming only.
        room.initRtpCapabilities(CAPS);
        List<JSONObject> t = all("createWebRtcTransport");
        assertEquals(2, t.size());
        assertTrue(t.get(0).getBoolean("producing") && !t.get(0).getBoolean("consuming"));
        assertTrue(!t.get(1).getBoolean("producing") && t.get(1).getBoolean("consuming"));
        room.createSendTransport("{\"id\":\"send" + TRANSPORT);
        // join also waits for the receive transport.
        assertNull(last("join"));
        room.createRecvTransport("{\"id\":\"recv" + TRANSPORT);
        JSONObject join = last("join");
        assertEquals("r1", join.getString("roomId"));
        assertEquals("pw", join.getString("token"));
        assertEquals(new JSONObject(CAPS).toString(), join.getJSONObject("rtpCapabilities").toString());
        // The join reply lists the other peers, which go into RoomStore as id to display name.
        room.joinRoom("{\"peers\":[{\"id\":\"p1\",\"displayName\":\"Bob\"}]}");
        assertEquals(Map.of("p1", "Bob"), room.mRoomStore.getPeers());
        assertEquals(List.of("getRouterRtpCapabilities", "createWebRtcTransport", "createWebRtcTransport", "join"),
                actions(sent));
        assertTrue(fails.isEmpty());
    }

    @Test
    public void sendingProducesMicAndCamWithServerIds() throws Exception {
        unitytojava room = joinedRoom(true, true);
        // No consumer exists here, so only the send transport connects.
        List<JSONObject> connect = all("connectWebRtcTransport");
        assertEquals(1, connect.size());
        assertEquals("send", connect.get(0).getString("transportId"));
        List<JSONObject> p = all("produce");
        assertEquals(2, p.size());
        // Audio is produced before video, and the video producer lists VP9 as its first codec.
        assertEquals("audio", p.get(0).getString("kind"));
        assertEquals("video", p.get(1).getString("kind"));
        assertEquals("send", p.get(1).getString("transportId"));
        assertEquals("video/VP9", p.get(1).getJSONObject("rtpParameters").getJSONArray("codecs")
                .getJSONObject(0).getString("mimeType"));
        assertNotNull(room.mRoomClient.mLocalAudioTrack);
        assertNotNull(room.mRoomClient.getPeerConnectionUtils().getVideoSource());
        assertNotNull(RoomClient.loacalTexture);
        // Producer ids are handed out in request order, so a1 goes to audio and v1 to video.
        room.setProduce("{\"id\":\"a1\"}");
        room.setProduce("{\"id\":\"v1\"}");
        // setMute(false) pauses the audio producer, and sendVideo(false) closes the video
        // producer.
        room.setMute(false);
        room.sendVideo(false);
        assertEquals("a1", last("pauseProducer").getString("producerId"));
        assertEquals("v1", last("closeProducer").getString("producerId"));
        assertTrue(fails.isEmpty());
    }

    @Test
    public void receivingHoldsConsumersAndRefusesOffKind() throws Exception {
        unitytojava room = joinedRoom(false, false);
        // Each consume is answered with newConsumer echoing the server's request id, here q- plus
        // the consumer id.
        consume(room, "a", "audio");
        consume(room, "v", "video");
        List<JSONObject> answers = all("newConsumer");
        assertEquals("q-a", answers.get(0).getString("requestId"));
        assertTrue(answers.get(0).getBoolean("accepted") && answers.get(1).getBoolean("accepted"));
        assertEquals("recv", last("connectWebRtcTransport").getString("transportId"));
        Map<String, ConsumerHolder> held = room.mRoomClient.mConsumers;
        // Only video consumers get a VideoManager, tagged with their peer id and consumer id.
        assertNull(held.get("a")._VideoManager);
        VideoManager vm = held.get("v")._VideoManager;
        assertEquals("p1", vm.peerID);
        assertEquals("v", vm.cID);
        // SetConfig again with its fourth boolean now false: a new video consumer is refused and
        // not held.
        room.SetConfig("r1", "pw", false, false, true, false, 32, 16, 30);
        consume(room, "w", "video");
        assertEquals("q-w", last("newConsumer").getString("requestId"));
        assertFalse(last("newConsumer").getBoolean("accepted"));
        assertEquals(2, held.size());
        assertTrue(fails.isEmpty());
    }

    @Test
    public void notificationsChangeStoreAndConsumers() throws Exception {
        unitytojava room = joinedRoom(false, false);
        consume(room, "a", "audio");
        consume(room, "v", "video");
        // Notifications come in as raw server text through the same entry point as other messages.
        room.onSocketMesseage("{\"method\":\"newPeer\",\"data\":{\"id\":\"p2\",\"displayName\":\"Ann\"}}");
        room.onSocketMesseage("{\"method\":\"peerDisplayNameChanged\",\"data\":{\"peerId\":\"p1\",\"displayName\":\"Bo\"}}");
        assertEquals(Map.of("p1", "Bo", "p2", "Ann"), room.mRoomStore.getPeers());
        room.onSocketMesseage("{\"method\":\"peerClosed\",\"data\":{\"peerId\":\"p2\"}}");
        assertEquals(Map.of("p1", "Bo"), room.mRoomStore.getPeers());
        Consumer a = consumer(room, "a");
        room.onSocketMesseage("{\"method\":\"consumerPaused\",\"data\":{\"consumerId\":\"a\"}}");
        // Pausing a consumer also disables its track.
        assertTrue(a.isPaused());
        assertFalse(a.getTrack().enabled());
        room.onSocketMesseage("{\"method\":\"consumerResumed\",\"data\":{\"consumerId\":\"a\"}}");
        assertFalse(a.isPaused());
        ConsumerHolder v = room.mRoomClient.mConsumers.get("v");
        // The holder is removed, its consumer closed and its VideoManager flagged closed.
        room.onSocketMesseage("{\"method\":\"consumerClosed\",\"data\":{\"consumerId\":\"v\"}}");
        assertFalse(room.mRoomClient.mConsumers.containsKey("v"));
        assertTrue(v.mConsumer.isClosed() && v._VideoManager.isClose);
        assertTrue(fails.isEmpty());
    }

    @Test
    public void localControls() throws Exception {
        unitytojava room = joinedRoom(true, true);
        room.setProduce("{\"id\":\"a1\"}");
        room.setProduce("{\"id\":\"v1\"}");
        consume(room, "a", "audio");
        consume(room, "v", "video");
        RoomClient rc = room.mRoomClient;
        // setMute(true) resumes the audio producer, the reverse of setMute(false).
        room.setMute(true);
        assertEquals("a1", last("resumeProducer").getString("producerId"));
        // sendMic(false) closes the producer and drops the local track. sendMic(true) produces
        // audio again with a new track.
        room.sendMic(false);
        assertEquals("a1", last("closeProducer").getString("producerId"));
        assertNull(rc.mLocalAudioTrack);
        room.sendMic(true);
        assertEquals("audio", last("produce").getString("kind"));
        assertNotNull(rc.mLocalAudioTrack);
        // enableAudioOnly(false) closes the video producer and pauses the video consumer while
        // audio stays as it was. enableAudioOnly(true) produces video once more and resumes the
        // consumer.
        room.enableAudioOnly(false);
        assertEquals("v1", last("closeProducer").getString("producerId"));
        assertEquals("v", last("pauseConsumer").getString("consumerId"));
        assertTrue(consumer(room, "v").isPaused());
        assertFalse(consumer(room, "a").isPaused());
        int n = all("produce").size();
        room.enableAudioOnly(true);
        assertEquals(n + 1, all("produce").size());
        assertEquals("video", last("produce").getString("kind"));
        assertEquals("v", last("resumeConsumer").getString("consumerId"));
        assertFalse(consumer(room, "v").isPaused());
        n = sent.size();
        // enableVideoOnly only toggles the audio consumer's track locally, so no request is sent.
        room.enableVideoOnly(false);
        assertFalse(consumer(room, "a").getTrack().enabled());
        assertTrue(consumer(room, "v").getTrack().enabled());
        room.enableVideoOnly(true);
        assertTrue(consumer(room, "a").getTrack().enabled());
        assertEquals(n, sent.size());
        assertTrue(fails.isEmpty());
    }

    @Test
    public void volumesClampAndFollowTracks() throws Exception {
        unitytojava room = joinedRoom(true, false);
        consume(room, "a", "audio");
        // Both volumes start at 1.0.
        assertEquals(1.0, room.GetaudioMe(), 0);
        assertEquals(1.0, room.GetaudioPeer("a"), 0);
        room.audioMeChange(0.5);
        assertEquals(0.5, room.GetaudioMe(), 0);
        assertEquals(0.5, room.mRoomClient.mLocalAudioTrack.getVolume(), 0);
        // Negative input is clamped to 0, and the clamped value reaches the local track.
        room.audioMeChange(-1);
        assertEquals(0, room.GetaudioMe(), 0);
        assertEquals(0, room.mRoomClient.mLocalAudioTrack.getVolume(), 0);
        org.webrtc.AudioTrack peer = (org.webrtc.AudioTrack) consumer(room, "a").getTrack();
        // 2.0 is kept as given, so peer volumes above 1 are allowed.
        room.audioPeerChange("a", 2.0);
        assertEquals(2.0, room.GetaudioPeer("a"), 0);
        assertEquals(2.0, peer.getVolume(), 0);
        room.audioPeerChange("a", -3);
        assertEquals(0, room.GetaudioPeer("a"), 0);
        assertEquals(0, peer.getVolume(), 0);
    }

    @Test
    public void receivingOnAndOff() throws Exception {
        unitytojava room = joinedRoom(false, false);
        consume(room, "v", "video");
        Consumer v = consumer(room, "v");
        // closeRev pauses the consumer on the server and locally, disabling the track; openRev
        // reverses both.
        room.closeRev("v");
        assertEquals("v", last("pauseConsumer").getString("consumerId"));
        assertTrue(v.isPaused());
        assertFalse(v.getTrack().enabled());
        room.openRev("v");
        assertEquals("v", last("resumeConsumer").getString("consumerId"));
        assertFalse(v.isPaused());
        assertTrue(v.getTrack().enabled());
        assertTrue(fails.isEmpty());
    }

    @Test
    public void renameLeaveAndEnterAgain() throws Exception {
        unitytojava room = joinedRoom(false, false);
        consume(room, "a", "audio");
        // The new name is sent and stored as the local display name.
        room.changeName("Zed");
        assertEquals("Zed", last("changeDisplayName").getString("displayName"));
        assertEquals("Zed", room.mRoomStore.getMeDisplayName());
        RoomClient old = room.mRoomClient;
        Consumer a = consumer(room, "a");
        // close marks the client closed, closes its consumers and empties the map.
        room.close();
        assertTrue(old.mClosed && a.isClosed());
        assertTrue(old.mConsumers.isEmpty());
        sent.clear();
        // sent is cleared so that only the first request of the new client is seen. InitSocket now
        // builds a new RoomClient because the old one is closed.
        room.InitSocket("localhost");
        assertNotSame(old, room.mRoomClient);
        assertFalse(room.mRoomClient.mClosed);
        assertEquals(List.of("getRouterRtpCapabilities"), actions(sent));
        assertTrue(fails.isEmpty());
    }

    @Test
    public void badOrEarlyMessagesFailAndChangeNothing() throws Exception {
        unitytojava room = room();
        room.SetConfig("r1", "pw", true, true, true, true, 32, 16, 30);
        room.InitSocket("localhost");
        // Of the next nine calls, all but createRecvTransport after CAPS add one failure. They
        // are: a send transport before capabilities, text that is not JSON, a truncated transport
        // reply, a producer id before any produce, an unknown consumer, a garbage notification, a
        // join reply without peers and a truncated consumer.
        room.createSendTransport("{\"id\":\"send" + TRANSPORT);
        room.initRtpCapabilities("not json");
        assertTrue(all("createWebRtcTransport").isEmpty());
        room.initRtpCapabilities(CAPS);
        room.createRecvTransport("{\"id\":\"recv" + TRANSPORT);
        room.createSendTransport("{\"id\":");
        room.setProduce("{\"id\":\"x\"}");
        room.openRev("zz");
        room.onSocketMesseage("garbage");
        room.joinRoom("{}");
        room.onNewConsumer("{", "q");
        assertEquals(8, fails.size());
        for (String f : fails) assertTrue(f, f.startsWith("error: "));
        // join stays unsent because no send transport reply has parsed yet.
        assertNull(last("join"));
        assertNull(last("newConsumer"));
        assertTrue(all("produce").isEmpty());
        assertTrue(room.mRoomStore.getPeers().isEmpty());
        assertTrue(room.mRoomClient.mConsumers.isEmpty());

        // With a valid send transport the join completes, and none of the control calls after it
        // may add a failure.
        room.createSendTransport("{\"id\":\"send" + TRANSPORT);
        room.joinRoom("{\"peers\":[]}");
        room.sendMic(false);
        room.sendMic(true);
        room.setMute(false);
        for (String id : new String[] {"a1", "v1", "a2"}) room.setProduce("{\"id\":\"" + id + "\"}");
        room.sendVideo(false);
        // Ids a1, v1 and a2 are handed out in order; a1 and v1 end up closed and a2 paused.
        assertEquals(List.of("a1", "v1"), all("closeProducer").stream().map(d -> d.optString("producerId")).toList());
        assertEquals(List.of("a2"), all("pauseProducer").stream().map(d -> d.optString("producerId")).toList());
        assertEquals(8, fails.size());
    }

    @Test
    public void permissionGrantedLateStartsTheRoom() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With RECORD_AUDIO denied, InitSocket waits for the permission result instead of
        // connecting.
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        unitytojava room = room();
        room.SetConfig("r1", "pw", false, false, true, true, 32, 16, 30);
        room.InitSocket("localhost");
        assertTrue(sent.isEmpty());
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission request runs as an activity for result, and answering it with a grant
        // starts the room.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertEquals(List.of("getRouterRtpCapabilities"), actions(sent));
    }
}
