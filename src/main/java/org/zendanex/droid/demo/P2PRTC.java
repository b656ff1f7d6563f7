/*
 * Keeps one WebRTC peer connection per remote socketId in a concurrent map and runs the
 * offer/answer and ICE exchange over AppRTCSocketChannelClient, which calls back into the
 * TeamCallback methods. A joining viewer offers to receive video. The casting side, told of a
 * newcomer, gives it a fresh connection carrying the shared cast track and answers the newcomer's
 * offer on it. Received video goes to TouPing.cst, and every connection comes from the one factory
 * in PeerConnectionFactoryWrap.
 */
package org.zendanex.droid.demo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;
import org.zendanex.droid.demo.rtc.TouPing;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cast's peer connections, one per remote socketId, signalled through AppRTCSocketChannelClient.
 */
public class P2PRTC implements AppRTCSocketChannelClient.TeamCallback {
    private static final String TAG = "P2PRTC";

    public AppRTCSocketChannelClient appRTCSocketChannelClient;
    final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

    public P2PRTC(Context context) {
        // Builds the shared factory and cast track before any connection needs them.
        PeerConnectionFactoryWrap.getFactory();
        // Messages the channel posts to this main-looper handler are only logged.
        appRTCSocketChannelClient = new AppRTCSocketChannelClient(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, String.valueOf(msg.obj));
            }
        });
        // Without this the channel's signalling events would not reach the callbacks below.
        appRTCSocketChannelClient.setTeamCallback(this);
    }

    private PeerConnection peer(String socketId) {
        // computeIfAbsent makes at most one connection per socketId, with no ICE servers
        // configured; later calls, such as a remote candidate arriving, reuse it.
        return peers.computeIfAbsent(socketId, id -> PeerConnectionFactoryWrap.getFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
                    @Override
                    public void onIceCandidate(IceCandidate candidate) {
                        // Each local candidate goes to the one socketId this connection belongs
                        // to.
                        appRTCSocketChannelClient.sendLocalIceCandidateTeam(id, candidate);
                    }

                    @Override
                    public void onAddTrack(RtpReceiver receiver) {
                        if (receiver.track() instanceof VideoTrack && TouPing.cst != null) {
                            ((VideoTrack) receiver.track()).addSink(TouPing.cst);
                        }
                    }
                }));
    }

    /** Starts the member from a new peer connection, closing an older one of the same socketId. */
    private PeerConnection newPeer(String socketId) {
        PeerConnection old = peers.remove(socketId);
        if (old != null) old.close();
        return peer(socketId);
    }

    /** Creates a local description, sets it and hands it to send. */
    private void describe(PeerConnection pc, boolean offer, java.util.function.Consumer<SessionDescription> send) {
        SdpObserver created = new Observer() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                // The description is sent first and only then set locally; a failure in either
                // step is only logged by Observer.
                send.accept(sdp);
                pc.setLocalDescription(new Observer(), sdp);
            }
        };
        if (offer) {
            // Only the viewers offer, and they send no track: the offer asks for the cast.
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            pc.createOffer(created, constraints);
        } else {
            pc.createAnswer(created, new MediaConstraints());
        }
    }

    @Override
    public void onConnectedToRoom(String socketId, boolean initiator) {
        // The joining side closes any older connection to socketId and offers on a fresh one.
        describe(newPeer(socketId), true, sdp -> appRTCSocketChannelClient.sendOfferSdpTeam(socketId, sdp));
    }

    @Override
    public void onNewUserJoinRoom(String socketId) {
        // The cast track is added before the newcomer's offer arrives, so the answer made in
        // onRemoteDescription on this same connection carries it.
        newPeer(socketId).addTrack(PeerConnectionFactoryWrap.videoTrack);
    }

    @Override
    public void onRemoteDescription(String socketId, SessionDescription sdp) {
        PeerConnection pc = peer(socketId);
        pc.setRemoteDescription(new Observer(), sdp);
        // Only an offer is answered; an answer just completes the exchange this side began.
        if (sdp.type == SessionDescription.Type.OFFER) {
            describe(pc, false, answer -> appRTCSocketChannelClient.sendAnswerSdpTeam(socketId, answer));
        }
    }

    @Override
    public void onRemoteIceCandidate(String socketId, IceCandidate candidate) {
        peer(socketId).addIceCandidate(candidate);
    }

    public void disconnect() {
        for (PeerConnection pc : peers.values()) {
            pc.close();
        }
        // Clearing the map lets a later peer call start fresh connections; the room is left before
        // the channel closes.
        peers.clear();
        appRTCSocketChannelClient.disconnectFromRoomTeam(appRTCSocketChannelClient.roomId);
        appRTCSocketChannelClient.close();
    }

    private static class Observer implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "create failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "set failed: " + error);
        }
    }
}
