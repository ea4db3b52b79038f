package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

/**
 * The chat room between two users. unread is the requesting user's unread count.
 */
public class ChatRoom {
    public int id;
    public int unread;

    public ChatRoom() {
        init();
    }

    private void init() {
        id = 0;
        unread = 0;
    }

    /**
     * A null map resets to id 0 and no unread messages.
     */
    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        unread = Utils.parseInt(maps.get("unread"));
    }
}
