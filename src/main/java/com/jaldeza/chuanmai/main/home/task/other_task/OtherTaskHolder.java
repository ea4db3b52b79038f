/*
 * Holds the views of one task row and fills them from a Task, or switches the row to its empty
 * state. The constructor finds every view once. initWith then sets the owner, title, text, days
 * left, up to four request and four service tags, the favourite icon and up to three thumbnails.
 * initAsEmpty swaps the two layouts back. Because rows are recycled, each part that can be hidden
 * is set visible or gone on every bind. The adapter attaches listeners to layoutUser, imgFav and
 * imgMenu, while the holder itself sends code 5 with the thumbnail index when an image is tapped.
 */
package com.jaldeza.chuanmai.main.home.task.other_task;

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

public class OtherTaskHolder extends BaseHolder<Task> {
    /**
     * Shown instead of layoutTask when the list has nothing to bind.
     */
    private LinearLayout layoutEmpty;

    /**
     * Package-private so the adapter can attach the user-area listener.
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

    private LinearLayout layoutService;
    private TextView txtServiceTag1;
    private TextView txtServiceTag2;
    private TextView txtServiceTag3;
    private TextView txtServiceTag4;

    /**
     * The three thumbnail views in display order. Their count caps how many task images appear.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    /**
     * imgFav and imgMenu are package-private so the adapter can set their listeners.
     */
    ImageView imgFav;
    ImageView imgMenu;

    private Context context;
    /**
     * Receives the thumbnail-tap messages. It may be null, and then those taps do nothing.
     */
    private Handler handler;

