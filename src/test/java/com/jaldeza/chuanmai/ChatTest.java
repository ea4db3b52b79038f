/*
 * Runs two-user chat through ChatUserFragment, ChatActivity and the socket relay at
 * Config.WS_HOST, with the server's store as the record of rooms, messages, unread counts and
 * uploaded files. The app's side is a signed-in user; the other side is either a Partner socket
 * client that sends through the relay, or messages written straight into the store by seed. opened
 * waits until the history has loaded and the activity's socket is connected, so each test acts
 * only on a settled screen. Tests check the screen's rows and the store or server replies, then
 * press back so the activity closes its socket.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.base.WebSocket;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatAdapter;
import com.jaldeza.chuanmai.main.home.chat.ChatUserFragment;
import com.jaldeza.chuanmai.model.Chat;
import com.jaldeza.chuanmai.util.Utils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import server.Store;

/** Two users chat through ChatActivity and the relay at Config.WS_HOST. */
public class ChatTest extends AppTestBase {

    @Test
    public void chatTabListsPartnersWithLastMessageAndUnreadAndOpensTheChat() throws Exception {
        // Bea sends a text (type T), Cal afterwards an image whose message is a file path (type
        // I).
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        Store.User cal = store.addUser("Cal");
        Partner b = new Partner(bea);
        Partner c = new Partner(cal);
        b.say(me, "Hello Ann", "T");
        c.say(me, "/files/pic_thumb.png", "I");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_chat).performClick();
        // The tab switch and the partner list load asynchronously, so this waits for both the
        // fragment and its two rows.
        waitFor("the chat list", () -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChatUserFragment
                && list(main.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getAdapter().getItemCount() == 2);
        RecyclerView list = list(main.getFragmentManager().findFragmentById(R.id.fragment_container).getView());

        // Cal's message came last, so his row is first; an image shows as the image_sent text
        // after his name.
        assertEquals("Cal: " + main.getString(R.string.image_sent), text(row(list, 0), R.id.txt_content));
        View bRow = row(list, 1);
        assertEquals("Bea", text(bRow, R.id.txt_user));
        assertEquals("Bea: Hello Ann", text(bRow, R.id.txt_content));
        Date sent = lastFrom(bea).createdAt;
        assertEquals(Utils.dateFormat(sent, "yyyy/MM/dd HH:mm"), text(bRow, R.id.txt_time));
        // Ann has not opened the chat, so Bea's one message counts as unread.
        assertEquals("1", text(bRow, R.id.txt_unread));
        assertEquals(View.VISIBLE, bRow.findViewById(R.id.txt_unread).getVisibility());

        bRow.performClick();
        waitFor("the chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The chat is opened for the partner through the User extra holding Bea's id.
        assertEquals(bea.id, intent.getIntExtra("User", 0));
        // Closing the partners' sockets keeps them from lingering into later tests that share the
        // relay.
        b.close();
        c.close();
    }

    @Test
    public void openingAChatShowsHistoryNewestLastUnderDateHeadersAndConnects() throws Exception {
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        // first and second fall on the same day and third on today, so headers show on rows 0 and
        // 2 and not on row 1.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        seed(bea, me, "first", twoDaysAgo);
        seed(me, bea, "second", twoDaysAgo + 1);
        seed(bea, me, "third", System.currentTimeMillis());

        ChatActivity chat = opened(bea.id);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("first", text(row(list, 0), R.id.txt_left));
        assertEquals(Utils.dateFormat(new Date(twoDaysAgo), "yyyy/MM/dd"), text(row(list, 0), R.id.txt_date));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.txt_date).getVisibility());
        assertEquals("second", text(row(list, 1), R.id.txt_right));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.txt_date).getVisibility());
        assertEquals("third", text(row(list, 2), R.id.txt_left));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.txt_date).getVisibility());
        // The socket connects with Ann's own id as its query, as Partner does for Bea.
        assertEquals("id=" + me.id, socket(chat).getURI().getQuery());
        chat.findViewById(R.id.img_back).performClick();

        // more than a page: the newest page first, a pull puts the older messages before it, and
        // a pull with nothing older left only stops the spinner
        Store.User dan = store.addUser("Dan");
        // PAGE+3 messages; the first load shows the newest PAGE, which start at m4.
        for (int i = 1; i <= Config.PAGE + 3; i++) {
            seed(dan, me, "m" + i, twoDaysAgo + i);
        }
        ChatActivity paged = opened(dan.id);
        RecyclerView rows = paged.findViewById(R.id.recycler_view);
        SwipeRefreshLayout refresh = paged.findViewById(R.id.layout_refresh);
        assertEquals("m4", messages(rows).get(0));
        // The first pull adds m1 to m3 in front; the second finds nothing older and must leave the
        // same list.
        for (int pull = 1; pull <= 2; pull++) {
            // A reply still on its way would reach the pull's callback, so earlier requests must
            // finish first.
            waitForReplies();
            swipe(rows, 3000);
            // Starts the refresh the pull asked for, as no frame is drawn under Robolectric.
            spinnerSettled(refresh);
            waitFor("pull " + pull + " to end", () -> !refresh.isRefreshing());
            assertEquals(Config.PAGE + 3, messages(rows).size());
            assertEquals("m1", messages(rows).get(0));
            assertEquals("m" + (Config.PAGE + 3), messages(rows).get(Config.PAGE + 2));
        }
        paged.findViewById(R.id.img_back).performClick();

        // The id is expected to match no user: the screen shows a user_not_exist toast and no
        // rows.
        ChatActivity unknown = open(987654);
        waitFor("user_not_exist", () -> unknown.getString(R.string.user_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) unknown.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        unknown.findViewById(R.id.img_back).performClick();
    }

    @Test
    public void textGoesThroughTheRelayToBothSidesAndCountsUnreadUntilRead() throws Exception {
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        Partner partner = new Partner(bea);
        ChatActivity chat = opened(bea.id);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        EditText box = chat.findViewById(R.id.edit_chat);

        // A blank message is not sent; the box is still cleared.
        box.setText("   ");
        chat.findViewById(R.id.img_send).performClick();
        assertEquals("", box.getText().toString());

        box.setText("Hello Bea");
        chat.findViewById(R.id.img_send).performClick();
        // Ann's own message is listed only once the relay echoes it back.
        waitFor("my message back from the relay", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Hello Bea", text(row(list, 0), R.id.txt_right));
        assertEquals("", box.getText().toString());
        // Bea receiving exactly one message also shows the blank one never went out.
        waitFor("Bea's copy", () -> partner.got.size() == 1);
        assertTrue(partner.got.get(0).contains("Hello Bea"));

        partner.say(me, "Hi Ann", "T");
        waitFor("Bea's reply", () -> list.getAdapter().getItemCount() >= 2);
        // Exactly two rows: Bea's reply is not listed twice.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Hi Ann", text(row(list, 1), R.id.txt_left));
        Store.Room room = store.room(me.id, bea.id);
        // With the chat open, Ann's unread count drops to zero, while Bea's stays at one for Ann's
        // unread message.
        waitFor("Ann to read it", () -> unread(room, me) == 0);
        assertEquals(1, unread(room, bea));
        chat.findViewById(R.id.img_back).performClick();
        partner.close();
    }

    @Test
    public void libraryAndCameraImagesAreUploadedSentAsThumbnailsAndOpenInFull() throws Exception {
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = opened(bea.id);
        // A 400 by 300 PNG stands in for a gallery photo; the picker's result points at its file.
        File png = new File(chat.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);

        chat.findViewById(R.id.img_library).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        RecyclerView list = chat.findViewById(R.id.recycler_view);
        waitFor("the image message", () -> list.getAdapter().getItemCount() == 1);
        // The image message stores a /files/ path whose file name is a key of the uploaded files.
        Store.Chat sent = lastFrom(me);
        assertEquals("I", sent.type);
        assertTrue(store.files.containsKey(sent.details.substring("/files/".length())));
        ImageView thumb = row(list, 0).findViewById(R.id.img_content_right);
        // The row shows a thumbnail 200 wide, while the full view below shows the whole 400.
        waitFor("the thumbnail", () -> width(thumb) == 200);

        thumb.performClick();
        UrlLoaderActivity full = next(chat, UrlLoaderActivity.class);
        // The full view gets the host joined to the message's stored path.
        assertEquals(Config.HOST + sent.details, full.getIntent().getStringExtra("URL"));
        ImageView image = full.findViewById(R.id.img_content);
        waitFor("the full image", () -> width(image) == 400);

        int uploads = store.files.size();
        chat.findViewById(R.id.img_camera).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A camera result carries its bitmap in the data extra, which is expected to start an
        // upload.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
        waitFor("the photo's upload", () -> store.files.size() > uploads);
        // Lets the photo's send finish before back is pressed.
        waitForReplies();
        chat.findViewById(R.id.img_back).performClick();
    }

    @Test
    public void deletingAMessageAndClearingTheChatAskFirst() throws Exception {
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        Store.Chat one = seed(bea, me, "one", System.currentTimeMillis() - 1000);
        seed(me, bea, "two", System.currentTimeMillis());
        ChatActivity chat = opened(bea.id);
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());

        // Cal's message is added after the chat opened, to show clearing this chat leaves other
        // chats alone.
        Store.User cal = store.addUser("Cal");
        seed(cal, me, "hi from Cal", System.currentTimeMillis() - 2000);

        // Row 0 is Bea's message, shown on the left, so its left delete icon is used.
        row(list, 0).findViewById(R.id.img_delete_left).performClick();
        confirm(chat, R.string.want_delete_chat);
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("two", text(row(list, 0), R.id.txt_right));
        assertNull(store.chat(one.id));

        chat.findViewById(R.id.img_clear).performClick();
        confirm(chat, R.string.want_clear_chat);
        waitFor("the list to empty", () -> list.getAdapter().getItemCount() == 0);
        List<?> history = (List<?>) call("GET", "/chat/history", "id=" + bea.id, me.apiToken).get("list");
        assertEquals(0, history.size());
        // only this chat, and only for me: Bea keeps it, and the chat with Cal and its row stay
        assertEquals(1, ((List<?>) call("GET", "/chat/history", "id=" + me.id, bea.apiToken).get("list")).size());
        assertEquals(1, ((List<?>) call("GET", "/chat/history", "id=" + cal.id, me.apiToken).get("list")).size());
        // Ann's partner list keeps only Cal, showing his message.
        List<?> partners = (List<?>) call("GET", "/chat/users", "", me.apiToken).get("users");
        assertEquals(1, partners.size());
        assertEquals("hi from Cal", ((java.util.Map<?, ?>) partners.get(0)).get("message"));
        chat.findViewById(R.id.img_back).performClick();
    }

    @Test
    public void lostSocketIsReconnectedButLeavingTheChatClosesItForGood() throws Exception {
        Store.User me = signIn("Ann");
        Store.User bea = store.addUser("Bea");
        ChatActivity chat = opened(bea.id);
        WebSocket socket = socket(chat);

        // An abnormal close stands for a lost network, which should lead to a retry, not an end.
        socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "network lost");
        // The handler's 2004 message is the queued retry; the socket is down until it runs.
        waitFor("the retry to be scheduled", () -> chat.parentHandler.hasMessages(2004));
        assertFalse(socket.connected);
        // Moving the clock 10 seconds lets the queued retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the reconnect", () -> socket.connected);
        // A message from a partner connected after the retry shows the new connection receives.
        Partner partner = new Partner(bea);
        partner.say(me, "still there?", "T");
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        waitFor("a message on the new connection", () -> list.getAdapter().getItemCount() == 1);

        chat.findViewById(R.id.img_back).performClick();
        waitFor("the close", () -> !socket.connected);
        // Thirty more seconds with no retry queued and the socket still closed show leaving the
        // chat ends it for good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(chat.parentHandler.hasMessages(2004));
        assertFalse(socket.connected);
        assertTrue(chat.isFinishing());
        partner.close();
    }

    /** The partner's side: a plain socket client signed in as user, keeping what the relay pushes. */
    private static class Partner extends WebSocketClient {
        /**
         * onMessage runs on the client's own thread while the test reads on the main thread, hence
         * a thread-safe list.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        Partner(Store.User user) throws Exception {
            super(new URI(Config.WS_HOST + "?id=" + user.id));
            // Blocks up to 5 seconds for the handshake; a failed connection fails the test.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        /** Sends as the app does and waits until the relay has stored it and echoed it back. */
        void say(Store.User to, String message, String type) {
            // The relay echoes each sent message to its sender, so growth of got marks it stored.
            int before = got.size();
            // message and type go into the JSON text unescaped, so they must hold no quotes or
            // backslashes.
            send("{\"socket_type\":\"chat\",\"receiver\":" + to.id + ",\"message\":\"" + message
                    + "\",\"details\":\"\",\"type\":\"" + type + "\"}");
            waitFor("the relay", () -> got.size() > before);
        }

        @Override
        public void onMessage(String message) {
            got.add(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /**
     * Writes a message straight into the store, skipping the relay; roomOrCreate gives the pair's
     * room, the same one either way round.
     */
    private static Store.Chat seed(Store.User from, Store.User to, String message, long at) {
        Store.Chat chat = new Store.Chat();
        chat.id = store.nextId("chat");
        chat.roomId = store.roomOrCreate(from.id, to.id).id;
        chat.sender = from.id;
        chat.receiver = to.id;
        chat.message = message;
        chat.createdAt = new Date(at);
        store.chats.add(chat);
        return chat;
    }

    /**
     * Later entries replace earlier ones, giving the sender's last message in store order, or null
     * if none.
     */
    private static Store.Chat lastFrom(Store.User sender) {
        Store.Chat last = null;
        for (Store.Chat chat : store.chats) {
            if (chat.sender == sender.id) last = chat;
        }
        return last;
    }

    /**
     * Only builds the activity; nothing here waits for its history or socket.
     */
    private static ChatActivity open(int partnerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("User", partnerId);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** A chat with its history shown and its socket connected. */
    private static ChatActivity opened(int partnerId) {
        ChatActivity chat = open(partnerId);
        waitFor("the history", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                chat.findViewById(R.id.layout_refresh)).isRefreshing());
        waitFor("the socket", () -> socket(chat).connected);
        return chat;
    }

    private static WebSocket socket(ChatActivity chat) {
        try {
            // The activity keeps its socket in a private field, read by reflection.
            Field field = ChatActivity.class.getDeclaredField("socket");
            field.setAccessible(true);
            return (WebSocket) field.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idling first lets the dialog appear; its message must match before the positive button is
     * pressed.
     */
    private static void confirm(Activity activity, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static int unread(Store.Room room, Store.User user) {
        // A room holds one unread count for each of its two users, picked by which slot the user
        // fills.
        return (room.user1 == user.id) ? room.user1Unread : room.user2Unread;
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.recycler_view);
    }

    /** The row at position, laid out as on a phone screen. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at a phone's size makes the list create view holders, so the
        // row at position is found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> messages(RecyclerView list) {
        List<String> messages = new java.util.ArrayList<>();
        for (Chat chat : ((ChatAdapter) list.getAdapter()).filteredList) {
            messages.add(chat.message);
        }
        return messages;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int width(ImageView view) {
        // 0 until a bitmap has been decoded and set on the view.
        return (view.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }
}
