// Stand-in for the SFU client library's consumer (native core not served): a paused consumer's track is disabled.
package org.zendanex.droid;

import org.webrtc.MediaStreamTrack;

public class Consumer {
    private final String mId;
    private final String mKind;
    private final MediaStreamTrack mTrack;
    private boolean mPaused;
    private boolean mClosed;

    Consumer(String id, String kind, MediaStreamTrack track) {
        mId = id;
        mKind = kind;
        mTrack = track;
    }

    public String getId() {
        return mId;
    }

    public String getKind() {
        return mKind;
    }

    public MediaStreamTrack getTrack() {
        return mTrack;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        mPaused = true;
        mTrack.setEnabled(false);
    }

    public void resume() {
        mPaused = false;
        mTrack.setEnabled(true);
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void close() {
        mClosed = true;
        mTrack.dispose();
    }
}
