// Stand-in for the WebRTC media engine (org.webrtc): plain Java, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onAddTrack(RtpReceiver receiver);
    }

    private static final AtomicInteger nextPort = new AtomicInteger(49152);

    private final Observer observer;
    private final String streamId = UUID.randomUUID().toString();
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track) {
        tracks.add(track);
    }

    /**
     * Calls back at once on the caller's thread, unlike the real engine, which reports
     * asynchronously; only OfferToReceiveVideo is read.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean receiveVideo = false;
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            receiveVideo |= pair.key.equals("OfferToReceiveVideo") && pair.value.equals("true");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp(receiveVideo)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp(true)));
    }

    // Without a track of its own, a connection receives video when its offer asks for it, and when it answers.
    private String makeSdp(boolean receiveVideo) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- ")
                .append(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (receiveVideo && tracks.isEmpty()) {
            sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=recvonly\r\n");
        }
        for (int i = 0; i < tracks.size(); i++) {
            MediaStreamTrack t = tracks.get(i);
            sb.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i)
                    .append("\r\na=sendrecv\r\na=msid:").append(streamId).append(' ').append(t.id())
                    .append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Reports success first, then at once emits one made-up loopback host candidate per a=mid
     * line, instead of gathering real ICE candidates.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetSuccess();
        int index = 0;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                observer.onIceCandidate(new IceCandidate(line.substring(6), index, "candidate:"
                        + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + nextPort.getAndIncrement()
                        + " typ host"));
                index++;
            }
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (!sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("not an SDP");
            return;
        }
        remoteDescription = sdp;
        String kind = MediaStreamTrack.VIDEO_TRACK_KIND;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            }
            String[] msid = line.startsWith("a=msid:") ? line.substring(7).split(" ") : null;
            if (msid == null || msid.length < 2 || remoteTracks.containsKey(msid[1])) {
                continue;
            }
            MediaStreamTrack track;
            if (kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                track = new AudioTrack(msid[1]);
            } else {
                VideoTrack remote = new VideoTrack(msid[1]);
                // A remote video track takes frames straight from this process's local track of
                // the same id; no network is involved.
                VideoTrack local = PeerConnectionFactory.VIDEO_TRACKS.get(msid[1]);
                if (local != null) {
                    local.addSink(remote::deliver);
                }
                track = remote;
            }
            remoteTracks.put(msid[1], track);
            observer.onAddTrack(new RtpReceiver(track));
        }
        sdpObserver.onSetSuccess();
    }

    /**
     * Always accepts the candidate and never uses it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    // Remote tracks stop receiving frames once the connection is closed.
    public void close() {
        for (MediaStreamTrack t : remoteTracks.values()) {
            t.dispose();
        }
    }
}
