// Stand-in for the WebRTC media engine (org.webrtc): plain Java, no native code.
package org.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerConnectionFactory {
    // Every local video track in this process by id: the in-process "network" PeerConnection reads.
    static final Map<String, VideoTrack> VIDEO_TRACKS = new ConcurrentHashMap<>();

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        VIDEO_TRACKS.put(id, track);
        return track;
    }

    /**
     * The configuration is ignored here, whereas WebRTC uses its ICE servers.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
