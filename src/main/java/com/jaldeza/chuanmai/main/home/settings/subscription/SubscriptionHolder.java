/*
 * Renders one list row as either a subscription or an empty placeholder, using two layouts in the
 * same item view. initWith shows the content layout with plan title, purchase date and amount.
 * initAsEmpty shows only the empty layout. Each method sets both visibilities, because a recycled
 * row may arrive in either state.
 */
package com.jaldeza.chuanmai.main.home.settings.subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Subscription;
import com.jaldeza.chuanmai.util.Utils;

public class SubscriptionHolder extends BaseHolder<Subscription> {

    private Context context;

    private LinearLayout layoutContent;
    private LinearLayout layoutEmpty;

    private TextView txtTitle;
    private TextView txtContent;
    private TextView txtAmount;

    SubscriptionHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        this.layoutContent = itemView.findViewById(R.id.layout_content);
        this.layoutEmpty = itemView.findViewById(R.id.layout_empty);

        this.txtTitle = itemView.findViewById(R.id.txt_title);
        this.txtContent = itemView.findViewById(R.id.txt_content);
        this.txtAmount = itemView.findViewById(R.id.txt_amount);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(Subscription _item) {
        super.initWith(_item);

        this.layoutEmpty.setVisibility(View.GONE);
        this.layoutContent.setVisibility(View.VISIBLE);

        // Type 0 is titled as the monthly plan and type 1 as the yearly plan. Any other type
        // leaves the title text unchanged.
        if (_item.type == 0) {
            txtTitle.setText(context.getResources().getString(R.string.monthly_plan));
        } else if (_item.type == 1) {
            txtTitle.setText(context.getResources().getString(R.string.yearly_plan));
        }

        // The row reads as the localized "purchased at" label, " : ", then createdAt formatted as
        // yyyy/MM/dd.
        txtContent.setText(String.format("%s : %s", context.getResources().getString(R.string.purchased_at), Utils.dateFormat(_item.createdAt, "yyyy/MM/dd")));
        // %d needs an integral amount. For example, an amount of 30 shows as "¥ 30".
        txtAmount.setText(String.format("\u00a5 %d", _item.amount));
    }

    void initAsEmpty() {
        this.layoutContent.setVisibility(View.GONE);
        this.layoutEmpty.setVisibility(View.VISIBLE);
    }
}
