/*
 * Feeds tasks to a RecyclerView and turns every tap in a row into a Handler message for the parent
 * screen. filterItems rebuilds filteredList from itemList. onBindViewHolder either shows an empty
 * row or binds the task at that position and attaches listeners. Messages on parentHandler are
 * told apart by their what code: 1 for a row tap, 2 for the user area and for an abuse report, 3
 * for favourite, 4 for chat and 6 for reporting the task. The overflow icon opens a PowerMenu
 * whose item list depends on the task's favourite flag and on who owns the task.
 */
package com.jaldeza.chuanmai.main.home.task.other_task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class OtherTaskAdapter extends BaseAdapter<Task> {

    private Context context;
    /**
     * The menu currently on screen. A new one replaces it on each overflow tap, and the item
     * listener reads this field to dismiss it.
     */
    private PowerMenu menu;

    /**
     * context is kept for the menu strings and colours and is handed to each holder.
     */
    OtherTaskAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // Each row is the item_all_task layout, whose root must be a LinearLayout or the cast
        // fails. The holder gets the same context and parentHandler, so its thumbnail taps reach
        // the same handler as this adapter's messages.
        LinearLayout rowView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_task, parent, false);
        return new OtherTaskHolder(context, rowView, parentHandler);
    }

    /**
     * Rebuilds filteredList from itemList, keeping each item whose isFiltered("") returns true,
     * and then refreshes the list. An existing filteredList is cleared rather than replaced, so it
     * stays the same object.
     */
    void filterItems() {
        if (filteredList != null) {
            filteredList.clear();
        } else {
            filteredList = new ArrayList<>();
        }
        // With no source list the refresh still runs, so rows bound earlier are redrawn against
        // the now empty filteredList.
        if (itemList == null)  {
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < itemList.size(); i++) {
            Task item = itemList.get(i);
            if (item.isFiltered("")) {
                filteredList.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // A null or empty filteredList makes the row show its empty state instead of calling
        // filteredList.get(position). Otherwise every listener below captures the task and the
        // bind-time position, so a later tap reports the position the row had when it was bound.
        super.onBindViewHolder(holder, position);
        final OtherTaskHolder taskHolder = (OtherTaskHolder) holder;
        if (filteredList == null || filteredList.size() == 0) {
            taskHolder.initAsEmpty();
        } else {
            final Task task = filteredList.get(position);
            taskHolder.initWith(task);
            final View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = task;
                    parentHandler.sendMessage(message);
                }
            };
            taskHolder.itemView.setOnClickListener(itemClickListener);
            // The user area sends code 2 with the owner id in arg1. This is the same message the
            // abuse report sends from the menu.
            taskHolder.layoutUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = task.userId;
                    message.obj = task;
                    parentHandler.sendMessage(message);
                }
            });
            taskHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDropMenu(task, position, v);
                }
            });
            taskHolder.imgFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLike(task, position);
                }
            });
            // The favourite icon is hidden on every bound row, and a gone view receives no taps,
            // so favourite is toggled through the drop menu.
            taskHolder.imgFav.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the items in a fixed order: the favourite toggle (its label chosen by task.favorite),
     * then chat only when the user held in UserSettings has an id other than task.userId, then
     * abuse report, then task report. For example, on a task owned by that user the chat item is
     * left out, so only three items appear.
     */
    private void showDropMenu(final Task task, final int position, View anchor) {
        final ArrayList<PowerMenuItem> menuItems = new ArrayList<>();
        if (task.favorite) {
            menuItems.add(new PowerMenuItem(context.getResources().getString(R.string.remove_from_fav), false));
        } else {
            menuItems.add(new PowerMenuItem(context.getResources().getString(R.string.add_to_fav), false));
        }
        final boolean showChat = UserSettings.instance().user.id != task.userId;
        if (showChat) {
            menuItems.add(new PowerMenuItem(context.getResources().getString(R.string.chat_with_user), false));
        }
        menuItems.add(new PowerMenuItem(context.getResources().getString(R.string.report_as_abuse), false));
        menuItems.add(new PowerMenuItem(context.getResources().getString(R.string.report_task), false));
        menu = new PowerMenu.Builder(context)
                .addItemList(menuItems)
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
                    public void onItemClick(int which, PowerMenuItem item) {
                        menu.dismiss();
                        // Without the chat item, later items sit one index lower
                        if (!showChat && which > 0) {
                            // Example: without chat, tapping "report task" gives which 2, which is
                            // bumped to 3 and so calls doReportTask. The favourite item at 0 is
                            // never shifted.
                            which++;
                        }
                        if (which == 0) {
                            doLike(task, position);
                        } else if (which == 1) {
                            doChat(task);
                        } else if (which == 2) {
                            Log.d("report", "report task");
                            doReport(task);
                        } else if (which == 3) {
                            Log.d("report", "report task");
                            doReportTask(task);
                        }
                    }
                })
                .build();
        // The menu is anchored under the overflow icon that was tapped.
        menu.showAsDropDown(anchor);
    }

    /**
     * Favourite toggle: sends code 3 with the row position in arg1, arg2 fixed at 0 and the task
     * in obj.
     */
    private void doLike(Task task, int position) {
        Message message = new Message();
        message.what = 3;
        message.arg1 = position;
        message.arg2 = 0;
        message.obj = task;
        parentHandler.sendMessage(message);
    }

    /**
     * Chat with the task owner: sends code 4 with the task. It is reachable only when the menu
     * included the chat item.
     */
    private void doChat(Task task) {
        Message message = new Message();
        message.what = 4;
        message.obj = task;
        parentHandler.sendMessage(message);
    }

    /**
     * Abuse report: sends code 2 with the owner id in arg1 and the task in obj, the same payload
     * as a tap on the user area.
     */
    private void doReport(Task task) {
        Message message = new Message();
        message.what = 2;
        message.arg1 = task.userId;
        message.obj = task;
        parentHandler.sendMessage(message);
    }

    /**
     * Task report: sends code 6. Code 5 is already used by the holder for thumbnail taps.
     */
    private void doReportTask(Task task) {
        Message message = new Message();
        message.what = 6;
        message.obj = task;
        parentHandler.sendMessage(message);
    }

}
