package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.HistoryManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.BackendServer;
import server.Store;

/**
 * Job tests run the app against the backend's replacement, started in-process once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static BackendServer server;
    protected static Store store;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BackendServer.start();
            store = BackendServer.store();
        }
    }

    /** The app's singletons outlive Robolectric's per-test application: each test starts anew. */
    @Before
    public void freshSession() throws Exception {
        for (Class<?> type : new Class<?>[] {UserSettings.class, APIManager.class, HistoryManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper, where the app's HTTP and socket replies land, until done holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until none of the app's HTTP requests is under way and their replies are handled: the
     * app's APIManager hands every reply to the callback set last, so a reply still on its way would
     * reach the next action's callback.
     */
    protected static void waitForReplies() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the replies", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn from the view's middle by dy pixels, slowly enough not to fling. */
    protected static void swipe(View target, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Swipes to the list's bottom and once more there while the server holds the page's reply back,
     * then waits for the replies: a list asks for that page once.
     */
    protected static void swipeAtBottomBeforeReply(RecyclerView rows) {
        synchronized (store) {
            while (rows.canScrollVertically(1)) {
                swipe(rows, -3000);
            }
            swipe(rows, -3000);
        }
        waitForReplies();
    }

    /**
     * The pull leaves the spinner animating into place; the refresh starts when that animation
     * ends, which the spinner hears from its view's draw pass. Robolectric draws no frames, so the
     * spinner's view is told here, as its draw pass would.
     */
    protected static void spinnerSettled(ViewGroup refresh) throws Exception {
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (!(refresh.getChildAt(i) instanceof RecyclerView)) ended.invoke(refresh.getChildAt(i));
        }
    }

    /** Waits for the activity that from starts next, checks its class and brings it up. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** MainActivity as sign-in opens it, once its first task list has loaded. */
    protected static com.jaldeza.chuanmai.main.home.MainActivity openMain() {
        com.jaldeza.chuanmai.main.home.MainActivity main =
                Robolectric.buildActivity(com.jaldeza.chuanmai.main.home.MainActivity.class).setup().get();
        waitFor("the first task list", () -> {
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout list = main.findViewById(R.id.layout_refresh);
            return list != null && !list.isRefreshing();
        });
        return main;
    }

    /** The fragment MainActivity shows, once it is of the given class and has its view. */
    protected static <T extends android.app.Fragment> T shown(Activity main, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            android.app.Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragment_container);
            return type.isInstance(shown) && shown.getView() != null;
        });
        return type.cast(main.getFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** The titles a task list screen shows, once its loading has ended. */
    protected static java.util.List<String> listed(android.app.Fragment screen) {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = screen.getView().findViewById(R.id.layout_refresh);
        waitFor("the list", () -> !refresh.isRefreshing());
        androidx.recyclerview.widget.RecyclerView rows = screen.getView().findViewById(R.id.recycler_view);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Object task : ((com.jaldeza.chuanmai.base.BaseAdapter<?>) rows.getAdapter()).filteredList) {
            titles.add(((com.jaldeza.chuanmai.model.Task) task).title);
        }
        return titles;
    }

    /** The row view a list screen shows at position, once laid out. */
    protected static android.view.View rowOf(android.app.Fragment screen, int position) {
        androidx.recyclerview.widget.RecyclerView rows = screen.getView().findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an entry of the menu popup that is open. */
    protected static void choose(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(content));
        while (!(views.peek() instanceof android.widget.ListView)) {
            android.view.View view = views.pop();
            for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                views.add(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        ((android.widget.ListView) views.peek()).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call to the server replacement as the app makes it; the reply as the app reads it. */
    protected static Map<String, Object> call(String method, String path, String query, String token) throws Exception {
        URL url = new URL(Config.API_ENDPOINT + path + (method.equals("GET") ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return Utils.toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    /** A new user with a finished profile, signed in as the app signs in: user, token and expiry set. */
    protected static Store.User signIn(String name) throws Exception {
        Store.User user = store.addUser(name);
        user.profileAdded = 1;
        Map<String, Object> reply = call("GET", "/user/info", "user=" + user.id, user.apiToken);
        UserSettings settings = UserSettings.instance();
        settings.user.initWith(Utils.parseMap(reply.get("user")));
        assertNotNull(settings.user.apiToken);
        settings.apiToken = settings.user.apiToken;
        settings.subscriptionExpired = user.expire;
        settings.weChatInstalled = false;
        return user;
    }
}
