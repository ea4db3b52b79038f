package com.jaldeza.chuanmai.common;

import java.util.Map;

/**
 * Answer of a dialog. Input dialogs put the typed text under "input".
 */
public interface ActionCallback {
    void done(boolean success, Map<String, Object> result);
}
