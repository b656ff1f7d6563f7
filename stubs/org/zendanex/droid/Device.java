// Stand-in for the SFU client library's device (native core not served): keeps the router's RTP capabilities and makes transports.
package org.zendanex.droid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private JSONObject mCapabilities;

    public void load(String routerRtpCapabilities) throws ZendanexException {
        try {
            JSONObject capabilities = new JSONObject(routerRtpCapabilities);
            capabilities.getJSONArray("codecs");
            mCapabilities = capabilities;
        } catch (JSONException e) {
            throw new ZendanexException("invalid router RTP capabilities: " + e.getMessage());
        }
    }

    public boolean isLoaded() {
        return mCapabilities != null;
    }

    public String getRtpCapabilities() {
        return mCapabilities == null ? null : mCapabilities.toString();
    }

    public SendTransport createSendTransport(SendTransport.Listener listener, String id, String iceParameters,
                                             String iceCandidates, String dtlsParameters) throws ZendanexException {
        checkLoaded();
        return new SendTransport(this, listener, id);
    }

    public RecvTransport createRecvTransport(RecvTransport.Listener listener, String id, String iceParameters,
                                             String iceCandidates, String dtlsParameters) throws ZendanexException {
        checkLoaded();
        return new RecvTransport(this, listener, id);
    }

    private void checkLoaded() throws ZendanexException {
        if (mCapabilities == null) throw new ZendanexException("device not loaded");
    }

    /** The first router codec of the kind, or of the given mime type when one is given. */
    JSONObject codec(String kind, String mimeType) throws ZendanexException {
        JSONArray codecs = mCapabilities.optJSONArray("codecs");
        for (int i = 0; i < codecs.length(); i++) {
            JSONObject codec = codecs.optJSONObject(i);
            String mime = codec == null ? "" : codec.optString("mimeType");
            if (mimeType == null ? mime.startsWith(kind + "/") : mime.equalsIgnoreCase(mimeType)) return codec;
        }
        throw new ZendanexException("router has no codec for " + (mimeType == null ? kind : mimeType));
    }
}
