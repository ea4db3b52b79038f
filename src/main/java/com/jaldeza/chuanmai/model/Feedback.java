package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.Map;

/**
 * A rating of a user: 0 to 5 stars (halves allowed), a note, and the rater in user (null when the
 * map carries none). id 0 means no rating.
 */
public class Feedback {
    public int id;
    public double feedback;
    public String feedbackNote;
    public Date feedbackCreated;
    public User user;

    public Feedback() {
        init();
    }

    private void init() {
        id = 0;
        feedback = 0;
        feedbackNote = "";
        feedbackCreated = new Date();
        user = null;
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        feedback = Utils.parseDouble(maps.get("feedback"));
        feedbackNote = Utils.parseString(maps.get("note"));
        feedbackCreated = Utils.parseDate(maps.get("created_at"));

        Map userMap = Utils.parseMap(maps.get("user"));
        if (userMap != null) {
            user = new User();
            user.initWith(userMap);
        } else {
            user = null;
        }
    }
}
