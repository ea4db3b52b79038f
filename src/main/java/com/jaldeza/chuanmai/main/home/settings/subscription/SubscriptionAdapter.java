/*
 * Binds Subscription rows from the base adapter's filtered list into a RecyclerView. Each row gets
 * a SubscriptionHolder that uses the adapter's context for string lookups.
 */
package com.jaldeza.chuanmai.main.home.settings.subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Subscription;

public class SubscriptionAdapter extends BaseAdapter<Subscription> {

    private Context context;

    SubscriptionAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
        // The holder gets the context given to the constructor, not the parent view group's
        // context.
        return new SubscriptionHolder(context, layout);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        SubscriptionHolder subscriptionHolder = (SubscriptionHolder) holder;

        // When there is no list or it is empty, the holder shows its empty layout and position is
        // never read.
        if (filteredList == null || filteredList.size() == 0) {
            subscriptionHolder.initAsEmpty();
        } else {
            Subscription subscription = filteredList.get(position);
            subscriptionHolder.initWith(subscription);
        }
    }

}
