/*
 * Runs one media room through a message relay: requests are posted to Unity as JSON and the
 * server's replies come back into the public methods. The order is join, then initRtpCapabilities
 * loads the device and asks for a send and/or receive transport, createSendTransport and
 * createRecvTransport build them and send join once every needed one exists, and joinRoom records
 * the peers and starts mic and camera. Producers wait in a queue for their ids from setProduce;
 * consumer requests arrive at onNewConsumer and notifications at SocketMesseage. close2 tears
 * everything down once.
 */
package org.zendanex.droid.lib;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;
import org.zendanex.droid.Consumer;
import org.zendanex.droid.Device;
import org.zendanex.droid.Logger;
import org.zendanex.droid.Producer;
import org.zendanex.droid.RecvTransport;
import org.zendanex.droid.SendTransport;
import org.zendanex.droid.Transport;
import org.zendanex.droid.ZendanexException;
import org.zendanex.droid.demo.JSONUtil;
import org.zendanex.droid.demo.TextureThread;
import org.zendanex.droid.demo.VideoManager;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.lv.RoomStore;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The video room. It opens no socket: each request goes to Unity through
 * unitytojava.mCallbackListener.OnSocketMeassage as {"action": A, "data": {...}}, and Unity hands
 * the server's answers and notifications back through the bridge.
 */
public class RoomClient extends RoomMessageHandler {
    private static final String TAG = "RoomClient";

    // The Unity texture sender, started once and shared with the cast.
    public static TextureThread loacalTexture;

    private final Context mContext;
    private String mDisplayName;
    private final boolean mForceH264;
    private final boolean mForceVP9;
    private final RoomOptions mOptions;
    /**
     * Owns the factory and sources behind the local tracks; close2 disposes it.
     */
    private final PeerConnectionUtils mPeerConnectionUtils = new PeerConnectionUtils();
    private final Device mDevice = new Device();
    private SendTransport mSendTransport;
    private RecvTransport mRecvTransport;
    // Producers whose server id has not come yet, oldest first.
    private final ArrayDeque<Producer> mPendingProducers = new ArrayDeque<>();
    private Producer mMicProducer;
    private Producer mCamProducer;

    /**
     * Set by close2 so a second call does nothing; volatile so other threads see it.
     */
    public volatile boolean mClosed;
    /**
     * Read by enableMic as the volume of each new mic track.
     */
    public double myVolume = 1.0;
    public AudioTrack mLocalAudioTrack;
    public VideoTrack mLocalVideoTrack;

    public RoomClient(Context context, RoomStore roomStore, String roomId, String peerId, String displayName,
                      boolean forceH264, boolean forceVP9, RoomOptions options) {
        super(roomStore);
        mContext = context;
        mDisplayName = displayName;
        mForceH264 = forceH264;
        mForceVP9 = forceVP9;
        mOptions = options;
        mStore.setMeDisplayName(displayName);
    }

    public PeerConnectionUtils getPeerConnectionUtils() {
        return mPeerConnectionUtils;
    }

