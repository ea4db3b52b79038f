/*
 * Checks the parsing and encoding helpers against data shaped like server replies. JSON text goes
 * through Utils.toMap into the models' initWith, and requests are flattened by
 * Utils.mapToQueryString. Dates pass through Utils' format, parse and expiry methods, and a prepay
 * reply's embedded XML is converted with XmlToJson. The last test runs APIManager against a local
 * HTTP server to see a 201 reply reach the success callback. The tests share no state besides the
 * DAY constant.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.model.UserType;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.util.XmlToJson;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The first commit's models, request encoding and reply parsing, driven through the foundation
 * classes with server-shaped data.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used to place dates whole days from
     * now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Map<String, Object> parse(String json) throws Exception {
        // Turns JSON text into the nested map form the models read, with objects as maps and
        // arrays as lists.
        return Utils.toMap(new JSONObject(json));
    }

    @Test
    public void taskFromServerMap() throws Exception {
        // The three relation entries give is_service as the number 0, the number 1 and the string
        // "1". The last entry names its section key section instead of tag_section. The favorite
        // list is non-empty, and user carries two chat objects.
        Map<String, Object> map = parse("{\"id\":7,\"title\":\"Logo design\",\"content\":\"Need a logo\","
                + "\"user_id\":3,\"expired_at\":\"2030-06-15 08:30:00\","
                + "\"user\":{\"id\":3,\"name\":\"Li\",\"logo_thumb\":\"/uploads/t.png\",\"logo\":\"/uploads/o.png\","
                + "\"user1_chat\":{\"id\":12,\"unread\":4},\"user2_chat\":{\"id\":99,\"unread\":1}},"
                + "\"relation\":["
                + "{\"id\":1,\"task_id\":7,\"tag_id\":5,\"is_service\":0,\"tag\":{\"id\":5,\"tag\":\"design\",\"tag_section\":\"D\"},\"synonym\":null},"
                + "{\"id\":2,\"task_id\":7,\"tag_id\":6,\"is_service\":1,\"tag\":{\"id\":6,\"tag\":\"printing\",\"tag_section\":\"P\"},\"synonym\":null},"
                + "{\"id\":3,\"task_id\":7,\"tag_id\":8,\"is_service\":\"1\",\"tag\":{\"id\":8,\"tag\":\"photo\",\"section\":\"P\"}}],"
                + "\"images\":[{\"id\":1,\"task_id\":7,\"url\":\"/uploads/a.jpg\",\"thumb_url\":\"/uploads/a_t.jpg\"}],"
                + "\"favorite\":[{\"favorite\":\"L\"}],\"taskfeedback\":[]}");

        Task task = new Task();
        task.initWith(map);

        assertEquals(7, task.id);
        assertEquals("Logo design", task.title);
        assertEquals("Li", task.userName);
        assertEquals("/uploads/t.png", task.userLogo);
        assertEquals(new GregorianCalendar(2030, Calendar.JUNE, 15, 8, 30, 0).getTime(), task.expiredAt);

        // Only the entry with is_service 0 becomes a request tag. Both 1 and "1" land in
        // serviceTags, and the third entry's section still reads P under the other key.
        assertEquals(1, task.requestTags.size());
        assertEquals("design", task.requestTags.get(0).tag.tag);
        assertEquals("D", task.requestTags.get(0).tag.section);
        assertEquals(2, task.serviceTags.size());
        assertEquals("printing", task.serviceTags.get(0).tag.tag);
        assertEquals("P", task.serviceTags.get(1).tag.section);

        assertEquals(1, task.taskImages.size());
        assertEquals("/uploads/a_t.jpg", task.taskImages.get(0).thumbUrl);
        // A non-empty favorite list is read as true.
        assertTrue(task.favorite);
        // user1_chat wins over user2_chat
        assertEquals(12, task.chatRoomId);
        assertEquals(4, task.unread);

        // A task without its nested user still parses, with a blank chat room.
        task.initWith(parse("{\"id\":8,\"title\":\"Bare\"}"));
        assertEquals("Bare", task.title);
        assertEquals(0, task.chatRoomId);
    }

    @Test
    public void userFromServerMap() throws Exception {
        // Flags arrive as numbers and profile_added as a string. The birthday is a bare date,
        // created_at is in the ISO form with a T, and wechat_id is null.
        Map<String, Object> map = parse("{\"id\":3,\"name\":\"Li\",\"phone\":\"13800000000\",\"gender\":2,"
                + "\"birthday\":\"1990-05-17\",\"logo_thumb\":\"http://img/t.png\",\"logo\":\"http://img/o.png\","
                + "\"api_token\":\"tok\",\"verified\":1,\"active\":0,\"type\":1,\"profile_added\":\"1\","
                + "\"is_blocked\":0,\"wechat_id\":null,\"created_at\":\"2024-01-02T03:04:05\"}");

        User user = new User();
        user.initWith(map);

        assertEquals(3, user.id);
        assertEquals(2, user.gender);
        assertEquals(new GregorianCalendar(1990, Calendar.MAY, 17).getTime(), user.birthday);
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5).getTime(), user.createdAt);
        // logo_thumb fills logo, and the server's logo key fills logoOrg.
        assertEquals("http://img/t.png", user.logo);
        assertEquals("http://img/o.png", user.logoOrg);
        assertEquals("tok", user.apiToken);
        // verified 1 and active 0 become booleans, type 1 maps to UserType.COMPANY, the string "1"
        // becomes the int 1, and a null wechat_id becomes an empty string.
        assertTrue(user.verified);
        assertFalse(user.active);
        assertEquals(UserType.COMPANY, user.userType);
        assertEquals(1, user.profileAdded);
        assertEquals("", user.wechatId);
    }

    @Test
    public void queryStringAsApiManagerSendsIt() throws Exception {
        // What TaskCreateFragment posts, plus the two keys APIManager.doHttpAction adds.
        Map<String, Object> request = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, which the expected string relies on, since pairs
        // are joined in the map's iteration order.
        request.put("title", "Logo & 设计");
        request.put("request_tags", new ArrayList<>(Arrays.asList("design", "印刷")));
        request.put("images", new ArrayList<String>());
        request.put("note", null);
        request.put("user_id", 3);
        request.put("app_version", Config.APP_VERSION);

        // Values are form-encoded in UTF-8, with a space as + and & as %26. A list becomes one
        // key[] pair per item, an empty list leaves no pair at all, and a null value gives an
        // empty value, as in note=.
        assertEquals("title=Logo+%26+%E8%AE%BE%E8%AE%A1&request_tags[]=design&request_tags[]=%E5%8D%B0%E5%88%B7"
                + "&note=&user_id=3&app_version=1.0.03", Utils.mapToQueryString(request));
        // An empty map gives an empty string, with no separator.
        assertEquals("", Utils.mapToQueryString(new HashMap<String, Object>()));
    }

    @Test
    public void datesRoundTripAndExpiry() {
        Date date = new GregorianCalendar(2031, Calendar.FEBRUARY, 3, 14, 5, 6).getTime();
        // Formatting yields the date and time joined by T, as in 2031-02-03T14:05:06 for the date
        // above.
        String iso = Utils.isoDateFormat(date);

        assertEquals("2031-02-03T14:05:06", iso);
        assertEquals(date, Utils.parseDate(iso));
        // parseDate reads both the T form and the space-separated form back to the same instant,
        // and for null it still returns a date.
        assertEquals(date, Utils.parseDate("2031-02-03 14:05:06"));
        assertNotNull(Utils.parseDate(null));

        long now = System.currentTimeMillis();
        // expires counts days until a date: 90 days ahead gives 90, two hours ahead already counts
        // as 1, and a day in the past gives zero or less.
        assertEquals(90, Utils.expires(new Date(now + 90 * DAY)));
        assertEquals(1, Utils.expires(new Date(now + 2 * 60 * 60 * 1000)));
        assertTrue(Utils.expires(new Date(now - DAY)) <= 0);
    }

    @Test
    public void wechatPrepayReplyReadLikePurchase() throws Exception {
        // Each value in the success reply is wrapped in CDATA, and the parsed object must give
        // back the plain text of return_code and prepay_id.
        String success = "<xml><return_code><![CDATA[SUCCESS]]></return_code>\n"
                + "<return_msg><![CDATA[OK]]></return_msg>\n<appid><![CDATA[wx0]]></appid>\n"
                + "<prepay_id><![CDATA[wx2017033010242291fcfe0db70013231072]]></prepay_id>\n"
                + "<trade_type><![CDATA[APP]]></trade_type>\n</xml>";
        JSONObject xml = prepayXml(success);
        assertEquals("SUCCESS", xml.getString("return_code"));
        assertEquals("wx2017033010242291fcfe0db70013231072", xml.getString("prepay_id"));

        // A failure reply keeps its non-ASCII return_msg intact through the conversion.
        xml = prepayXml("<xml><return_code><![CDATA[FAIL]]></return_code>"
                + "<return_msg><![CDATA[签名错误]]></return_msg></xml>");
        assertEquals("FAIL", xml.getString("return_code"));
        assertEquals("签名错误", xml.getString("return_msg"));
    }

    @Test
    public void jsonBodyOfA201ReplyReachesSuccessForGetAndPost() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler echoes the request method in a JSON body and answers with status 201.
            // That way the test can tell which call reached the callback, and that a 201 is taken
            // as success.
            byte[] body = ("{\"result\":true,\"method\":\"" + exchange.getRequestMethod() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            for (String method : new String[] {"GET", "POST"}) {
                // A fresh list and APIManager for each method keep the GET and POST replies apart.
                List<Object> replies = new ArrayList<>();
                APIManager api = new APIManager();
                api.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> result) {
                        replies.add(result.get("method"));
                    }

                    @Override
                    public void failed(int status, Map<String, Object> result) {
                        // A failure records the status code instead, so a 201 taken as failure
                        // would leave 201 in the list and fail the comparison.
                        replies.add(status);
                    }
                });
                api.doRawHttpAction("http://127.0.0.1:" + server.getAddress().getPort() + "/created", method, new HashMap<>());
                // waitFor polls until the callback has recorded something, and the list must then
                // hold exactly the method name.
                AppTestBase.waitFor("the reply", () -> !replies.isEmpty());
                assertEquals(List.of(method), replies);
            }
        } finally {
            // Stopping with no delay inside finally shuts the server down even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /** The /subscription/purchase reply's XML, taken out and converted as MainActivity.purchase does. */
    @SuppressWarnings("rawtypes")
    private static JSONObject prepayXml(String wechatXml) throws Exception {
        // Builds a reply whose prepay_id holds an original array with the XML string, the nesting
        // the purchase reply is read with.
        JSONObject reply = new JSONObject().put("result", true)
                .put("prepay_id", new JSONObject().put("original", new JSONArray().put(wechatXml)));
        Map<String, Object> resp = Utils.toMap(reply);

        // After toMap the nested object is a Map and the array an ArrayList, so the raw casts pull
        // out the XML string at index 0.
        Map tmp = (Map) resp.get("prepay_id");
        String wxoriginal = (String) ((ArrayList) tmp.get("original")).get(0);
        // XmlToJson nests the document under its root element's name, so the children of xml come
        // back as one JSONObject keyed by tag.
        return new XmlToJson.Builder(wxoriginal).build().toJson().getJSONObject("xml");
    }
}
