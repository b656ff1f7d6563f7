// Stand-in for the SFU client library's producer (native core not served): a paused producer sends nothing.
package org.zendanex.droid;

import org.webrtc.MediaStreamTrack;

public class Producer {
    private final MediaStreamTrack mTrack;
    private String mId;
    private boolean mPaused;
    private boolean mClosed;

    Producer(MediaStreamTrack track) {
        mTrack = track;
    }

    /** The server's id, known once it has answered the produce request. */
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getKind() {
        return mTrack.kind();
    }

    public MediaStreamTrack getTrack() {
        return mTrack;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void close() {
        mClosed = true;
    }
}
