/*
 * Turns a list of Notification models into RecyclerView rows inflated from item_notification, and
 * leaves the binding to NotificationHolder. When filteredList is null or empty, the requested row
 * is drawn as the empty placeholder instead of an item.
 */
package com.jaldeza.chuanmai.main.home.notification;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Notification;

public class NotificationAdapter extends BaseAdapter<Notification> {
    NotificationAdapter(Handler handler) {
        super(handler);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_notification,
                parent, false);
        return new NotificationHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The base binding runs first. The cast is valid because onCreateViewHolder returns a
        // NotificationHolder for every view type.
        super.onBindViewHolder(viewHolder, i);
        NotificationHolder holder = (NotificationHolder) viewHolder;

        if (filteredList == null || filteredList.size() == 0) holder.initAsEmpty();
        else holder.initWith(filteredList.get(i));
    }
}
