/*
 * Holds one task image's id, owning task id, URL and thumbnail URL, read from a server map by
 * initWith. A null map resets all four to zero or empty strings.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

public class TaskImage {
    public int id;
    public int taskId;
    public String url;
    public String thumbUrl;

    public TaskImage() {
        init();
    }

    private void init() {
        id = 0;
        taskId = 0;
        url = "";
        thumbUrl = "";
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        taskId = Utils.parseInt(maps.get("task_id"));
        url = Utils.parseString(maps.get("url"));
        thumbUrl = Utils.parseString(maps.get("thumb_url"));
    }
}