    /**
     * Arguments alternate key and value: data("a", 1, "b", true) gives {"a":1,"b":true}. An odd
     * count throws ArrayIndexOutOfBoundsException and a non-String key ClassCastException.
     */
    private static JSONObject data(Object... keysAndValues) {
        JSONObject data = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            JSONUtil.jsonPut(data, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private void send(String action, JSONObject data) {
        // unitytojava.mCallbackListener must be set before any request, or this throws
        // NullPointerException.
        unitytojava.mCallbackListener.OnSocketMeassage(data("action", action, "data", data).toString());
    }

    private void fail(String reason) {
        Logger.e(TAG, reason);
        // Every failure reaches Unity with the code "error" and the reason as message.
        unitytojava.mCallbackListener.onFail("error", reason);
    }

    public void join() {
        // First step: the router capabilities it asks for are what initRtpCapabilities loads.
        send("getRouterRtpCapabilities", new JSONObject());
    }

    public void initRtpCapabilities(String routerRtpCapabilities) {
        try {
            mDevice.load(routerRtpCapabilities);
        } catch (ZendanexException e) {
            fail(e.getMessage());
            // A failed load stops here, so no transport is asked for.
            return;
        }
        // Asks for up to two transports, one producing and one consuming; with neither option set
        // none is asked for, so createTransport never runs and join is never sent.
        if (mOptions.isProduce()) {
            send("createWebRtcTransport", data("producing", true, "consuming", false, "forceTcp", mOptions.isForceTcp()));
        }
        if (mOptions.isConsume()) {
            send("createWebRtcTransport", data("producing", false, "consuming", true, "forceTcp", mOptions.isForceTcp()));
        }
    }

    public void createSendTransport(String info) {
        createTransport(info, true);
    }

    public void createRecvTransport(String info) {
        createTransport(info, false);
    }

    private void createTransport(String info, boolean sending) {
        try {
            JSONObject i = new JSONObject(info);
            String id = i.getString("id");
            // A missing id, iceParameters, iceCandidates or dtlsParameters throws JSONException
            // and is reported through fail; the nested values go on as JSON text.
            String ice = i.getJSONObject("iceParameters").toString();
            String candidates = i.getJSONArray("iceCandidates").toString();
            String dtls = i.getJSONObject("dtlsParameters").toString();
            if (sending) {
                mSendTransport = mDevice.createSendTransport(mSendListener, id, ice, candidates, dtls);
            } else {
                mRecvTransport = mDevice.createRecvTransport(mRecvListener, id, ice, candidates, dtls);
            }
            // Join goes out once each needed transport exists. With both options, the first answer
            // finds the other transport null and waits, and the second sends join. A repeated
            // transport answer sends join again.
            if ((!mOptions.isProduce() || mSendTransport != null) && (!mOptions.isConsume() || mRecvTransport != null)) {
                send("join", data("displayName", mDisplayName, "rtpCapabilities",
                        new JSONObject(mDevice.getRtpCapabilities()), "roomId", UrlFactory.RoomID, "token", UrlFactory.Token));
            }
        } catch (JSONException | ZendanexException e) {
            fail("createTransport: " + e.getMessage());
        }
    }

    /**
     * Both transports use this to send their DTLS parameters when they first connect.
     */
    private void onConnect(Transport transport, String dtlsParameters) {
        try {
            send("connectWebRtcTransport", data("transportId", transport.getId(), "dtlsParameters", new JSONObject(dtlsParameters)));
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    private final SendTransport.Listener mSendListener = new SendTransport.Listener() {
        @Override
        public void onConnect(Transport transport, String dtlsParameters) {
            RoomClient.this.onConnect(transport, dtlsParameters);
        }

        @Override
        public void onProduce(Transport transport, String kind, String rtpParameters) {
            try {
                // The server's id for this producer comes back through setProduce.
                send("produce", data("transportId", transport.getId(), "kind", kind, "rtpParameters", new JSONObject(rtpParameters)));
            } catch (JSONException e) {
                fail(e.getMessage());
            }
        }
    };

    /**
     * The receive transport only needs the connect step.
     */
    private final RecvTransport.Listener mRecvListener = this::onConnect;

    /** The join answer: the peers already in the room. */
    public void joinRoom(String response) {
        // Parsed in full first, so a malformed reply adds no peer; LinkedHashMap keeps the
        // server's order and a repeated id keeps its last displayName.
        Map<String, String> peers = new LinkedHashMap<>();
        try {
            JSONArray list = new JSONObject(response).getJSONArray("peers");
            for (int i = 0; i < list.length(); i++) {
                peers.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i).optString("displayName"));
            }
        } catch (JSONException e) {
            fail("joinRoom: " + e.getMessage());
            return;
        }
        for (Map.Entry<String, String> peer : peers.entrySet()) {
            mStore.addPeer(peer.getKey(), peer.getValue());
        }
        // When both are sent, the mic is queued first, so the first produce answer in setProduce
        // is its.
        if (UrlFactory.isSendMic) enableMic();
        if (UrlFactory.isSendVideo) enableCam();
    }

    /** The produce answer {"id"}: the oldest producer still without an id takes it. */
    public void setProduce(String response) {
        try {
            String id = new JSONObject(response).getString("id");
            // Ids are matched oldest first: after enableMic and enableCam the queue is [mic, cam],
            // and the first answer's id goes to the mic.
            Producer producer = mPendingProducers.poll();
            if (producer == null) {
                fail("setProduce: no producer waits for an id");
            } else {
                producer.setId(id);
                // A close or pause made before the id came could not be sent then, so it is sent
                // now.
                if (producer.isClosed()) {
                    sendProducer("closeProducer", producer);
                } else if (producer.isPaused()) {
                    sendProducer("pauseProducer", producer);
                }
            }
        } catch (JSONException e) {
            fail("setProduce: " + e.getMessage());
        }
    }

    private Producer produce(MediaStreamTrack track, String codecMimeType) {
        try {
            Producer producer = mSendTransport.produce(track, codecMimeType);
            // Queued only when produce succeeds; callers check mSendTransport first.
            mPendingProducers.add(producer);
            return producer;
        } catch (ZendanexException e) {
            fail(e.getMessage());
            return null;
        }
    }

    // A producer without its server id yet keeps the change; setProduce sends it with the id.
    private void sendProducer(String action, Producer producer) {
        if (producer.getId() != null) send(action, data("producerId", producer.getId()));
    }

    private void closeProducer(Producer producer) {
        // Closed locally first, so if the id is still missing setProduce sees isClosed and sends
        // the close later.
        producer.close();
        sendProducer("closeProducer", producer);
    }

    public void enableMic() {
        // Does nothing while a mic producer exists, so repeated calls make one producer.
        if (mMicProducer != null) return;
        if (mSendTransport == null) {
            fail("enableMic: no send transport");
            return;
        }
        mLocalAudioTrack = mPeerConnectionUtils.createAudioTrack(mContext, "mic");
        mLocalAudioTrack.setVolume(myVolume);
        mMicProducer = produce(mLocalAudioTrack, null);
    }

    public void disableMic() {
        if (mMicProducer == null) return;
        closeProducer(mMicProducer);
        mMicProducer = null;
        // The track is disposed only after its producer is closed.
        mLocalAudioTrack.dispose();
        mLocalAudioTrack = null;
    }

    public void muteMic() {
        if (mMicProducer == null) return;
        mMicProducer.pause();
        // Pauses locally, then tells the server; before the id exists, setProduce sends the pause
        // instead.
        sendProducer("pauseProducer", mMicProducer);
    }

    public void unmuteMic() {
        if (mMicProducer == null) return;
        mMicProducer.resume();
        sendProducer("resumeProducer", mMicProducer);
    }

    public void enableCam() {
        if (mCamProducer != null) return;
        if (mSendTransport == null) {
            fail("enableCam: no send transport");
            return;
        }
        mLocalVideoTrack = mPeerConnectionUtils.createVideoTrack(mContext, "cam");
        // forceH264 wins when both flags are set: (true, true) gives "video/H264", (false, true)
        // "video/VP9", (false, false) null.
        mCamProducer = produce(mLocalVideoTrack, mForceH264 ? "video/H264" : mForceVP9 ? "video/VP9" : null);
        // The texture thread is started once for the process and shared; disableCam and close2
        // leave it running.
        if (loacalTexture == null) {
            loacalTexture = new TextureThread();
            loacalTexture.start();
        }
    }

    public void disableCam() {
        if (mCamProducer == null) return;
        closeProducer(mCamProducer);
        mCamProducer = null;
        mLocalVideoTrack.dispose();
        mLocalVideoTrack = null;
    }

    /**
     * Only enables or disables the received audio tracks locally; nothing is sent to the server.
     */
    private void setAudioEnabled(boolean enabled) {
        for (ConsumerHolder holder : mConsumers.values()) {
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(holder.mConsumer.getKind())) {
                holder.mConsumer.getTrack().setEnabled(enabled);
            }
        }
    }

    public void muteAudio() {
        setAudioEnabled(false);
    }

    public void unmuteAudio() {
        setAudioEnabled(true);
    }

    private void setRev(ConsumerHolder holder, boolean open) {
        if (open) {
            holder.mConsumer.resume();
        } else {
            holder.mConsumer.pause();
        }
        // Changes the consumer locally, then mirrors the change on the server by consumer id.
        send(open ? "resumeConsumer" : "pauseConsumer", data("consumerId", holder.mConsumer.getId()));
    }

    private void setVideoRev(boolean open) {
        for (ConsumerHolder holder : mConsumers.values()) {
            if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(holder.mConsumer.getKind())) setRev(holder, open);
        }
    }

