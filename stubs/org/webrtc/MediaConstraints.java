// Stand-in for the WebRTC media engine (org.webrtc): plain Java, no native code.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
