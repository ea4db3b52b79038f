package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.common.ChatType;
import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.Map;

/**
 * One row of the chat partner list: the partner (id, name, logo), the last message of the room and
 * the requesting user's unread count.
 */
public class ChatUser {
    public int id;
    public String name;
    public String logo;
    public String chatText;
    public ChatType chatType;
    public Date chatCreated;
    public int senderId;
    public int unread;

    public ChatUser() {
        init();
    }

    private void init() {
        id = 0;
        name = "";
        logo = "";
        chatText = "";
        chatType = ChatType.TEXT;
        chatCreated = new Date();
        senderId = 0;
        unread = 0;
    }

    /**
     * Keys: id, name, logo, and the last message as message, type, sender, created_at;
     * unread.
     */
    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        name = Utils.parseString(maps.get("name"));
        logo = Utils.parseString(maps.get("logo"));
        chatText = Utils.parseString(maps.get("message"));
        chatType = ChatType.fromCode(Utils.parseString(maps.get("type")));
        chatCreated = Utils.parseDate(maps.get("created_at"));
        senderId = Utils.parseInt(maps.get("sender"));
        unread = Utils.parseInt(maps.get("unread"));
    }
}
