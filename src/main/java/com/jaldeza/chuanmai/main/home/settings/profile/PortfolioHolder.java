/*
 * Binds one Task into a portfolio row in one of two modes: a create placeholder that hides the
 * content and shows only the create icon, or an edit view that shows the task's title, content, up
 * to two request and two service tags, and a count of any further tags. The adapter chooses the
 * mode on each bind. Both modes set the visibility of the content container and of both icons, so
 * a reused holder can switch from one mode to the other.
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

public class PortfolioHolder extends BaseHolder<Task> {

    private TextView txtTitle;
    private TextView txtContent;
    /**
     * Shown only when the task has at least one request tag.
     */
    private LinearLayout layoutRequest;
    private TextView txtRequestTag1;
    private TextView txtRequestTag2;
    /**
     * Bound to the third tag slot, but it holds a count such as "3 more" rather than a tag.
     */
    private TextView txtRequestMore;
    private LinearLayout layoutService;
    private TextView txtServiceTag1;
    private TextView txtServiceTag2;
    private TextView txtServiceMore;
    private LinearLayout layoutContent;

    /**
     * Package-visible so the adapter can attach the create and edit click listeners after binding.
     */
    ImageView imgCreate;
    ImageView imgEdit;

    /**
     * Used only to read the localized "more" word for the overflow count.
     */
    private Context context;

    PortfolioHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;

        layoutContent = itemView.findViewById(R.id.layout_content);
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
        imgCreate = itemView.findViewById(R.id.img_create);
        imgEdit = itemView.findViewById(R.id.img_edit);
    }

    public void initAsCreate() {
        layoutContent.setVisibility(View.GONE);
        imgCreate.setVisibility(View.VISIBLE);
        imgEdit.setVisibility(View.GONE);
    }

    /**
     * DefaultLocale is silenced because the overflow count is formatted with the device's default
     * locale.
     */
    @SuppressLint("DefaultLocale")
    public void initAsEdit(Task item) {
        super.initWith(item);

        layoutContent.setVisibility(View.VISIBLE);
        imgCreate.setVisibility(View.GONE);
        imgEdit.setVisibility(View.VISIBLE);
        txtTitle.setText(item.title);
        txtContent.setText(item.content);
        String moreStr = context.getResources().getString(R.string.more);

        // Example with 5 request tags: tags 0 and 1 are shortened by Utils.limitedText (limit 6,
        // suffix "...") and shown, and the third slot reads "3 more" (5 - 2 = 3). With 1 tag, the
        // row shows and the second tag and the count are hidden.
        if (item.requestTags.size() > 0) {
            txtRequestTag1.setText(Utils.limitedText(item.requestTags.get(0).tag.tag, 6, "..."));
            layoutRequest.setVisibility(View.VISIBLE);
        } else {
            layoutRequest.setVisibility(View.GONE);
        }
        if (item.requestTags.size() > 1) {
            txtRequestTag2.setText(Utils.limitedText(item.requestTags.get(1).tag.tag, 6,"..."));
            txtRequestTag2.setVisibility(View.VISIBLE);
        } else {
            txtRequestTag2.setVisibility(View.GONE);
            txtRequestMore.setVisibility(View.GONE);
        }
        if (item.requestTags.size() > 2) {
            txtRequestMore.setText(String.format("%d %s", item.requestTags.size() - 2, moreStr));
            txtRequestMore.setVisibility(View.VISIBLE);
        } else {
            txtRequestMore.setVisibility(View.GONE);
        }

        // Same three steps as the request tags, applied to the service tags.
        if (item.serviceTags.size() > 0) {
            txtServiceTag1.setText(Utils.limitedText(item.serviceTags.get(0).tag.tag, 6,"..."));
            layoutService.setVisibility(View.VISIBLE);
        } else {
            layoutService.setVisibility(View.GONE);
        }
        if (item.serviceTags.size() > 1) {
            txtServiceTag2.setText(Utils.limitedText(item.serviceTags.get(1).tag.tag, 6,"..."));
            txtServiceTag2.setVisibility(View.VISIBLE);
        } else {
            txtServiceTag2.setVisibility(View.GONE);
            txtServiceMore.setVisibility(View.GONE);
        }
        if (item.serviceTags.size() > 2) {
            txtServiceMore.setText(String.format("%d %s", item.serviceTags.size() - 2, moreStr));
            txtServiceMore.setVisibility(View.VISIBLE);
        } else {
            txtServiceMore.setVisibility(View.GONE);
        }
    }
}
