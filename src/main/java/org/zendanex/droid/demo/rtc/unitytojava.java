/*
 * Connects a host activity to a real-time audio/video room and to two camera sources, through one
 * shared instance. instance(activity) stores the activity. initSDK stores the static callback
 * listener. SetConfig writes room and media settings into UrlFactory's static fields. InitSocket
 * then builds the RoomClient on the UI thread and asks for permissions, and the client joins once
 * they are granted. After that, most public methods forward to RoomClient or to a consumer's
 * holder. The Camera2 path sends back-camera frames through a YuvToRgb script into an ImageReader.
 * The USB path asks for device permission, opens a UVCCamera through USBMonitor, and copies each
 * frame into static buffers that are guarded by the isUpdate flag.
 */
package org.zendanex.droid.demo.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStatusCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.zendanex.droid.Logger;
import org.zendanex.droid.ZendanexException;
import org.zendanex.droid.demo.PlayerManager;
import org.zendanex.droid.demo.TexSubImageThread;
import org.zendanex.droid.demo.TextureThread;
import org.zendanex.droid.demo.YuvToRgb;
import org.zendanex.droid.demo.javaSDKCallbackListener;
import org.zendanex.droid.lib.PeerConnectionUtils;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.RoomMessageHandler;
import org.zendanex.droid.lib.RoomOptions;
import org.zendanex.droid.lib.UrlFactory;
import org.zendanex.droid.lib.lv.RoomStore;
import org.protoojs.droid.ProtooException;
import org.webrtc.AudioTrack;

/**
 * Keeps the room, Camera2 and USB camera state of the single shared instance. The room methods use
 * mRoomClient without checking it, so InitSocket must have created the client before they are
 * called.
 */
public class unitytojava {
    private static final String TAG = "UnityActivity";
    /**
     * mRoomId through mForceVP9 are filled by loadRoomConfig and passed once into the RoomClient
     * constructor in initRoomClient.
     */
    private String mRoomId;
    private String mPeerId;
    private String mDisplayName;
    private boolean mForceH264;
    private boolean mForceVP9;

    // zendanex-droid's RoomOptions
    private RoomOptions mOptions;

    /**
     * Both are public and are assigned only inside the UI-thread runnable posted by createRoom, so
     * they may still be null right after InitSocket returns.
     */
    public RoomStore mRoomStore;
    public RoomClient mRoomClient;
    /**
     * Static, and replaced on every instance() call. It supplies system services, preferences, the
     * UI thread and the permission dialogs.
     */
    private static Activity unityActivity;
    /**
     * Started at most once by createRoom and never replaced, so a second room reuses the same
     * thread.
     */
    TexSubImageThread tt;


    /**
     * Set true by startCamera after openCamera is issued, or by the USB path once preview starts.
     * stopCamera sets it false.
     */
    public boolean isCamera = false;
    /**
     * Gives both the ImageReader size and the YuvToRgb buffer size, 1280x720.
     */
    private Size _previewSize = new Size(1280, 720);
    private ImageReader _imagePreviewReader;

    private Surface _previewSurface;
    private CameraCaptureSession _captureSession;
    private CameraDevice _cameraDevice;

    /**
     * Static, so one RenderScript context serves every YuvToRgb script created by startCamera.
     */
    private static RenderScript _renderScript;
    public static YuvToRgb _conversionScript;
    /**
     * Passed as the frame rate argument of YuvToRgb.
     */
    private static final int CONVERSION_FRAME_RATE = 60;
    /**
     * The maxImages argument of ImageReader.newInstance: up to four images can be held at once
     * before older ones must be closed.
     */
    private static final int MAX_IMAGES = 4;
    public static unitytojava _instance;

    /**
     * This is a singleton. The RenderScript context is made on the first call, and every call
     * replaces the stored activity. Later calls therefore switch all activity-bound work to the
     * newest activity.
     */
    public static unitytojava instance(Activity activity) {

        if (_renderScript == null) {
            _renderScript = RenderScript.create(activity);
        }

        Logger.d(TAG, "onCreate===nativeInitEnd");
        unityActivity = activity;
        if (null == _instance) {
            _instance = new unitytojava();
        }
        return _instance;
    }

