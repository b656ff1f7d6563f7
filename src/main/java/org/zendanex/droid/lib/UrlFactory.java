package org.zendanex.droid.lib;

/**
 * The settings Unity gives through SetConfig, changeVideo, changeSize and touping.
 */
public class UrlFactory {
    /**
     * Static fields, so every bridge shares one value, kept until it is overwritten.
     */
    public static String HOSTNAME = "";
    public static String RoomID = "";
    public static String roomPwd = "";
    public static String Token = "";

    // Room video size, 1280x720 until SetConfig or changeVideo.
    public static int mWidth = 1280;
    public static int mHight = 720;
    // Cast video size, set by touping and changeSize.
    public static int mWidthTou = 1280;
    public static int mHightTou = 720;
    /**
     * Frame rate, 30 until it is changed.
     */
    public static int FPS = 30;

    /**
     * Send and receive switches; all four start false.
     */
    public static boolean isSendMic;
    public static boolean isSendVideo;
    public static boolean isRevMic;
    public static boolean isRevVideo;
}
