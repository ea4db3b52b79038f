/*
 * A purchase read from a server map. Missing keys leave type and amount at 0, and a missing or
 * unreadable created_at gives the current time, through Utils' parsers.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.Map;

/**
 * One purchase: type 0 monthly, 1 yearly.
 */
public class Subscription {
    public int type;
    public int amount;
    public Date createdAt;

    public Subscription() {
        init();
    }

    private void init() {
        type = 0;
        amount = 0;
        createdAt = new Date();
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        type = Utils.parseInt(maps.get("type"));
        amount = Utils.parseInt(maps.get("amount"));
        createdAt = Utils.parseDate(maps.get("created_at"));
    }
}
