/*
 * Binds one task row from the item_all_task layout: it shows the poster's name and logo, title,
 * content, days left, up to four request and four service tags, the favorite state and up to three
 * thumbnails. TagTaskAdapter creates each holder with its context and handler, then calls either
 * initWith for a real task or initAsEmpty for the empty state. Rows are recycled, so initWith sets
 * the visibility of every optional view on each bind, and leftovers from a previous task never
 * show. Thumbnail taps are sent straight to the handler as code 5 messages.
 */
package com.jaldeza.chuanmai.main.home.tags.tag_task;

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

public class TagTaskHolder extends BaseHolder<Task> {
    private LinearLayout layoutEmpty;
    /**
     * Package-visible, like imgFav and imgMenu, so that the adapter can attach its own click
     * listeners.
     */
    LinearLayout layoutUser;
    private TextView txtUsername;
    private ImageView imgLogo;
    private LinearLayout layoutTask;
    private TextView txtExpired;
    private TextView txtTitle;
    private TextView txtContent;
    private LinearLayout layoutRequest;
    private TextView txtRequestTag1, txtRequestTag2, txtRequestTag3, txtRequestTag4;
    private LinearLayout layoutService;
    private TextView txtServiceTag1, txtServiceTag2, txtServiceTag3, txtServiceTag4;
    /**
     * Holds the three thumbnail slots in display order, which the image loop in initWith walks by
     * index.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();
    ImageView imgFav;
    ImageView imgMenu;
    private Context context;
    private Handler handler;

    TagTaskHolder(Context ctx, View itemView, Handler h) {
        super(itemView);
        context = ctx;
        handler = h;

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
        ImageView img1 = itemView.findViewById(R.id.img_uploaded1);
        ImageView img2 = itemView.findViewById(R.id.img_uploaded2);
        ImageView img3 = itemView.findViewById(R.id.img_uploaded3);

        taskImages.add(img1);
        taskImages.add(img2);
        taskImages.add(img3);

        imgFav = itemView.findViewById(R.id.img_fav);
        imgMenu = itemView.findViewById(R.id.img_menu);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(final Task task) {
        super.initWith(task);
        // Swaps away any empty state left from an earlier bind of this recycled view.
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);
        txtUsername.setText(task.userName);
        // Set user logo
        boolean isWeb = (task.userLogo.contains("http://") || task.userLogo.contains("https://"));
        Utils.loadImageTo(imgLogo, task.userLogo, R.drawable.user_placeholder, !isWeb);

        txtTitle.setText(task.title);
        txtContent.setText(task.content);

        // The day count is formatted even when the task has expired, but the label is hidden for
        // zero or negative values.
        int days = Utils.expires(task.expiredAt);
        txtExpired.setText(String.format("%d %s", days, context.getResources().getString(R.string.day_left)));
        if (days <= 0)
            txtExpired.setVisibility(View.GONE);
        else
            txtExpired.setVisibility(View.VISIBLE);

        context.getResources().getString(R.string.more);

        // Request tags
        int limit = 6;
        // The first tag decides whether the whole request row shows, so its own TextView is never
        // hidden. With two tags, for example, the row and tags 1 and 2 show, and tags 3 and 4 are
        // set GONE. Tags beyond the fourth are not shown.
        if (task.requestTags.size() > 0) {
            String txtTag1 = task.requestTags.get(0).tag.tag;
            txtRequestTag1.setText(Utils.limitedText(txtTag1, limit, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else
            layoutRequest.setVisibility(View.GONE);

        if (task.requestTags.size() > 1) {
            String txtTag2 = task.requestTags.get(1).tag.tag;
            txtRequestTag2.setText(Utils.limitedText(txtTag2, limit, "..."));
            txtRequestTag2.setVisibility(View.VISIBLE);
        } else
            txtRequestTag2.setVisibility(View.GONE);

        if (task.requestTags.size() > 2) {
            String txtTag3 = task.requestTags.get(2).tag.tag;
            txtRequestTag3.setText(Utils.limitedText(txtTag3, limit, "..."));
            txtRequestTag3.setVisibility(View.VISIBLE);
        } else
            txtRequestTag3.setVisibility(View.GONE);

        if (task.requestTags.size() > 3) {
            String txtTag4 = task.requestTags.get(3).tag.tag;
            txtRequestTag4.setText(Utils.limitedText(txtTag4, limit, "..."));
            txtRequestTag4.setVisibility(View.VISIBLE);
        } else
            txtRequestTag4.setVisibility(View.GONE);


        // Service tags
        if (task.serviceTags.size() > 0) {
            String txtTag1 = task.serviceTags.get(0).tag.tag;
            txtServiceTag1.setText(Utils.limitedText(txtTag1, limit, "..."));
            layoutService.setVisibility(View.VISIBLE);
        } else
            layoutService.setVisibility(View.GONE);

        if (task.serviceTags.size() > 1) {
            String txtTag2 = task.serviceTags.get(1).tag.tag;
            txtServiceTag2.setText(Utils.limitedText(txtTag2, limit, "..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else
            txtServiceTag2.setVisibility(View.GONE);

        if (task.serviceTags.size() > 2) {
            String txtTag3 = task.serviceTags.get(2).tag.tag;
            txtServiceTag3.setText(Utils.limitedText(txtTag3, limit, "..."));
            txtServiceTag3.setVisibility(View.VISIBLE);
        } else
            txtServiceTag3.setVisibility(View.GONE);

        if (task.serviceTags.size() > 3) {
            String txtTag4 = task.serviceTags.get(3).tag.tag;
            txtServiceTag4.setText(Utils.limitedText(txtTag4, limit, "..."));
            txtServiceTag4.setVisibility(View.VISIBLE);
        } else
            txtServiceTag4.setVisibility(View.GONE);


        // Favorite icon
        if (task.favorite) {
            imgFav.setImageResource(R.drawable.fav_active);
        } else {
            imgFav.setImageResource(R.drawable.fav_inactive);
        }
        // Task images
        ArrayList<TaskImage> itemList = task.taskImages;
        // The count is capped at the number of slots. Five task images fill all three slots, while
        // one image shows slot 0 and hides slots 1 and 2.
        int count = itemList.size();
        if (itemList.size() > taskImages.size()) {
            count = taskImages.size();
        }
        for (int m = 0; m < taskImages.size(); m++) {
            final ImageView imageView = taskImages.get(m);
            // The slot index is captured for the click message, which tells the handler which
            // thumbnail was tapped.
            final int imageIndex = m;
            if (m < count) {
                TaskImage taskImage = itemList.get(m);
                Utils.loadImageTo(imageView, taskImage.thumbUrl, R.drawable.image_placeholder, true);
                imageView.setVisibility(View.VISIBLE);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Image taps are dropped when the holder was built without a handler.
                        if (handler != null) {
                            Message msg = new Message();
                            // Code 5 carries the tapped slot index in arg1 and the task in obj.
                            msg.what = 5;
                            msg.arg1 = imageIndex;
                            msg.obj = task;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } else
                imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the empty-state layout. initWith swaps these two views back when the holder is
     * reused for a real task.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
