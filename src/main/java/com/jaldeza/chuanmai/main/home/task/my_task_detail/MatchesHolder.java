/*
 * Binds one Task to a row of the matches list, or turns the row into an empty placeholder. The
 * constructor looks up every view once and keeps the three uploaded-image slots, in screen order,
 * in taskImages. initWith then fills in the avatar, name, title, content and days left, up to four
 * request tags and four service tags, the unread badge and up to three thumbnails. The same holder
 * can be bound again, so initWith and initAsEmpty each set both the task layout and the empty
 * layout, and whichever runs last decides what shows. Thumbnail taps are not handled here; they
 * are passed on through the Handler given to the constructor.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;

public class MatchesHolder extends BaseHolder<Task> {
    private Context context;

    /**
     * Receives the thumbnail taps built in initWith; when it is null, a tap does nothing.
     */
    private Handler handler;

    private ImageView imgUser;
    private TextView txtUsername, txtTitle, txtContent;
    private TextView txtExpired;
    private LinearLayout layoutTask;

    private TextView txtRequestTag1, txtRequestTag2, txtRequestTag3, txtRequestTag4;
    private LinearLayout layoutRequest;

    private LinearLayout layoutService;
    private TextView txtServiceTag1, txtServiceTag2, txtServiceTag3, txtServiceTag4;

    private TextView txtUnread;

    /**
     * Package-visible, unlike the other views, and given no listener in this class.
     */
    Button btnChat;

    private LinearLayout layoutEmpty;

    /**
     * The three image slots in screen order: slot i shows the task's i-th image, so images after
     * the third have no slot.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    MatchesHolder(Context context, View view, Handler handler) {
        super(view);
        this.context = context;
        this.handler = handler;

        layoutEmpty = view.findViewById(R.id.layout_empty);

        imgUser = view.findViewById(R.id.img_user_logo);
        txtUsername = view.findViewById(R.id.txt_username);
        layoutTask = view.findViewById(R.id.layout_my_task);
        txtExpired = view.findViewById(R.id.txt_expired);
        txtTitle = view.findViewById(R.id.txt_title);
        txtContent = view.findViewById(R.id.txt_content);
        layoutRequest = view.findViewById(R.id.layout_request);
        txtRequestTag1 = view.findViewById(R.id.txt_request_tag1);
        txtRequestTag2 = view.findViewById(R.id.txt_request_tag2);
        txtRequestTag3 = view.findViewById(R.id.txt_request_tag3);
        txtRequestTag4 = view.findViewById(R.id.txt_request_tag4);

        layoutService = view.findViewById(R.id.layout_service);
        txtServiceTag1 = view.findViewById(R.id.txt_service_tag1);
        txtServiceTag2 = view.findViewById(R.id.txt_service_tag2);
        txtServiceTag3 = view.findViewById(R.id.txt_service_tag3);
        txtServiceTag4 = view.findViewById(R.id.txt_service_tag4);
        txtUnread = view.findViewById(R.id.txt_badge);

        btnChat = view.findViewById(R.id.btn_chat);

        ImageView imgUploaded1 = view.findViewById(R.id.img_uploaded1);
        ImageView imgUploaded2 = view.findViewById(R.id.img_uploaded2);
        ImageView imgUploaded3 = view.findViewById(R.id.img_uploaded3);

        taskImages.add(imgUploaded1);
        taskImages.add(imgUploaded2);
        taskImages.add(imgUploaded3);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void initWith(Task model) {
        super.initWith(model);

        final Task task = model;
        // Reverses an earlier initAsEmpty on a reused holder; without it, a reused row could stay
        // blank.
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);

        Utils.loadImageTo(imgUser, task.userLogo, R.drawable.user_placeholder, true);
        txtUsername.setText(task.userName);
        txtTitle.setText(task.title);
        txtContent.setText(task.content);
        int daysLeft = Utils.expires(task.expiredAt);
        // The day count comes from Utils.expires; for example, 3 gives "3 " followed by the
        // day_left string.
        txtExpired.setText(String.format("%d %s", daysLeft, context.getResources().getString(R.string.day_left)));

        String more = context.getResources().getString(R.string.more);
        // Each tag chip is shortened by Utils.limitedText to this limit, with a "..." suffix.
        int maxLimitedLength = 6;

        // The first tag also controls the whole request row: with no request tags the row is
        // hidden, and txtRequestTag1 is never hidden on its own. Slot n shows only when at least n
        // tags exist, so 2 tags show slots 1 and 2 and hide slots 3 and 4; a fifth tag or later is
        // never shown.
        if (task.requestTags.size() > 0) {
            txtRequestTag1.setText(Utils.limitedText(task.requestTags.get(0).tag.tag, maxLimitedLength, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else {
            layoutRequest.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 1) {
            txtRequestTag2.setText(Utils.limitedText(task.requestTags.get(1).tag.tag, maxLimitedLength, "..."));
            txtRequestTag2.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag2.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 2) {
            txtRequestTag3.setText(Utils.limitedText(task.requestTags.get(2).tag.tag, maxLimitedLength, "..."));
            txtRequestTag3.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag3.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 3) {
            txtRequestTag4.setText(Utils.limitedText(task.requestTags.get(3).tag.tag, maxLimitedLength, "..."));
            txtRequestTag4.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag4.setVisibility(View.GONE);
        }

        // Service tags follow the same slot rule as the request tags, with layoutService as the
        // row that the first tag controls.
        if (task.serviceTags.size() > 0) {
            txtServiceTag1.setText(Utils.limitedText(task.serviceTags.get(0).tag.tag, maxLimitedLength, "..."));
            layoutService.setVisibility(View.VISIBLE);
        } else {
            layoutService.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 1) {
            txtServiceTag2.setText(Utils.limitedText(task.serviceTags.get(1).tag.tag, maxLimitedLength, "..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag2.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 2) {
            txtServiceTag3.setText(Utils.limitedText(task.serviceTags.get(2).tag.tag, maxLimitedLength, "..."));
            txtServiceTag3.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag3.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 3) {
            txtServiceTag4.setText(Utils.limitedText(task.serviceTags.get(3).tag.tag, maxLimitedLength, "..."));
            txtServiceTag4.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag4.setVisibility(View.GONE);
        }

        // The count text is set even when it is zero, but the badge is only visible for a nonzero
        // count.
        txtUnread.setText(String.format("%d", task.unread));
        if (task.unread == 0) {
            txtUnread.setVisibility(View.GONE);
        } else {
            txtUnread.setVisibility(View.VISIBLE);
        }

        ArrayList<TaskImage> taskImages = task.taskImages;
        // The number of filled slots is the smaller of the task's image count and the three slots:
        // 5 images fill all three slots, while 1 image fills slot 0 and hides slots 1 and 2.
        int imageCount = taskImages.size() > this.taskImages.size() ? this.taskImages.size() : taskImages.size();
        for(int i=0;i<this.taskImages.size();i++) {
            ImageView imgUploaded = this.taskImages.get(i);

            if (i < imageCount) {
                TaskImage taskImage = taskImages.get(i);

                Utils.loadImageTo(imgUploaded, taskImage.thumbUrl, R.drawable.image_placeholder, true);
                imgUploaded.setVisibility(View.VISIBLE);

                // Copied into a final local so each listener keeps its own slot index.
                final int position = i;

                imgUploaded.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (handler != null) {
                            // Code 3 carries the tapped slot index in arg1 and the bound task in
                            // obj.
                            Message message = new Message();
                            message.what = 3;
                            message.arg1 = position;
                            message.obj = task;
                            handler.sendMessage(message);
                        }
                    }
                });
            } else {
                // Slots past imageCount are hidden so a rebound row does not keep showing images
                // from its previous task.
                imgUploaded.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the task content and shows the placeholder; initWith undoes both steps.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
