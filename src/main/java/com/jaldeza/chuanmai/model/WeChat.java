/*
 * Holds WeChat access and refresh tokens plus the open and union ids, read from the keys
 * access_token, refresh_token, openid and unionid. A null map, like the constructor, leaves all
 * four as empty strings.
 */
package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Map;

public class WeChat {
    public String accessToken;
    public String refreshToken;
    public String openId;
    public String unionId;

    public WeChat() {
        init();
    }

    public void init() {
        accessToken = "";
        refreshToken = "";
        openId = "";
        unionId = "";
    }

    public void initWith(Map maps) {
        if (maps == null) { init(); return; }

        accessToken = Utils.parseString(maps.get("access_token"));
        refreshToken = Utils.parseString(maps.get("refresh_token"));
        openId = Utils.parseString(maps.get("openid"));
        unionId = Utils.parseString(maps.get("unionid"));
    }
}
