/*
 * Checks pixel conversion in both directions. A peer's I420 video frame becomes RGBA in its
 * receiving thread's buffer. RGBA handed to the sending thread reaches the local video track as
 * I420 at the room video size. A GLES30 shadow checks that PBO read-back copies the pixels before
 * the buffer is unmapped.
 */
package org.zendanex.droid.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES30;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoFrame;
import org.zendanex.droid.demo.rtc.unitytojava;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.UrlFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FramesTest extends UnityHost {
    /**
     * Written by sinks on another thread and read by the test thread, hence a copy-on-write list.
     */
    private final List<int[]> got = new CopyOnWriteArrayList<>();

    private static boolean lastPixelNear(ByteBuffer px, int r, int g, int b) {
        int p = px.capacity() - 4;
        return Math.abs((px.get(p) & 255) - r) <= 2 && Math.abs((px.get(p + 1) & 255) - g) <= 2
                && Math.abs((px.get(p + 2) & 255) - b) <= 2;
    }

    /** Hands RGBA (200,100,50) of the room video size to the sender, as the read-back would. */
    private void assertSentAs(TextureThread.VideoTread sender, int w, int h) throws InterruptedException {
        await(() -> !sender.isUpdate);
        // Cleared after the wait so that only frames from this call are checked.
        got.clear();
        // Input is room-sized; w and h are the size the track is expected to carry.
        sender.sendTextureSize(UrlFactory.mWidth, UrlFactory.mHight, rgba(UrlFactory.mWidth, UrlFactory.mHight, 200, 100, 50), 1);
        await(() -> !got.isEmpty());
        int[] f = got.get(0);
        assertEquals(w, f[0]);
        assertEquals(h, f[1]);
        // BT.601: Y = 16+.257R+.504G+.098B, U = 128-.148R-.291G+.439B, V = 128+.439R-.368G-.071B
        assertEquals(123, f[2], 2);
        // U = 128 − 29.6 − 29.1 + 22.0 = 91.3 and V = 128 + 87.8 − 36.8 − 3.6 = 175.4, both within
        // 2 of the expected values.
        assertEquals(91, f[3], 2);
        assertEquals(175, f[4], 2);
    }

    @Test
    public void peerVideoBecomesRgbaForItsTexture() throws Exception {
        unitytojava room = joinedRoom(false, false);
        consume(room, "v1", "video");
        VideoManager manager = room.mRoomClient.mConsumers.get("v1")._VideoManager;
        // A zero-size frame is expected to start no receiving thread.
        manager.onFrame(frame(0, 0, 0, 0, 0));
        assertNull(manager._VideoTread);
        manager.onFrame(frame(4, 2, 120, 100, 160));
        manager.onFrame(frame(4, 2, 120, 100, 160));
        // The first real frame starts the thread and announces addPeer, and the second adds no
        // message. So inited holds the init reply plus one addPeer.
        assertEquals(2, inited.size());
        JSONObject added = new JSONObject(inited.get(1));
        assertEquals("addPeer", added.getString("action"));
        assertEquals("p1", added.getString("peerID"));
        assertEquals("v1", added.getString("cID"));
        // Reading the frame as Y 120, U 100, V 160, the formulas below give (172, 106, 65).
        VideoTread thread = manager._VideoTread;
        // BT.601: R = 1.164(Y-16)+1.596(V-128), G = 1.164(Y-16)-.391(U-128)-.813(V-128), B = 1.164(Y-16)+2.018(U-128)
        await(() -> lastPixelNear(thread.rgba, 172, 106, 65));

        // Texture id 7 and frame rate 5 must reach the thread that is already running.
        room.addTextureID("v1", 7);
        room.changePeerVideo("v1", 5);
        assertEquals(7, thread.textureID);
        assertEquals(5, thread.fps);
        // closeRev flags the thread closed, and it is expected to end within two seconds.
        room.closeRev("v1");
        assertTrue(thread.isClose);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void unityTextureReachesTheRoomAsI420() throws Exception {
        unitytojava room = joinedRoom(false, true);
        room.mRoomClient.mLocalVideoTrack.addSink(frame -> {
            VideoFrame.I420Buffer b = frame.getBuffer().toI420();
            got.add(new int[] {b.getWidth(), b.getHeight(), b.getDataY().get(0) & 255, b.getDataU().get(0) & 255,
                    b.getDataV().get(0) & 255});
            b.release();
        });
        TextureThread texture = RoomClient.loacalTexture;
        await(() -> texture._VideoTread != null);
        assertSentAs(texture._VideoTread, 32, 16);

        // pboManager is an inner class, so it needs the TextureThread instance. isStart is set
        // only to see changeVideo reset it.
        TextureThread.pobC = texture.new pboManager();
        TextureThread.pobC.isStart = true;
        // The room video size becomes 6x4, so the next frame must come out 6x4.
        room.changeVideo(6, 4, 15);
        assertFalse(TextureThread.pobC.isStart);
        assertSentAs(texture._VideoTread, 6, 4);
    }

    /** A PBO whose mapping holds 9s and is overwritten once it is unmapped. */
    @Implements(GLES30.class)
    public static class MappedPbo {
        /**
         * The last mapping is kept so that unmapping can zero that same buffer.
         */
        static ByteBuffer mapping;

        @Implementation
        protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
            // One row of length / 4 pixels with colour 9, 9, 9; a length of 8 gives two pixels.
            mapping = rgba(length / 4, 1, 9, 9, 9);
            return mapping;
        }

        @Implementation
        protected static boolean glUnmapBuffer(int target) {
            // After unmapping, every byte reads 0, so any later read of the mapping would see
            // black.
            for (int i = 0; i < mapping.capacity(); i++) mapping.put(i, (byte) 0);
            return true;
        }
    }

    @Test
    @Config(shadows = MappedPbo.class)
    public void readBackKeepsItsPixelsAfterUnmapping() {
        TextureThread.pboManager pbo = new TextureThread().new pboManager();
        // In a 2x1 image, index 4 is the red byte of the second pixel. It is still 9 only if
        // readPixelsFromPBO copied the pixels before unmapping.
        pbo.initPBOs(2, 1);
        pbo.readPixelsFromPBO(7);
        assertEquals(9, pbo.pixelsBuffer.get(4));
    }
}
