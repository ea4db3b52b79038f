/*
 * Runs a one-to-one chat screen: history pages come over HTTP, new messages go out and come in
 * over a WebSocket, and images are uploaded before being sent as chat rows. UI events funnel
 * through parentHandler. Its codes are shared with ChatAdapter (1 opens an image, 2 asks to
 * delete) and used by the activity itself (3 drops a row, 2004 reconnects), while 2002 and 2003
 * carry socket events. loadChats fills room and user from the server, and sendChat, updateUnread
 * and clearChats use those fields. Picked or captured images flow from onActivityResult to
 * uploadImage to sendChat.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.WebSocket;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.ChatType;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.model.Chat;
import com.jaldeza.chuanmai.model.ChatRoom;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.FileUtils;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    private RecyclerView listView;
    private ChatAdapter adapter;
    /**
     * Created in initWebSocket; connected, sendMessage, reconnect and close are all called on this
     * one instance.
     */
    private WebSocket socket;
    private SwipeRefreshLayout layoutRefresh;

    /**
     * Paging offset from the last history response; a pull refresh sends it back to fetch the next
     * older page, while a first load always sends 0.
     */
    private int from = 0;
    /**
     * The other party in the chat, filled from the history response; its id is the receiver in
     * sendChat and is compared in updateUnread.
     */
    private User user = new User();
    /**
     * Filled from the history response; its id addresses sends, unread updates and clears.
     */
    private ChatRoom room = new ChatRoom();

    private EditText editChat;
    private LinearLayout chatLayout;
    /**
     * Set false once a response reports fewer than Config.PAGE rows; after that loadChats only
     * stops the refresh spinner.
     */
    private boolean loadMore = true;

    /**
     * Full-size URL from the last successful upload, sent as the details of an image chat.
     */
    private String imgURL = "";
    /**
     * Camera thumbnail from the last capture; when non-null it takes priority over bmpPath in
     * uploadImage, and it is recycled before being replaced.
     */
    private Bitmap bitmap;

    /**
     * File path of the picked gallery image, used by uploadImage when bitmap is null.
     */
    private String bmpPath = "";

    @SuppressLint("HandlerLeak")
    public Handler parentHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Code 1 comes from ChatAdapter when an image is tapped; obj is that chat's details,
            // which is joined straight after Config.HOST with no separator added.
            if (msg.what == 1) {
                String url = (String) msg.obj;
                String wholeUrl = String.format("%s%s", Config.HOST, url);
                Intent intent = new Intent(ChatActivity.this, UrlLoaderActivity.class);
                intent.putExtra("URL", wholeUrl);
                startActivity(intent);

            } else if (msg.what == 2) {
                // The row is not removed here; deleteChat removes it only after the server
                // confirms, by posting code 3.
                final Chat chat = (Chat) msg.obj;
                Utils.showConfirm(ChatActivity.this, R.string.want_delete_chat, new ActionCallback() {
                    @Override
                    public void done(boolean result, Map<String, Object> map) {
                        if (result) {
                            deleteChat(chat);
                        }
                    }
                });

            } else if (msg.what == 3) {
                Chat chat = (Chat) msg.obj;
                // Removal matches by id, see ChatAdapter.remove.
                adapter.remove(chat);

            } else if (msg.what == 2003) {
                // incoming socket message
                String msgNew = (String) msg.obj;
                try {
                    // Any parse failure lands in the catch below and shows a toast.
                    JSONObject jObject = new JSONObject(msgNew);
                    Map<String, Object> resultMap = Utils.toMap(jObject);
                    String socketType = Utils.parseString(resultMap.get("socket_type"));
                    // Only chat frames are shown; frames with any other socket_type are dropped
                    // without notice.
                    if ( socketType.equals("chat")) {
                        Chat chat = new Chat();
                        chat.initWith(resultMap);
                        // New rows are appended at the end, the list scrolls to the new last row,
                        // and the room's unread count is decreased on the server.
                        adapter.addChat(chat);
                        listView.scrollToPosition(adapter.itemList.size() - 1);
                        updateUnread();
                    }
                } catch (Exception e) {
                    showToast(R.string.unknown_error_chat);
                }

            } else if (msg.what == 2002) {
                // socket failed: schedule a reconnect
                parentHandler.sendEmptyMessageDelayed(2004, 10000);

            } else if (msg.what == 2004) {
                // The runnable is run directly, so reconnect executes on this handler's thread
                // rather than a new one.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        socket.reconnect();
                    }
                };
                runnable.run();

            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_chat);

        // 0 when the extra is absent; loadChats then shows a toast and loads nothing.
        int uId = getIntent().getIntExtra("User", 0);

        // The views and adapter must exist before the socket starts, because socket events go to
        // parentHandler, whose branches use adapter and listView.
        initView();
        initWebSocket();

        // true makes this a first load from offset 0 that replaces the list.
        loadChats(uId, true);
    }

    public void initView() {
        ImageView imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before close, so it is already set while the socket shuts down;
                // onBackPressed follows the same order.
                UserSettings.instance().socketForceClosed = true;
                socket.close();
                finish();
            }
        });

        listView = findViewById(R.id.recycler_view);

        // The adapter posts row taps to parentHandler instead of calling back into the activity.
        adapter = new ChatAdapter(parentHandler);
        adapter.setItems(new ArrayList<Chat>());
        listView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);

        ImageView imgCamera = findViewById(R.id.img_camera);
        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCamera();
            }
        });

        ImageView imgLibrary = findViewById(R.id.img_library);
        imgLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPhotoLibrary();
            }
        });

        ImageView imgClear = findViewById(R.id.img_clear);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirm(ChatActivity.this, R.string.want_clear_chat, new ActionCallback() {
                    @Override
                    public void done(boolean result, Map<String, Object> map) {
                        if (result) {
                            clearChats();
                        }
                    }
                });
            }
        });

        editChat = findViewById(R.id.edit_chat);
        ImageView imgSend = findViewById(R.id.img_send);
        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chat = editChat.getText().toString();
                // A message of only whitespace is not sent and the box is cleared; otherwise the
                // text is sent as typed, spaces included.
                String strWithoutSpaces = chat.replaceAll("\\s+","");
                if (strWithoutSpaces.length() == 0) {
                    editChat.setText("");
                    return;
                }

                // The text box is cleared inside sendChat only after sendMessage returns without
                // an exception.
                sendChat(chat, "", ChatType.TEXT);
            }
        });

        layoutRefresh = findViewById(R.id.layout_refresh);
        layoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh requests the older page at the stored offset.
                loadChats(user.id, false);
            }
        });

        chatLayout = findViewById(R.id.chat_layout);
    }

    /**
     * Each call adds 150 to the chat layout's stored height.
     */
    public void adjustEditTextHeight() {
        editChat.getLineHeight();
        editChat.getLineCount();
        chatLayout.getLayoutParams().height = chatLayout.getLayoutParams().height + 150;
    }

    /**
     * Fetches one page of history for user uid. init true asks for offset 0 and replaces the list;
     * false asks for the stored from offset and places the page above the current rows.
     */
    public void loadChats(final int uid, final boolean init) {
        if (uid == 0) {
            showToast(R.string.user_not_exist);
            return;
        }

        // After a short page there is nothing older to fetch, so no request is made; this check
        // applies to init calls as well.
        if (!loadMore) {
            layoutRefresh.setRefreshing(false);
            return;
        }

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> resultMap) {
                layoutRefresh.setRefreshing(false);

                Object userInfo = resultMap.get("user");
                // A null user or the string "null" both mean the user does not exist, and the rest
                // of the response, paging included, is ignored.
                if (userInfo == null || userInfo.equals("null")) {
                    showToast(R.string.user_not_exist);
                    return;
                }

                Map<String, Object> roomInfo = Utils.parseMap(resultMap.get("room"));
                room.initWith(roomInfo);
                // from and limit are read from the response, not from what was sent. Example: if
                // Config.PAGE were 20, a response limit of 12 sets loadMore false and later
                // refreshes stop at the check above.
                from = Utils.parseInt(resultMap.get("from"));
                int limitCount = Utils.parseInt(resultMap.get("limit"));
                if (limitCount < Config.PAGE) {
                    loadMore = false;
                }
                if (userInfo instanceof Map) {
                    user.initWith((Map) userInfo);
                }
                ArrayList<Map> list = Utils.parseList(resultMap.get("list"));
                ArrayList<Chat> itemList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Map item = list.get(i);
                    Chat object = new Chat();
                    object.initWith(item);
                    itemList.add(object);
                }
                // Reversing flips the server order, so the page's last row is shown at the top.
                Collections.reverse(itemList);
                // An older page goes before the rows already shown.
                if (!init) itemList.addAll(adapter.itemList);
                adapter.setItems(itemList);
                int itemCount = adapter.itemList.size();
                // Both kinds of load end at the bottom. Example: 20 rows shown plus an older page
                // of 20 gives 40 rows, and the list scrolls to index 39.
                if (itemCount > 0) listView.scrollToPosition(itemCount - 1);
            }

            @Override
            public void failed(int status, Map<String, Object> resultMap) {
                layoutRefresh.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner is shown for every request, and both callback branches turn it off.
        layoutRefresh.setRefreshing(true);
        Map<String, Object> param = new HashMap<>();
        param.put("id", uid);
        param.put("from", init ? 0 : from);
        param.put("limit", Config.PAGE);
        apiManager.doHttpAction("/chat/history", "GET", param);
    }

    /**
     * Sends one chat frame over the socket. Nothing is added to the adapter here; rows are
     * appended only in the 2003 branch of parentHandler.
     */
    public void sendChat(String message, String details, ChatType chatType) {
        // With no connection the message is dropped and the text box keeps its text.
        if (!socket.connected) {
            showToast(R.string.no_network_connection);
            return;
        }

        JSONObject jSend = new JSONObject();
        try {
            jSend.accumulate("socket_type", "chat");
            jSend.accumulate("room_id", room.id);
            jSend.accumulate("message", message);
            jSend.accumulate("details", details);
            if (chatType == ChatType.TEXT) jSend.accumulate("type", "T");
            else if (chatType == ChatType.EMOJI) jSend.accumulate("type", "E");
            else jSend.accumulate("type", "I");

            // sender, name and logo describe the signed-in user; receiver is the other party
            // loaded with the history.
            User currentUser = UserSettings.instance().currentUser();
            jSend.accumulate("sender", currentUser.id);
            jSend.accumulate("receiver", this.user.id);
            jSend.accumulate("name", currentUser.name);
            jSend.accumulate("logo", currentUser.logo);

            socket.sendMessage(jSend);
            // Clearing comes after sendMessage, so a JSON error keeps the typed text.
            editChat.setText("");
        } catch (Exception e) {
            Log.e("JSON", e.getLocalizedMessage());
            showToast(R.string.something_went_wrong);
        }
    }

    @SuppressLint("DefaultLocale")
    public void initWebSocket() {
        int uid = UserSettings.instance().currentUser().id;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                URI socketUri = null;
                try {
                    socketUri = new URI(String.format("%s?id=%d", Config.WS_HOST, uid));
                    socket = new WebSocket(socketUri, parentHandler);
                    socket.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

    /**
     * On Android 6.0 and later both storage permissions are needed; when either is missing both
     * are requested under code 101 and the picker is not opened.
     */
    private void loadPhotoLibrary() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ChatActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }

            if (ContextCompat.checkSelfPermission(ChatActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Gallery results come back to onActivityResult with request code 100.
        startActivityForResult(intent, 100);
    }

    /**
     * Checks storage first, then the camera, each time requesting and returning. The permission
     * codes here (101 storage, 100 camera) are separate from the activity result codes, where 101
     * means a capture.
     */
    private void loadCamera() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(ChatActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }

            if (ContextCompat.checkSelfPermission(ChatActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }

            if(checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED){

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }

        // With no output Uri the camera app returns only a small Bitmap in the data extra, which
        // onActivityResult reads under code 101.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 101);
    }

    /**
     * A camera Bitmap is written to image.jpg in the app's external files dir, replacing any
     * earlier file. When there is no Bitmap, the gallery path bmpPath is uploaded instead.
     */
    public void uploadImage() {
        File imgFile;
        if (bitmap != null) {

            File path = getExternalFilesDir("");
            if (path == null) {
                showToast(R.string.something_went_wrong);
                return;
            }
            String localPath = path.toString();
            imgFile = new File(localPath, "image.jpg");
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(imgFile);
                // JPEG at quality 100 overwrites the same image.jpg on each upload; a write error
                // is only logged, and the upload still goes ahead with the file as it is.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            imgFile = new File(bmpPath);
        }

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                // Sending needs both a true result flag and a non-empty url; an empty url ends
                // quietly, with no toast.
                boolean uploaded = Utils.parseBoolean(result.get("result"));
                if (uploaded) {
                    imgURL = Utils.parseString(result.get("url"));
                    if (imgURL == null || imgURL.equals("")) return;

                    String thumb = Utils.parseString(result.get("thumb_url"));

                    // The thumbnail URL goes in message and the full URL in details; ChatAdapter
                    // later passes details to code 1 when the image is tapped.
                    sendChat(thumb, imgURL, ChatType.IMAGE);
                } else {
                    showToast(R.string.something_went_wrong);

                }
            }

            @Override
            public void failed(int code, Map<String, Object> map) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        // showLoading comes before the request, and both callback branches call hideLoading.
        showLoading();
        apiManager.upload(imgFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled pick or capture does nothing. Any OK result reaches uploadImage at the end,
        // whatever its request code.
        if (resultCode == RESULT_OK){
            if(requestCode == 100) {
                Uri selectedImage = intent.getData();
                if (selectedImage == null) {
                    showToast(R.string.something_went_wrong);
                    return;
                }
                // The content Uri is turned into a file path by FileUtils; a null path stops
                // before the upload.
                bmpPath = FileUtils.getPath(ChatActivity.this, selectedImage);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // The Bitmap is cleared so that uploadImage takes the bmpPath branch.
                bitmap = null;

                if (bmpPath == null) {
                    showToast(R.string.file_uri_not_found);
                    return;
                }

            } else if(requestCode == 101) {
                // A missing extras bundle stops before the upload.
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    showToast(R.string.something_went_wrong);
                    return;
                }

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = (Bitmap) extras.get("data");
                // bmpPath is set here, but uploadImage uses the Bitmap whenever it is non-null.
                bmpPath = getRealPathFromURI(getImageUri(this, bitmap));
            }

            uploadImage();
        }
    }

    /**
     * Tells the server to decrease the unread count of this room, naming the side by comparing
     * user ids.
     */
    private void updateUnread() {
        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                Log.d("CHAT", "SUCCESS");
            }

            @Override
            public void failed(int code, Map<String, Object> map) {
                Log.d("CHAT", "ERROR : "+code);
            }
        });

        Map<String, Object> map = new HashMap<>();
        // The own id comes from UserSettings.instance().user. Example: other id 12 and own id 7
        // give left; an equal or smaller other id gives right.
        if (user.id > UserSettings.instance().user.id) {
            map.put("user", "left");
        } else {
            map.put("user", "right");
        }

        map.put("type", "decrease");
        map.put("id", room.id);
        apiManager.doHttpAction("/chat/unread", "POST", map);
    }

    /**
     * Inserts the bitmap into the MediaStore image collection under the title "Title" and returns
     * its content Uri, or null when the insert fails.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    /**
     * Returns the DATA column of the first row, or "" when there is no Uri, no resolver or no cursor.
     */
    public String getRealPathFromURI(Uri uri) {
        String path = "";
        if (uri != null && getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }

    private void clearChats() {
        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                // adapter.clear passes null to setItems, and getItemCount treats a null list as
                // empty.
                adapter.clear();
            }

            @Override
            public void failed(int code, Map<String, Object> map) {
                Log.d("CHAT", "ERROR : "+code);
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        // Only this room is cleared. On success the entire local list is emptied.
        Map<String, Object> map = new HashMap<>();
        map.put("id", room.id);
        showLoading();
        apiManager.doHttpAction("/chat/clear", "POST", map);
    }

    /**
     * Removal goes through parentHandler code 3 rather than a direct adapter call, and ends in
     * ChatAdapter.remove matching by id.
     */
    private void deleteChat(final Chat chat) {
        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                Message msg = new Message();
                msg.obj = chat;
                msg.what = 3;
                parentHandler.sendMessage(msg);
            }

            @Override
            public void failed(int code, Map<String, Object> map) {
                Log.d("CHAT", "ERROR : "+code);
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        Map<String, Object> map = new HashMap<>();
        map.put("id", chat.id);
        showLoading();
        apiManager.doHttpAction("/chat/remove", "POST", map);
    }

    @Override
    public void onBackPressed() {
        // Follows the same steps as the back image: set the flag, close the socket, finish.
        super.onBackPressed();
        UserSettings.instance().socketForceClosed = true;
        socket.close();
        finish();
    }
}
