/*
 * Shows a list of Task rows and reports taps on them to the Handler passed at construction, as
 * Message objects whose what code names the action. filterItems rebuilds filteredList from
 * itemList and refreshes the list. onBindViewHolder fills each FilterTaskHolder and wires its
 * listeners. showDropMenu, doLike and doChat send their own messages. The isFavorite flag set by
 * setFavorite changes the heart icon's visibility, the menu's first entry and the message doLike
 * sends.
 */
package com.jaldeza.chuanmai.main.home.task.filter_task_list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.util.UserSettings;

import java.util.ArrayList;

public class FilterTaskAdapter extends BaseAdapter<Task> {

    /**
     * Kept as a field so the item-click listener can dismiss it; each showDropMenu call replaces
     * it with a newly built menu.
     */
    private PowerMenu menu;
    private Context context;
    /**
     * When true, every row hides its heart icon, the menu's first entry is always the remove
     * entry, and doLike sends arg2 = 1.
     */
    private boolean isFavorite;

    /**
     * The context supplies strings and colours for the menu and is handed to every holder.
     */
    FilterTaskAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout itemView = (LinearLayout)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_all_task,parent,false);
        // The holder gets the same parentHandler, so its image taps (what = 5) reach the same
        // receiver as the adapter's messages.
        return new FilterTaskHolder(context, itemView, parentHandler);
    }

    /**
     * Reuses the existing filteredList object when there is one, so the list is cleared in place.
     * Each task for which isFiltered("") returns true is kept, in itemList order. A null itemList
     * leaves filteredList empty but still refreshes the view.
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
            final Task task = itemList.get(i);

            if (task.isFiltered("")) {
                filteredList.add(task);
            }
        }

        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderAll, final int position) {
        super.onBindViewHolder(holderAll, position);
        final FilterTaskHolder holder = (FilterTaskHolder) holderAll;

        // With nothing filtered, the row shows its empty layout and gets no click listeners.
        if (filteredList == null || filteredList.size() == 0) {
            holder.initAsEmpty();
            return;
        }

        // The position indexes filteredList, not itemList.
        final Task task = filteredList.get(position);

        // A tap on the whole row sends what = 1 with the task.
        View.OnClickListener taskClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        };

        holder.initWith(task);
        holder.itemView.setOnClickListener(taskClick);

        // A tap on the user area sends what = 2, with the task owner's id in arg1.
        holder.layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = task.userId;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });

        holder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDropMenu(task, position, view);
            }
        });

        holder.imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLike(task, position);
            }
        });

        // Both branches set visibility because holders are recycled, and a reused row could
        // otherwise keep the other state.
        if (isFavorite) {
            holder.imgFav.setVisibility(View.GONE);
        } else {
            holder.imgFav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first entry is always the favourite toggle. The chat entry is added second only when the
     * task belongs to someone other than the current user, so menu index 1 exists only in that
     * case.
     */
    private void showDropMenu(final Task task, final int index, View view) {
        ArrayList<PowerMenuItem> items = new ArrayList<>();

        if (task.favorite || isFavorite) {
            items.add(new PowerMenuItem(context.getResources().getString(R.string.remove_from_fav), false));
        } else {
            items.add(new PowerMenuItem(context.getResources().getString(R.string.add_to_fav), false));
        }

        if (UserSettings.instance().user.id != task.userId) {
            items.add(new PowerMenuItem(context.getResources().getString(R.string.chat_with_user), false));
        }

        menu = new PowerMenu.Builder(context)
                .addItemList(items)
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                .setMenuRadius(10f)
                .setMenuShadow(10f)
                .setTextGravity(Gravity.START)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        // The menu is dismissed before the action message is sent.
                        menu.dismiss();

                        if (position == 0) {
                            doLike(task, index);
                        } else if (position == 1) {
                            doChat(task);
                        }
                    }
                })
                .build();

        menu.showAsDropDown(view);
    }

    /**
     * Sends what = 3 with the adapter position in arg1 and the favourites flag in arg2. For
     * example, row 4 of a favourites list gives arg1 = 4 and arg2 = 1.
     */
    private void doLike(Task task, int index) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = index;
        msg.arg2 = isFavorite ? 1 : 0;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    /**
     * Sends what = 4 with the task, so the receiver can open a chat with its owner.
     */
    private void doChat(Task task) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }
}
