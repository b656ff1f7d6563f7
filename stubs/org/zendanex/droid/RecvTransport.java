// Stand-in for the SFU client library's receive transport (native core not served): each consumer gets a remote track.
package org.zendanex.droid;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public class RecvTransport extends Transport {
    public interface Listener extends Transport.Listener {
    }

    private static PeerConnectionFactory sFactory;

    RecvTransport(Device device, Listener listener, String id) {
        super(device, listener, id);
    }

    public Consumer consume(String id, String producerId, String kind, String rtpParameters) throws ZendanexException {
        if (!MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) && !MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
            throw new ZendanexException("invalid kind " + kind);
        }
        connect();
        if (sFactory == null) sFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        MediaStreamTrack track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)
                ? sFactory.createAudioTrack(id, sFactory.createAudioSource(new MediaConstraints()))
                : sFactory.createVideoTrack(id, sFactory.createVideoSource(false));
        return new Consumer(id, kind, track);
    }
}
