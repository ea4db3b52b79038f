/*
 * Fills one list row with a Task's data. The constructor looks up every child view once and keeps
 * them in fields. initWith fills those views for a given task, and initAsEmpty switches the row to
 * its empty placeholder instead. Taps on an uploaded image are reported to the Handler passed to
 * the constructor as a Message with what = 5, the image index in arg1 and the task in obj.
 */
package com.jaldeza.chuanmai.main.home.task.all_task_list;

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

public class AllTaskHolder extends BaseHolder<Task> {
    private Context context;
    private Handler handler;

    private LinearLayout layoutEmpty;

    private TextView txtExpired;
    private ImageView imgLogo;
    private TextView txtUsername;
    LinearLayout layoutUser;
    private LinearLayout layoutTask;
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

    ImageView imgFav;
    ImageView imgMenu;

    /**
     * Holds the three uploaded-image slots in the order the constructor adds them, so a slot's
     * list position is the index reported when it is tapped.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    AllTaskHolder(Context context, View view, Handler handler) {
        super(view);

        this.context = context;
        this.handler = handler;

        layoutEmpty = view.findViewById(R.id.layout_empty);
        layoutUser = view.findViewById(R.id.layout_user);
        txtUsername = view.findViewById(R.id.txt_username);
        imgLogo = view.findViewById(R.id.img_user_logo);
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

        ImageView imgUploaded1 = view.findViewById(R.id.img_uploaded1);
        ImageView imgUploaded2 = view.findViewById(R.id.img_uploaded2);
        ImageView imgUploaded3 = view.findViewById(R.id.img_uploaded3);
        taskImages.add(imgUploaded1);
        taskImages.add(imgUploaded2);
        taskImages.add(imgUploaded3);

        imgFav = view.findViewById(R.id.img_fav);
        imgMenu = view.findViewById(R.id.img_menu);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void initWith(final Task task) {
        super.initWith(task);

        // Both layouts are set on every bind because an earlier initAsEmpty call on this holder
        // may have hidden the task layout.
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);

        txtUsername.setText(task.userName);

        String scheme = "http://";
        String schemeSecure = "https://";
        boolean isFullUrl = (task.userLogo.contains(scheme) || task.userLogo.contains(schemeSecure));
        Utils.loadImageTo(imgLogo, task.userLogo, R.drawable.user_placeholder, !isFullUrl);

        txtTitle.setText(task.title);
        txtContent.setText(task.content);

        // The text is set even when it will be hidden; 3 gives "3 " followed by the day_left
        // string, and 0 or any negative result hides the label.
        int expires = Utils.expires(task.expiredAt);
        txtExpired.setText(String.format("%d %s", expires, context.getResources().getString(R.string.day_left)));
        if (expires <= 0) {
            txtExpired.setVisibility(View.GONE);
        } else {
            txtExpired.setVisibility(View.VISIBLE);
        }

        context.getResources().getString(R.string.more);

        // Each of the four request slots is shown only when the list is longer than its index, and
        // tags after the fourth are never displayed. The first slot also toggles the whole request
        // section, so an empty list hides the section. Each label is passed through limitedText
        // with 6 and "...".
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

        // Service tags follow the same four-slot rule as request tags, and the first slot controls
        // whether the service section is visible at all.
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

        if (task.favorite) {
            imgFav.setImageResource(R.drawable.fav_active);
        } else {
            imgFav.setImageResource(R.drawable.fav_inactive);
        }

        int i = 0;
        final ArrayList<TaskImage> images = task.taskImages;
        // count is the smaller of the task's image count and the three slots; 5 images fill all
        // three slots, while 1 image shows slot 0 and hides slots 1 and 2.
        int count = images.size() > this.taskImages.size() ? this.taskImages.size() : images.size();

        for (i = 0; i < this.taskImages.size(); i++) {
            ImageView img = this.taskImages.get(i);
            if (i < count) {
                Utils.loadImageTo(img, images.get(i).thumbUrl, R.drawable.image_placeholder, true);
                img.setVisibility(View.VISIBLE);

                // The loop index is copied into a final local because the anonymous listener must
                // capture a value that does not change. Each bind installs a new listener, so a
                // tap reports the task bound most recently.
                final int index = i;
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the holder was built without a handler, image taps do nothing.
                        if (handler != null) {
                            Message msg = new Message();
                            msg.what = 5;
                            msg.arg1 = index;
                            msg.obj = task;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } else {
                img.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the two layouts are switched; the task views keep whatever the last initWith wrote, and
     * the next initWith makes the task layout visible again.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
