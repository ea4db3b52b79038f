package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

/**
 * A tag and its index section ("#" or a capital letter).
 */
public class Tag {
    public int id;
    public String tag;
    public String section;

    public Tag() {
        init();
    }

    private void init() {
        id = 0;
        tag = "";
        section = "";
    }

    /**
     * A null map resets. The section comes from tag_section, or from section when that is absent.
     */
    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        tag = Utils.parseString(maps.get("tag"));
        if (maps.get("tag_section") != null) {
            section = Utils.parseString(maps.get("tag_section"));
        } else {
            section = Utils.parseString(maps.get("section"));
        }
    }
}
