package com.jaldeza.chuanmai.common;

/**
 * Where the backend is and the app's fixed sizes. The backend is its replacement in stubs/server,
 * on this machine: plain HTTP for the API and the files, a WebSocket for the chat.
 */
public class Config {
    public static final String APP_VERSION = "1.0.03";

    /** Files come back as host-relative paths starting with "/", so HOST has no trailing slash. */
    public static final String HOST = "http://127.0.0.1:18080";
    public static final String API_ENDPOINT = HOST + "/api";
    public static final String WS_HOST = "ws://127.0.0.1:18081";
    /** WeChat's OAuth API (code to token, then the user's profile); answered by the same server here. */
    public static final String WECHAT_API = HOST + "/sns";

    /** Chat messages per history page. */
    public static final int PAGE = 20;
    /** Tasks per list page. */
    public static final int ITEMS_PER_PAGE = 10;
    /** Tags in each of a task's request and service lists. */
    public static final int MAX_TAGS = 5;
}
