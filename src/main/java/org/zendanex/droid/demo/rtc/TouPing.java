/*
 * Singleton bridge that a host activity calls to run a named peer screen-cast session. After
 * login, touping creates a room and starts one shared TextureThread, while jieshou starts
 * receiving threads and joins a room. The texture id and size are kept in static fields here and
 * in UrlFactory, where the thread classes can read them. instance must run before InitTouPin,
 * which reads the stored activity.
 */
package org.zendanex.droid.demo.rtc;

import android.app.Activity;
import android.os.SystemProperties;
import android.util.Log;

import org.json.JSONObject;
import org.zendanex.droid.demo.CastScreenThread;
import org.zendanex.droid.demo.P2PRTC;
import org.zendanex.droid.demo.TexSubImageThread;
import org.zendanex.droid.demo.TextureThread;
import org.zendanex.droid.demo.javaSDKCallbackListener;
import org.zendanex.droid.lib.RoomClient;
import org.zendanex.droid.lib.UrlFactory;

public class TouPing {
    public static TouPing _instance;
    private static Activity unityActivity;
    P2PRTC p2p;
    TexSubImageThread tt;
    public void InitTouPin(String name) {
        if (p2p==null){
            // The connection is created once and reused on later logins until closeTou clears it.
            p2p = new P2PRTC(unityActivity.getApplicationContext());
        }
        p2p.appRTCSocketChannelClient.login(name);

    }
    public void closeTou(){
        if (p2p!=null){
            p2p.disconnect();
            p2p=null;
            isLogin=false;
        }
    }
    public static int toupinID;
    public static CastScreenThread cst;
    public void changeSize(int w ,int h ,int TextureID){
        toupinID=TextureID;
        UrlFactory.mWidthTou=w;
        UrlFactory.mHightTou=h;

        if(TextureThread.pobCT != null){
            TextureThread.pobCT.isStart = false;
        }
    }
    public void changeShijiao(boolean isBlack){
        // Needs cst, which only jieshou creates; calling this earlier throws a
        // NullPointerException.
        cst._VideoTread.isBlack=isBlack;
    }
    private boolean isLogin;
    public void onMessage(String msg){
        if (p2p!=null){
            if (p2p.appRTCSocketChannelClient!=null)
                p2p.appRTCSocketChannelClient.onMessage(msg);
        }
    }

    public String getSysName(String name){
        return SystemProperties.get(name);
    }

    /**
     * Does nothing until InitTouPin has created p2p, and it fixes the frame rate at 60.
     */
    public void touping(String name,int TextureID ,int w ,int h){
        if (p2p!=null){
            toupinID=TextureID;
            UrlFactory.mWidthTou=w;
            UrlFactory.mHightTou=h;
            UrlFactory.FPS=60;
           p2p.appRTCSocketChannelClient.createRoom(name);

            // The texture thread is started once and kept across calls.
            if (RoomClient.loacalTexture==null) {
                RoomClient.loacalTexture = new TextureThread();
                RoomClient.loacalTexture.start();
            }
        }

    }

    public void jieshou(String name, int TextureID,boolean isBlack){
        if(tt ==null){
            tt =new TexSubImageThread();
            tt.setPriority(Thread.MIN_PRIORITY);
            tt.start();
        }
        // Created once, so later calls keep the first isBlack and texture id; use changeTexturID
        // or changeShijiao to change them.
        if (cst==null){
            cst=new CastScreenThread();
            cst.isBlack=isBlack;
            cst.textureID=TextureID;
        }
        // p2p is not checked here, so InitTouPin must come first.
        p2p.appRTCSocketChannelClient.joinRoom(name);
    }
    public void changeTexturID(int textureID){
        cst.textureID=textureID;
        cst._VideoTread.textureID=textureID;
        Log.d("dddddd","requestJavaRendering="+textureID);
    }

    public void sendInfo(String info){
        p2p.appRTCSocketChannelClient.sendInfo(info);
    }

    public void touLeaveRoom(){
        p2p.appRTCSocketChannelClient.leaveRoom();
    }

    /**
     * The stored activity is replaced on every call, but the singleton itself is built only once.
     */
    public static TouPing instance(Activity activity){
        unityActivity = activity;
        if(null == _instance) _instance = new TouPing();
        return _instance;
    }



    public static javaSDKCallbackListener mCallbackListener;
    //收到初始化消息
    public void initSDK( javaSDKCallbackListener callback)
    {
        mCallbackListener = callback;
        JSONObject JS = new JSONObject();
        // A failed put is ignored, so the callback still gets whatever JSON was built.
        try {
            JS.put("action", "init");
            JS.put("data", "initOK");
        }
        catch (Exception e)
        {

        }
        // A null callback throws here; otherwise it receives {"action":"init","data":"initOK"}.
        mCallbackListener.OnSDKInited(JS.toString());
    }

}
