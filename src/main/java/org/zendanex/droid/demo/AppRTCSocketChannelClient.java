/*
 * Connects to a signalling server over a secure WebSocket and turns its JSON frames into room
 * bookkeeping and WebRTC callbacks. Incoming frames carry a "type" and a "data" object and are
 * routed by messageHandler. That method keeps chatUserMap, the map of room members keyed by
 * socketId, in step with Room events, and passes offers, answers and ICE candidates to the
 * registered Callback and TeamCallback. Outgoing requests are built as {"action", "data"} objects
 * and always handed to TouPing's listener. They are written to the socket only while socketOpended
 * is true, and status text for display goes to the Android Handler.
 */
package org.zendanex.droid.demo;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zendanex.droid.Logger;
import org.zendanex.droid.demo.rtc.TouPing;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class AppRTCSocketChannelClient {
    private final String TAG = "ARRTCChannelClient";

    /**
     * Gets a Message carrying display text after every incoming frame and for several outgoing
     * sends, and runs the posted Runnables that build outgoing SDP and ICE JSON.
     */
    private Handler handler;
    /**
     * Created by initWSClient; every send method calls send on it, so it must exist once
     * socketOpended is true.
     */
    private WebSocketClient mWSClient;
    /**
     * Set true in onOpen and false in onClose and onError; each send method checks it and writes
     * to the socket only when it is true.
     */
    private boolean socketOpended = false;

    public AppRTCSocketChannelClient(Handler handler){
        this.handler = handler;
    }

    /**
     * Members of the current room keyed by socketId, so a repeated socketId replaces the earlier
     * entry; the local user's own id is filtered out whenever peers are listed.
     */
    private HashMap<String, ChatUser> chatUserMap = new HashMap<>();

    /**
     * Room id from the last Room, UserJoin or UserLeave frame; leaveRoom sends this value, not one
     * supplied by the caller.
     */
    String roomId = "";

    /**
     * Parses the same {"type", "data"} envelope as the socket's own onMessage; a frame with no
     * "type" or no "data" object throws JSONException, which is caught, so that frame posts no
     * handler message.
     */
    public void onMessage(String text){
        Log.w(TAG, "onMessage msg="+text);
        try {
            JSONObject json = new JSONObject(text);
            String type = json.getString("type");
            JSONObject data = json.getJSONObject("data");
            messageHandler(type, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initWSClient(String url, String port, String userName) {
        try {
            // The anonymous subclass routes every socket event back into this class, so all four
            // callbacks share socketOpended and messageHandler.
            mWSClient = new WebSocketClient(new URI("wss://" + url + ":"+port)) {

                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    socketOpended = true;
                    Log.w(TAG, "onOpen");
                    // Login happens as soon as the handshake completes, with userName sent as the
                    // token; login writes to the socket only because socketOpended was set on the
                    // line above.
                    login(userName);
                }

                @Override
                public void onMessage(String msg) {
                    Log.w(TAG, "onMessage msg="+msg);
                    try {
                        JSONObject json = new JSONObject(msg);
                        String type = json.getString("type");
                        JSONObject data = json.getJSONObject("data");
                        messageHandler(type, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int i, String s, boolean b) {
                    Log.w(TAG, "onClose completed i="+i+" ; s="+s+" ; b="+b);
                    socketOpended = false;
                }

                @Override
                public void onError(Exception e) {
                    Log.w(TAG, "onError e="+e.toString());
                    socketOpended = false;
                    e.printStackTrace();
                }
            };
            // sslSetting must run after mWSClient is assigned, because it installs the SSL factory
            // on that object, and before connect.
            sslSetting();
            connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every incoming frame through one switch and then always posts text to the handler.
     * Types with no text of their own, such as sendInfo or an unknown type, post an empty string.
     * A JSONException inside a case stops that case early, but the handler message is still posted
     * with whatever text was set before the failure.
     */
    private void messageHandler(String type, JSONObject data){
        Log.w(TAG, "messageHandler type="+type);
        String method = "";
        String nickname = "";
        String socketId = "";

        String text = "";

        switch (type){
            case "Error":
                try {
                    text = data.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "User":
                try {
                    method = data.getString("method");
                    Log.w(TAG, "    method="+method);
                    // Connected only reports the server message; Login also stores the nickname
                    // and socketId in IVCache, which later lets peer lists leave out the local
                    // user.
                    if ("Connected".equals(method)){
                        text = data.getString("message");
                    } else if ("Login".equals(method)) {
                        nickname = data.getString("nickname");
                        socketId = data.getString("socketId");
                        String message = data.getString("message");
                        text = message;
                        Log.w(TAG, "    method="+method+" ; nickname="+nickname+" ; socketId="+socketId+" ; message="+message);
                        IVCache.setNickname(nickname);
                        IVCache.setSocketId(socketId);

                        // A second handler message: the local socketId goes out here, then the
                        // login text again at the end of messageHandler.
                        Message msg = new Message();
                        msg.obj = "local socketId=" +socketId;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "sendInfo":
                Log.w(TAG, "    method="+method);
                Log.w(TAG, "    data="+data);
                // The raw data object is passed on as a string with no parsing, so this case never
                // changes chatUserMap or text.
                TouPing._instance.mCallbackListener.OnListener(data.toString());
                break;
            case "Room":
                try {
                    method = data.getString("method");
                    Log.w(TAG, "    method="+method);
                    if ("Create".equals(method)){
                        // Create and Join both replace the member list with the server's
                        // RoomUserList and differ only in the initiator flag: false for Create,
                        // true for Join.
                        chatUserMap.clear();
                        roomId = data.getString("roomId");
                        // For example, a message "created" with roomId "r1" is shown as "created ;
                        // r1".
                        String message = data.getString("message") +" ; "+ roomId;

                        JSONArray roomUserList = data.getJSONArray("RoomUserList");
                        Log.w(TAG, "   message="+message+" ; roomList="+roomUserList.length());

                        text = message;

                        //房间人员信息
                        updateChatUserMap(roomId, roomUserList);

                        //判断发送Offer
                        onConnectedToRoom(false);
                        // With initiator false, onConnectedToRoom(boolean) skips the team callback
                        // entirely, so a room creator sends no offers here and waits for later
                        // joiners.
                        if (callback != null) {
                            callback.onConnectedToRoom(false);
                        }

                    } else if ("Join".equals(method)){
                        chatUserMap.clear();
                        roomId = data.getString("roomId");
                        String message = data.getString("message") +" ; "+ roomId;

                        JSONArray roomUserList = data.getJSONArray("RoomUserList");
                        Log.w(TAG, "   message="+message+" ; roomList="+roomUserList.length());

                        text = message;

                        //房间人员信息
                        updateChatUserMap(roomId, roomUserList);

                        //判断发送Offer
                        onConnectedToRoom(true);
                        // With initiator true, the team callback is called once for each member
                        // other than the local user, and the single-peer callback is also told the
                        // user joined.
                        if (callback != null) {
                            callback.onConnectedToRoom(true);
                        }

                    } else if ("Leave".equals(method)){
                        // Leave clears every member without reading a user list, so later peer
                        // lists stay empty until another Create or Join.
                        chatUserMap.clear();
                        roomId = data.getString("roomId");
                        text = data.getString("message") +" ; "+ roomId;
                    } else if ("UserJoin".equals(method)){
                        nickname = data.getString("nickname");
                        socketId = data.getString("socketId");
                        roomId = data.getString("roomId");
                        String message = data.getString("message") +" ; "+ roomId+" ; socketId="+socketId;
                        text = message;

                        Log.w(TAG, "    nickname=" +nickname+" ; socketId="+socketId+" ; message="+message);

                        // A joiner gets a ChatUser built from this frame; if its socketId is
                        // already in chatUserMap, the old entry is replaced.
                        ChatUser chatUser = new ChatUser();
                        chatUser.setRoomId(roomId);
                        chatUser.setSocketId(socketId);
                        chatUser.setNickname(nickname);

                        //新增人员信息
                        userJoinChatUserMap(chatUser);

                        // Only the team callback hears about a new joiner; the single-peer
                        // Callback has no such method.
                        if (teamCallback != null) {
                            teamCallback.onNewUserJoinRoom(socketId);
                        }

                    } else if ("UserLeave".equals(method)){
                        nickname = data.getString("nickname");
                        socketId = data.getString("socketId");
                        roomId = data.getString("roomId");
                        String message = data.getString("message") +" ; "+ roomId;
                        text = message;

                        Log.w(TAG, "    nickname=" +nickname+" ; socketId="+socketId+" ; message="+message);

                        //退出人员信息
                        userLeaveChatUserMap(roomId, socketId);
                    }

                } catch (JSONException e) {
                    Log.w(TAG, "    JSONException");
                    e.printStackTrace();
                }
                break;

            case "Offer":

                try {
                    // The SDP text is nested as data.sdp.sdp; its type field is not read, and the
                    // type comes from the frame's "type" instead.
                    JSONObject jsonObject = data.getJSONObject("sdp");

                    String sdpCache = jsonObject.getString("sdp");
                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, sdpCache);
                    socketId = data.getString("socketId");

                    /**sdp交换*/
                    onRemoteDescription(socketId, sdp);
                    if (callback != null) {
                        callback.onRemoteDescription(sdp);
                    }

                    text = "receive Offer socketId="+socketId;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "Answer":
                try {
                    JSONObject jsonObject = data.getJSONObject("sdp");

                    String sdpCache = jsonObject.getString("sdp");
                    SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, sdpCache);

                    socketId = data.getString("socketId");

                    /**sdp交换*/
                    onRemoteDescription(socketId, sdp);
                    if (callback != null) {
                        callback.onRemoteDescription(sdp);
                    }

                    text = "receive Answer";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "IceCandidate":
                try {
                    // Field names mirror the ones sendLocalIceCandidateTeam writes: "label" is the
                    // m-line index, "id" is sdpMid and "candidate" is the candidate line.
                    int label = data.getInt("label");
                    String sdpMid = data.getString("id");
                    String candidateCache = data.getString("candidate");

                    final IceCandidate candidate = new IceCandidate(sdpMid, label, candidateCache);
                    socketId = data.getString("socketId");

                    /**ice交换*/
                    onRemoteIceCandidate(socketId, candidate);
                    if (callback != null) {
                        callback.onRemoteIceCandidate(candidate);
                    }

                    text = "receive IceCandidate : sdpMid="+sdpMid;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:

                break;
        }

        //显示log
        Message msg = new Message();
        msg.obj = text;
        handler.sendMessage(msg);
    }

    /**
     * Rebuilds chatUserMap from the server list. Each element is read as a string and parsed again
     * as an object, so a malformed element is skipped and the rest are still added. A null list
     * returns before the map is cleared.
     */
    private void updateChatUserMap(String roomId, JSONArray roomUserList){

        if (roomUserList == null){
            return;
        }

        Log.w(TAG, "updateChatUserMap");
        chatUserMap.clear();
        for (int i = 0; i < roomUserList.length(); i++) {
            try {
                // For example, the element {"nickname":"n","socketId":"s1"} becomes a ChatUser
                // stored under "s1" with the roomId passed in.
                JSONObject data = new JSONObject(roomUserList.getString(i));
                String nickName = data.getString("nickname");
                String socketId = data.getString("socketId");
                ChatUser chatUser = new ChatUser();
                chatUser.setNickname(nickName);
                chatUser.setSocketId(socketId);
                chatUser.setRoomId(roomId);
                chatUserMap.put(socketId, chatUser);

                Log.w(TAG, "   roomId="+chatUser.getRoomId()+" ; nickname="+chatUser.getNickname()+" ; socketId="+chatUser.getSocketId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.w(TAG, "    chatUserMap.size()="+ chatUserMap.size());
    }

    /**
     * Adds or replaces one member under its socketId; a null user leaves the map as it is.
     */
    private void userJoinChatUserMap(ChatUser chatUser){
        if (chatUser == null){
            return;
        }
        Log.w(TAG, "userJoinChatUserMap roomId="+chatUser.getRoomId()+" ; socketId="+chatUser.getSocketId());
        chatUserMap.put(chatUser.getSocketId(), chatUser);
        Log.w(TAG, "    chatUserMap.size()="+ chatUserMap.size());
    }

    private void userLeaveChatUserMap(String roomId, String socketId){
        if (roomId == null || socketId == null){
            return;
        }
        Log.w(TAG, "userLeaveChatUserMap roomId="+roomId+" ; socketId="+socketId);
        chatUserMap.remove(socketId);
        Log.w(TAG, "    chatUserMap.size()="+ chatUserMap.size());
    }

    public static final String TLS = "TLS";//  TLS = Transport Layer Security
    public static final String SSL = "SSL";//  SSL = Secure Sockets Layer
    public static final String SSLV2 = "SSLv2";
    /**
     * Prepares the TLS context for the WebSocket. The trust managers come from the platform
     * default algorithm initialised with a null KeyStore, which uses the system's default trust
     * store. Any checked or runtime failure is rethrown as a RuntimeException, which ends
     * initWSClient.
     */
    private void sslSetting() {
        try {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance(SSL);
            } catch (NoSuchAlgorithmException e) {

                Log.w(TAG, "    NoSuchAlgorithmException()=");
                e.printStackTrace();
            }
            //使用TrustManager来初始化该上下文，TrustManager只是被SSL的Socket所使用
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] tm = trustManagerFactory.getTrustManagers();
            sslContext.init(null, tm, new SecureRandom());
            //获取SSLSocketFactory对象
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            //创建拦截器
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message -> {
                Logger.d(TAG, message);
            });
            //log打印级别
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder builder =  new OkHttpClient.Builder()
                    .addInterceptor(httpLoggingInterceptor)
                    .retryOnConnectionFailure(true);
            // The cast expects the first trust manager from the default factory to be an
            // X509TrustManager; if it is not, the ClassCastException is wrapped by the catch
            // below.
            builder.sslSocketFactory(sslSocketFactory,(X509TrustManager)tm[0]);  //配置
            // The same SSLContext built above is what the WebSocket handshake uses.
            mWSClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the connection from a new thread so the caller's thread does not run connect; the
     * result comes back later through onOpen or onError.
     */
    private void connect() {
        Log.w(TAG, "connect");
        new Thread() {
            @Override
            public void run() {
                mWSClient.connect();
            }
        }.start();
    }

    /**
     * Builds {"action":"LoginByToken","data":{"token":token}}; the listener always gets the JSON,
     * and the socket gets it only when open, so a call made before onOpen never reaches the
     * server.
     */
    public void login(String token){
        Log.w(TAG, "login token="+token+" ; socketOpended="+socketOpended);

        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "token", token);
        JSONUtil.jsonPut(json, "action", "LoginByToken");
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * Sends CreateRoom; the server's Room/Create reply is what fills chatUserMap and sets roomId.
     */
    public void createRoom(String roomId){
        Log.w(TAG, "createRoom roomId="+roomId+" ; socketOpended="+socketOpended);

        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "roomId", roomId);
        JSONUtil.jsonPut(json, "action", "CreateRoom");
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * Wraps info as {"action":"sendInfo","data":{"info":info}}; replies of type sendInfo are
     * passed back to the same listener by messageHandler.
     */
    public void sendInfo(String info){
        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "info", info);
        JSONUtil.jsonPut(json, "action", "sendInfo");
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * Sends JoinRoom; the Room/Join reply rebuilds the member list and starts per-peer offers
     * through the team callback.
     */
    public void joinRoom(String roomId){
        Log.w(TAG, "joinRoom roomId="+roomId+" ; socketOpended="+socketOpended);

        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "roomId", roomId);
        JSONUtil.jsonPut(json, "action", "JoinRoom");
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * Uses the roomId field, so it leaves the last room the server reported, or an empty id if
     * none was reported yet.
     */
    public void leaveRoom(){
        Log.w(TAG, "leaveRoom roomId="+roomId+" ; socketOpended="+socketOpended);

        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "roomId", roomId);
        JSONUtil.jsonPut(json, "action", "LeaveRoom");
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }


    public void close() {
        Log.w(TAG, "close");
    }



    /**
     * Each callback is optional; every call site checks for null, so events with no listener set
     * are dropped.
     */
    private Callback callback;
    private TeamCallback teamCallback;

    /**
     * Single-peer events: the SDP or candidate without the sender's socketId, and the initiator
     * flag from Create or Join.
     */
    public interface Callback {

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onConnectedToRoom(boolean initiator);
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Per-peer events keyed by socketId, used to keep one connection per room member.
     */
    public interface TeamCallback {

        void onRemoteDescription(String socketId, SessionDescription sdp);

        void onRemoteIceCandidate(String socketId, IceCandidate candidate);

        void onConnectedToRoom(String socketId, boolean initiator);

        void onNewUserJoinRoom(String socketId);
    }
    public void setTeamCallback(TeamCallback teamCallback) {
        this.teamCallback = teamCallback;
    }

    /**
     * Forwards only to the team callback; messageHandler calls the single-peer callback itself.
     */
    public void onRemoteDescription(String socketId, SessionDescription sdp) {
        if (teamCallback != null){
            teamCallback.onRemoteDescription(socketId, sdp);
        }
    }

    public void onRemoteIceCandidate(String socketId, IceCandidate candidate) {
        if (teamCallback != null){
            teamCallback.onRemoteIceCandidate(socketId, candidate);
        }
    }

    /**
     * For example, with members A, B and C and IVCache socketId B, the list is [A, C] and the team
     * callback runs twice with initiator true. When initiator is false, or no team callback is
     * set, nothing is called.
     */
    public void onConnectedToRoom(boolean initiator) {
        if (teamCallback != null && initiator){
            ArrayList<String> socketIdList = new ArrayList<>();
            // The keys are copied into a list while the map's monitor is held, so the callbacks
            // run after it is released.
            synchronized (chatUserMap) {
                for (String key : chatUserMap.keySet()) {
                    if (key != null && ! key.equals(IVCache.getSocketId())) {
                        socketIdList.add(key);
                    }
                }
            }
            Log.w(TAG, "onConnectedToRoom socketIdList.size()="+socketIdList.size()+" ; initiator="+initiator);
            for (int i = 0; i < socketIdList.size(); i++){
                Log.w(TAG, "   socketIdList.get(i)="+socketIdList.get(i)+" ; initiator="+initiator);
                teamCallback.onConnectedToRoom(socketIdList.get(i), initiator);
            }
        }
    }

    /**
     * Snapshots the peer ids now, then builds one Offer JSON per peer on the handler's thread.
     * Each JSON goes only to TouPing's listener; this method never calls mWSClient.send.
     */
    public void sendOfferSdp(SessionDescription sdp){
        Log.w(TAG, "sendOfferSdp socketId=");

        ArrayList<String> socketIdList = new ArrayList<>();
        synchronized (chatUserMap) {
            for (String key : chatUserMap.keySet()) {
                if (key != null && ! key.equals(IVCache.getSocketId())) {
                    socketIdList.add(key);
                }
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "sendOfferSdp socketIdList.size()="+socketIdList.size());
                for (int i = 0; i < socketIdList.size(); i++){
                    Log.w(TAG, "     socketId="+socketIdList.get(i));

                    JSONObject data = new JSONObject();
                    JSONObject sdp_json = new JSONObject();
                    JSONObject json = new JSONObject();

                    JSONUtil.jsonPut(data, "socketId", socketIdList.get(i));

                    // The enum name is lower-cased, so OFFER becomes "offer".
                    String type = sdp.type.toString().toLowerCase();
                    JSONUtil.jsonPut(sdp_json, "type", type);

                    JSONUtil.jsonPut(sdp_json, "sdp", sdp.description);

                    JSONUtil.jsonPut(json, "action", "Offer");
                    JSONUtil.jsonPut(data, "sdp", sdp_json);

                    JSONUtil.jsonPut(json, "data", data);

                    TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
                }

            }
        });
    }

    /**
     * Same steps as sendOfferSdp with action "Answer"; the ids are collected before the post, so
     * members who join later are not included.
     */
    public void sendAnswerSdp(SessionDescription sdp){
        Log.w(TAG, "sendAnswerSdp socketId=");

        ArrayList<String> socketIdList = new ArrayList<>();
        synchronized (chatUserMap) {
            for (String key : chatUserMap.keySet()) {
                if (key != null && ! key.equals(IVCache.getSocketId())) {
                    socketIdList.add(key);
                }
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < socketIdList.size(); i++){
                    JSONObject data = new JSONObject();
                    JSONObject sdp_json = new JSONObject();
                    JSONObject json = new JSONObject();

                    JSONUtil.jsonPut(data, "socketId", socketIdList.get(i));
                    String type = sdp.type.toString().toLowerCase();
                    JSONUtil.jsonPut(sdp_json, "type", type);
                    JSONUtil.jsonPut(sdp_json, "sdp", sdp.description);

                    JSONUtil.jsonPut(json, "action", "Answer");
                    JSONUtil.jsonPut(data, "sdp", sdp_json);
                    JSONUtil.jsonPut(json, "data", data);

                    TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
                }
            }
        });
    }

    /**
     * Posts a status line at once, then sends one IceCandidate JSON per peer other than the local
     * user to the listener on the handler's thread.
     */
    public void sendLocalIceCandidate(IceCandidate candidate){
        Log.w(TAG, "sendLocalIceCandidate socketId=");

        Message msg = new Message();
        msg.obj = "send IceCandidate sdpMid="+candidate.sdpMid;
        handler.sendMessage(msg);

        ArrayList<String> socketIdList = new ArrayList<>();
        synchronized (chatUserMap) {
            for (String key : chatUserMap.keySet()) {
                if (key != null && ! key.equals(IVCache.getSocketId())) {
                    socketIdList.add(key);
                }
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < socketIdList.size(); i++){
                    JSONObject data = new JSONObject();
                    JSONObject json = new JSONObject();

                    JSONUtil.jsonPut(data, "socketId", socketIdList.get(i));

                    // The m-line index goes under "label", the same key messageHandler reads back
                    // with getInt.
                    JSONUtil.jsonPut(data, "label", candidate.sdpMLineIndex);

                    JSONUtil.jsonPut(data, "id", candidate.sdpMid);
                    JSONUtil.jsonPut(data, "candidate", candidate.sdp);
                    JSONUtil.jsonPut(json, "action", "IceCandidate");
                    JSONUtil.jsonPut(json, "data", data);


                    TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
                }
            }
        });
    }

    public void sendLocalIceCandidateRemovals(IceCandidate[] candidates){
        Log.w(TAG, "sendLocalIceCandidateRemovals socketId=");
    }

    public void disconnectFromRoom(String roomId){
        Log.w(TAG, "q disconnectFromRoom roomId="+roomId+"");
    }



    /**
     * Sends one Offer addressed to a single peer: the handler gets a status line, the listener
     * always gets the JSON, and the socket gets it only while open.
     */
    public void sendOfferSdpTeam(String socketId, SessionDescription sdp){
        Log.w(TAG, "sendOfferSdpTeam socketId="+socketId+" ; socketOpended="+socketOpended);

        Message msg = new Message();
        msg.obj = "send sendOfferSdp socketId="+socketId;
        handler.sendMessage(msg);

        JSONObject data = new JSONObject();
        JSONObject sdp_json = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "socketId", socketId);

        String type = sdp.type.toString().toLowerCase();
        JSONUtil.jsonPut(sdp_json, "type", type);

        JSONUtil.jsonPut(sdp_json, "sdp", sdp.description);
        JSONUtil.jsonPut(json, "action", "Offer");
        JSONUtil.jsonPut(data, "sdp", sdp_json);

        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * The Answer counterpart of sendOfferSdpTeam, with the same JSON shape and the same rule of
     * sending only while the socket is open.
     */
    public void sendAnswerSdpTeam(String socketId, SessionDescription sdp){
        Log.w(TAG, "sendAnswerSdpTeam socketId="+socketId+" ; socketOpended="+socketOpended);

        Message msg = new Message();
        msg.obj = "send sendAnswerSdp socketId="+socketId;
        handler.sendMessage(msg);

        JSONObject data = new JSONObject();
        JSONObject sdp_json = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "socketId", socketId);
        String type = sdp.type.toString().toLowerCase();
        JSONUtil.jsonPut(sdp_json, "type", type);
        JSONUtil.jsonPut(sdp_json, "sdp", sdp.description);

        JSONUtil.jsonPut(json, "action", "Answer");
        JSONUtil.jsonPut(data, "sdp", sdp_json);
        JSONUtil.jsonPut(json, "data", data);

        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    /**
     * Sends one candidate to one peer, with the same keys the IceCandidate case parses, so two
     * instances of this class can exchange candidates.
     */
    public void sendLocalIceCandidateTeam(String socketId, IceCandidate candidate){
        Log.w(TAG, "sendLocalIceCandidateTeam socketId="+socketId+" ; socketOpended="+socketOpended);

        Message msg = new Message();
        msg.obj = "send IceCandidate sdpMid="+candidate.sdpMid+" ; socketId="+socketId;
        handler.sendMessage(msg);

        JSONObject data = new JSONObject();
        JSONObject json = new JSONObject();

        JSONUtil.jsonPut(data, "socketId", socketId);

        JSONUtil.jsonPut(data, "label", candidate.sdpMLineIndex);

        JSONUtil.jsonPut(data, "id", candidate.sdpMid);
        JSONUtil.jsonPut(data, "candidate", candidate.sdp);
        JSONUtil.jsonPut(json, "action", "IceCandidate");
        JSONUtil.jsonPut(json, "data", data);


        TouPing._instance.mCallbackListener.OnSocketMeassage(json.toString());
        if (socketOpended) {
            mWSClient.send(json.toString());
        }
    }

    public void sendLocalIceCandidateRemovalsTeam(String socketId, IceCandidate[] candidates){
        Log.w(TAG, "sendLocalIceCandidateRemovalsTeam socketId="+socketId);
    }

    /**
     * The roomId argument is only logged; leaveRoom sends the stored roomId field instead.
     */
    public void disconnectFromRoomTeam(String roomId){
        Log.w(TAG, "s disconnectFromRoomTeam roomId="+roomId+"");
        leaveRoom();
    }


}
