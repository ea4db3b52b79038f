// Stand-in for the app's backend: plain WeChat OAuth answers (code to token, then the user's profile) under Config.WECHAT_API.
package server;

import com.jaldeza.chuanmai.common.Config;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Everything is derived from what is sent, so the same code always gives the same openid and the
 * same openid the same profile:
 * GET /oauth2/access_token?appid&secret&code&grant_type → access_token, openid, unionid, …;
 * GET /userinfo?access_token&openid → openid, unionid, nickname, headimgurl, sex, city, …;
 * GET /headimg/OPENID.png → the avatar headimgurl points at.
 */
public class WeChat {
    private final String basePath;

    WeChat(String basePath) {
        this.basePath = basePath;
    }

    void handle(HttpExchange exchange, Store store) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        Request req = new Request(exchange, path, store);
        if (path.equals("/oauth2/access_token")) {
            // Only an empty code is refused, and appid, secret and grant_type are never read,
            // unlike WeChat, which rejects a wrong appid or secret and takes each code only once;
            // here any code can be reused and gives the same answer.
            String code = req.str("code");
            if (code.isEmpty()) {
                BackendServer.sendJson(exchange, 200, Json.obj("errcode", 40029, "errmsg", "invalid code"));
                return;
            }
            String openId = openIdOf(code);
            BackendServer.sendJson(exchange, 200, Json.obj(
                    "access_token", "AT" + hash("access_token:" + code).substring(0, 30),
                    "expires_in", 7200,
                    "refresh_token", "RT" + hash("refresh_token:" + code).substring(0, 30),
                    "openid", openId,
                    "scope", "snsapi_userinfo",
                    "unionid", unionIdOf(openId)));
        } else if (path.equals("/userinfo")) {
            // The access_token parameter is ignored, so any openid gets a profile, unlike WeChat,
            // which refuses userinfo for an invalid or expired token.
            String openId = req.str("openid");
            if (openId.isEmpty()) {
                BackendServer.sendJson(exchange, 200, Json.obj("errcode", 40003, "errmsg", "invalid openid"));
                return;
            }
            Map<String, Object> info = Json.obj(
                    "openid", openId,
                    "nickname", "wx_" + hash("nickname:" + openId).substring(0, 6),
                    "sex", Character.digit(hash("sex:" + openId).charAt(0), 16) % 3,
                    "province", "",
                    "city", "",
                    "country", "CN",
                    "headimgurl", Config.HOST + basePath + "/headimg/" + openId + ".png",
                    "unionid", unionIdOf(openId));
            BackendServer.sendJson(exchange, 200, info);
        } else if (path.startsWith("/headimg/") && path.endsWith(".png")) {
            String openId = path.substring("/headimg/".length(), path.length() - ".png".length());
            BackendServer.sendBytes(exchange, 200, "image/png", avatar(openId));
        } else {
            BackendServer.sendJson(exchange, 404, Json.obj("errcode", 40066, "errmsg", "invalid url"));
        }
    }

    static String openIdOf(String code) {
        return "o" + hash("openid:" + code).substring(0, 27);
    }

    static String unionIdOf(String openId) {
        return "u" + hash("unionid:" + openId).substring(0, 27);
    }

    /** A square of one colour taken from the openid. */
    private static byte[] avatar(String openId) throws IOException {
        int rgb = Integer.parseInt(hash("avatar:" + openId).substring(0, 6), 16);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
