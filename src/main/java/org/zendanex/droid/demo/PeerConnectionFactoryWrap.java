package org.zendanex.droid.demo;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The cast's one peer-connection factory, with the video source that TextureThread feeds and the
 * cast track on it.
 */
public class PeerConnectionFactoryWrap {
    public static PeerConnectionFactory factory;
    public static VideoSource videoSource;
    public static VideoTrack videoTrack;

    /**
     * Synchronized so the factory, the source and the track are made exactly once and together.
     * videoSource and videoTrack stay null until the first call. The source is created as a
     * screencast source.
     */
    public static synchronized PeerConnectionFactory getFactory() {
        if (factory == null) {
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            videoSource = factory.createVideoSource(true);
            videoTrack = factory.createVideoTrack("cast", videoSource);
        }
        return factory;
    }
}