    /**
     * Stops sending the camera and pauses every video consumer; disableAudioOnly restarts the
     * camera only when isSendVideo is set.
     */
    public void enableAudioOnly() {
        disableCam();
        setVideoRev(false);
    }

    public void disableAudioOnly() {
        if (UrlFactory.isSendVideo) enableCam();
        setVideoRev(true);
    }

    public void openRev(String consumerId) {
        rev(consumerId, true);
    }

    public void closeRev(String consumerId) {
        rev(consumerId, false);
    }

    private void rev(String consumerId, boolean open) {
        ConsumerHolder holder = mConsumers.get(consumerId);
        if (holder == null) {
            // An unknown id is reported and nothing is sent.
            fail("unknown consumer " + consumerId);
        } else {
            setRev(holder, open);
        }
    }

    /** A new consumer request {"id","producerId","peerId","kind","rtpParameters"}, answered with newConsumer. */
    public void onNewConsumer(String request, String requestId) {
        try {
            JSONObject r = new JSONObject(request);
            String id = r.getString("id");
            String kind = r.getString("kind");
            // Audio consumers follow isRevMic and every other kind follows isRevVideo; a refused
            // one is answered with accepted false and no consumer is made.
            if (!(MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? UrlFactory.isRevMic : UrlFactory.isRevVideo)) {
                send("newConsumer", data("requestId", requestId, "accepted", false));
                return;
            }
            // Without a receive transport the request gets no newConsumer answer, only the failure
            // report.
            if (mRecvTransport == null) {
                fail("onNewConsumer: no receive transport");
                return;
            }
            Consumer consumer = mRecvTransport.consume(id, r.getString("producerId"), kind,
                    r.getJSONObject("rtpParameters").toString());
            ConsumerHolder holder = new ConsumerHolder(r.optString("peerId"), consumer);
            if (consumer.getTrack() instanceof VideoTrack) {
                // Video consumers get a VideoManager sink tagged with peer and consumer id;
                // TexSubImageThread uploads its VideoTread's pictures.
                holder._VideoManager = new VideoManager();
                holder._VideoManager.peerID = holder.peerId;
                holder._VideoManager.cID = id;
                ((VideoTrack) consumer.getTrack()).addSink(holder._VideoManager);
            }
            // Stored before the acceptance is sent, under the consumer id that openRev and
            // closeRev look up.
            mConsumers.put(id, holder);
            send("newConsumer", data("requestId", requestId, "accepted", true));
        } catch (JSONException | ZendanexException e) {
            fail("onNewConsumer: " + e.getMessage());
        }
    }

