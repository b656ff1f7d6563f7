package org.zendanex.droid.demo;

/**
 * What the plug-in tells its host. Unity implements it and hands it to initSDK.
 */
public interface javaSDKCallbackListener {
    /**
     * RoomClient sends every room request through OnSocketMeassage as JSON, and reports its errors
     * through onFail.
     */
    void OnSDKInited(String msg);

    void onFail(String code, String msg);

    void OnSocketMeassage(String msg);

    void OnListener(String msg);
}
