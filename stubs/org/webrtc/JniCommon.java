// Stand-in for the WebRTC media engine (org.webrtc): plain Java, no native code.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    // Nothing to do: the garbage collector frees direct buffers.
    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
