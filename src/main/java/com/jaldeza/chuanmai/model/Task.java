/*
 * Builds a task from a server response map, along with its owning user, tag relations, images,
 * favorite and feedback entries, and a chat room that is nested inside the user map. initWith
 * reads the flat fields first. It then fills the user so its logo and name can be copied, and then
 * sorts the relations into request and service lists. isFiltered matches a keyword against the
 * title and content.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Task {
    public int id;
    public String title;
    public String content;
    public int userId;
    public String userLogo;
    public String userName;
    public Date expiredAt;
    public ArrayList<TagRelation> requestTags;
    public ArrayList<TagRelation> serviceTags;
    public ArrayList<TaskImage> taskImages;
    public Tag tag;
    public User user;
    public ChatRoom chatRoom;
    public int unread;
    public boolean favorite;
    public String reportContent;
    public int chatRoomId;

    public Task() {
        init();
    }

    private void init() {
        id = 0;
        title = "";
        content = "";
        expiredAt = new Date();
        // Lists that already exist are cleared in place rather than replaced, so any reference
        // held elsewhere sees them empty.
        if (requestTags != null) {
            requestTags.clear();
        } else {
            requestTags = new ArrayList<>();
        }
        if (serviceTags != null) {
            serviceTags.clear();
        } else {
            serviceTags = new ArrayList<>();
        }
        userId = 0;
        userLogo = "";
        userName = "";
        if (user != null) {
            user.init();
        } else {
            user = new User();
        }
        taskImages = new ArrayList<>();
        tag = new Tag();
        chatRoom = new ChatRoom();
        unread = 0;
        chatRoomId = 0;
        favorite = false;
        reportContent = "";
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        title = Utils.parseString(maps.get("title"));
        content = Utils.parseString(maps.get("content"));
        userId = Utils.parseInt(maps.get("user_id"));
        expiredAt = Utils.parseDate(maps.get("expired_at"));

        // If this yields null, user.initWith resets the user to defaults, and the chat-room lookup
        // below skips the user map.
        Map userMaps = Utils.parseMap(maps.get("user"));
        user.initWith(userMaps);
        // These are read after initWith, so the copies reflect this response. userLogo gets the
        // thumbnail, because User.logo comes from the logo_thumb key.
        userLogo = user.logo;
        userName = user.name;

        requestTags = new ArrayList<>();
        serviceTags = new ArrayList<>();
        List<Map> relationMaps = Utils.parseList(maps.get("relation"));
        for (int i = 0; i < relationMaps.size(); i++) {
            TagRelation r = new TagRelation();
            r.initWith(relationMaps.get(i));
            // Each relation lands in exactly one list: those with isService true go to
            // serviceTags, and all others go to requestTags.
            if (r.isService) {
                serviceTags.add(r);
            } else {
                requestTags.add(r);
            }
        }

        List<Map> taskImageMaps = Utils.parseList(maps.get("images"));
        for (int i = 0; i < taskImageMaps.size(); i++) {
            TaskImage img = new TaskImage();
            img.initWith(taskImageMaps.get(i));
            taskImages.add(img);
        }

        List<Map> favoriteMaps = Utils.parseList(maps.get("favorite"));
        // Only the first entry counts, and favorite becomes true only when its value is exactly
        // "L". With no entries, the previous value stays.
        if (favoriteMaps.size() > 0) {
            String favoriteString = Utils.parseString(favoriteMaps.get(0).get("favorite"));
            favorite = favoriteString.equals("L");
        }

        List<Map> feedbackMaps = Utils.parseList(maps.get("taskfeedback"));
        if (feedbackMaps.size() > 0) {
            reportContent = Utils.parseString(feedbackMaps.get(0).get("content"));
        }

        // The chat room sits inside the user map. user1_chat is preferred and user2_chat is the
        // fallback; with neither, a blank room is used.
        Map chat1Map = userMaps == null ? null : Utils.parseMap(userMaps.get("user1_chat"));
        Map chat2Map = userMaps == null ? null : Utils.parseMap(userMaps.get("user2_chat"));
        if (chat1Map != null) {
            chatRoom.initWith(chat1Map);
        } else if (chat2Map != null) {
            chatRoom.initWith(chat2Map);
        } else {
            chatRoom = new ChatRoom();
        }
        // These are copied after the room is chosen, so unread and chatRoomId always match the
        // chosen room.
        unread = chatRoom.unread;
        chatRoomId = chatRoom.id;

        tag = new Tag();
        // The whole task map, not a nested entry, is handed to the tag.
        tag.initWith(maps);
    }

    /**
     * Returns true when Utils.isEmpty accepts the keyword, or when the title or content contains
     * it ignoring case. For example, "Sofa" matches the title "Red sofa for sale".
     */
    public boolean isFiltered(String keyword) {
        if (Utils.isEmpty(keyword)) { return true; }

        String title = this.title.toLowerCase();
        String content = this.content.toLowerCase();
        return title.contains(keyword.toLowerCase()) || content.contains(keyword.toLowerCase());
    }
}
