/*
 * Drives a profile screen's RecyclerView: row 0 is always a header (ProfileHolder), and the rows
 * after it show the user's tasks, either as one portfolio slot (taskType 0) or as task rows (other
 * types). Taps are not handled here; each becomes a Message to parentHandler with a what code and
 * either the user's id or the task, so the handler's owner decides what happens. context, user and
 * taskType are not set anywhere in this class, yet they are read while binding and on taps, so
 * they need values first. setItems refills filteredList and triggers a full rebind.
 */
package com.jaldeza.chuanmai.main.home.settings.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.UserSettings;

import java.util.ArrayList;

public class ProfileAdapter extends BaseAdapter<Task> {

    Context context;

    User user = null;
    int totalUsers;
    double totalFeedback;

    int tasks = 0;
    /**
     * -1 means no task list is chosen, so only the header is counted. 0 selects the portfolio
     * slot. Any other value lists task rows: 1 is passed as the holder's initWith flag, and 2
     * turns the action tap into what 3.
     */
    int taskType = -1;
    Feedback feedback;

    ProfileAdapter(Handler parentHandler) {
        super(parentHandler);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are never shared between positions.
        // Portfolio rows (taskType 0) get negative types, so a holder is never bound as the other
        // row kind after a tab change.
        return (position > 0 && taskType == 0) ? -1 - position : position;
    }

    @Override
    public int getItemCount() {
        // Examples: taskType -1 with a null list gives 1 (header only). taskType 1 with an empty
        // list gives 2 (header plus the empty placeholder). taskType 2 with 4 tasks gives 5.
        int count = filteredList != null ? filteredList.size() : 0;
        // a typed list always shows at least one row (empty or create placeholder)
        if (this.taskType != -1 && count < 1) {
            count = 1;
        }

        return 1 + count;
    }

    @Override
    public void setItems(ArrayList<Task> list) {
        super.setItems(list);

        // filteredList is refilled from list. A null list leaves it empty, which getItemCount then
        // counts as zero tasks.
        if (filteredList == null) {
            filteredList = new ArrayList<>();
        } else {
            filteredList.clear();
        }
        if (list != null) {
            filteredList.addAll(list);
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type matches getItemViewType: 0 is the header, negative types are portfolio
        // rows, and positive types are task rows. For example, taskType 0 at position 1 gives type
        // -2 and a PortfolioHolder, while taskType 1 at position 1 gives type 1 and a
        // ProfileTaskHolder.
        if (viewType == 0) {
            LinearLayout layoutItem = (LinearLayout) inflater.inflate(R.layout.item_profile, parent, false);
            return new ProfileHolder(context, layoutItem, parentHandler, this);
        } else if (viewType < 0) {
            return new PortfolioHolder(context, inflater.inflate(R.layout.item_portfolio, parent, false));
        }
        return new ProfileTaskHolder(context, inflater.inflate(R.layout.item_profile_task, parent, false));
    }

    /**
     * Ids equal positions, so each id names a row slot rather than a particular task.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        // Header taps send what 5 (posts), 7 (report) and 9 (ratings) with the profile user's id in
        // arg1, so user must be set before any is tapped.
        if (position == 0) {
            final ProfileHolder holder = (ProfileHolder) viewHolder;
            holder.initWithProfile();
            holder.txtPosts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentHandler != null) {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.arg1 = user.id;
                        parentHandler.sendMessage(msg);
                    }
                }
            });
            holder.imgReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentHandler != null) {
                        Message msg = new Message();
                        msg.what = 7;
                        msg.arg1 = user.id;
                        parentHandler.sendMessage(msg);
                    }
                }
            });
            // The total is an indicator, which takes no clicks, so a tap is read from its touches
            // and sent as what 9 (the ratings screen).
            holder.ratingTotal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (parentHandler != null && event.getAction() == MotionEvent.ACTION_UP) {
                        parentHandler.obtainMessage(9, user.id, 0).sendToTarget();
                    }
                    // Returning true consumes the whole gesture from ACTION_DOWN on, which is what
                    // lets the ACTION_UP that sends the message reach this listener.
                    return true;
                }
            });
        } else if (taskType == 0){
            PortfolioHolder holder = (PortfolioHolder) viewHolder;
            // An empty or null list shows the create placeholder. Otherwise the slot shows the
            // first task.
            if (filteredList == null || filteredList.size() == 0) {
                holder.initAsCreate();
            } else {
                holder.initAsEdit(filteredList.get(0));
            }
            // Both listeners are set in either mode; the icon the current mode hides is GONE and
            // gets no taps.
            holder.imgCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Create sends what 6 with no obj; edit sends the same code with the task in
                    // obj.
                    parentHandler.sendEmptyMessage(6);
                }
            });
            holder.imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.what = 6;
                    // The task the slot shows, the first one.
                    msg.obj = filteredList.get(0);
                    parentHandler.sendMessage(msg);
                }
            });
        } else {
            ProfileTaskHolder holder = (ProfileTaskHolder) viewHolder;
            // Placeholder rows return before any listener is attached, so they send no task
            // messages.
            if (filteredList == null || filteredList.size() == 0) {
                holder.initAsEmpty();
                return;
            }
            // Rows are offset by the header, so position 1 shows task 0.
            final Task task = filteredList.get(position - 1);
            holder.initWith(task, taskType == 1);
            final User curUser = UserSettings.instance().user;
            // only the owner of the profile can open or act on its tasks
            if (this.user.id == curUser.id) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        // what 4 carries the tapped task.
                        msg.what = 4;
                        msg.obj = task;
                        parentHandler.sendMessage(msg);
                    }
                });
                holder.imgAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = new Message();
                        // The action icon sends what 3 for taskType 2 and what 2 for any other
                        // list type, always with the row's task in obj.
                        if (taskType == 2) {
                            msg.what = 3;
                        } else {
                            msg.what = 2;
                        }
                        msg.obj = task;
                        parentHandler.sendMessage(msg);
                    }
                });
            }
        }
    }

}
