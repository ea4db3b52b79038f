// Stand-in for the app's backend: the replacement server (HTTP API, uploads and files, WeChat sign-in answers, chat socket).
package server;

import com.jaldeza.chuanmai.common.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens where Config points: the API under Config.API_ENDPOINT, uploaded files under /files,
 * WeChat's OAuth answers under Config.WECHAT_API, all on Config.HOST; the chat socket on
 * Config.WS_HOST. Data lives in one Store for the life of the process (store()).
 */
public class BackendServer {
    private static final Store STORE = new Store();

    private final HttpServer http;
    private final ChatServer chat;
    private final ExecutorService executor;

    private BackendServer(HttpServer http, ChatServer chat, ExecutorService executor) {
        this.http = http;
        this.chat = chat;
        this.executor = executor;
    }

    /** The data every server of this process uses; tests may read and change it. */
    public static Store store() {
        return STORE;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("BackendServer: API " + Config.API_ENDPOINT + ", chat " + Config.WS_HOST);
        Thread.currentThread().join();
    }

    /** Starts both servers and returns once they listen. */
    public static BackendServer start() {
        System.setProperty("java.awt.headless", "true");
        URI host = URI.create(Config.HOST);
        URI ws = URI.create(Config.WS_HOST);
        String apiPath = URI.create(Config.API_ENDPOINT).getPath();
        String wechatPath = URI.create(Config.WECHAT_API).getPath();

        Api api = new Api(STORE);
        Uploads uploads = new Uploads(STORE);
        WeChat wechat = new WeChat(wechatPath);
        ExecutorService executor = Executors.newCachedThreadPool();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + Config.HOST, e);
        }
        http.createContext(apiPath + "/", exchange -> guarded(exchange, () -> {
            String path = exchange.getRequestURI().getPath().substring(apiPath.length());
            Api.Reply reply;
            if (path.equals("/upload")) {
                reply = uploads.upload(exchange);
            } else {
                reply = api.handle(new Request(exchange, path, STORE));
            }
            sendJson(exchange, reply.status, reply.body);
        }));
        http.createContext(Uploads.FILES_PATH + "/", exchange -> guarded(exchange, () -> uploads.serve(exchange)));
        http.createContext(wechatPath + "/", exchange -> guarded(exchange, () -> wechat.handle(exchange, STORE)));
        http.createContext("/", exchange -> guarded(exchange,
                () -> sendJson(exchange, 404, Json.obj("result", false, "detail", "unknown_path"))));
        http.setExecutor(executor);
        http.start();

        ChatServer chat = new ChatServer(new InetSocketAddress(ws.getHost(), ws.getPort()), api);
        chat.start();
        try {
            chat.awaitStart();
        } catch (Exception e) {
            http.stop(0);
            executor.shutdownNow();
            throw new IllegalStateException("cannot listen on " + Config.WS_HOST, e);
        }
        return new BackendServer(http, chat, executor);
    }

    public void stop() {
        try {
            chat.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    private interface Work {
        void run() throws Exception;
    }

    /** Any failure still answers with a JSON body. */
    private static void guarded(HttpExchange exchange, Work work) {
        try {
            work.run();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, Json.obj("result", false, "detail", "server_error"));
            } catch (IOException ignored) {
                // the reply had already started
            }
        } finally {
            exchange.close();
        }
    }

    static void sendJson(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8",
                Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
