package com.jaldeza.chuanmai.common;

/**
 * Screens MainActivity can show in its fragment container, plus the two account actions.
 */
public enum ViewType {
    NONE,
    ALL_TASK_LIST_VIEW,
    ALL_TAGS_LIST_VIEW,
    TAG_TASK_LIST_VIEW,
    FILTER_TASK_VIEW,
    MY_TASK_LIST_VIEW,
    MY_TASK_DETAIL_VIEW,
    ALL_TASK_DETAIL_VIEW,
    TASK_MATCH_DETAIL_VIEW,
    TASK_CREATE_VIEW,
    TASK_EDIT_VIEW,
    PORTFOLIO_CREATE_VIEW,
    CHAT_USERS_VIEW,
    SETTINGS_VIEW,
    SUBSCRIPTION_VIEW,
    NOTIFICATION_VIEW,
    PERSONAL_VIEW,
    EDIT_PROFILE_VIEW,
    FEEDBACK_VIEW,
    SUB_SETTINGS_VIEW,
    APP_FEEDBACK_VIEW,
    OTHER_TASK_VIEW,
    MATCH_TASK_LIST_VIEW,
    LOG_OUT,
    DELETE_ACCOUNT
}