    /**
     * Has no side effects and always returns the constant 160.
     */
    public int testAdd() {

        return 160;
    }

    public void setProduce(String req) {
        mRoomClient.setProduce(req);
    }

    /**
     * Returns the local volume last stored by audioMeChange.
     */
    public double GetaudioMe() {
        return mRoomClient.myVolume;
    }

    /**
     * Looks up the consumer holder by id and returns the volume that audioPeerChange stored in it.
     */
    public double GetaudioPeer(String consumerId) {

        RoomMessageHandler.ConsumerHolder holder = mRoomClient.mConsumers.get(consumerId);
        return holder.volume;
    }

    /**
     * The listener is stored in a static field, so later failures from InitSocket reach it. The
     * reply is the JSON string {"action":"init","data":"initOK"}, and it is sent synchronously
     * before this method returns.
     */
    public void initSDK(javaSDKCallbackListener listener) {
        Logger.d(TAG, "initSDK");
        mCallbackListener = listener;
        JSONObject JS = new JSONObject();
        try {
            JS.put("action", "init");
            JS.put("data", "initOK");
        } catch (Exception e) {
        }
        mCallbackListener.OnSDKInited(JS.toString());
    }

    /**
     * Only writes static UrlFactory fields and opens no connection. The same roomPwd value becomes
     * both roomPwd and Token. Width and height are read again later when a USB camera is opened.
     */
    public void SetConfig(String roomid, String roomPwd, boolean isSendMic, boolean isSendVideo, boolean isRevMic,
                          boolean isRevVideo, int w, int h, int fps) {
        UrlFactory.mHight = h;
        UrlFactory.mWidth = w;
        UrlFactory.roomPwd = roomPwd;
        UrlFactory.Token = roomPwd;
        UrlFactory.RoomID = roomid;
        UrlFactory.isSendMic = isSendMic;
        UrlFactory.isSendVideo = isSendVideo;
        UrlFactory.isRevMic = isRevMic;
        UrlFactory.isRevVideo = isRevVideo;
        UrlFactory.FPS = fps;

    }

    /**
     * Takes one of three branches. An empty RoomID gives onFail("error", "no RoomID()"). A client
     * that exists and is not closed gives onFail("error", "no mRoomClient mClosed()"). Otherwise
     * the host name is stored and a room is created. Because "".equals(null) is false, a null
     * RoomID goes past the first check.
     */
    public void InitSocket(String str) {

        if ("".equals(UrlFactory.RoomID)) {

            mCallbackListener.onFail("error", "no RoomID()");
        } else if (mRoomClient != null && !mRoomClient.mClosed) {

            mCallbackListener.onFail("error", "no mRoomClient mClosed()");
        } else {
            UrlFactory.HOSTNAME = str;

            createRoom();
        }

    }

    /**
     * Runs on the UI thread inside createRoom, after a fresh RoomStore is made, so the client is
     * built with the values loadRoomConfig just set.
     */
    private void initRoomClient() {
        Logger.d(TAG, "initRoomClient===Start");
        mRoomClient = new RoomClient(unityActivity, mRoomStore, mRoomId, mPeerId, mDisplayName, mForceH264, mForceVP9,
                mOptions);
        Logger.d(TAG, "initRoomClient====End");
    }

    /**
     * Only onGranted is overridden, so a denial leaves the client created but not joined.
     */
    private PermissionHandler permissionHandler =
            new PermissionHandler() {
                @Override
                public void onGranted() {
                    Logger.d(TAG, "permission granted");
                    if (mRoomClient != null) {
                        mRoomClient.join();
                    }
                }
            };

