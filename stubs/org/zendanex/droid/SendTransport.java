// Stand-in for the SFU client library's send transport (native core not served).
package org.zendanex.droid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

public class SendTransport extends Transport {
    public interface Listener extends Transport.Listener {
        void onProduce(Transport transport, String kind, String rtpParameters);
    }

    private int mNextMid;

    SendTransport(Device device, Listener listener, String id) {
        super(device, listener, id);
    }

    /** Sends the track with the router's codec of its kind, or with the given mime type. */
    public Producer produce(MediaStreamTrack track, String codecMimeType) throws ZendanexException {
        JSONObject codec = mDevice.codec(track.kind(), codecMimeType);
        connect();
        String rtpParameters;
        try {
            rtpParameters = new JSONObject().put("mid", String.valueOf(mNextMid++))
                    .put("codecs", new JSONArray().put(codec))
                    .put("encodings", new JSONArray().put(new JSONObject().put("ssrc", RANDOM.nextInt(Integer.MAX_VALUE))))
                    .toString();
        } catch (JSONException e) {
            throw new ZendanexException(e.getMessage());
        }
        ((Listener) mListener).onProduce(this, track.kind(), rtpParameters);
        return new Producer();
    }
}
