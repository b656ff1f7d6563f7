package org.zendanex.droid.lib.lv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room as this client knows it: its own display name and the other peers' (peer id -> display name).
 */
public class RoomStore {
    /**
     * Concurrent, since notifications and readers may run on different threads.
     */
    private final Map<String, String> mPeers = new ConcurrentHashMap<>();
    private String mMeDisplayName;

    /**
     * Returns the live map, so callers see later changes.
     */
    public Map<String, String> getPeers() {
        return mPeers;
    }

    public void addPeer(String peerId, String displayName) {
        mPeers.put(peerId, displayName);
    }

    public void removePeer(String peerId) {
        mPeers.remove(peerId);
    }

    /**
     * replace only changes a known peer; a rename for an unknown id adds nothing.
     */
    public void setPeerDisplayName(String peerId, String displayName) {
        mPeers.replace(peerId, displayName);
    }

    public String getMeDisplayName() {
        return mMeDisplayName;
    }

    public void setMeDisplayName(String displayName) {
        mMeDisplayName = displayName;
    }
}
