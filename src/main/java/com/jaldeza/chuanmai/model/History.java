package com.jaldeza.chuanmai.model;

import com.jaldeza.chuanmai.common.ViewType;

import java.util.Map;

/**
 * One entry of the back stack: the screen, the fragment's data map (kept by reference) and the
 * bottom tab that was selected.
 */
public class History {
    public ViewType type;
    public Map<String, Object> data;
    public int tabIndex;

    public History(ViewType type, Map<String, Object> data, int tabIndex) {
        this.type = type;
        this.data = data;
        this.tabIndex = tabIndex;
    }
}
