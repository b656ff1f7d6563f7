/*
 * Drives the cast side, TouPing, as its signaling server would. serve feeds it JSON text through
 * onMessage, and the inherited last and all helpers read back, by type, the messages it sent.
 * viewer and bobCasts build a watching session with a real WebRTC peer on the other end, while
 * touping builds the casting side. Frame counts go through the static TouPing.cst, which
 * countCastFrames replaces, so it must run before the viewer joins. Pixel checks allow 2 levels of
 * YUV/RGB rounding.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.zendanex.droid.demo.rtc.TouPing;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.UrlFactory;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CastTest extends UnityHost {
    /** Plays the server: {"type": type, "data": {keysAndValues}}. */
    private static void serve(TouPing cast, String type, Object... kv) throws JSONException {
        JSONObject data = new JSONObject();
        // Keys and values alternate in kv. An odd count fails with ArrayIndexOutOfBoundsException
        // on kv[i + 1], and a non-String key fails the cast. For example, "message", "bad token"
        // becomes {"type":"Error","data":{"message":"bad token"}}.
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        cast.onMessage(new JSONObject().put("type", type).put("data", data).toString());
    }

    /** Logged in as s-me, watching roomId with s-bob and s-carol. */
    private TouPing viewer(String roomId) throws JSONException {
        TouPing cast = cast();
        cast.InitTouPin("me");
        serve(cast, "User", "method", "Login", "nickname", "me", "socketId", "s-me", "message", "ok");
        // The 3 here is the texture id the receiving thread is later expected to carry.
        cast.jieshou(roomId, 3, false);
        // The user list includes the viewer's own socket s-me, but tests expect offers only to
        // s-bob and s-carol.
        serve(cast, "Room", "method", "Join", "roomId", roomId, "message", "ok", "RoomUserList",
                new JSONArray("[{nickname:a,socketId:s-me},{nickname:b,socketId:s-bob},{nickname:c,socketId:s-carol}]"));
        idle();
        return cast;
    }

    /** Plays caster s-bob: answers the plug-in's offer with its own track and sends a candidate. */
    private VideoSource bobCasts(TouPing cast) throws JSONException {
        // A separate factory and connection play s-bob's device, so the answer comes from a real
        // SDP negotiation.
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        VideoSource source = factory.createVideoSource(true);
        // A null configuration gives no ICE servers; the one candidate is served by hand below.
        PeerConnection bob = factory.createPeerConnection(new PeerConnection.RTCConfiguration(null), null);
        bob.addTrack(factory.createVideoTrack("bob-cast", source));
        // The one-element array lets the anonymous observer hand the answer back, since captured
        // locals must be effectively final. answer[0] is read right after createAnswer, so the
        // observer must have run by then.
        SessionDescription[] answer = new SessionDescription[1];
        SdpObserver observer = new SdpObserver() {
            public void onCreateSuccess(SessionDescription sdp) { answer[0] = sdp; }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) { fail(error); }
            public void onSetFailure(String error) { fail(error); }
        };
        // Only the offer addressed to s-bob is applied; the one to s-carol is left alone.
        for (JSONObject offer : all("Offer")) {
            if (offer.getString("socketId").equals("s-bob")) bob.setRemoteDescription(observer,
                    new SessionDescription(SessionDescription.Type.OFFER, offer.getJSONObject("sdp").getString("sdp")));
        }
        bob.createAnswer(observer, null);
        serve(cast, "Answer", "socketId", "s-bob", "sdp", new JSONObject().put("sdp", answer[0].description));
        serve(cast, "IceCandidate", "socketId", "s-bob", "label", 0, "id", "0", "candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host");
        return source;
    }

    /** Counts the cast frames that reach the viewer's texture thread. */
    private static AtomicInteger countCastFrames() {
        AtomicInteger frames = new AtomicInteger();
        // The counter rises only for frames delivered to this replacement, so it must be installed
        // before the viewer connects.
        TouPing.cst = new CastScreenThread() {
            @Override
            public void onFrame(VideoFrame frame) { frames.incrementAndGet(); }
        };
        return frames;
    }

    private static boolean lastPixelNear(ByteBuffer px, int r, int g, int b) {
        // p is the start of the last 4-byte pixel: a 4x2 RGBA buffer has capacity 32, so p is 28.
        // The & 255 turns signed bytes into 0 to 255. Only R, G and B are compared, each within 2,
        // and alpha is ignored.
        int p = px.capacity() - 4;
        return Math.abs((px.get(p) & 255) - r) <= 2 && Math.abs((px.get(p + 1) & 255) - g) <= 2
                && Math.abs((px.get(p + 2) & 255) - b) <= 2;
    }

    @Test
    public void loginStoresOwnIdentityAndErrorOnlyLogs() throws Exception {
        TouPing cast = cast();
        cast.InitTouPin("alice");
        assertEquals("alice", last("LoginByToken").getString("token"));
        serve(cast, "User", "method", "Login", "nickname", "Al", "socketId", "s-al", "message", "ok");
        // An Error message is expected only to log: no new message is sent, nothing reaches the
        // listener and nothing is reported as failed.
        serve(cast, "Error", "message", "bad token");
        idle();
        assertEquals("Al", IVCache.getNickname());
        assertEquals("s-al", IVCache.getSocketId());
        assertEquals(1, sent.size());
        assertTrue(listened.isEmpty() && fails.isEmpty());
    }

    @Test
    public void castAnswersViewerAndSendsTextureFrames() throws Exception {
        TouPing cast = cast();
        cast.InitTouPin("me");
        // Starts casting to room c1 before any viewer arrives.
        cast.touping("c1", 5, 4, 2);
        assertEquals("c1", last("CreateRoom").getString("roomId"));
        TextureThread texture = RoomClient.loacalTexture;
        serve(cast, "Room", "method", "Create", "roomId", "c1", "message", "ok", "RoomUserList", new JSONArray());
        // A viewer joins and sends a recvonly video offer. The plug-in must answer with its local
        // video track and address every ICE candidate to s-bob.
        serve(cast, "Room", "method", "UserJoin", "nickname", "b", "socketId", "s-bob", "roomId", "c1", "message", "hi");
        serve(cast, "Offer", "socketId", "s-bob", "sdp",
                new JSONObject().put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=recvonly\r\n"));
        idle();
        JSONObject answer = last("Answer");
        assertEquals("s-bob", answer.getString("socketId"));
        // (?s) lets .* cross line breaks, so the a=msid line naming the local track may sit
        // anywhere after m=video.
        assertTrue(answer.getJSONObject("sdp").getString("sdp")
                .matches("(?s).*m=video .*a=msid:\\S+ " + PeerConnectionFactoryWrap.videoTrack.id() + "\r\n.*"));
        assertFalse(all("IceCandidate").isEmpty());
        for (JSONObject candidate : all("IceCandidate")) assertEquals("s-bob", candidate.getString("socketId"));

        List<int[]> got = new CopyOnWriteArrayList<>();
        // The sink converts each frame to I420 and records width, height and the first Y byte.
        // release frees the converted buffer.
        PeerConnectionFactoryWrap.videoTrack.addSink(frame -> {
            VideoFrame.I420Buffer b = frame.getBuffer().toI420();
            got.add(new int[] {b.getWidth(), b.getHeight(), b.getDataY().get(0) & 255});
            b.release();
        });
        // The sending thread is created asynchronously, so it is awaited before use.
        await(() -> texture._VideoTread2 != null);
        texture._VideoTread2.sendTextureSize(UrlFactory.mWidthTou, UrlFactory.mHightTou, rgba(4, 2, 200, 100, 50), 5);
        await(() -> !got.isEmpty());
        assertEquals(4, got.get(0)[0]);
        assertEquals(2, got.get(0)[1]);
        // For (200, 100, 50): 16 + 51.4 + 50.4 + 4.9 = 122.7.
        assertEquals(123, got.get(0)[2], 2); // BT.601 Y = 16+.257R+.504G+.098B

        // The arguments 6, 4 and 8 are expected to land in mWidthTou, mHightTou and toupinID.
        cast.changeSize(6, 4, 8);
        assertEquals(6, UrlFactory.mWidthTou);
        assertEquals(4, UrlFactory.mHightTou);
        assertEquals(8, TouPing.toupinID);
    }

    @Test
    public void watchingTurnsTheCastIntoRgbaForTheTexture() throws Exception {
        TouPing cast = viewer("c2");
        assertEquals("c2", last("JoinRoom").getString("roomId"));
        Set<String> offeredTo = new HashSet<>();
        for (JSONObject offer : all("Offer")) offeredTo.add(offer.getString("socketId"));
        // A set ignores order, and the size check below rules out a second offer to the same
        // member.
        assertEquals(Set.of("s-bob", "s-carol"), offeredTo);
        assertEquals(2, all("Offer").size());
        // The plug-in offers to receive video only.
        assertTrue(last("Offer").getJSONObject("sdp").getString("sdp").contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=recvonly"));

        VideoSource bob = bobCasts(cast);
        bob.getCapturerObserver().onFrameCaptured(frame(4, 2, 120, 100, 160));
        // Reading the frame as Y 120, U 100, V 160: 1.164 × 104 = 121.1. Adding 1.596 × 32 gives R
        // 172. Adding 10.9 and subtracting 26.0 gives G 106. Subtracting 2.018 × 28 gives B 65.
        VideoTread thread = TouPing.cst._VideoTread;
        // BT.601: R = 1.164(Y-16)+1.596(V-128), G = 1.164(Y-16)-.391(U-128)-.813(V-128), B = 1.164(Y-16)+2.018(U-128)
        await(() -> lastPixelNear(thread.rgba, 172, 106, 65));
        assertEquals(3, thread.textureID);
        // After changeShijiao(true), the same frame is expected to leave the last pixel black.
        cast.changeShijiao(true);
        bob.getCapturerObserver().onFrameCaptured(frame(4, 2, 120, 100, 160));
        await(() -> lastPixelNear(thread.rgba, 0, 0, 0));
        // changeTexturID updates both the static cst and the thread that is already running.
        cast.changeTexturID(9);
        assertEquals(9, TouPing.cst.textureID);
        assertEquals(9, thread.textureID);
    }

    @Test
    public void memberJoiningAgainStartsFromANewPeerConnection() throws Exception {
        AtomicInteger frames = countCastFrames();
        TouPing cast = viewer("c4");
        VideoSource bob = bobCasts(cast);
        cast.touLeaveRoom();
        // Joining c4 again replaces the connections of the first join.
        viewer("c4");
        bob.getCapturerObserver().onFrameCaptured(frame(2, 2, 0, 0, 0));
        assertEquals(0, frames.get()); // the first join's connection to s-bob is closed

        // The same client then starts casting to c5.
        cast.touping("c5", 5, 4, 2);
        // s-dan joins and offers twice, reusing the plug-in's own last offer SDP. The second round
        // must not stack another m= section onto the answer.
        for (int i = 0; i < 2; i++) {
            serve(cast, "Room", "method", "UserJoin", "nickname", "d", "socketId", "s-dan", "roomId", "c5", "message", "hi");
            serve(cast, "Offer", "socketId", "s-dan", "sdp", last("Offer").getJSONObject("sdp"));
        }
        idle();
        // split yields one piece before the first m= plus one per section, so 2 means exactly one
        // section.
        assertEquals(2, last("Answer").getJSONObject("sdp").getString("sdp").split("m=").length); // one section
    }

    @Test
    public void infoGoesOutAndComesIn() throws Exception {
        TouPing cast = cast();
        cast.InitTouPin("me");
        // Outgoing info is wrapped in a sendInfo message. Incoming info reaches the listener as
        // its data object.
        cast.sendInfo("hi");
        assertEquals("hi", last("sendInfo").getString("info"));
        serve(cast, "sendInfo", "info", "yo");
        assertEquals(List.of("{\"info\":\"yo\"}"), listened);
    }

    @Test
    public void leavingDropsTheMemberAndCloseTouEndsTheCast() throws Exception {
        AtomicInteger frames = countCastFrames();
        TouPing cast = viewer("c3");
        VideoSource bob = bobCasts(cast);
        // Leaving sends LeaveRoom for c3 but, as the frame count below shows, keeps the connection
        // to bob open.
        cast.touLeaveRoom();
        assertEquals("c3", last("LeaveRoom").getString("roomId"));

        serve(cast, "Room", "method", "UserLeave", "nickname", "c", "socketId", "s-carol", "roomId", "c3", "message", "bye");
        // p2p is private, so it is read by reflection.
        P2PRTC p2p = ReflectionHelpers.getField(cast, "p2p");
        // sent is cleared so that only offers from this direct send are counted. With s-carol
        // gone, the offer is expected to go to s-bob alone.
        sent.clear();
        p2p.appRTCSocketChannelClient.sendOfferSdp(new SessionDescription(SessionDescription.Type.OFFER, "v=0"));
        idle();
        assertEquals(1, all("Offer").size());
        assertEquals("s-bob", last("Offer").getString("socketId"));

        bob.getCapturerObserver().onFrameCaptured(frame(2, 2, 0, 0, 0));
        assertEquals(1, frames.get());
        // closeTou stops frame delivery, clears p2p and sends no LeaveRoom for any other room.
        // InitTouPin can then log in again.
        cast.closeTou();
        bob.getCapturerObserver().onFrameCaptured(frame(2, 2, 0, 0, 0));
        assertEquals(1, frames.get());
        assertEquals("c3", last("LeaveRoom").getString("roomId"));
        assertNull(ReflectionHelpers.getField(cast, "p2p"));
        cast.InitTouPin("again");
        assertEquals("again", last("LoginByToken").getString("token"));
    }
}
