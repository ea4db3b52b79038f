/*
 * Binds one row of the profile's task list, either as a task card or as an empty placeholder.
 * initWith fills the owner's name and logo, the title, the content, a days-left label and two tag
 * rows, each showing at most two shortened tags plus a count of the rest. initAsEmpty swaps the
 * card for the placeholder. Each method sets the visibility of both layouts, so a recycled row
 * ends up correct whichever state it was in before.
 */
package com.jaldeza.chuanmai.main.home.settings.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.util.Utils;

public class ProfileTaskHolder extends BaseHolder<Task> {


    private Context context;

    private LinearLayout layoutEmpty;
    LinearLayout layoutUser;
    private LinearLayout layoutTask;
    private ImageView imgLogo;
    private TextView txtUsername, txtExpired, txtTitle, txtContent;

    private LinearLayout layoutRequest, layoutService;
    private TextView txtRequestTag1, txtRequestTag2, txtRequestMore, txtServiceTag1, txtServiceTag2, txtServiceMore;

    ImageView imgAction;

    ProfileTaskHolder(Context context, View itemView) {
        
        super(itemView);

        this.context = context;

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

        imgAction = itemView.findViewById(R.id.img_delete);
    }

    /**
     * notAllowRenewal hides the days-left label even when days remain. model and its requestTags
     * and serviceTags lists must be non-null, since size() is called on them directly.
     */
    @SuppressLint("DefaultLocale")
    public void initWith(Task model, boolean notAllowRenewal) {

        super.initWith(model);

        // Undoes an earlier initAsEmpty on a recycled view.
        layoutEmpty.setVisibility(View.GONE);
        layoutTask.setVisibility(View.VISIBLE);

        txtUsername.setText(model.userName);

        String url = model.userLogo;
        boolean isWeb = url.contains("http://") || url.contains("https://");
        Utils.loadImageTo(imgLogo, model.userLogo, R.drawable.user_placeholder, !isWeb);

        txtTitle.setText(model.title);
        txtContent.setText(model.content);

        // The label text is always set, but it shows only when at least one day remains and
        // renewal is allowed; a result of 0 or less hides it.
        int daysLeft = Utils.expires(model.expiredAt);
        txtExpired.setText(String.format("%d %s", daysLeft, context.getResources().getString(R.string.day_left)));
        if (daysLeft > 0 && !notAllowRenewal) {
            txtExpired.setVisibility(View.VISIBLE);
        } else {
            txtExpired.setVisibility(View.GONE);
        }
        String strMore = context.getResources().getString(R.string.more);
        // Each tag is cut by Utils.limitedText with a limit of 6 and ... appended. With no request
        // tags, the whole request row is hidden.
        if (model.requestTags.size() > 0) {
            txtRequestTag1.setText(Utils.limitedText(model.requestTags.get(0).tag.tag, 6, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else {
            layoutRequest.setVisibility(View.GONE);
        }

        if (model.requestTags.size() > 1) {
            txtRequestTag2.setText(Utils.limitedText(model.requestTags.get(1).tag.tag, 6, "..."));

            txtRequestTag2.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag2.setVisibility(View.GONE);
            txtRequestMore.setVisibility(View.GONE);
        }
        // The more label counts the tags beyond the first two. For example, 5 request tags show
        // tags 1 and 2 plus "3 more"; with 2 or fewer tags the label is hidden.
        if (model.requestTags.size() > 2) {
            txtRequestMore.setText(String.format("%d %s", model.requestTags.size() - 2, strMore));
            txtRequestMore.setVisibility(View.VISIBLE);
        } else {
            txtRequestMore.setVisibility(View.GONE);
        }


        // Service tags follow the same rules as request tags.
        if (model.serviceTags.size() > 0) {
            txtServiceTag1.setText(Utils.limitedText(model.serviceTags.get(0).tag.tag, 6, "..."));
            layoutService.setVisibility(View.VISIBLE);
        } else {
            layoutService.setVisibility(View.GONE);
        }
        if (model.serviceTags.size() > 1) {
            txtServiceTag2.setText(Utils.limitedText(model.serviceTags.get(1).tag.tag, 6, "..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag2.setVisibility(View.GONE);
            txtServiceMore.setVisibility(View.GONE);
        }
        if (model.serviceTags.size() > 2) {
            txtServiceMore.setText(String.format("%d %s", model.serviceTags.size() - 2, strMore));
            txtServiceMore.setVisibility(View.VISIBLE);
        } else {
            txtServiceMore.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the task card's old content in place but hidden; initWith overwrites it on the next
     * bind.
     */
    void initAsEmpty() {
        layoutTask.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
