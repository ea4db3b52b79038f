// Stand-in for the app's backend: the replacement server's chat WebSocket at Config.WS_HOST.
package server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A client connects with "?id=USER_ID". Each JSON frame with socket_type "chat" is stored, counted
 * unread for its receiver and pushed, with its id and created_at, to every connection of the
 * sender and of the receiver. The sender is the connection's user, or the frame's "sender" when the
 * connection gave no id. Other frames are ignored.
 */
public class ChatServer extends WebSocketServer {
    private final Api api;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    ChatServer(InetSocketAddress address, Api api) {
        super(address);
        this.api = api;
        setReuseAddr(true);
    }

    /** Waits until the socket listens; throws when it could not. */
    void awaitStart() throws Exception {
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("chat socket did not start");
        if (startError != null) throw startError;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        int id = 0;
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("id=")) id = Api.asInt(pair.substring(3));
            }
        }
        conn.setAttachment(id);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(WebSocket conn, String message) {
        Object parsed;
        try {
            parsed = Json.parse(message);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (!(parsed instanceof Map)) return;
        Map<String, Object> frame = (Map<String, Object>) parsed;
        if (!"chat".equals(frame.get("socket_type"))) return;

        Integer own = conn.getAttachment();
        int sender = (own != null && own != 0) ? own : Api.asInt(frame.get("sender"));
        Map<String, Object> out = api.storeChat(sender, frame);
        int receiver = Api.asInt(out.get("receiver"));
        String text = Json.write(out);
        for (WebSocket other : getConnections()) {
            Integer id = other.getAttachment();
            if (id != null && (id == sender || id == receiver) && other.isOpen()) other.send(text);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed, e.g. the port is taken.
            startError = ex;
            started.countDown();
        } else {
            System.err.println("[chat] " + ex);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
