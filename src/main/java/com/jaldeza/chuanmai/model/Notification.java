/*
 * Holds a notification's title and content; both start empty, and initWith fills them from the map
 * or resets them on null.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

public class Notification {
    public String title;
    public String content;

    public Notification() {
        init();
    }

    private void init() {
        title = "";
        content = "";
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        title = Utils.parseString(maps.get("title"));
        content = Utils.parseString(maps.get("content"));
    }
}
