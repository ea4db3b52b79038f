/*
 * Holds one link between a task and a tag, read from a server map, with the tag and its synonym
 * built as nested Tag objects. Task uses the isService flag to decide which of its two tag lists
 * the link joins.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

public class TagRelation {
    public int id;
    public int taskId;
    public int tagId;
    public int synId;
    public boolean isService;
    public Tag tag;
    public Tag synonym;

    public TagRelation() {
        init();
    }

    private void init() {
        id = 0;
        taskId = 0;
        tagId = 0;
        synId = 0;
        isService = false;
        tag = new Tag();
        synonym = new Tag();
    }

    /**
     * A null map resets every field to its default. Otherwise each nested map is read from its own
     * key and handed to a fresh Tag.
     */
    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        taskId = Utils.parseInt(maps.get("task_id"));
        tagId = Utils.parseInt(maps.get("tag_id"));
        synId = Utils.parseInt(maps.get("syn_id"));
        isService = Utils.parseBit(maps.get("is_service"));

        tag = new Tag();
        Map tagMap = Utils.parseMap(maps.get("tag"));
        tag.initWith(tagMap);

        synonym = new Tag();
        Map synMap = Utils.parseMap(maps.get("synonym"));
        synonym.initWith(synMap);
    }
}
