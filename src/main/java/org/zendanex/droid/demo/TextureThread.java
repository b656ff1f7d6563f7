/*
 * Copies GL textures into CPU memory through a pair of pixel pack buffers and feeds the pixels,
 * converted to I420, to WebRTC video sources. requestJavaRendering issues GLES 3 calls, so it
 * needs a current GL context on the calling thread. It uploads camera pixels to a texture, then
 * reads back the texture named by eventID. The screen-cast texture (id equal to TouPing.toupinID)
 * goes through pobCT to the second sender thread and all other textures go through pobC to the
 * first. Each hand-off is gated by the sender's volatile isUpdate flag, so pixelsBuffer is not
 * rewritten while a sender still converts it.
 */
package org.zendanex.droid.demo;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.libyuv.util.YuvUtil;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.zendanex.droid.demo.rtc.TouPing;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.UrlFactory;
import org.webrtc.JavaI420Buffer;
import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;

public class TextureThread extends Thread {

	/**
	 * First sender thread, used for every texture except the screen-cast one, which goes to
	 * _VideoTread2.
	 */
	VideoTread _VideoTread;
	VideoTread _VideoTread2;
	private boolean isLock;
	/**
	 * Last eventID seen; it is used as a GL texture name and compared with TouPing.toupinID to
	 * choose the route.
	 */
	int eventIDid;



	public native void nativeInit();

	public native void nativeRelease();

	@Override
	public void run() {
		nativeInit();
		_VideoTread = new VideoTread();
		_VideoTread.start();
		_VideoTread2 = new VideoTread();
		_VideoTread2.start();
		while (true) {
			try {
				// Keeps this thread alive after starting the senders; UrlFactory.FPS must be
				// nonzero or the division throws and ends the thread.
				Thread.sleep(1000 / UrlFactory.FPS);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	public  void  requestJavaRendering(int texturePointer, int eventID) {

		// Camera upload runs only when a target texture exists (LTextureID not 0) and writes the
		// whole mWidth x mHight RGBA area.
		if(unitytojava._instance.isCamera && unitytojava.LTextureID != 0){
			// Update GL texture from the camera data.
			// Begin modification of texture contents
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, unitytojava.LTextureID);

			// Without raw camera bytes, the conversion script's int output is uploaded instead;
			// either source must hold at least mWidth*mHight*4 bytes.
			if(unitytojava.cameraByte == null){
				GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, UrlFactory.mWidth, UrlFactory.mHight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE,
						IntBuffer.wrap(unitytojava._conversionScript.getOutputBuffer()));
			}else{
				GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, UrlFactory.mWidth, UrlFactory.mHight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE,
						ByteBuffer.wrap(unitytojava.cameraByte));
			}
			// End modification of texture contents
			unitytojava.isUpdate = false;
			GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
		}

		eventIDid = eventID;

		// Reading back only while the sender is idle keeps the shared pixelsBuffer from being
		// overwritten during conversion.
		if (_VideoTread != null && !_VideoTread.isUpdate && TouPing.toupinID != eventIDid) {//不传投屏


			if (null == pobC) {
				pobC = new pboManager();
			}
			// Called every time, but the buffers are created only on the first call because
			// isStart stays true afterwards; only the width and height fields are updated on later
			// calls.
			pobC.initPBOs(UrlFactory.mWidth, UrlFactory.mHight);
			pobC.readPixelsFromPBO(eventIDid);

			// pixelsBuffer is null when mapping failed, so nothing is sent and the sender stays
			// idle.
			if (null != pobC.pixelsBuffer) {
				_VideoTread.sendTextureSize(pobC.mWidth, pobC.mHight, pobC.pixelsBuffer, eventIDid);
			}
		}

		if (_VideoTread2 != null && !_VideoTread2.isUpdate && TouPing.toupinID == eventIDid) {
			if (null == pobCT) {
				pobCT = new pboManager();
			}

			pobCT.initPBOs(UrlFactory.mWidthTou, UrlFactory.mHightTou);
			pobCT.readPixelsFromPBO(eventIDid);

			if (null != pobCT.pixelsBuffer) {
				_VideoTread2.sendTextureSize(pobCT.mWidth, pobCT.mHight, pobCT.pixelsBuffer, eventIDid);
			}
		}
	}

	/**
	 * Static and created lazily on the rendering thread, so one manager serves each route across
	 * calls.
	 */
	public static pboManager pobC;
	public static pboManager pobCT;

	/**
	 * Alternates two PBOs: glReadPixels fills pbos[index] asynchronously while pbos[nextIndex],
	 * filled on the previous call, is mapped. Returned pixels therefore lag one call behind, and
	 * the first call maps a buffer that was never written.
	 */
	public class pboManager {
		int PBO_COUNT = 2;
		int[] pbos;
		int index = 0;
		int nextIndex = 1;
		public boolean isStart;
		private int mWidth;
		private int mHight;
		int[] FBO = new int[1];

