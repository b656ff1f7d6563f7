/*
 * Turns each server notification into a change of the peer list or of a held consumer.
 * handleNotification picks a case by method name. Peer notifications go to RoomStore. Consumer
 * notifications look up mConsumers by consumer id. closeVideo flags a video consumer's
 * VideoManager and its thread as closed. Entries are only read and removed here.
 */
package org.zendanex.droid.lib;

import org.json.JSONException;
import org.json.JSONObject;
import org.zendanex.droid.Consumer;
import org.zendanex.droid.Logger;
import org.zendanex.droid.demo.VideoManager;
import org.zendanex.droid.lib.lv.RoomStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies the room server's notifications to the store and the consumers.
 */
public class RoomMessageHandler {
    private static final String TAG = "RoomMessageHandler";

    public static class ConsumerHolder {
        public final String peerId;
        public final Consumer mConsumer;
        public double volume = 1.0;
        // The sink of a video consumer's track; null for audio.
        public VideoManager _VideoManager;

        ConsumerHolder(String peerId, Consumer consumer) {
            this.peerId = peerId;
            mConsumer = consumer;
        }
    }

    protected final RoomStore mStore;
    // consumer id -> holder; read by the texture upload thread too.
    public final Map<String, ConsumerHolder> mConsumers = new ConcurrentHashMap<>();

    RoomMessageHandler(RoomStore store) {
        mStore = store;
    }

    /**
     * Each case reads its keys with getString, so a missing key throws JSONException to the caller
     * before any change is made. Only newPeer's displayName uses optString and may be absent.
     */
    void handleNotification(String method, JSONObject data) throws JSONException {
        switch (method) {
            case "newPeer":
                mStore.addPeer(data.getString("id"), data.optString("displayName"));
                break;
            case "peerClosed":
                mStore.removePeer(data.getString("peerId"));
                break;
            case "peerDisplayNameChanged":
                mStore.setPeerDisplayName(data.getString("peerId"), data.getString("displayName"));
                break;
            case "consumerClosed": {
                // remove returns null for an unknown or already removed id, so a repeated
                // consumerClosed does nothing.
                ConsumerHolder holder = mConsumers.remove(data.getString("consumerId"));
                if (holder != null) {
                    // The video side is flagged closed before the consumer itself is closed.
                    closeVideo(holder);
                    holder.mConsumer.close();
                }
                break;
            }
            case "consumerPaused":
            case "consumerResumed": {
                ConsumerHolder holder = mConsumers.get(data.getString("consumerId"));
                // Both cases share one lookup, and an unknown consumer id is ignored.
                if (holder != null && "consumerPaused".equals(method)) holder.mConsumer.pause();
                else if (holder != null) holder.mConsumer.resume();
                break;
            }
            default:
                // An unknown method only logs and throws nothing.
                Logger.w(TAG, "unknown notification " + method);
        }
    }

    /**
     * An audio holder has no manager, so this does nothing for it. Clearing _VideoTread after
     * flagging it means a second call on the same holder no longer reaches that thread.
     */
    static void closeVideo(ConsumerHolder holder) {
        VideoManager manager = holder._VideoManager;
        if (manager != null) {
            manager.isClose = true;
            if (manager._VideoTread != null) {
                manager._VideoTread.isClose = true;
                manager._VideoTread = null;
            }
        }
    }
}
