/*
 * Action names for broadcasts that carry WeChat login, share and payment results.
 */
package com.jaldeza.chuanmai.util;

public class BroadcastAction {
    public static final String WE_CHAT_AUTH_RESULT = "we_chat_auth_result";
    public static final String WE_CHAT_SHARE_RESULT = "we_chat_share_result";
    public static final String WE_CHAT_PAY_RESULT = "we_chat_pay_result";
}