		public void initPBOs(int w, int h) {
			mWidth = w;
			mHight = h;
			if (!isStart) {
				// 先release之前的PBO资源
				releasePBO();
				pbos = new int[PBO_COUNT];
				GLES30.glGenBuffers(PBO_COUNT, pbos, 0);
				// 指定PBO数据的大小和用途
				int size = mWidth * mHight * 4;
				for (int i = 0; i < PBO_COUNT; i++) {
					GLES30.glBindBuffer(GLES31.GL_PIXEL_PACK_BUFFER, pbos[i]);
					GLES30.glBufferData(GLES31.GL_PIXEL_PACK_BUFFER, size, null, GLES31.GL_STREAM_READ); // 请注意这里的GL_STREAM_READ参数，它表示我们将读取像素数据
				}
				GLES30.glBindBuffer(GLES31.GL_PIXEL_PACK_BUFFER, 0);// 解绑PBO
				isStart=true;
			}
		}

		public ByteBuffer pixelsBuffer;

		@RequiresApi(api = Build.VERSION_CODES.N)
		public void   readPixelsFromPBO(int eventIDidS) {
			// 生成一个fbo, 绑定纹理以便读取像素
			GLES30.glGenFramebuffers(1, FBO, 0);
			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, FBO[0]);

			// Attaching texture level 0 as colour attachment 0 makes it the source that
			// glReadPixels reads.
			GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, eventIDidS, 0); // 将纹理挂载到fbo上

			// 将纹理中的数据写出到PBO内
			GLES30.glBindBuffer(GLES31.GL_PIXEL_PACK_BUFFER, pbos[index]);
			// With a pack buffer bound, the last argument is a byte offset into that buffer, so
			// the call queues the copy instead of waiting for it.
			GLES30.glReadPixels(0, 0, mWidth, mHight, GLES31.GL_RGBA, GLES31.GL_UNSIGNED_BYTE, 0);

			// 获取PBO数据
			GLES30.glBindBuffer(GLES31.GL_PIXEL_PACK_BUFFER, pbos[nextIndex]);

			// The map length must match the allocated size; the result is null if mapping fails.
			ByteBuffer mapped = (ByteBuffer)GLES30.glMapBufferRange(GLES31.GL_PIXEL_PACK_BUFFER,0, mWidth*mHight*4,GLES31.GL_MAP_READ_BIT);

			// The mapping ends at glUnmapBuffer, so its pixels are copied into pixelsBuffer, which
			// the sending thread reads; the copy is reused while the size stays the same.
			if (mapped == null) {
				pixelsBuffer = null;
			} else {
				if (pixelsBuffer == null || pixelsBuffer.capacity() != mapped.remaining()) {
					pixelsBuffer = ByteBuffer.allocateDirect(mapped.remaining());
				}
				pixelsBuffer.clear();
				// put advances mapped to its end and flip sets position 0 and limit to the copied
				// length for the reader.
				pixelsBuffer.put(mapped).flip();
			}
			GLES30.glUnmapBuffer(GLES31.GL_PIXEL_PACK_BUFFER);

