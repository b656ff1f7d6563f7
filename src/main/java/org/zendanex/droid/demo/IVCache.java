/*
 * Process-wide static store of this client's nickname and socketId; both stay null until set and
 * every caller shares the one pair.
 */
package org.zendanex.droid.demo;

/**
 * This client's own login on the cast server.
 */
public class IVCache {
    private static String nickname;
    private static String socketId;

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        IVCache.nickname = nickname;
    }

    public static String getSocketId() {
        return socketId;
    }

    public static void setSocketId(String socketId) {
        IVCache.socketId = socketId;
    }
}
