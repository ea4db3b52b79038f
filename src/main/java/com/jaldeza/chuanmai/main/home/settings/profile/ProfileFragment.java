/*
 * Shows a user's profile as a RecyclerView list and handles the actions its rows send back.
 * onCreateView picks the user id, either from the fragment's map under "PROFILE_USER" or from the
 * signed-in user, and loadUserInfo fills the adapter from "/user/refInfo". The adapter reports
 * taps through the handler as msg.what codes. The fragment turns these into screen changes on
 * MainActivity, messages forwarded to parentHandler, report and feedback posts to "/report", tab
 * reloads, or the photo change. The photo flow runs in a fixed order: chooseSource checks storage
 * permission and starts CropImage, onActivityResult resolves the cropped file, uploadImage sends
 * it, and updateInfo saves the returned URLs through "/user/update". The fields user, userId,
 * currentTab, bitmap and imgPath carry state across these asynchronous steps.
 */
package com.jaldeza.chuanmai.main.home.settings.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.model.Tag;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.FileUtils;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lint check suppressed because the fragment is built with a constructor that takes the parent
 * activity, not the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class ProfileFragment extends BaseFragment {
    /**
     * Built in initView with the handler, so row actions come back to this fragment as messages;
     * loadUserInfo fills its header fields.
     */
    private ProfileAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stays 0 until onCreateView runs; pull-to-refresh reloads this id.
     */
    private int userId = 0;
    /**
     * Null until either onCreateView copies the signed-in user or loadUserInfo succeeds.
     * reloadInfo and message -2 read user.id, so they depend on one of these having happened
     * first.
     */
    private User user = null;

    /**
     * Last tab index received through message 1; it is also handed to the adapter as taskType.
     */
    private int currentTab = 0;

    public ProfileFragment(BaseActivity parent) {
        super(parent);
    }

    /**
     * When non-null, uploadImage writes this to a PNG file and uploads that instead of imgPath; a
     * crop result always clears it.
     */
    Bitmap bitmap;
    /**
     * File path of the latest cropped image, resolved in onActivityResult.
     */
    String imgPath;

    /**
     * Dispatch table for adapter events: negative codes are account actions (log out, change
     * photo, restart, edit profile), positive codes are tabs, tasks, reports and feedback. Every
     * message ends by hiding the keyboard, including unknown codes.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainActivity parentActivity = (MainActivity) parent;
            if (msg.what == -1) {
                parentActivity.showFragment(ViewType.LOG_OUT, -1);
            } else if (msg.what == -2) {
                // The photo picker opens only when the shown profile belongs to the signed-in
                // user.
                if (UserSettings.instance().user.id == user.id) {
                    chooseSource();
                }
            } else if (msg.what == -3) {
                restartApp();

            } else if (msg.what == -4) {
                parentActivity.showFragment(ViewType.EDIT_PROFILE_VIEW, -1);
            } else if (msg.what == 1) {
                // arg1 carries the tab index; it is stored before reloadInfo so the success
                // callback can read it back through currentTab.
                currentTab = msg.arg1;
                reloadInfo(currentTab);
            } else if (msg.what == 4) {
                // Forwarded to the parent as code 3. A fresh Message is built because the one
                // being handled is still owned by the looper while it is dispatched.
                Message message = new Message();
                message.what = 3;
                message.obj = msg.obj;
                parentHandler.sendMessage(message);
            } else if (msg.what == 5) {
                // Tapping the signed-in user's own tasks opens MY_TASK_LIST_VIEW with argument 2.
                // Any other user id is forwarded to parentHandler as code 4, with the id in arg1.
                if (msg.arg1 == UserSettings.instance().user.id) {
                    parentActivity.showFragment(ViewType.MY_TASK_LIST_VIEW, 2);
                } else {
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = msg.arg1;
                    message.obj = msg.obj;
                    parentHandler.sendMessage(message);
                }
            } else if (msg.what == 6) {
                // curData is replaced, not merged, so older keys are dropped; the portfolio screen
                // receives the task under "TASK" and 1 under "PROFILE".
                parentActivity.curData = new HashMap<>();
                parentActivity.curData.put("TASK", msg.obj);
                parentActivity.curData.put("PROFILE", 1);
                parentActivity.showFragment(ViewType.PORTFOLIO_CREATE_VIEW, -1);
            } else if (msg.what == 7) {
                // Copied into a final local so the nested callbacks can capture it; it shadows the
                // userId field.
                final int userId = msg.arg1;
                Utils.showInput(parent, parent.getResources().getString(R.string.reason_for_report), new ActionCallback() {
                    @Override
                    public void done(boolean status, Map param) {
                        // A request is sent only when the input dialog reports status true;
                        // otherwise nothing is posted.
                        if (status) {
                            String reason = Utils.parseString(param.get("input"));
                            APIManager api = APIManager.getInstance();
                            api.setCallback(new APICallback() {
                                @Override
                                public void success(Map data) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.will_process_soon);
                                }

                                @Override
                                public void failed(int status_code, Map error) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.something_went_wrong);
                                }
                            });
                            // The report body carries the typed reason, type 1 and the reported
                            // user's id; the spinner is shown just before sending and hidden by
                            // either callback.
                            Map<String, Object> postParams = new HashMap<>();
                            postParams.put("reason", reason);
                            postParams.put("type", 1);
                            postParams.put("id", userId);
                            showLoading();
                            Utils.hideKeyboard(parent);
                            api.doHttpAction("/report", "POST", postParams);
                        }
                    }
                });
            } else if (msg.what == 8) {
                Log.d("ProfileFragement", "feedback save btn pressed");
                // For code 8, obj is a Map holding the text under "feedback" and the receiver id
                // under "feedback_receiver".
                Map data = (Map) msg.obj;
                saveUserFeedback(data);
            } else if (msg.what == 9) {
                parentActivity.curData = new HashMap<>();
                parentActivity.curData.put("FEEDBACK_USER", msg.arg1);
                parentActivity.showFragment(ViewType.FEEDBACK_VIEW, -1);
            }
            Utils.hideKeyboard(parent);
        }
    };

    /**
     * Sends feedback through the same "/report" endpoint as message 7, with the text as "reason"
     * plus the signed-in user's imeiNumber and deviceModel. Failed validation returns before the
     * spinner or any request.
     */
    private void saveUserFeedback(Map data) {
        final String content = (String) data.get("feedback");
        final int fb_receiver_id = Utils.parseInt(data.get("feedback_receiver"));

        if (!doValidation(content)) return;

        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map data) {
                hideLoading();
                Utils.showAlert(parent, R.string.will_process_soon);
            }

            @Override
            public void failed(int status_code, Map error) {
                hideLoading();
                Utils.showAlert(parent, R.string.something_went_wrong);
            }
        });
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("reason", content);
        postParams.put("type", 1);
        postParams.put("id", fb_receiver_id);
        postParams.put("imei", UserSettings.instance().user.imeiNumber);
        postParams.put("device_model", UserSettings.instance().user.deviceModel);

        showLoading();
        Utils.hideKeyboard(parent);
        api.doHttpAction("/report", "POST", postParams);
    }

    /**
     * Shows a toast and returns false when Utils.isEmpty rejects the content; any other text
     * passes.
     */
    private boolean doValidation(String content) {
        if (Utils.isEmpty(content)) {
            showToast(R.string.input_feedback_content);
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        initView(v);
        // When the fragment was opened with a map, it must hold an Integer under "PROFILE_USER",
        // since the cast unboxes into an int.
        if (this.map != null) {
            userId = (Integer) map.get("PROFILE_USER");
        } else {
            // For the own profile, user is set at once, so actions that read user.id work before
            // the network reply.
            user = UserSettings.instance().user;
            userId = user.id;
        }
        loadUserInfo(userId);

        return v;
    }

    @Override
    public void initView(View v) {
        // The adapter gets the parent activity as its context because the fragment is built around
        // that activity.
        RecyclerView rv = v.findViewById(R.id.recycler_view);
        adapter = new ProfileAdapter(handler);
        adapter.context = parent;
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(parent));

        refreshLayout = v.findViewById(R.id.layout_refresh);
        // Refreshing always reloads the summary for userId, not the current tab's list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserInfo(userId);
            }
        });
    }

    /**
     * Loads header data for one user. On success it rebuilds user, then sets the feedback, the
     * rating summary and the task count on the adapter, and calls setItems with null. Either
     * callback stops the refresh spinner.
     */
    private void loadUserInfo(int userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("user", userId);
        refreshLayout.setRefreshing(true);
        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map data) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A new User replaces the field each time, so later reloadInfo calls use the id
                // the server returned.
                user = new User();
                user.initWith(Utils.parseMap(data.get("user")));
                adapter.user = user;
                Feedback f = new Feedback();
                f.initWith(Utils.parseMap(data.get("feedback")));
                adapter.feedback = f;
                Map summary = Utils.parseMap(data.get("summary"));
                // "sum" is read as a double and "total_rates" as an int; the adapter keeps both.
                adapter.totalFeedback = Utils.parseDouble(summary.get("sum"));
                adapter.totalUsers = Utils.parseInt(summary.get("total_rates"));
                adapter.tasks = Utils.parseInt(data.get("tasks"));
                adapter.setItems(null);
            }

            @Override
            public void failed(int status_code, Map error) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });
        api.doHttpAction("/user/refInfo", "GET", params);
    }

    /**
     * Picks the endpoint by tab: 0 goes to "/user/profile", 1 goes to "/user/matchedProfile", and
     * any other index goes to "/task/matchedProfile". On success, tab 0 yields one Task built from
     * "profile", and tab 2 yields the "service" tasks followed by the "request" tasks. Any other
     * index leaves the list empty.
     */
    public void reloadInfo(final int tabIndex) {
        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map data) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                List<Task> list = new ArrayList<Task>();

                if (tabIndex == 0) {
                    Task t = new Task();
                    Map<String, Object> map = Utils.parseMap(data.get("profile"));
                    t.initWith(map);

                    List<Map> tagList = Utils.parseList(map.get("tags"));
                    for (int i = 0; i < tagList.size(); i++) {
                        Tag tag = new Tag();
                        tag.initWith(tagList.get(i));
                    }

                    list.add(t);
                } else if (tabIndex == 1) {
                } else if (tabIndex == 2) {
                    list.addAll(Utils.parseTaskList(Utils.parseList(data.get("service"))));
                    list.addAll(Utils.parseTaskList(Utils.parseList(data.get("request"))));
                }
                // taskType comes from the currentTab field, which message 1 sets to the same value
                // as tabIndex before calling.
                adapter.taskType = currentTab;
                adapter.setItems(list);
            }

            @Override
            public void failed(int status_code, Map error) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });

        // The callback is registered first, then the spinner starts and the request goes out.
        refreshLayout.setRefreshing(true);
        Map<String, Object> params = new HashMap<>();
        // The request uses user.id, not the userId field, so user must already be set.
        params.put("user", user.id);
        if (tabIndex == 0) {
            api.doHttpAction("/user/profile", "GET", params);
        } else if (tabIndex == 1) {
            api.doHttpAction("/user/matchedProfile", "GET", params);
        } else {
            api.doHttpAction("/task/matchedProfile", "GET", params);
        }
    }

    /**
     * From API 23 on, both storage permissions must be granted. If either is missing, both are
     * requested with code 101 and the cropper does not start on this tap. Below API 23 permissions
     * are granted at install, so the cropper starts directly.
     */
    private void chooseSource() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(parent, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else if (ContextCompat.checkSelfPermission(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                // Passing this fragment sends the crop result to this fragment's onActivityResult
                // with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity().start(getActivity(), this);
            }
        } else {
            CropImage.activity().start(getActivity(), this);
        }
    }

    /**
     * Opens the image picker with request code 100.
     */
    private void loadPhotoLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }

    /**
     * Without CAMERA permission it asks with code 100 and returns; onRequestPermissionsResult then
     * starts the capture. With permission it starts the capture at once with request code 101.
     */
    private void loadCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (parent.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                return;
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100 with a granted first result starts the camera; other request codes, such
        // as the storage request 101, are only passed to super.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only crop results are handled here; other request codes are left to super.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before resultCode is checked so the error branch can use it too.
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // A null path means the content URI could not be mapped to a file; the toast below
                // then ends the flow before any upload.
                imgPath = FileUtils.getPath(parent, resultUri);
                // The old bitmap is released and cleared, so uploadImage takes the file-path
                // branch with imgPath.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                if (imgPath == null) {
                    showToast(R.string.file_uri_not_found);
                    return;
                }

                uploadImage();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop errors only show a generic toast; other result codes, such as a cancel, do
                // nothing.
                Exception error = result.getError();
                showToast(R.string.something_went_wrong);
            }
        }
    }

    /**
     * Uploads either the in-memory bitmap or the file at imgPath. When the server reports success,
     * the returned URLs are saved as the user's logo.
     */
    public void uploadImage() {
        File path;

        // The bitmap is written to "image.png" in the app's external files directory, replacing
        // any earlier file; PNG ignores the quality value 100 because it is lossless.
        if (bitmap != null) {
            File direct = parent.getExternalFilesDir("");
            // getExternalFilesDir returns null when shared storage is unavailable, so the upload
            // is abandoned.
            if (direct == null) {
                showToast(R.string.something_went_wrong);
                return;
            }
            path = new File(direct.toString(), "image.png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // imgPath must be non-null here; onActivityResult returns before calling uploadImage
            // when the path is null.
            path = new File(imgPath);
        }

        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map data) {
                hideLoading();

                // A successful response is not enough: only a true "result" leads to saving "url"
                // and "thumb_url" as the new logo.
                if (Utils.parseBoolean(data.get("result"))) {
                    String url = Utils.parseString(data.get("url"));
                    String thUrl = Utils.parseString(data.get("thumb_url"));
                    Map<String, Object> params = new HashMap<>();
                    params.put("logo", url);
                    params.put("logo_thumb", thUrl);
                    updateInfo(params);
                } else {
                    showToast(R.string.something_went_wrong);
                }
            }

            @Override
            public void failed(int status_code, Map error) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        // updateInfo later shows its own spinner, so the loading view appears twice in a row for
        // one photo change.
        showLoading();
        api.upload(path);
    }

    /**
     * Adds the current user's id to the caller's map, overwriting any "id" already there, and
     * posts it to "/user/update". On success the returned user map is copied into the shared
     * UserSettings user in place and the adapter header is redrawn. The error "no_exist" gets its
     * own toast; any other error gets a generic one.
     */
    private void updateInfo(Map params) {
        User me = UserSettings.instance().currentUser();
        params.put("id", me.id);

        Utils.hideKeyboard(parent);
        showLoading();

        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map data) {
                hideLoading();
                boolean result = Utils.parseBoolean(data.get("result"));
                if (result) {
                    Map<String, Object> userMap = Utils.parseMap(data.get("user"));
                    UserSettings.instance().user.initWith(userMap);
                    adapter.user = UserSettings.instance().user;

                    // Only row 0 is redrawn, so the rest of the list keeps its current data.
                    adapter.notifyItemChanged(0);
                } else {
                    String error_message = Utils.parseString(data.get("error"));
                    if (error_message.equals("no_exist")) {
                        showToast(R.string.user_not_exist);
                    } else {
                        showToast(R.string.something_went_wrong);
                    }
                }
            }

            @Override
            public void failed(int status_code, Map error) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        api.doHttpAction("/user/update", "POST", params);
    }

    /**
     * Saves the bitmap into the MediaStore images collection under the title "Title" and returns
     * the content URI string that insertImage gives back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column from the first row the resolver returns for the URI. It returns an
     * empty string when there is no resolver or the query gives no cursor.
     */
    public String getRealPathFromURI(Uri uri) {
        String path = "";
        if (parent.getContentResolver() != null) {
            Cursor cursor = parent.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Started by message -3. It relaunches this app's launch activity in a new task, clearing
     * activities above it, and does nothing when the package has no launch intent.
     */
    private void restartApp() {
        Intent i = parent.getBaseContext().getPackageManager()
            .getLaunchIntentForPackage(parent.getBaseContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
}
