/*
 * Lists the tasks that match one of the user's tasks and reports taps to parentHandler as messages
 * carrying the task. filterItems refreshes filteredList from itemList and redraws. An empty list
 * binds one placeholder row through the holder's empty state.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_detail;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Task;

import java.util.ArrayList;

/**
 * Tasks matching one of the user's tasks. A row tap sends what 1 and the chat button what 2, each
 * with the task in obj; the holder sends 3 for its images.
 */
public class MatchesAdapter extends BaseAdapter<Task> {

    private Context context;

    MatchesAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_matches, parent, false);
        // The holder receives parentHandler too, so it can send its own image messages without
        // going through the adapter.
        return new MatchesHolder(context, itemView, parentHandler);
    }

    /**
     * The matches have no search, so filteredList becomes a copy of itemList.
     */
    void filterItems() {
        // setItems only fills the lists, so this copy plus notifyDataSetChanged is what redraws
        // the rows after new items arrive.
        filteredList = new ArrayList<>(itemList);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        MatchesHolder holder = (MatchesHolder) viewHolder;
        // getItemCount reports 1 for an empty list, so position 0 lands here. Clearing the row
        // listener keeps a recycled holder from sending a previous task.
        if (filteredList == null || filteredList.size() == 0) {
            holder.initAsEmpty();
            holder.itemView.setOnClickListener(null);
            return;
        }

        final Task task = filteredList.get(position);
        holder.initWith(task);
        // The task is captured at bind time, so each message carries the task that was bound to
        // this row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });
        holder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });
    }
}
