/*
 * Supplies rows for the task list. It creates a MyTaskHolder per row, keeps filteredList as the
 * subset of itemList that passes each task's isFiltered check, and binds the task at each
 * position. Clicks are not handled here but posted to the Handler given to the constructor: what 1
 * with the task for a row tap, and what 4 with the task and its userId in arg1 for a tap on the
 * user area.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Task;

import java.util.ArrayList;

public class MyTaskAdapter extends BaseAdapter<Task> {
    private Context context;

    MyTaskAdapter(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_my_task, viewGroup, false);
        return new MyTaskHolder(context, layout, parentHandler);
    }

    /**
     * Rebuilds filteredList in place: it is cleared if present or created on first use, then
     * filled from itemList in order with each task whose isFiltered check passes. With no itemList
     * the list stays empty, and notifyDataSetChanged runs on both paths so the view redraws.
     */
    void filterItems() {
        if (filteredList != null) {
            filteredList.clear();
        } else {
            filteredList = new ArrayList<>();
        }
        if (itemList == null) {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < itemList.size(); i++) {
            Task task = itemList.get(i);
            if (task.isFiltered("")) {
                filteredList.add(task);
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        MyTaskHolder holder = (MyTaskHolder) viewHolder;
        // With a null or empty filtered list, the row shows the holder's empty placeholder and
        // gets no listeners.
        if (filteredList == null || filteredList.size() == 0) {
            holder.initAsEmpty();
            return;
        }
        final Task task = filteredList.get(i);
        // Listeners are created on each bind because holders are reused; each one captures the
        // task bound now, so a tap reports the task on screen, not one bound earlier.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        };
        holder.layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 4;
                msg.arg1 = task.userId;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });
        holder.initWith(task);
        holder.itemView.setOnClickListener(clickListener);
    }
}