    /** A server notification {"method": M, "data": {...}}. */
    public void SocketMesseage(String message) {
        try {
            JSONObject m = new JSONObject(message);
            // A message missing method or data is reported through fail and not handled.
            handleNotification(m.getString("method"), m.getJSONObject("data"));
        } catch (JSONException e) {
            fail("SocketMesseage: " + e.getMessage());
        }
    }

    public void changeDisplayName(String displayName) {
        // The server is told first, then the local name and store change.
        send("changeDisplayName", data("displayName", displayName));
        mDisplayName = displayName;
        mStore.setMeDisplayName(displayName);
    }

    public void getDevice() {
        // Needs the capabilities loaded by initRtpCapabilities; before that it only reports a
        // failure.
        if (!mDevice.isLoaded()) {
            fail("getDevice: device not loaded");
            return;
        }
        try {
            send("getDevice", data("rtpCapabilities", new JSONObject(mDevice.getRtpCapabilities())));
        } catch (JSONException e) {
            fail(e.getMessage());
        }
    }

    public void close2() {
        if (mClosed) return;
        mClosed = true;
        // closeVideo runs on each holder before its consumer closes.
        for (ConsumerHolder holder : mConsumers.values()) {
            closeVideo(holder);
            holder.mConsumer.close();
        }
        mConsumers.clear();
        // Producers close locally only; no closeProducer is sent here.
        if (mMicProducer != null) mMicProducer.close();
        if (mCamProducer != null) mCamProducer.close();
        if (mSendTransport != null) mSendTransport.close();
        if (mRecvTransport != null) mRecvTransport.close();
        // Disposed last, after the producers and transports that use its tracks.
        mPeerConnectionUtils.dispose();
    }
}
