package com.jaldeza.chuanmai.common;

import java.util.Map;

/**
 * Receives the outcome of an APIManager request. failed gets 0 (no JSON / upload error), -1
 * (result false or exception), 2 (body is not JSON) or 3 (cancelled); its map may be null.
 */
public interface APICallback {
    void success(Map<String, Object> result);

    void failed(int errorCode, Map<String, Object> result);
}
