/*
 * Binds one Task to a row layout that holds either an empty placeholder or the task view. initWith
 * fills the owner, title, content, days left, up to two request and two service tags with "more"
 * counts, the favourite icon and up to three thumbnails. It also hides every part that has no
 * data. initAsEmpty swaps to the placeholder instead. The adapter attaches listeners to the
 * package-private views, while the holder itself sends image taps to its handler.
 */
package com.jaldeza.chuanmai.main.home.task.filter_task_list;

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

public class FilterTaskHolder extends BaseHolder<Task> {

    private Context context;
    private Handler handler;
    private LinearLayout layoutEmpty;
    private TextView txtUsername;
    private ImageView imgLogo;
    private LinearLayout layoutTask;
    private TextView txtExpired;
    private TextView txtTitle;
    private TextView txtContent;
    private LinearLayout layoutRequest;
    private TextView txtRequestTag1;
    private TextView txtRequestTag2;
    private TextView txtRequestMore;
    private LinearLayout layoutService;
    private TextView txtServiceTag1;
    private TextView txtServiceTag2;
    private TextView txtServiceMore;
    /**
     * Holds three image slots in a fixed order; their count caps how many thumbnails a task can
     * show.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    /**
     * These views are package-private so the adapter can attach its own click listeners to them.
     */
    LinearLayout layoutUser;
    ImageView imgMenu;
    ImageView imgFav;


    /**
     * Every view is looked up once here. The tag3 ids serve as the "more" labels for each tag
     * group.
     */
    FilterTaskHolder(final Context context, final View itemView, final Handler handler) {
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
        txtRequestMore = itemView.findViewById(R.id.txt_request_tag3);
        layoutService = itemView.findViewById(R.id.layout_service);
        txtServiceTag1 = itemView.findViewById(R.id.txt_service_tag1);
        txtServiceTag2 = itemView.findViewById(R.id.txt_service_tag2);
        txtServiceMore = itemView.findViewById(R.id.txt_service_tag3);
        ImageView imgTask1 = itemView.findViewById(R.id.img_uploaded1);
        ImageView imgTask2 = itemView.findViewById(R.id.img_uploaded2);
        ImageView imgTask3 = itemView.findViewById(R.id.img_uploaded3);
        taskImages.add(imgTask1);
        taskImages.add(imgTask2);
        taskImages.add(imgTask3);

        imgFav = itemView.findViewById(R.id.img_fav);
        imgMenu = itemView.findViewById(R.id.img_menu);
    }

    /**
     * Every view's visibility is set on each call, because a recycled holder may still show the
     * previous task or the empty state.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(final Task task) {
        super.initWith(task);

        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);

        txtUsername.setText(task.userName);
        boolean link = task.userLogo.contains("http://") || task.userLogo.contains("https://");
        Utils.loadImageTo(imgLogo, task.userLogo, R.drawable.user_placeholder, !link);

        txtTitle.setText(task.title);
        txtContent.setText(task.content);

        // The text is always set but is hidden when daysLeft is zero or negative. For example, 3
        // gives "3 " followed by the day_left string.
        int daysLeft = Utils.expires(task.expiredAt);
        txtExpired.setText(String.format("%d %s", daysLeft, context.getResources().getString(R.string.day_left)));
        if (daysLeft <= 0) {
            txtExpired.setVisibility(View.GONE);
        } else {
            txtExpired.setVisibility(View.VISIBLE);
        }

        String more = context.getResources().getString(R.string.more);

        // The first tag of each group is cut by limitedText with a limit of 6 and a "..." suffix;
        // the group layout is hidden when there are no tags.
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
            // With fewer than two tags, the "more" label is hidden here, and the later size check
            // hides it again.
            txtRequestTag2.setVisibility(View.GONE);
            txtRequestMore.setVisibility(View.GONE);
        }

        // The count excludes the two tags already shown, so 5 tags give 3. English (any LANGUAGE
        // pref but "zh", as in SubSettingsFragment) puts the count, a space, the more string and
        // "..."; Chinese joins more, the count and the unit string without spaces.
        if (task.requestTags.size() > 2) {
            txtRequestMore.setVisibility(View.VISIBLE);
            String lang = Utils.loadFromPref(context,"LANGUAGE");
            if (!lang.equals("zh")) {
                txtRequestMore.setText(String.format("%d %s...", task.requestTags.size() - 2, more));
            } else {
                txtRequestMore.setText(String.format("%s%d%s", more, task.requestTags.size() - 2, context.getResources().getString(R.string.unit)));
            }
        } else {
            txtRequestMore.setVisibility(View.GONE);
        }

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
            txtServiceMore.setVisibility(View.GONE);
        }

        // Works like the request block, except that visibility is set after the text.
        if (task.serviceTags.size() > 2) {
            String lang = Utils.loadFromPref(context,"LANGUAGE");
            if (!lang.equals("zh")) {
                txtServiceMore.setText(String.format("%d %s...", task.serviceTags.size() - 2, more));
            } else {
                txtServiceMore.setText(String.format("%s%d%s", more, task.serviceTags.size() - 2, context.getResources().getString(R.string.unit)));
            }
            txtServiceMore.setVisibility(View.VISIBLE);
        } else {
            txtServiceMore.setVisibility(View.GONE);
        }

        // The icon reflects task.favorite; the adapter decides whether it is shown at all.
        if (task.favorite) {
            imgFav.setImageResource(R.drawable.fav_active);
        } else {
            imgFav.setImageResource(R.drawable.fav_inactive);
        }

        ArrayList<TaskImage> images = task.taskImages;
        // visibleCount = min(images, slots). With 5 images all 3 slots show; with 1 image only
        // slot 0 shows and slots 1 and 2 are hidden.
        int visibleCount = images.size() > taskImages.size() ? taskImages.size() : images.size();
        for (int i = 0; i < taskImages.size(); i++) {
            final ImageView imageView = taskImages.get(i);
            if (i < visibleCount) {
                Utils.loadImageTo(imageView, images.get(i).thumbUrl, R.drawable.image_placeholder, true);
                imageView.setVisibility(View.VISIBLE);

                // The loop index is copied into a final so the listener reports the slot tapped,
                // which is sent as arg1 with what = 5.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null handler, image taps do nothing.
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
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only swaps visibility, so the task views keep whatever they showed before.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
