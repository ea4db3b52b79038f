// Stand-in for the app's backend: one API call as the replacement server reads it (parameters and requester).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parameters come from the query string and, for POST, from the form body (UTF-8). A list is sent
 * as repeated "key[]=value" and is read back under "key". The requester is the user whose
 * api_token is in "Authorization: Bearer"; only when that token is empty, the user with id
 * user_id.
 */
public class Request {
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    public final String method;
    /** The path after the API prefix, e.g. "/task/all". */
    public final String path;
    public final Map<String, List<String>> params = new LinkedHashMap<>();
    public final Store.User requester;

    Request(HttpExchange exchange, String path, Store store) throws IOException {
        this.method = exchange.getRequestMethod();
        this.path = path;
        addAll(exchange.getRequestURI().getRawQuery());
        if (!method.equals("GET")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            addAll(new String(body, StandardCharsets.UTF_8));
        }

        String token = "";
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer")) {
            token = authorization.substring("Bearer".length()).trim();
        }
        if (!token.isEmpty()) {
            requester = store.userByToken(token);
        } else {
            requester = store.user(integer("user_id", 0));
        }
    }

    private void addAll(String encoded) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.endsWith("[]")) key = key.substring(0, key.length() - 2);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The first value, or "" when the key was not sent. */
    public String str(String key) {
        List<String> values = params.get(key);
        return (values == null || values.isEmpty()) ? "" : values.get(0);
    }

    public int integer(String key, int fallback) {
        String value = str(key).trim();
        if (value.isEmpty()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(value);
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    public double dbl(String key, double fallback) {
        try {
            return Double.parseDouble(str(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Every value sent under key[] (or a repeated key); empty when none. */
    public List<String> list(String key) {
        List<String> values = params.get(key);
        return (values == null) ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** The date in key, or null when it is missing or unreadable. */
    public Date date(String key) {
        return parseDate(str(key));
    }

    public static Date parseDate(String text) {
        text = text.trim();
        if (text.isEmpty()) return null;
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }
}