			// Unbind "packed pixel" buffer provided by PBO.
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);

			GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
			GLES30.glDeleteFramebuffers(1, FBO, 0);

			// Swaps the two roles, e.g. index 0 and nextIndex 1 become 1 and 0.
			index=(index+1)%PBO_COUNT;
			nextIndex=(nextIndex+1)%PBO_COUNT;

		}

		// 释放PBO资源
		public void releasePBO() {
			// Nothing to delete before the first initPBOs.
			if (null == pbos) {
				return;
			}
			if (null != pbos) {
				GLES20.glDeleteBuffers(pbos.length, pbos, 0);
			}
			if (null != pixelsBuffer) {
				pixelsBuffer.clear();
				pixelsBuffer = null;
			}

		}
	}

	/**
	 * Sender thread: the GL thread posts a frame with sendTextureSize and this thread converts and
	 * delivers it.
	 */
	public class VideoTread extends Thread {
		public volatile boolean isUpdate;
		int mWidth, mHight;
		boolean isSend;
		int eventIDid;
		ByteBuffer bbf;
		/**
		 * isUpdate is written last; as a volatile write it publishes the plain field writes above
		 * to the run loop that reads it.
		 */
		public void sendTextureSize(int w, int h, ByteBuffer bbf, int eventIDid) {
			mWidth = w;
			mHight = h;
			this.bbf = bbf;
			this.eventIDid = eventIDid;
			isUpdate = true;

		}

		@Override
		public void run() {
			// Polls about every 33 ms; an interrupt ends the loop and the thread.
			while (true) {
				try {
					if (isUpdate) {
						sendTexture();
						// Clearing the flag after sending lets the GL thread read back the next
						// frame.
						isUpdate = false;
					}
					Thread.sleep(33);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}

		long fpsTime;
		int count;
		ByteBuffer yuvbytesFF;

		public void showUnityRGB(ByteBuffer bytes) {


			if(frameBuffer != null){
				frameBuffer.release();
				frameBuffer = null;
			}
			if(yuvbytesFF != null){
				yuvbytesFF.clear();
				yuvbytesFF = null;
			}
			// Y plane w*h plus two quarter-size chroma planes, e.g. 1280x720 needs 1,382,400
			// bytes; the buffer is freed by the release callback that allocate attaches.
			yuvbytesFF = JniCommon.nativeAllocateByteBuffer(mWidth * mHight * 3 / 2);
			YuvUtil.yuvARGBMacToI420(bytes, mWidth, mHight, yuvbytesFF);
			frameBuffer = allocate(mWidth, mHight,
					yuvbytesFF);
		}
		VideoFrame vf;
		VideoFrame.Buffer frameBuffer;
		public void sendTexture() {

			if(bbf!= null){
				// 时间戳
				long  startNs = System.nanoTime();
				showUnityRGB(bbf);
				// Dropping bbf stops the same pixels from being converted again before the next
				// sendTextureSize.
				bbf.clear();
				bbf = null;

				// The previous frame is released only now, just before the next one replaces it.
				if (vf != null) {
					vf.release();
					vf = null;
				}
				if(frameBuffer != null){
					// vf holds a reference of its own, released with vf, beside frameBuffer's.
					frameBuffer.retain();
					vf = new VideoFrame(frameBuffer, 0, startNs);
				}
				// Ordinary textures go to the room client's video source and the screen-cast
				// texture goes to PeerConnectionFactoryWrap.videoSource; if any link is missing
				// the frame is kept and released on the next send.
				if (TouPing.toupinID != eventIDid) {
					if (unitytojava._instance.mRoomClient != null && !unitytojava._instance.mRoomClient.mClosed) {
						if (unitytojava._instance.mRoomClient.getPeerConnectionUtils() != null) {
							if (unitytojava._instance.mRoomClient.getPeerConnectionUtils().getVideoSource() != null) {
								if (unitytojava._instance.mRoomClient.getPeerConnectionUtils().getVideoSource().getCapturerObserver() != null) {
									if (vf != null) {

										unitytojava._instance.mRoomClient.getPeerConnectionUtils().getVideoSource().getCapturerObserver().onFrameCaptured(vf);

										// Cleared after delivery; VideoManager.onFrame sets it
										// back to true.
										VideoManager.isHasFrame = false;
									}
								}
							}
						}
					}
				} else {


					if (PeerConnectionFactoryWrap.videoSource != null) {

						if (vf != null) {
							PeerConnectionFactoryWrap.videoSource.getCapturerObserver().onFrameCaptured(vf);
							VideoManager.isHasFrame = false;
						}
					}
				}
			}

		}

	}

	/**
	 * Splits one contiguous I420 buffer into plane views, e.g. 640x480 gives Y [0,307200), U
	 * [307200,384000) and V [384000,460800). It returns null when the capacity is below uStart.
	 */
	public static JavaI420Buffer allocate(int width, int height, ByteBuffer buffer) {
		// Rounds up for odd sizes, e.g. height 481 gives 241 chroma rows.
		final int chromaHeight = (height + 1) / 2;
		final int chromaWidth = (width + 1) / 2;
		final int yStart = 0;
		final int yEnd = yStart + width * height;
		final int uStart = yEnd;
		final int uEnd = uStart + chromaWidth * chromaHeight;
		final int vStart = uEnd;
		final int vEnd = vStart + chromaWidth * chromaHeight;

		if (uStart < 0 || buffer.capacity() < uStart) {
			return null;
		}

		// Setting position before limit works because each plane starts where the previous limit
		// ended, so position never exceeds limit.
		buffer.position(yStart);
		buffer.limit(yEnd);
		ByteBuffer dataY = buffer.slice();

		buffer.position(uStart);
		buffer.limit(uEnd);
		ByteBuffer dataU = buffer.slice();

		buffer.position(vStart);
		buffer.limit(vEnd);
		ByteBuffer dataV = buffer.slice();

		int strideY = width;
		int strideU = chromaWidth;
		int strideV = chromaWidth;



		// The callback frees the whole native buffer once the wrapped frame buffer's reference
		// count reaches zero.
		return JavaI420Buffer.wrap(width, height, dataY.slice(), strideY, dataU.slice(), strideU,
				dataV.slice(), strideV, () -> JniCommon.nativeFreeByteBuffer(buffer));
	}
}
