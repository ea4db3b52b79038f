/*
 * Holds the app-wide session state in one lazily created instance: the API token and login type,
 * the signed-in user, WeChat data, location, version info, the current tab and a free key-object
 * map. The history calls forward to HistoryManager's shared stack.
 */
package com.jaldeza.chuanmai.util;

import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.model.History;
import com.jaldeza.chuanmai.model.Location;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.model.WeChat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserSettings {
    private static UserSettings instance;

    public WeChat wechatInfo;
    public String loginType;
    public String apiToken;
    public User user;
    public Date subscriptionExpired;
    public Location location;
    public Boolean weChatInstalled;
    public Boolean socketForceClosed;
    public String serverVersion;
    public String appVersion;
    public int compatibility;
    public int payType;
    public int tabIndex;

    public static UserSettings instance() {
        if (instance == null) {
            instance = new UserSettings();
        }

        return instance;
    }

    public User currentUser() {
        return user;
    }

    /**
     * Any key can map to any object. Putting an existing key replaces its value, and getObject
     * returns null for an unknown key.
     */
    private Map<String,Object> objects = new HashMap<>();
    public void putObject(String key, Object object) {
        objects.put(key, object);
    }
    public Object getObject(String key) {
        return objects.get(key);
    }

    /**
     * The entry records the current tabIndex along with the view type and data.
     */
    public void pushHistory(ViewType viewType, Map<String, Object> data) {
        History history = new History(viewType, data, tabIndex);
        HistoryManager.getInstance().push(history);
    }

    public History popHistory(boolean shouldRemove) {
        return HistoryManager.getInstance().pop(shouldRemove);
    }

    /**
     * user is created before init runs, because init resets it in place.
     */
    private UserSettings() {
        apiToken = "";
        loginType = "";
        tabIndex = 0;
        user = new User();
        location = new Location();
        serverVersion = "";
        compatibility = 1;
        appVersion = "1.0.03";
        wechatInfo = new WeChat();
        weChatInstalled = null;
        socketForceClosed = false;
        subscriptionExpired = new Date();

        init();
    }

    private void init() {
        user.init();
    }

    /**
     * Resets only the user's fields, in place; apiToken, loginType, wechatInfo and the other
     * fields keep their values.
     */
    public void logout() {
        init();
    }
}
