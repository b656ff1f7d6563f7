/*
 * Video sink for one peer: on the first frame that has a positive width it starts a VideoTread for
 * the peer and reports an addPeer JSON event through the callback listener, then passes every
 * frame on to that thread. The static isHasFrame is set on each frame and cleared by TextureThread
 * after a send.
 */
package org.zendanex.droid.demo;

import org.json.JSONObject;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoManager implements VideoSink {
	public int textureID;

	public static boolean  isHasFrame = true;
	public String peerID;
	public String cID;

	public VideoTread _VideoTread;
	public boolean isUpdate;
	public boolean isClose;

	@Override
	public void onFrame(VideoFrame videoFrame) {
		isHasFrame = true;
		// Creates the thread at most once, and never after isClose is set.
		if (_VideoTread == null && videoFrame != null && videoFrame.getRotatedWidth() > 0 && !isClose) {
			_VideoTread = new VideoTread();
			_VideoTread.peerID = peerID;
			_VideoTread.onFrame(videoFrame);
			_VideoTread.init();
			_VideoTread.setPriority(Thread.NORM_PRIORITY);
			_VideoTread.start();

			System.out.println("新用户VideoThread： OpenThread");
			JSONObject info = new JSONObject();
			try {
				info.put("action", "addPeer");
				info.put("peerID", peerID);
				info.put("cID", cID);
			} catch (Exception e) {
			}
			unitytojava._instance.mCallbackListener.OnSDKInited(info.toString());

		}
		if (_VideoTread != null && !_VideoTread.isClose) {
			_VideoTread.onFrame(videoFrame);
		}
		isUpdate = true;
	}
}
