/*
 * Plain holder of one room member's roomId, socketId and nickname: each field has a getter and
 * setter with no checks and starts as null.
 */
package org.zendanex.droid.demo;

/**
 * A member of a cast room.
 */
public class ChatUser {
    private String roomId;
    private String socketId;
    private String nickname;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getSocketId() {
        return socketId;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
