/*
 * Shows one tag's text or an empty placeholder in a list row. initWith shows the item layout with
 * the text, and initAsEmpty shows only the empty layout. Both set both visibilities, because
 * recycled rows may arrive in either state.
 */
package com.jaldeza.chuanmai.main.home.tags.all_tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Tag;

public class TagHolder extends BaseHolder<Tag> {

    private Context context;

    private LinearLayout layoutItem;
    private LinearLayout layoutEmpty;
    private TextView txtTitle;

    TagHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        this.layoutEmpty = itemView.findViewById(R.id.layout_empty);
        this.layoutItem = itemView.findViewById(R.id.layout_item);

        this.txtTitle = itemView.findViewById(R.id.txt_title);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(Tag _item) {
        super.initWith(_item);

        this.layoutEmpty.setVisibility(View.GONE);
        this.layoutItem.setVisibility(View.VISIBLE);

        // The row shows the tag's text field, not its section letter.
        this.txtTitle.setText(_item.tag);
    }

    void initAsEmpty() {
        this.layoutItem.setVisibility(View.GONE);
        this.layoutEmpty.setVisibility(View.VISIBLE);
    }
}
