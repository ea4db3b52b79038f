/*
 * Holds one chat message. The constructor fills safe defaults, and initWith either overwrites
 * every field from a server map or resets them all when the map is null.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.common.ChatType;
import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.Map;

/**
 * One chat message, from /chat/history or from a socket frame. For an image, message holds the
 * thumbnail path and details the full image path.
 */
public class Chat {
    public int id;
    public int roomId;
    /**
     * Read from the keys "sender" and "receiver", not "sender_id".
     */
    public int senderId;
    public int receiverId;
    public String message;
    public String details;
    public ChatType chatType;
    public Date createdAt;

    public Chat() {
        init();
    }

    private void init() {
        id = 0;
        roomId = 0;
        senderId = 0;
        receiverId = 0;
        message = "";
        details = "";
        chatType = ChatType.TEXT;
        // The default creation time is the moment the object is built.
        createdAt = new Date();
    }

    /**
     * Missing keys give 0 for ids, "" for texts and the current time for createdAt through Utils'
     * parsers.
     */
    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        roomId = Utils.parseInt(maps.get("room_id"));
        senderId = Utils.parseInt(maps.get("sender"));
        receiverId = Utils.parseInt(maps.get("receiver"));
        message = Utils.parseString(maps.get("message"));
        details = Utils.parseString(maps.get("details"));
        chatType = ChatType.fromCode(Utils.parseString(maps.get("type")));
        createdAt = Utils.parseDate(maps.get("created_at"));
    }
}
