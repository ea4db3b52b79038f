/*
 * RecyclerView adapter for task rows that does no work of its own beyond building rows and menus.
 * Every tap becomes a Message to parentHandler: 1 opens the task, 2 goes to the task owner, 3
 * toggles the favorite, 4 starts a chat and 6 reports the task. filterItems rebuilds filteredList
 * from itemList, and onBindViewHolder reads only filteredList, so positions passed on in messages
 * index that filtered list. setFavorite marks a favorites-only list: it hides the star, labels the
 * menu entry as removal and makes favorite toggles ask for the row to be removed.
 */
package com.jaldeza.chuanmai.main.home.task.all_task_list;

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
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.UserSettings;

import java.util.ArrayList;

public class AllTaskAdapter extends BaseAdapter<Task> {

    private Context context;
    private boolean isFavorite;

    AllTaskAdapter(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    void setFavorite(boolean b) {
        this.isFavorite = b;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_task, parent, false);
        return new AllTaskHolder(context, view, parentHandler);
    }

    /**
     * The existing filtered list is reused when there is one. A null itemList leaves the list
     * empty and still refreshes the view.
     */
    void filterItems() {
        if (filteredList != null) {
            filteredList.clear();
        }
        else {
            filteredList = new ArrayList<>();
        }
        if (itemList == null) {
            notifyDataSetChanged();
            return;
        }

        for (int i=0; i<itemList.size(); i++) {
            Task task = itemList.get(i);
            // Only tasks for which isFiltered("") returns true are kept, so an empty query decides
            // what is shown.
            if (! task.isFiltered(""))
                continue;

            filteredList.add(task);
        }

        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AllTaskHolder nHolder = (AllTaskHolder) holder;
        // When nothing is left after filtering, the row is drawn as the empty placeholder and no
        // click listeners are attached.
        if (filteredList == null || filteredList.size() == 0) {
            nHolder.initAsEmpty();
            return;
        }

        // The task and position are captured once per bind, so each listener reports the row as it
        // was when bound.
        final Task task = filteredList.get(position);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                // open task detail
                msg.what = 1;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        };
        nHolder.initWith(task);
        nHolder.itemView.setOnClickListener(onClickListener);


        nHolder.layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = task.userId;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        });

        nHolder.imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropMenu(task, position, v);
            }
        });

        nHolder.imgFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLike(task, position);
            }
        });

        if (isFavorite) {
            nHolder.imgFav.setVisibility(View.GONE);
        } else {
            nHolder.imgFav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Kept in a field so the item click listener can dismiss the menu it belongs to.
     */
    private PowerMenu menu;

    private void showDropMenu(final Task task, final int index, View view) {

        //Prepare Menu options
        ArrayList<PowerMenuItem> powerMenuItems = new ArrayList<>();
        // In a favorites-only list every entry is offered for removal, even when its own favorite
        // flag is off.
        if (task.favorite || isFavorite) {
            powerMenuItems.add(new PowerMenuItem(context.getResources().getString(R.string.remove_from_fav), false));
        } else {
            powerMenuItems.add(new PowerMenuItem(context.getResources().getString(R.string.add_to_fav), false));
        }
        final User user = UserSettings.instance().user;
        // The chat entry appears only for other users' tasks, so the positions of the later
        // entries depend on who owns the task.
        if (user.id != task.userId) {
            powerMenuItems.add(new PowerMenuItem(context.getResources().getString(R.string.chat_with_user), false));
        }
        powerMenuItems.add(new PowerMenuItem(context.getResources().getString(R.string.report_as_abuse), false));
        powerMenuItems.add(new PowerMenuItem(context.getResources().getString(R.string.report_task), false));

        menu = new PowerMenu.Builder(context)
                .addItemList(powerMenuItems)
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT) // Animation start point (TOP | RIGHT).
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextGravity(Gravity.START)
                .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                .setSelectedTextColor(Color.WHITE)
                .setMenuColor(Color.WHITE)
                .setSelectedMenuColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        menu.dismiss();
                        // For another user's task the items are 0 favorite, 1 chat, 2 report user
                        // and 3 report task. For the user's own task they are 0 favorite, 1 report
                        // user and 2 report task.
                        if (position == 0) {
                            // like task
                            doLike(task, index);
                        } else {
                            if (user.id != task.userId) {
                                if (position == 1) {
                                    // chat with user
                                    doChat(task);
                                } else if (position == 2) {
                                    // report task creator
                                    Log.d("report", "report user");
                                    doReport(task);
                                } else if (position == 3) {
                                    // report task
                                    Log.d("report", "report task");
                                    doReportTask(task);
                                }
                            } else {
                                if (position == 1) {
                                    // report task creator
                                    doReport(task);
                                } else if (position == 2) {
                                    // report task
                                    Log.d("report", "report task");
                                    doReportTask(task);
                                }
                            }
                        }
                    }
                })
                .build();

        menu.showAsDropDown(view);
    }


    private void doLike(Task task, int position) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = position;
        // arg2 tells the handler whether a successful toggle should remove the row (1) or only
        // flip its flag (0).
        msg.arg2 = isFavorite ? 1 : 0;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    private void doChat(Task task) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    /**
     * A report of the task's creator goes out as code 2 with the owner id in arg1, the same
     * message a tap on the user area sends.
     */
    private void doReport(Task task) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = task.userId;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    private void doReportTask(Task task) {
        Message msg = new Message();
        msg.what = 6;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }
}
