package org.zendanex.droid.demo;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * The sink of the received cast. Its VideoTread starts on the first frame with the texture id
 * and black flag that jieshou set; changeShijiao and changeTexturID reach the thread at once.
 */
public class CastScreenThread implements VideoSink {
    public boolean isBlack;
    public int textureID;
    public final VideoTread _VideoTread = new VideoTread();

    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        // Only the first frame with a nonzero size starts the thread, and a Thread can start only
        // once. Later frames replace the one it holds while it is alive; frames that arrive after
        // it ends are dropped.
        if (_VideoTread.getState() == Thread.State.NEW && videoFrame.getRotatedWidth() > 0) {
            _VideoTread.textureID = textureID;
            _VideoTread.isBlack = isBlack;
            _VideoTread.onFrame(videoFrame);
            _VideoTread.init();
            _VideoTread.start();
        } else if (_VideoTread.isAlive()) {
            _VideoTread.onFrame(videoFrame);
        }
    }
}
