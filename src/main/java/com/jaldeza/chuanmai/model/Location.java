package com.jaldeza.chuanmai.model;

import org.json.JSONObject;

/**
 * A province or a city from the bundled res/raw lists. A city's parentId is its province's id.
 * state and city are only filled on the chosen location kept in UserSettings.
 */
public class Location {
    public String id;
    public String parentId;
    public String address;
    public String state;
    public String city;

    public Location() {
        id = "";
        parentId = "";
        address = "";
        state = "";
        city = "";
    }

    public void initWith(JSONObject object) {
        id = object.optString("id");
        parentId = object.optString("parent_id");
        address = object.optString("name");
    }

    /**
     * Case-insensitive substring match on address. An empty text matches every location.
     */
    public boolean filter(String text) {
        if (text == null || text.isEmpty()) return true;

        return address.toLowerCase().contains(text.toLowerCase());
    }
}
