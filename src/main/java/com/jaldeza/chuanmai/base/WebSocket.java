package com.jaldeza.chuanmai.base;

import android.os.Handler;
import android.util.Log;

import com.jaldeza.chuanmai.util.UserSettings;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

/**
 * Chat socket. Every text frame goes to the handler as what 2003 with the text in obj. A failure
 * (an error, or a close the app did not ask for) goes as what 2002, once per connection attempt,
 * unless UserSettings.socketForceClosed says the app is closing it.
 */
public class WebSocket extends WebSocketClient {
    public volatile boolean connected = false;

    private final Handler handler;
    private volatile boolean failureReported = false;

    public WebSocket(URI serverUri, Handler handler) {
        super(serverUri);
        this.handler = handler;
        UserSettings.instance().socketForceClosed = false;
    }

    public void sendMessage(JSONObject json) {
        send(json.toString());
    }

    @Override
    public void reconnect() {
        failureReported = false;
        super.reconnect();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        connected = true;
        failureReported = false;
        UserSettings.instance().socketForceClosed = false;
    }

    @Override
    public void onMessage(String message) {
        handler.obtainMessage(2003, message).sendToTarget();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        connected = false;
        if (remote || code != CloseFrame.NORMAL) {
            reportFailure();
        }
    }

    @Override
    public void onError(Exception ex) {
        Log.e("WebSocket", String.valueOf(ex.getMessage()));
        reportFailure();
    }

    private synchronized void reportFailure() {
        if (Boolean.TRUE.equals(UserSettings.instance().socketForceClosed) || failureReported) return;

        failureReported = true;
        handler.sendEmptyMessage(2002);
    }
}
