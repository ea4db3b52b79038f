/*
 * Renders one task row: title, content, author name and logo, the days left, up to four request
 * tags, up to four service tags and up to three image thumbnails. The constructor looks up each
 * view once. initWith then sets them, showing or hiding each part for the given task, and
 * initAsEmpty swaps the row to its empty placeholder. Because a holder is reused for different
 * tasks, each bind sets visibility both ways rather than only showing. A tap on a thumbnail is
 * posted to the handler as what 3 with the slot index.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;

public class MyTaskHolder extends BaseHolder<Task> {
    private LinearLayout layoutEmpty;
    /**
     * Not private, so the adapter can attach the user-area click listener.
     */
    LinearLayout layoutUser;
    private TextView txtUsername;
    private ImageView imgLogo;
    private LinearLayout layoutTask;
    private TextView txtExpired;
    private TextView txtTitle;
    private TextView txtContent;
    private LinearLayout layoutRequest;
    private TextView txtRequestTag1;
    private TextView txtRequestTag2;
    private TextView txtRequestTag3;
    private TextView txtRequestTag4;
    private TextView txtRequestMore;
    private LinearLayout layoutService;
    private TextView txtServiceTag1;
    private TextView txtServiceTag2;
    private TextView txtServiceTag3;
    private TextView txtServiceTag4;
    private TextView txtServiceMore;
    private Context context;
    private Handler handler;
    /**
     * The three thumbnail slots in display order; slot i shows entry i of task.taskImages.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    MyTaskHolder(Context context, View itemView, Handler handler) {
        super(itemView);
        this.context = context;
        this.handler = handler;

        layoutEmpty = itemView.findViewById(R.id.layout_empty);
        layoutUser = itemView.findViewById(R.id.layout_user);
        txtUsername = itemView.findViewById(R.id.txt_username);
        imgLogo = itemView.findViewById(R.id.img_user_logo);

        layoutTask = itemView.findViewById(R.id.layout_my_task);
        txtExpired = itemView.findViewById(R.id.txt_expired);
        txtTitle = itemView.findViewById(R.id.txt_title);
        txtContent = itemView.findViewById(R.id.txt_content);
        layoutRequest = itemView.findViewById(R.id.layout_request);
        txtRequestTag1 = itemView.findViewById(R.id.txt_request_tag1);
        txtRequestTag2 = itemView.findViewById(R.id.txt_request_tag2);
        txtRequestTag3 = itemView.findViewById(R.id.txt_request_tag3);
        txtRequestTag4 = itemView.findViewById(R.id.txt_request_tag4);
        layoutService = itemView.findViewById(R.id.layout_service);
        txtServiceTag1 = itemView.findViewById(R.id.txt_service_tag1);
        txtServiceTag2 = itemView.findViewById(R.id.txt_service_tag2);
        txtServiceTag3 = itemView.findViewById(R.id.txt_service_tag3);
        txtServiceTag4 = itemView.findViewById(R.id.txt_service_tag4);

        ImageView imgTask1 = itemView.findViewById(R.id.img_uploaded1);
        ImageView imgTask2 = itemView.findViewById(R.id.img_uploaded2);
        ImageView imgTask3 = itemView.findViewById(R.id.img_uploaded3);
        taskImages.add(imgTask1);
        taskImages.add(imgTask2);
        taskImages.add(imgTask3);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(final Task task) {
        super.initWith(task);
        // Undoes initAsEmpty, which may have been applied to this same holder during an earlier
        // bind.
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);
        txtTitle.setText(task.title);
        txtContent.setText(task.content);
        txtUsername.setText(task.userName);

        // daysLeft is the count of days left. The text is set even when it is then hidden at zero
        // or below.
        int daysLeft = Utils.expires(task.expiredAt);
        // Marks the logo as a web address when it contains an http or https scheme; loadImageTo
        // gets the negation as its last argument, while the thumbnails below always pass true.
        // userLogo must not be null here, since contains is called on it.
        boolean remote = task.userLogo.contains("http://") || task.userLogo.contains("https://");
        Utils.loadImageTo(imgLogo, task.userLogo, R.drawable.user_placeholder, !remote);
        txtExpired.setText(String.format("%d %s", daysLeft, context.getResources().getString(R.string.day_left)));
        if (daysLeft <= 0) {
            txtExpired.setVisibility(View.GONE);
        } else {
            txtExpired.setVisibility(View.VISIBLE);
        }

        String more = context.getResources().getString(R.string.more);
        // Request tags: the first tag decides whether the whole request row shows, and tags two to
        // four each toggle their own view; tags after the fourth are not shown. Each text goes
        // through Utils.limitedText with 6 and an ellipsis. With two tags, the row and tags one
        // and two show while tags three and four are hidden. With no tags the row is hidden, and
        // so are tags two to four.
        if (task.requestTags.size() > 0) {
            String tag = task.requestTags.get(0).tag.tag;
            txtRequestTag1.setText(Utils.limitedText(tag, 6, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else {
            layoutRequest.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 1) {
            String tag = task.requestTags.get(1).tag.tag;
            txtRequestTag2.setText(Utils.limitedText(tag, 6, "..."));
            txtRequestTag2.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag2.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 2) {
            String tag = task.requestTags.get(2).tag.tag;
            txtRequestTag3.setText(Utils.limitedText(tag, 6, "..."));
            txtRequestTag3.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag3.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 3) {
            String tag = task.requestTags.get(3).tag.tag;
            txtRequestTag4.setText(Utils.limitedText(tag, 6, "..."));
            txtRequestTag4.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag4.setVisibility(View.GONE);
        }

        // Service tags follow the same rules as the request tags, with layoutService standing for
        // the whole row.
        if (task.serviceTags.size() > 0) {
            String tag = task.serviceTags.get(0).tag.tag;
            txtServiceTag1.setText(Utils.limitedText(tag, 6, "..."));
            layoutService.setVisibility(View.VISIBLE);
        } else {
            layoutService.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 1) {
            String tag = task.serviceTags.get(1).tag.tag;
            txtServiceTag2.setText(Utils.limitedText(tag, 6, "..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag2.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 2) {
            String tag = task.serviceTags.get(2).tag.tag;
            txtServiceTag3.setText(Utils.limitedText(tag, 6, "..."));
            txtServiceTag3.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag3.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 3) {
            String tag = task.serviceTags.get(3).tag.tag;
            txtServiceTag4.setText(Utils.limitedText(tag, 6, "..."));
            txtServiceTag4.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag4.setVisibility(View.GONE);
        }

        ArrayList<TaskImage> images = task.taskImages;
        // imageCount is the smaller of the task's image count and the three slots. Five images
        // fill all three slots, one image fills slot 0 and hides slots 1 and 2, and no images hide
        // all three.
        int imageCount = images.size() > taskImages.size() ? taskImages.size() : images.size();
        for (int i = 0; i < taskImages.size(); i++) {
            final int index = i;
            ImageView imgTask = taskImages.get(i);
            if (i < imageCount) {
                Utils.loadImageTo(imgTask, images.get(i).thumbUrl, R.drawable.image_placeholder, true);
                imgTask.setVisibility(View.VISIBLE);
                // The tap reports the slot index as arg1; slots fill in order, so it is also the
                // index into task.taskImages that the receiver looks up. Nothing is sent when the
                // holder got a null handler.
                imgTask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.arg1 = index;
                            msg.obj = task;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } else {
                imgTask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows only the placeholder; the task views keep their old content but stay hidden until the
     * next initWith.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
