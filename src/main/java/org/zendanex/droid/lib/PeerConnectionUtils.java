/*
 * Lazily builds one PeerConnectionFactory per instance, with one audio source and one video source
 * on it, and makes new tracks on those sources by id. dispose releases all three and resets them,
 * so a later create call builds fresh ones.
 */
package org.zendanex.droid.lib;

import android.content.Context;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Makes the room's local tracks. The camera is a Unity texture: TextureThread hands its frames to
 * getVideoSource()'s capturer observer.
 */
public class PeerConnectionUtils {
    private static String mPreferCameraFace;

    private PeerConnectionFactory mPeerConnectionFactory;
    private AudioSource mAudioSource;
    private VideoSource mVideoSource;

    public static void setPreferCameraFace(String preferCameraFace) {
        mPreferCameraFace = preferCameraFace;
    }

    private PeerConnectionFactory factory() {
        if (mPeerConnectionFactory == null) {
            mPeerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return mPeerConnectionFactory;
    }

    public AudioTrack createAudioTrack(Context context, String id) {
        if (mAudioSource == null) {
            // The source is made once; each call returns a new track on it, so successive mic
            // tracks share one source.
            mAudioSource = factory().createAudioSource(new MediaConstraints());
        }
        return factory().createAudioTrack(id, mAudioSource);
    }

    public VideoTrack createVideoTrack(Context context, String id) {
        if (mVideoSource == null) {
            // false marks the source as not a screencast.
            mVideoSource = factory().createVideoSource(false);
        }
        return factory().createVideoTrack(id, mVideoSource);
    }

    /** The source the Unity texture feeds; null until the camera is first enabled. */
    public VideoSource getVideoSource() {
        return mVideoSource;
    }

    public void dispose() {
        // The sources are disposed first, before the factory that made them.
        if (mAudioSource != null) mAudioSource.dispose();
        if (mVideoSource != null) mVideoSource.dispose();
        if (mPeerConnectionFactory != null) mPeerConnectionFactory.dispose();
        mAudioSource = null;
        mVideoSource = null;
        mPeerConnectionFactory = null;
    }
}
