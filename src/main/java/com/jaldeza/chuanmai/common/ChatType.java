package com.jaldeza.chuanmai.common;

/**
 * Kind of a chat message. On the wire: "T" text, "E" emoji, "I" image.
 */
public enum ChatType {
    TEXT, EMOJI, IMAGE;

    /**
     * "E" and "I" give EMOJI and IMAGE; anything else is TEXT.
     */
    public static ChatType fromCode(String code) {
        if ("E".equals(code)) return EMOJI;
        if ("I".equals(code)) return IMAGE;
        return TEXT;
    }
}
