// Stand-in for the SFU client library's producer (native core not served): a paused producer sends nothing.
package org.zendanex.droid;

public class Producer {
    private String mId;
    private boolean mPaused;
    private boolean mClosed;

    /** The server's id, known once it has answered the produce request. */
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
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
