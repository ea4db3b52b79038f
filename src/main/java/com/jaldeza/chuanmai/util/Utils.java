package com.jaldeza.chuanmai.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.model.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers: loose parsing of server values, dates, request encoding, prefs, images and the
 * app's standard dialogs.
 */
public class Utils {
    /** Server date formats, longest first: a shorter pattern would also match a longer text's start. */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };
    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    /** The last url asked for each ImageView (main thread only), so a recycled row keeps its newest image. */
    private static final Map<ImageView, String> imageRequests = new WeakHashMap<>();

    // ---- values read from server maps

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Numbers, numeric strings ("5", "5.0") and booleans (1/0); anything else is 0.
     */
    public static int parseInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static double parseDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Never null: null and JSON null give "".
     */
    public static String parseString(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return value.toString();
    }

    /**
     * true, "true", 1 and "1" are true.
     */
    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.equalsIgnoreCase("true") || parseInt(text) != 0;
        }
        return false;
    }

    /**
     * A 0/1 column as a boolean.
     */
    public static boolean parseBit(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        return parseInt(value) != 0;
    }

    /**
     * The map itself, or null when the value is not a map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMap(Object value) {
        if (value instanceof Map) return (Map<String, Object>) value;
        return null;
    }

    /**
     * The list itself, or an empty list when the value is not a list. Never null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ArrayList parseList(Object value) {
        if (value instanceof ArrayList) return (ArrayList) value;
        if (value instanceof List) return new ArrayList((List) value);
        return new ArrayList();
    }

    /**
     * One Task per map in the list; other entries are skipped.
     */
    public static ArrayList<Task> parseTaskList(List<?> list) {
        ArrayList<Task> tasks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = parseMap(list.get(i));
            if (map == null) continue;

            Task task = new Task();
            task.initWith(map);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * JSON objects become maps and arrays become ArrayLists, all the way down; JSON null becomes
     * null.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.opt(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    // ---- dates

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd" (local time). Never
     * null: a missing or unreadable value gives the current time, as the models' defaults do.
     */
    public static Date parseDate(Object value) {
        if (value instanceof Date) return (Date) value;

        String text = parseString(value).trim();
        for (String pattern : DATE_PATTERNS) {
            Date date = parseWith(text, pattern);
            if (date != null) return date;
        }
        return new Date();
    }

    /**
     * Never null: an unreadable text gives the current time.
     */
    public static Date parseDate(String text, String pattern) {
        Date date = parseWith(text, pattern);
        return (date != null) ? date : new Date();
    }

    private static Date parseWith(String text, String pattern) {
        if (isEmpty(text)) return null;

        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format.parse(text, new ParsePosition(0));
    }

    public static String dateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * "yyyy-MM-dd'T'HH:mm:ss" in local time, the form dates are sent in.
     */
    public static String isoDateFormat(Date date) {
        return new SimpleDateFormat(ISO_DATE_PATTERN, Locale.US).format(date);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Days left until date, counting a started day as a whole one: a date 90 days ahead gives 90,
     * one 2 hours ahead gives 1, a past date gives 0 or less.
     */
    public static int expires(Date date) {
        long left = date.getTime() - System.currentTimeMillis();
        return (int) Math.ceil(left / (double) DAY_MILLIS);
    }

    /**
     * Age in whole years of someone born on date.
     */
    public static int ageInYears(Date date) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();

        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    // ---- text

    /**
     * Grouped digits, e.g. 12345 gives "12,345".
     */
    public static String numberFormat(int number) {
        return NumberFormat.getIntegerInstance().format(number);
    }

    /**
     * Texts longer than max are cut to max characters and get the suffix.
     */
    public static String limitedText(String text, int max, String suffix) {
        if (text.length() <= max) return text;
        return text.substring(0, max) + suffix;
    }

    /**
     * "key=value&…" URL-encoded as UTF-8. A List value is sent as one "key[]=item" per item, a
     * null value as "key=". A null or empty map gives "".
     */
    public static String mapToQueryString(Map<String, Object> map) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (map == null) return "";

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = URLEncoder.encode(entry.getKey(), "UTF-8");
            Object value = entry.getValue();
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    appendParam(builder, key + "[]", item);
                }
            } else {
                appendParam(builder, key, value);
            }
        }
        return builder.toString();
    }

    private static void appendParam(StringBuilder builder, String encodedKey, Object value) throws UnsupportedEncodingException {
        if (builder.length() > 0) builder.append('&');
        builder.append(encodedKey).append('=');
        if (value != null) {
            builder.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
    }

    /**
     * 32 lower-case hex digits.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static String nonceString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    /**
     * A nickname such as "user482913".
     */
    public static String generateRandomName() {
        return String.format(Locale.US, "user%06d", random.nextInt(1000000));
    }

    // ---- device

    /**
     * The IMEI where the platform still gives it (before Android 10, with READ_PHONE_STATE),
     * otherwise ANDROID_ID. Never null and never throws.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        String id = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) id = manager.getDeviceId();
            }
            if (isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            Log.e("Utils", "getIMEI: " + e.getMessage());
        }
        return (id != null) ? id : "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // ---- prefs (the app's default preference file, the same from any context)

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Never null: a missing key gives "".
     */
    public static String loadFromPref(Context context, String key) {
        String value = preferences(context).getString(key, "");
        return (value != null) ? value : "";
    }

    public static void saveToPref(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Stored as a JSON object string.
     */
    public static void saveMapToPref(Context context, String key, Map<String, Object> map) {
        saveToPref(context, key, new JSONObject(map).toString());
    }

    // ---- images

    /**
     * Shows the placeholder, then, for a non-empty url, downloads the image (relative: from
     * Config.HOST + url) and shows it. The placeholder stays on any failure.
     */
    public static void loadImageTo(final ImageView imageView, String url, int placeholderRes, boolean relative) {
        imageView.setImageResource(placeholderRes);
        if (isEmpty(url)) {
            imageRequests.remove(imageView);
            return;
        }

        final String fullUrl = relative ? Config.HOST + url : url;
        imageRequests.put(imageView, fullUrl);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        imageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = downloadBitmap(fullUrl);
                if (bitmap == null) return;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A row rebound meanwhile has asked for another image: drop this one.
                        if (fullUrl.equals(imageRequests.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();

            byte[] bytes = out.toByteArray();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.e("Utils", "loadImageTo " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // ---- dialogs

    /**
     * A message with an OK button.
     */
    public static void showAlert(Context context, int msgRes) {
        new AlertDialog.Builder(context)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * OK / Cancel. The callback runs only on OK, with true.
     */
    public static void showConfirm(Context context, int msgRes, final ActionCallback callback) {
        confirmBuilder(context, msgRes, callback)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A message with an OK button that calls back with true.
     */
    public static void showConfirmWithBtnPositive(Context context, int msgRes, final ActionCallback callback) {
        confirmBuilder(context, msgRes, callback).show();
    }

    private static AlertDialog.Builder confirmBuilder(Context context, int msgRes, final ActionCallback callback) {
        return new AlertDialog.Builder(context)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.done(true, new HashMap<String, Object>());
                    }
                });
    }

    /**
     * A one-line text box. OK calls back with true and the text under "input"; Cancel, or OK on an
     * empty box, with false (nothing to send).
     */
    public static void showInput(Activity activity, String title, ActionCallback callback) {
        showInputDialog(activity, title, false, callback);
    }

    /**
     * Like showInput, with a multi-line box for longer texts such as a report reason.
     */
    public static void showCustomInput(Activity activity, String title, ActionCallback callback) {
        showInputDialog(activity, title, true, callback);
    }

    private static void showInputDialog(Activity activity, String title, boolean multiLine, final ActionCallback callback) {
        final EditText editText = new EditText(activity);
        if (multiLine) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(3);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSingleLine(true);
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("input", editText.getText().toString());
                        callback.done(editText.getText().length() > 0, result);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.done(false, new HashMap<String, Object>());
                    }
                })
                .show();
    }

    // ---- subscription

    /**
     * True only while the purchased subscription's expiry lies in the future.
     */
    public static boolean isSubscribed() {
        Date expired = UserSettings.instance().subscriptionExpired;
        return expired != null && expired.after(new Date());
    }
}
