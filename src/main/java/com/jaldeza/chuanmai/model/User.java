/*
 * Holds a user's profile and session credentials, read from a server map. The constructor and the
 * public init set every field to a blank default. initWith either resets through init when the map
 * is null, or overwrites every field from its key. Because init is public, holders such as
 * UserSettings and Task can reset one shared instance in place.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.Map;

public class User {
    /**
     * Chosen from the numeric type key in initWith.
     */
    public UserType userType;

    public int id;
    public String name;
    public String email;
    public String username;
    public String phone;
    public String logo;
    public String logoOrg;
    public String apiToken;
    public String rememberToken;
    public boolean verified;
    public boolean active;
    public Date updatedAt;
    public Date createdAt;

    public int gender;
    public String wechatId;
    public Date birthday;
    public String enLocation;
    public String zhLocation;
    public String job;
    public String bio;
    public String state;
    public String city;
    public String country;
    public int profileAdded;
    public String imeiNumber;
    public String deviceModel;
    public int isBlocked;

    public User() {
        init();
    }

    /**
     * Dates default to the moment of the call, so a blank user still has a non-null birthday and
     * non-null timestamps.
     */
    public void init() {
        id = 0;
        name = "";
        wechatId = "";
        email = "";
        userType = UserType.INDIVIDUAL;
        username = "";
        phone = "";
        logo = "";
        logoOrg = "";
        apiToken = "";
        rememberToken = "";
        verified = false;
        active = false;
        createdAt = new Date();
        updatedAt = new Date();
        gender = 0;
        bio = "";
        job = "";
        birthday = new Date();
        enLocation = "";
        zhLocation = "";
        country = "";
        state = "";
        city = "";
        profileAdded = 0;
        imeiNumber = "";
        deviceModel = "";
        isBlocked = 0;
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        id = Utils.parseInt(maps.get("id"));
        name = Utils.parseString(maps.get("name"));
        email = Utils.parseString(maps.get("email"));
        username = Utils.parseString(maps.get("username"));
        phone = Utils.parseString(maps.get("phone"));
        wechatId = Utils.parseString(maps.get("wechat_id"));
        bio = Utils.parseString(maps.get("bio"));
        job = Utils.parseString(maps.get("job"));
        gender = Utils.parseInt(maps.get("gender"));
        birthday = Utils.parseDate(maps.get("birthday"));
        enLocation = Utils.parseString(maps.get("location_en"));
        zhLocation = Utils.parseString(maps.get("location_zh"));
        country = Utils.parseString(maps.get("country"));
        state = Utils.parseString(maps.get("state"));
        city = Utils.parseString(maps.get("city"));
        // logo keeps the value of the logo_thumb key, while logoOrg takes the value of the logo
        // key.
        logo = Utils.parseString(maps.get("logo_thumb"));
        logoOrg = Utils.parseString(maps.get("logo"));
        apiToken = Utils.parseString(maps.get("api_token"));
        rememberToken = Utils.parseString(maps.get("remember_token"));
        verified = Utils.parseBit(maps.get("verified"));
        active = Utils.parseBit(maps.get("active"));
        createdAt = Utils.parseDate(maps.get("created_at"));
        updatedAt = Utils.parseDate(maps.get("updated_at"));
        profileAdded = Utils.parseInt(maps.get("profile_added"));
        imeiNumber = Utils.parseString(maps.get("imei"));
        deviceModel = Utils.parseString(maps.get("device_model"));
        isBlocked = Utils.parseInt(maps.get("is_blocked"));

        // Only 0 maps to INDIVIDUAL; any other number, such as 1 or 2, maps to COMPANY.
        int userTypeInt = Utils.parseInt(maps.get("type"));
        if (userTypeInt == 0) {
            userType = UserType.INDIVIDUAL;
        } else {
            userType = UserType.COMPANY;
        }
    }

    /**
     * Lowercases username and name but not the keyword, then returns true if either contains the
     * keyword. For example, keyword "li" matches name "Li Wei" through "li wei".
     */
    public boolean isFiltered(String keyword) {
        String username = this.username.toLowerCase();
        String name = this.name.toLowerCase();

        return username.contains(keyword) || name.contains(keyword);
    }
}
