// Stand-in for the SFU client library's transport (native core not served): connects on its first media.
package org.zendanex.droid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

public abstract class Transport {
    public interface Listener {
        void onConnect(Transport transport, String dtlsParameters);
    }

    static final Random RANDOM = new Random();
    final Device mDevice;
    final Listener mListener;
    private final String mId;
    private boolean mConnected;
    private boolean mClosed;

    Transport(Device device, Listener listener, String id) {
        mDevice = device;
        mListener = listener;
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void close() {
        mClosed = true;
    }

    /** Hands the local DTLS parameters to the listener before the first media. */
    void connect() throws ZendanexException {
        if (mClosed) throw new ZendanexException("transport closed");
        if (mConnected) return;
        mConnected = true;
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        try {
            JSONObject dtls = new JSONObject().put("role", "client").put("fingerprints", new JSONArray()
                    .put(new JSONObject().put("algorithm", "sha-256").put("value", fingerprint.toString())));
            mListener.onConnect(this, dtls.toString());
        } catch (JSONException e) {
            throw new ZendanexException(e.getMessage());
        }
    }
}
