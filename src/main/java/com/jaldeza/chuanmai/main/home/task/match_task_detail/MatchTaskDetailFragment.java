/*
 * Shows one matched task in full and lets the user report it or open a chat with its poster.
 * initWithFragmentData must run before the view is built, because it stores the task that initView
 * reads for the text, tags, days left, unread badge, report text and up to three image thumbnails.
 * A non-null task also triggers a POST to /task/reference as soon as it arrives. The chat button
 * first posts a decrease of the unread count, then hands navigation to MainActivity's handler
 * whether or not that call succeeds. Each request sets a fresh callback on the APIManager just
 * before it is sent.
 */
package com.jaldeza.chuanmai.main.home.task.match_task_detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class MatchTaskDetailFragment extends BaseFragment {

    /**
     * Set from fragment data; every view method dereferences it, so it must be non-null by the
     * time onCreateView runs.
     */
    private Task task;
    private TextView reportContent;
    /**
     * The image slots of the current view, refilled on each initView call.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<ImageView>();
    /**
     * Kept as a field so that updateUnread's success callback can hide it.
     */
    private TextView txtBadge;

    public MatchTaskDetailFragment(BaseActivity parent) {
        super(parent);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void initWithFragmentData(Map<String, Object> fragmentData) {
        super.initWithFragmentData(fragmentData);

        // The caller passes the task under the "TASK" key; a missing key gives null and skips the
        // reference post.
        task = (Task)fragmentData.get("TASK");

        if (task != null)
            addReference(task);
    }

    /**
     * Posts the current user's id and the task id to /task/reference; both outcomes only log, so
     * the screen never depends on this call.
     */
    private void addReference(Task task) {

        APIManager apiManager = APIManager.getInstance();

        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                Log.d("REFERENCE", "Added point for the reference!");
            }

            @Override
            public void failed(int errorCode, Map<String, Object> error) {
                Log.d("REFERENCE", "Failed to add point for the reference!");
            }
        });

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", UserSettings.instance().user.id);
        params.put("task", task.id);

        apiManager.doHttpAction("/task/reference", "POST", params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_match_task_detail, container, false);

        initView(view);

        return view;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void initView(View parentView) {
        super.initView(parentView);

        TextView txtTitle = parentView.findViewById(R.id.txt_title);
        TextView txtComment = parentView.findViewById(R.id.txt_content);

        LinearLayout layoutUser = parentView.findViewById(R.id.layout_user);
        ImageView imgPortrait = parentView.findViewById(R.id.img_logo);

        final Boolean isRelative = (!task.userLogo.contains("http://") && (!task.userLogo.contains("https://")));
        Utils.loadImageTo(imgPortrait, task.userLogo, R.drawable.user_placeholder, isRelative);

        layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Code 2, with the poster's id in arg1 and the task in obj, goes to whatever
                // handler owns parentHandler, which decides what to do with it.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = task.userId;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });

        TextView txtUserName = parentView.findViewById(R.id.txt_username);
        txtUserName.setText(task.userName);

        txtTitle.setText(task.title);
        txtComment.setText(task.content);

        FlexboxLayout layoutRequestTags = parentView.findViewById(R.id.layout_request_tags);
        FlexboxLayout layoutServiceTags = parentView.findViewById(R.id.layout_service_tags);

        // Each request tag becomes a white-text chip with the request background. The 20px left
        // and bottom margins leave gaps between chips as they wrap in the flexbox.
        for(int i = 0; i < task.requestTags.size(); i++) {
            TextView textView = new TextView(parent);
            textView.setText(task.requestTags.get(i).tag.tag);

            Drawable drawable = parent.getResources().getDrawable(R.drawable.ic_rounded_tag_bg_request);
            textView.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 0, 0, 20);
            textView.setTextColor(parent.getResources().getColor(R.color.white));
            textView.setLayoutParams(params);
            layoutRequestTags.addView(textView);
        }

        // Same chip as above, with the service background.
        for(int i = 0; i < task.serviceTags.size(); i++) {
            TextView textView = new TextView(parent);
            textView.setText(task.serviceTags.get(i).tag.tag);
            Drawable drawable = parent.getResources().getDrawable(R.drawable.ic_rounded_tag_bg_service);
            textView.setBackground(drawable);
            textView.setTextColor(parent.getResources().getColor(R.color.white));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 0, 0, 20);
            textView.setLayoutParams(params);
            layoutServiceTags.addView(textView);
        }

        TextView txtExpireDay = parentView.findViewById(R.id.txt_expire);
        // Utils.expires turns the expiry into a whole day count; a count of 3 becomes "3 "
        // followed by the day_left string.
        txtExpireDay.setText(String.format("%d %s", Utils.expires(task.expiredAt), parent.getResources().getString(R.string.day_left)));

        Button btnStartChat = parentView.findViewById(R.id.btn_chat);
        btnStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUnread();
            }
        });

        Button btnReport = parentView.findViewById(R.id.btn_report_task);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.showCustomInput(parent, parent.getResources().getString(R.string.reason_for_report), new ActionCallback() {
                    @Override
                    public void done(boolean success, Map<String, Object> input) {
                        // A cancelled dialog sends nothing.
                        if (!success)
                            return;

                        String reportReason = Utils.parseString(input.get("input"));

                        APIManager apiManager = APIManager.getInstance();

                        apiManager.setCallback(new APICallback() {
                            @Override
                            public void success(Map<String, Object> result) {
                                hideLoading();
                                Utils.showAlert(parent, R.string.will_process_soon);

                                Map<String, Object> reportDic = (Map<String, Object>)result.get("report");
                                // The reply carries the stored report, whose content replaces the
                                // text on screen, and the updated task, whose fields are copied
                                // into the held Task.
                                reportContent.setText((String)reportDic.get("content"));

                                task.initWith((Map<String, Object>)result.get("task"));
                            }

                            @Override
                            public void failed(int errorCode, Map<String, Object> error) {
                                hideLoading();
                                Utils.showAlert(parent, R.string.something_went_wrong);
                            }
                        });

                        Map<String, Object> pairParams = new HashMap<String, Object>();
                        pairParams.put("content", reportReason);

                        // poster_id comes from task.user, so the task must carry its user object
                        // as well as userId.
                        pairParams.put("task_id", task.id);
                        pairParams.put("poster_id", task.user.id);

                        pairParams.put("imei", UserSettings.instance().user.imeiNumber);
                        pairParams.put("device_model", UserSettings.instance().user.deviceModel);

                        // The spinner goes up before the request and both callbacks take it down.
                        showLoading();

                        Utils.hideKeyboard(parent);

                        apiManager.doHttpAction("/taskreport", "POST", pairParams);
                    }
                });
            }
        });

        txtBadge = parentView.findViewById(R.id.txt_badge);
        // The badge shows the unread count and is hidden when that count is zero.
        txtBadge.setText(String.format("%d", task.unread));
        if (task.unread == 0)
            txtBadge.setVisibility(View.GONE);
        else
            txtBadge.setVisibility(View.VISIBLE);

        reportContent = parentView.findViewById(R.id.task_report_content);
        reportContent.setText(task.reportContent);

        ImageView img1 = parentView.findViewById(R.id.img_uploaded1);
        ImageView img2 = parentView.findViewById(R.id.img_uploaded2);
        ImageView img3 = parentView.findViewById(R.id.img_uploaded3);

        // A recreated view brings new slots; the old ones are dropped.
        taskImages.clear();
        taskImages.add(img1);
        taskImages.add(img2);
        taskImages.add(img3);

        // Shadows the field: this local is the task's image list, while this.taskImages holds the
        // view slots.
        ArrayList<TaskImage> taskImages = task.taskImages;

        // Only as many images as there are slots are shown. Five task images fill all three slots;
        // one image fills the first slot and hides the other two.
        int imageCount = taskImages.size() > this.taskImages.size() ? this.taskImages.size() : taskImages.size();

        for(int i = 0; i < this.taskImages.size(); i++) {

            final ImageView imgUpload = this.taskImages.get(i);

            if (i < imageCount) {

                final TaskImage img = taskImages.get(i);

                // Thumbnail paths are always loaded as relative. A tap opens the full image,
                // Config.HOST joined to img.url, in UrlLoaderActivity, but only while
                // parentHandler is set.
                Utils.loadImageTo(imgUpload, img.thumbUrl, R.drawable.image_placeholder, true);
                imgUpload.setVisibility(View.VISIBLE);

                imgUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (parentHandler != null) {

                            Intent i = new Intent(parent, UrlLoaderActivity.class);
                            i.putExtra("URL", String.format("%s%s", Config.HOST, img.url));
                            startActivity(i);
                        }
                    }
                });

            } else {
                imgUpload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells the server to lower this chat room's unread count by the task's current count, then
     * opens the chat. The badge and task.unread are cleared only on success.
     */
    private void updateUnread() {
        APIManager apiManager = APIManager.getInstance();

        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();

                task.unread = 0;
                txtBadge.setVisibility(View.GONE);

                toChatScreen();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> error) {
                hideLoading();

                // error is null when no JSON reply came. A "not_exist" detail skips the toast but
                // still navigates.
                if (error == null || !Utils.parseString(error.get("detail")).equals("not_exist")) {
                    Log.d("USER_CHAT", "ERROR : " + errorCode);
                    showToast(R.string.something_went_wrong);
                }

                toChatScreen();
            }
        });


        Map<String, Object> unreadDic = new HashMap<String, Object>();
        // "left" when the poster's id is above the current user's, else "right": poster 12 and
        // user 7 give "left", while poster 7 and user 12 give "right".
        if (task.userId > UserSettings.instance().user.id) {
            unreadDic.put("user", "left");
        } else {
            unreadDic.put("user", "right");
        }

        unreadDic.put("value", this.task.unread);
        unreadDic.put("type", "decrease");

        unreadDic.put("id", task.chatRoomId);

        showLoading();

        apiManager.doHttpAction("/chat/unread", "POST", unreadDic);
    }

    /**
     * Sends code 1 with the poster's id to MainActivity's handler, which does the navigation;
     * parent must be a MainActivity or the cast throws.
     */
    private void toChatScreen() {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = task.userId;

        MainActivity mainActivity = (MainActivity)parent;
        mainActivity.handler.sendMessage(msg);
    }
}