    /**
     * Looks up every view once, so a bind only sets content. An id missing from the inflated
     * layout leaves its field null, and a later bind then fails.
     */
    OtherTaskHolder(Context context, View v, Handler handler) {
        super(v);
        this.context = context;
        this.handler = handler;
        layoutEmpty = v.findViewById(R.id.layout_empty);

        layoutUser = v.findViewById(R.id.layout_user);
        txtUsername = v.findViewById(R.id.txt_username);
        imgLogo = v.findViewById(R.id.img_user_logo);
        layoutTask = v.findViewById(R.id.layout_my_task);
        txtExpired = v.findViewById(R.id.txt_expired);
        txtTitle = v.findViewById(R.id.txt_title);
        txtContent = v.findViewById(R.id.txt_content);

        layoutRequest = v.findViewById(R.id.layout_request);
        txtRequestTag1 = v.findViewById(R.id.txt_request_tag1);
        txtRequestTag2 = v.findViewById(R.id.txt_request_tag2);
        txtRequestTag3 = v.findViewById(R.id.txt_request_tag3);
        txtRequestTag4 = v.findViewById(R.id.txt_request_tag4);

        layoutService = v.findViewById(R.id.layout_service);
        txtServiceTag1 = v.findViewById(R.id.txt_service_tag1);
        txtServiceTag2 = v.findViewById(R.id.txt_service_tag2);
        txtServiceTag3 = v.findViewById(R.id.txt_service_tag3);
        txtServiceTag4 = v.findViewById(R.id.txt_service_tag4);

        ImageView image1 = v.findViewById(R.id.img_uploaded1);
        ImageView image2 = v.findViewById(R.id.img_uploaded2);
        ImageView image3 = v.findViewById(R.id.img_uploaded3);
        taskImages.add(image1);
        taskImages.add(image2);
        taskImages.add(image3);

        imgFav = v.findViewById(R.id.img_fav);
        imgMenu = v.findViewById(R.id.img_menu);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(final Task task) {
        // Both layouts are toggled first, so a holder last used for the empty state shows the task
        // again.
        super.initWith(task);
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);

        txtUsername.setText(task.userName);
        boolean isHttp = task.userLogo.contains("http://") || task.userLogo.contains("https://");
        Utils.loadImageTo(imgLogo, task.userLogo, R.drawable.user_placeholder, !isHttp);

        txtTitle.setText(task.title);
        txtContent.setText(task.content);

        // Utils.expires gives whole days left. For example, 3 shows "3 " followed by the day_left
        // string, while 0 or less hides the label even though its text is still set.
        int expires = Utils.expires(task.expiredAt);
        txtExpired.setText(String.format("%d %s", expires, context.getResources().getString(R.string.day_left)));
        if (expires <= 0) {
            txtExpired.setVisibility(View.GONE);
        } else {
            txtExpired.setVisibility(View.VISIBLE);
        }

        context.getResources().getString(R.string.more);
        // Shows up to four request tags, each shortened by Utils.limitedText with limit 6 and
        // "..."; any tag past the fourth is not shown. Having at least one tag decides whether the
        // whole row is shown, and slots 2 to 4 are each set visible or gone because recycled views
        // keep the last task's state. Example: two tags show the row with slots 1 and 2 and hide
        // slots 3 and 4.
        if (task.requestTags.size() > 0) {
            txtRequestTag1.setText(Utils.limitedText(task.requestTags.get(0).tag.tag, 6, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else {
            layoutRequest.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 1) {
            txtRequestTag2.setText(Utils.limitedText(task.requestTags.get(1).tag.tag, 6, "..."));
            txtRequestTag2.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag2.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 2) {
            txtRequestTag3.setText(Utils.limitedText(task.requestTags.get(2).tag.tag, 6, "..."));
            txtRequestTag3.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag3.setVisibility(View.GONE);
        }
        if (task.requestTags.size() > 3) {
            txtRequestTag4.setText(Utils.limitedText(task.requestTags.get(3).tag.tag, 6, "..."));
            txtRequestTag4.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag4.setVisibility(View.GONE);
        }

        // Service tags follow the same rules as request tags: the first tag decides the row, slots
        // 2 to 4 are toggled one by one, and at most four are shown.
        if (task.serviceTags.size() > 0) {
            txtServiceTag1.setText(Utils.limitedText(task.serviceTags.get(0).tag.tag, 6, "..."));
            layoutService.setVisibility(View.VISIBLE);
        } else {
            layoutService.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 1) {
            txtServiceTag2.setText(Utils.limitedText(task.serviceTags.get(1).tag.tag, 6, "..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag2.setVisibility(View.GONE);
        }

        if (task.serviceTags.size() > 2) {
            txtServiceTag3.setText(Utils.limitedText(task.serviceTags.get(2).tag.tag, 6, "..."));
            txtServiceTag3.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag3.setVisibility(View.GONE);
        }
        if (task.serviceTags.size() > 3) {
            txtServiceTag4.setText(Utils.limitedText(task.serviceTags.get(3).tag.tag, 6, "..."));
            txtServiceTag4.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag4.setVisibility(View.GONE);
        }

        // The icon is still set even though the adapter hides imgFav on bind.
        if (task.favorite) {
            imgFav.setImageResource(R.drawable.fav_active);
        } else {
            imgFav.setImageResource(R.drawable.fav_inactive);
        }
        ArrayList<TaskImage> images = task.taskImages;
        // count is the smaller of the task's image count and the three slots. For example, five
        // images fill all three slots, while one image shows the first slot and hides the other
        // two.
        int count = images.size() > taskImages.size() ? taskImages.size() : images.size();
        for (int i = 0; i < taskImages.size(); i++) {
            ImageView imageView = taskImages.get(i);
            if (i < count) {
                Utils.loadImageTo(imageView, images.get(i).thumbUrl, R.drawable.image_placeholder, true);
                imageView.setVisibility(View.VISIBLE);

                // The index is copied into a final local so the listener reports the slot it was
                // made for. Each bind replaces the listener, so a tap always refers to the task
                // bound last.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (handler != null) {
                            Message message = new Message();
                            message.what = 5;
                            message.arg1 = index;
                            message.obj = task;
                            handler.sendMessage(message);
                        }
                    }
                });
            } else {
                // A hidden slot keeps any earlier listener, but a gone view receives no taps.
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only swaps the two layouts. The task views keep their old content while they are hidden.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