    /**
     * Permissions.check shows a rationale dialog with the given titles when needed, and calls
     * permissionHandler once every listed permission is granted.
     */
    private void checkPermission() {
        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

        };
        String rationale = "Please provide permissions";
        Permissions.Options options =
                new Permissions.Options()
                        .setRationaleDialogTitle("Info")
                        .setSettingsDialogTitle("Warning");
        Permissions.check(
                unityActivity/*context*/, permissions, rationale, options, permissionHandler);
    }

    /**
     * mOptions has to exist before loadRoomConfig, which writes into it. The client setup is
     * posted to the UI thread, while the texture thread is started on the calling thread, so the
     * thread can be running before the client exists.
     */
    private void createRoom() {
        mOptions = new RoomOptions();
        loadRoomConfig();
        unityActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mRoomStore = new RoomStore();
                        initRoomClient();
                        checkPermission();
                    }
                }
        );
        if (tt == null) {

            tt = new TexSubImageThread();
            tt.setPriority(Thread.MIN_PRIORITY);
            tt.start();
        }

    }

    /**
     * The room id, peer id, display name and codec flags are fixed here. From preferences only the
     * camera face is read, and it defaults to "front" when the key is absent.
     */
    private void loadRoomConfig() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(unityActivity);
        mRoomId = "0002";
        mPeerId = "testUnity2";
        mDisplayName = "mDisplayNameUnity";
        mForceH264 = false;
        mForceVP9 = true;

        mOptions.setProduce(true);
        mOptions.setConsume(true);
        mOptions.setForceTcp(false);

        final String cameraFace = preferences.getString("camera", "front");
        PeerConnectionUtils.setPreferCameraFace(cameraFace);
    }


    /**
     * Stores the new capture settings in UrlFactory and, when TextureThread.pobC exists, clears
     * its isStart flag.
     */
    public void changeVideo(int w, int h, int Fps) {
        UrlFactory.FPS = Fps;
        UrlFactory.mWidth = w;
        UrlFactory.mHight = h;
        if (TextureThread.pobC != null) {
            TextureThread.pobC.isStart = false;
        }
    }

    /**
     * false mutes the microphone and true unmutes it.
     */
    public void setMute(boolean micOn) {

        if (!micOn) {
            mRoomClient.muteMic();
        } else {
            mRoomClient.unmuteMic();
        }

    }

    /**
     * false disables the camera producer and true enables it.
     */
    public void sendVideo(boolean send) {

        if (!send) {
            mRoomClient.disableCam();
        } else {
            mRoomClient.enableCam();
        }
    }

    /**
     * false calls muteAudio and true calls unmuteAudio on the client.
     */
    public void enableVideoOnly(boolean audioOn) {//暂停音频

        if (!audioOn) {
            mRoomClient.muteAudio();
        } else {
            mRoomClient.unmuteAudio();
        }
    }

    /**
     * false calls enableAudioOnly and true calls disableAudioOnly.
     */
    public void enableAudioOnly(boolean videoOn) {//暂停视频

        if (!videoOn) {
            mRoomClient.enableAudioOnly();
        } else {
            mRoomClient.disableAudioOnly();
        }
    }

    /**
     * The argument is not read, so every call switches to speaker mode. closeSpeaker likewise
     * always switches to headset mode.
     */
    public void openSpeaker(boolean bool) {

        PlayerManager.getManager().changeToSpeakerMode() ;
    }

    public void closeSpeaker(boolean bool) {
        PlayerManager.getManager().changeToHeadsetMode();

    }

    /**
     * The application context is passed rather than the activity.
     */
    public void setVolume(int i) {
        PlayerManager.getManager().setVolume(unityActivity.getApplicationContext(), i);

    }

    public void sendMic(boolean send) {
        if (!send) {
            mRoomClient.disableMic();
        } else {
            mRoomClient.enableMic();
        }
    }

    /**
     * Forwards the consumer id to RoomClient.openRev unchanged.
     */
    public void openRev(String consumerId) {

        mRoomClient.openRev(consumerId);
    }

    /**
     * The consumer's video thread is flagged closed and detached before RoomClient.closeRev runs,
     * so later lookups on the holder find no thread. If there is no holder or no thread, only
     * closeRev runs.
     */
    public void closeRev(String consumerId) {
        RoomMessageHandler.ConsumerHolder value = mRoomClient.mConsumers.get(consumerId);
        if (value != null && value._VideoManager != null && value._VideoManager._VideoTread != null) {

            value._VideoManager._VideoTread.isClose = true;
            value._VideoManager._VideoTread = null;
        }

        mRoomClient.closeRev(consumerId);
    }


    /**
     * Does nothing when there is no client or it is already closed. Otherwise each consumer's
     * video thread is flagged closed and detached, and then close2 ends the session.
     */
    public void close() {
        if (mRoomClient != null && !mRoomClient.mClosed) {
            Logger.d(TAG, "退出房间Start");
            for (RoomMessageHandler.ConsumerHolder value : mRoomClient.mConsumers.values()) {

                if (value != null && value._VideoManager != null && value._VideoManager._VideoTread != null) {

                    value._VideoManager._VideoTread.isClose = true;
                    value._VideoManager._VideoTread = null;
                }
            }

            mRoomClient.close2();


            Logger.d(TAG, "退出房间End");

        }


    }

    /**
     * The peer name "Local" is skipped. Any other name is used as a consumer id, and that
     * consumer's video thread is given the texture id.
     */
    public void addTextureID(String peer, int texturePointer) {
        if (!"Local".equals(peer)) {

            RoomMessageHandler.ConsumerHolder ch = mRoomClient.mConsumers.get(peer);
            ch._VideoManager._VideoTread.textureID = texturePointer;
        }
    }

    /**
     * Negative volumes are clamped to 0, so -0.5 becomes 0 and 0.8 stays 0.8. The value is stored
     * on the holder and also applied to the consumer's track, which is cast to AudioTrack. An
     * unknown id does nothing.
     */
    public void audioPeerChange(String consumerId, double d) {
        RoomMessageHandler.ConsumerHolder ch = mRoomClient.mConsumers.get(consumerId);

        if (ch != null) {
            if (d < 0) {
                d = 0;
            }
            ch.volume = d;
            Logger.d(TAG, "audioPeerChange===>" + ch.volume);

            AudioTrack mAudioTrack = (AudioTrack) ch.mConsumer.getTrack();

            mAudioTrack.setVolume(d);
        }

    }

    /**
     * Clamps the same way as audioPeerChange. The value is stored in myVolume, which GetaudioMe
     * reads, and also applied to the local audio track.
     */
    public void audioMeChange(double d) {
        if (d < 0) {
            d = 0;
        }
        mRoomClient.myVolume = d;
        Logger.d(TAG, "mRoomClient.myVolume===>" + mRoomClient.myVolume);
        mRoomClient.mLocalAudioTrack.setVolume(d);
    }

    /**
     * Only the fps of the consumer's video thread changes. A missing holder, manager or thread
     * makes this a no-op.
     */
    public void changePeerVideo(String consumerId, int Fps) {
        RoomMessageHandler.ConsumerHolder value = mRoomClient.mConsumers.get(consumerId);
        if (value != null && value._VideoManager != null && value._VideoManager._VideoTread != null) {

            value._VideoManager._VideoTread.fps = Fps;
        }
    }

    public void changeName(String name) {
        mRoomClient.changeDisplayName(name);
    }

    /**
     * This method and the ones below pass the request strings straight to RoomClient. Any
     * exceptions they declare propagate to the caller.
     */
    public void joinRoom(String req) {
        mRoomClient.joinRoom(req);
    }

    public void onSocketMesseage(String msg) {
        mRoomClient.SocketMesseage(msg);
    }

    public void initRtpCapabilities(String req) {
        mRoomClient.initRtpCapabilities(req);
    }

    public void createRecvTransport(String req)
            throws ProtooException, ZendanexException, JSONException {

        mRoomClient.createRecvTransport(req);
    }

    public void createSendTransport(String req)
            throws ProtooException, ZendanexException, JSONException {
        mRoomClient.createSendTransport(req);
    }

    public void onNewConsumer(String req, String id) {
        mRoomClient.onNewConsumer(req, id);
    }

    public void getDevice() {
        mRoomClient.getDevice();
    }

    /**
     * Walks the camera id list and returns the first camera whose LENS_FACING is BACK. The
     * variable called orientation holds that facing value. The method returns null when there is
     * no back camera or the camera access fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private String getCamera(CameraManager manager) {
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                int orientation = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (orientation == CameraCharacteristics.LENS_FACING_BACK) {
                    return cameraId;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Called from onOpened. startCamera sets _previewSurface right after openCamera returns, and
     * the session is built on that surface. If it is still null, only an error is logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupCameraDevice() {
        try {

            if (_previewSurface != null)
                _cameraDevice.createCaptureSession(Arrays.asList(_previewSurface), _sessionStateCallback, null);
            else
                Log.e(TAG, "failed creating preview surface");

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a preview-template request with continuous-picture autofocus aimed at the conversion
     * script's input surface. It returns null if access fails.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private CaptureRequest createCaptureRequest() {
        try {

            CaptureRequest.Builder builder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.addTarget(_previewSurface);

            return builder.build();

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * onConfigured keeps the session so stopCamera can abort and close it, then starts a repeating
     * request with no capture listener or handler.
     */
    private CameraCaptureSession.StateCallback _sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onConfigured(CameraCaptureSession session) {

            _captureSession = session;

            try {

                session.setRepeatingRequest(createCaptureRequest(), null, null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "CameraCaptureSession.StateCallback onConfigureFailed");
        }
    };

    /**
     * Sets the client and store references to null. The client is not closed by this method, and
     * only close() ends the session.
     */
    private void destroyRoom() {
        if (mRoomClient != null) {
            Log.e(TAG, " mRoomClient.close();");

            mRoomClient = null;
        }
        if (mRoomStore != null) {

            mRoomStore = null;
        }
    }

    /**
     * onOpened stores the device and then builds the session. Disconnect and error events are only
     * logged, and the device is not closed here.
     */
    private final CameraDevice.StateCallback _cameraStateCallback = new CameraDevice.StateCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onOpened(CameraDevice camera) {
            _cameraDevice = camera;
            setupCameraDevice();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "CameraDevice.StateCallback onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "CameraDevice.StateCallback onError[" + error + "]");
        }
    };

    /**
     * Frames flow from the back camera, to the YuvToRgb input surface, then as RGBA 1280x720
     * images into _imagePreviewReader. The conversion output is wired to the reader before the
     * script's input surface is taken as the preview target.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startCamera() {
        CameraManager cameraMgr = (CameraManager) unityActivity.getSystemService(Context.CAMERA_SERVICE);

        try {
            String camId = getCamera(cameraMgr);

            // Without a back camera or the camera permission this returns quietly, and isCamera
            // stays false.
            if (camId == null || ActivityCompat.checkSelfPermission(unityActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // openCamera returns before onOpened is delivered. The surfaces below are therefore
            // ready before setupCameraDevice reads _previewSurface.
            cameraMgr.openCamera(camId, _cameraStateCallback, null);

            int width = _previewSize.getWidth();
            int height = _previewSize.getHeight();


            _imagePreviewReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, MAX_IMAGES);
            _conversionScript = new YuvToRgb(_renderScript, _previewSize, CONVERSION_FRAME_RATE);
            _conversionScript.setOutputSurface(_imagePreviewReader.getSurface());
            _previewSurface = _conversionScript.getInputSurface();
            System.out.println("openCamera========>");
            isCamera = true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * isCamera is cleared first. Each release step has its own try, so a failure in one still lets
     * the later steps run. The order is session, then reader, then device, then the script
     * reference.
     */
    public void stopCamera() {
        isCamera = false;

        try {
            _captureSession.abortCaptures();
            _captureSession.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The latest pending image is acquired and closed so its buffer is returned before the
            // reader is closed. The finally block closes the reader even if acquiring fails.
            Image image = _imagePreviewReader.acquireLatestImage();
            if (image != null)
                image.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (_imagePreviewReader != null) {
                _imagePreviewReader.close();
                _imagePreviewReader = null;
            }
        }

        try {
            _cameraDevice.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        _conversionScript = null;

    }

    /**
     * Static texture id, written only by addCameraLocal.
     */
    public static int LTextureID = 0;

    public void addCameraLocal(int textureID) {
        LTextureID = textureID;

        Logger.d(TAG, "addCameraLocal===" + textureID);
    }

    /**
     * Static, set by initSDK, and used by InitSocket to report failures.
     */
    public static javaSDKCallbackListener mCallbackListener;


    /**
     * Locks both the instance and mSync. The status and button callbacks are detached before close
     * and destroy. Errors are ignored, and the reference is cleared either way. The preview
     * surface is released too. Called before each new USB connection and on disconnect.
     */
    private synchronized void releaseCamera() {
        synchronized (mSync) {
            if (mUVCCamera != null) {
                try {
                    mUVCCamera.setStatusCallback(null);
                    mUVCCamera.setButtonCallback(null);
                    mUVCCamera.close();
                    mUVCCamera.destroy();
                } catch (final Exception e) {
                }
                mUVCCamera = null;
            }
            if (mPreviewSurface != null) {
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
        }
    }

    /**
     * mUiThread is the main looper's thread. runOnUiThread compares the caller against it to
     * decide whether to run a task inline.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final Thread mUiThread = mUIHandler.getLooper().getThread();

    /**
     * Written by onFrame. cameraByte holds a copy of the last frame. While isUpdate is true, newer
     * frames are dropped until something sets it back to false.
     */
    public static byte[] cameraByte;
    public static ByteBuffer cameraBytef;
    public static boolean isUpdate = false;


    /**
     * Guards mUVCCamera and mPreviewSurface against concurrent access from releaseCamera and
     * onConnect.
     */
    private final Object mSync = new Object();
    private Surface mPreviewSurface;
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;
    /**
     * Created in onConnect before preview starts. It is also the lock object that onFrame uses.
     */
    Bitmap bitmap;
    private Toast mToast;


    /**
     * 和usb设备连接 在连接上调用
     */
    private final OnDeviceConnectListener mOnDeviceConnectListener = new OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {

            Log.d("qzj", " ------startCam----------");

        }

        @Override
        public void onConnect(final UsbDevice device, final UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.d("qzj", " ------onConnect----------");
            releaseCamera();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final UVCCamera camera = new UVCCamera(UrlFactory.mWidth, UrlFactory.mHight);
                    int r = camera.open(ctrlBlock);
                    // A nonzero result means open failed. The camera is then destroyed and the method
                    // returns without storing it, so mUVCCamera stays null.
                    if (r != 0) {
                        camera.destroy();
                        String returnValue = "";
                        returnValue += "Model: " + device.getDeviceName() + "\r\n";
                        returnValue += "ID: " + device.getDeviceId() + "\r\n";
                        returnValue += "Class: " + device.getDeviceClass() + "\r\n";
                        returnValue += "Protocol: " + device.getDeviceProtocol() + "\r\n";
                        returnValue += "Vendor ID " + device.getVendorId() + "\r\n";
                        returnValue += "Product ID: " + device.getProductId() + "\r\n";
                        returnValue += "Interface count: " + device.getInterfaceCount() + "\r\n";
                        returnValue += "---------------------------------------\r\n";
                        return;
                    }
                    // Tries MJPEG first, then YUYV. If every attempt throws, the camera is
                    // destroyed and never stored.
                    try {
                        camera.setPreviewSize(UrlFactory.mWidth, UrlFactory.mHight, UVCCamera.FRAME_FORMAT_MJPEG);
                    } catch (final IllegalArgumentException e1) {
                        try {
                            // fallback to YUV mode
                            camera.setPreviewSize(UrlFactory.mWidth, UrlFactory.mHight, UVCCamera.FRAME_FORMAT_YUYV);
                        } catch (final IllegalArgumentException e2) {
                            try {
                                camera.setPreviewSize(UrlFactory.mWidth, UrlFactory.mHight, UVCCamera.FRAME_FORMAT_YUYV);
                            } catch (final IllegalArgumentException e3) {
                                camera.destroy();
                                return;
                            }
                        }
                    }
                    Log.d("qzj", " ------onConnect4----------");
                    camera.setStatusCallback(new IStatusCallback() {
                        @Override
                        public void onStatus(final int statusClass, final int event, final int selector,
                                             final int statusAttribute, final ByteBuffer data) {
                        }
                    });
                    camera.setButtonCallback(new IButtonCallback() {
                        @Override
                        public void onButton(final int button, final int state) {
                        }
                    });
                    // Sized from UrlFactory like the camera, and it becomes the lock that onFrame
                    // synchronizes on.
                    bitmap = Bitmap.createBitmap(UrlFactory.mWidth, UrlFactory.mHight, Bitmap.Config.ARGB_8888);


                    // Any earlier preview surface is released under mSync before a new one
                    // replaces it.
                    synchronized (mSync) {
                        if (mPreviewSurface != null) {
                            mPreviewSurface.release();
                            mPreviewSurface = null;
                        }
                    }
                    Log.d("qzj", " ------onConnect2----------");
                    //surface初始化
                    final SurfaceTexture st = new SurfaceTexture(1024);

                    if (st != null) {
                        // The preview display is a Surface over a SurfaceTexture. Frames reach the
                        // app only through mIFrameCallback, in RGBX format.
                        mPreviewSurface = new Surface(st);

                        camera.setPreviewDisplay(mPreviewSurface);

                        // 设置回调
                        camera.setFrameCallback(mIFrameCallback, UVCCamera.PIXEL_FORMAT_RGBX);
                        camera.startPreview();
                        Log.d("qzj", " ------onConnect3----------");
                        isCamera = true;

                    }


                    // Publishing the camera under mSync after preview starts means releaseCamera
                    // sees either no camera or a fully started one.
                    synchronized (mSync) {
                        mUVCCamera = camera;
                    }


                }
            }, 0);
        }

        // Any pending copy of the same task is removed first. The task is posted when a delay is
        // given or the caller is off the main thread, and otherwise it runs inline with exceptions
        // swallowed. With a delay of 0 from a USB thread it is posted, and from the main thread it
        // runs at once.
        public final void runOnUiThread(final Runnable task, long duration) {
            if (task == null) {
                return;
            }
            mUIHandler.removeCallbacks(task);
            if ((duration > 0) || Thread.currentThread() != mUiThread) {
                mUIHandler.postDelayed(task, duration);
            } else {
                try {
                    task.run();
                } catch (final Exception e) {
                }
            }
        }

        @Override
        public void onDisconnect(final UsbDevice device, final UsbControlBlock ctrlBlock) {
            Log.d("qzj", " ------onDisconnect----------");


            releaseCamera();
        }

        @Override
        public void onDettach(final UsbDevice device) {

            Log.d("qzj", " ------onDettach----------");


        }

        @Override
        public void onCancel(final UsbDevice device) {

            Log.d("qzj", " ------onCancel----------");

        }
    };
    ImageView mImageView;

    /**
     * 预览视频流
     */
    private final IFrameCallback mIFrameCallback = new IFrameCallback() {
        // Copies the frame into a new array sized by the buffer's limit. A 1280x720 RGBX frame, at
        // 4 bytes per pixel, yields 3,686,400 bytes.
        @Override
        public void onFrame(final ByteBuffer frame) {
            if (isUpdate == false) {

                synchronized (bitmap) {

                    // Keeps a reference to the callback's own buffer, not a copy.
                    cameraBytef = frame;
                    cameraByte = new byte[cameraBytef.limit()];
                    frame.get(cameraByte);
                    // clear resets position and limit so the buffer can be filled again. In the
                    // else branch the frame is cleared without being read.
                    frame.clear();

                }
                isUpdate = true;
            } else {
                frame.clear();
            }
        }
    };
    private final Runnable mUpdateImageTask = new Runnable() {
        @Override
        public void run() {
            synchronized (bitmap) {


            }
        }
    };


    /**
     * Static, set in tryGetUsbPermission and read by the permission receiver.
     */
    private static UsbManager mUsbManager;
    /**
     * The same action string is used by the PendingIntent and the receiver's filter, and
     * setPackage limits the broadcast to this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";


    //启动usb相机
    public void openUsbDevice() {
        Log.d("qzj", "111111111");
        // Starts the USB chain: tryGetUsbPermission, then afterGetUsbPermission, then
        // doYourOpenUsbDevice, and USBMonitor finally calls onConnect.
        tryGetUsbPermission();


    }

    //上面的下一步，确认usb权限
    private void tryGetUsbPermission() {

        // The manager is stored statically before the receiver is registered, because onReceive
        // checks it.
        mUsbManager = (UsbManager) unityActivity.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // A receiver registered by an earlier call is taken off first, so each grant is handled once.
        try {
            unityActivity.unregisterReceiver(mUsbPermissionActionReceiver);
        } catch (IllegalArgumentException e) {
        }
        unityActivity.registerReceiver(mUsbPermissionActionReceiver, filter);
        Log.d("qzj", "222222222");
        // 这个PendingIntent作为usbmanager. requestpermission 的参数，在接收到消息的时候，自动调用对应的Receiver
        Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
        permissionIntent.setPackage(unityActivity.getPackageName());
        // The system fills this request-code-0 broadcast with the device and the grant result once
        // the user answers.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(unityActivity, 0, permissionIntent, 0);

        Log.d("qzj", "aaaaaaaaaaaaaaaa");
        // 获取USB设备
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
        // The return at the end of the loop body means only the first device in the map's
        // iteration order is handled. An empty list does nothing.
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Log.d("qzj", "axxxxxxxxxxxxxxxxxxxxxx" + device.getDeviceName());
            if (mUsbManager.hasPermission(device)) {
                Log.d("qzj", "333333333333");
                afterGetUsbPermission(device);
            } else {
                Log.d("qzj", "666666666666666666666666");
                // Shows the system permission dialog. The answer arrives later in
                // mUsbPermissionActionReceiver, which then continues the chain.
                mUsbManager.requestPermission(device, mPermissionIntent);
                Log.d("qzj", "7777777777777777777777777");
            }
            return;
        }
    }

    private void afterGetUsbPermission(UsbDevice device) {
        Log.d("qzj", "4444444444444");
        //call method to set up device communication
        doYourOpenUsbDevice(device);
    }

    /**
     * Any earlier monitor is destroyed first, so only one listener stays registered. The new
     * monitor is registered and asked for permission on the device, and it then delivers onConnect
     * with a control block.
     */
    private void doYourOpenUsbDevice(UsbDevice device) {
        Log.d("qzj", "555555555555");
        // 上面的onConnect调用
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
        }
        mUSBMonitor = new USBMonitor(unityActivity.getApplicationContext(), mOnDeviceConnectListener);
        mUSBMonitor.register();
        mUSBMonitor.requestPermission(device);

    }


    /**
     * Reacts only to ACTION_USB_PERMISSION. A granted permission with a non-null device that the
     * manager confirms continues into afterGetUsbPermission. A denial shows a toast.
     */
    private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // 如果app有权限访问设备，则获取到的设备对象是不为空的，否则为空，这时需要先判断一下设备对象是否存在，避免出现空指针异常。
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // 只有用户选择“是”时该设备才运行访问，否则还是无法访问
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (null != device && mUsbManager != null && mUsbManager.hasPermission(device)) {

                            //call method to set up device communication
                            afterGetUsbPermission(device);
                        }
                    } else {
                        Toast.makeText(context, "Permission denied for device" + device, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };


}
