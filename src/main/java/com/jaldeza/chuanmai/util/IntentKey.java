/*
 * Intent extra keys for a WeChat authorization code and error code.
 */
package com.jaldeza.chuanmai.util;

public class IntentKey {
    public static final String WE_CHAT_AUTH_CODE = "we_chat_auth_code";
    public static final String WE_CHAT_ERROR_CODE = "we_chat_error_code";
}
