/*
 * Shows the filtered task list as RecyclerView rows and turns every tap into a Message for the
 * handler passed to the constructor, which acts on it. filterItems rebuilds filteredList from
 * itemList, both inherited from BaseAdapter, and refreshes the list; onBindViewHolder fills a
 * TagTaskHolder from filteredList and wires its row, user area and menu icon. The message codes
 * are 1 for opening a task, 2 for the user area or reporting a user, 3 for favoriting, 4 for chat
 * and 6 for reporting a task. The holder itself sends 5 for an image tap.
 */
package com.jaldeza.chuanmai.main.home.tags.tag_task;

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

public class TagTaskAdapter extends BaseAdapter<Task> {
    private Context context;
    /**
     * Holds the most recently built drop menu, so that its item listener can dismiss it.
     */
    private PowerMenu menu;
    TagTaskAdapter(Context _ctx, Handler _handler) {
        super(_handler);
        context = _ctx;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_all_task, viewGroup, false);
        // The adapter's context and parent handler are passed on, so the holder can read resources
        // and send image-tap messages itself.
        return new TagTaskHolder(context, linearLayout, parentHandler);
    }

    /**
     * Rebuilds filteredList in place and keeps the itemList order. With a null itemList the list
     * is left empty and the view still refreshes, so old rows are not left on screen.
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
        for(int i = 0; i < itemList.size(); i ++) {
            Task task = itemList.get(i);
            // Only tasks whose isFiltered check returns true are kept.
            if (!task.isFiltered("")) {
                continue;
            }

            // Adds filtered item to filteredList
            filteredList.add(task);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        final TagTaskHolder holder = (TagTaskHolder) viewHolder;
        // With nothing to show, the position is drawn as the empty-state row and no listeners are
        // attached.
        if (filteredList == null || filteredList.size() == 0) {
            holder.initAsEmpty();
            return;
        }

        final Task task = filteredList.get(i);
        // The index is captured so that the menu and like actions report the row position that was
        // bound.
        final int position = i;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                // Code 1 tells the handler that the whole row was tapped, with the task in obj.
                msg.what = 1;
                msg.obj = task;
                parentHandler.sendMessage(msg);
            }
        };
        
        holder.initWith(task);
        holder.itemView.setOnClickListener(clickListener);
        holder.layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 2;
                // The task owner's id goes in arg1, so the handler can act on that user without
                // unpacking the task.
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

        // The favorite icon is hidden, so on this screen favoriting is reached through the first
        // drop-menu item.
        holder.imgFav.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh PowerMenu for each tap. Because the chat item is left out for the user's own
     * tasks, the item positions shift, and the click listener has to decode them the same way.
     */
    private void showDropMenu(final Task task, final int index, final View view) {
        ArrayList<PowerMenuItem> menuItems = new ArrayList<>();

        if (task.favorite) {
            PowerMenuItem removeFav = new PowerMenuItem(
                    context.getResources().getString(R.string.remove_from_fav), false);
            menuItems.add(removeFav);
        } else {
            PowerMenuItem addFav = new PowerMenuItem(
                    context.getResources().getString(R.string.add_to_fav), false);
            menuItems.add(addFav);
        }

        // The current user is read once, and the same value decides both which items exist and how
        // positions are read later.
        final User user = UserSettings.instance().user;

        // Chat is offered only for tasks posted by someone else.
        if (user.id != task.userId) {
            PowerMenuItem chat = new PowerMenuItem(context.getResources().getString(R.string.chat_with_user), false);
            menuItems.add(chat);
        }

        PowerMenuItem report = new PowerMenuItem(context.getResources().getString(R.string.report_as_abuse), false);
        menuItems.add(report);

        PowerMenuItem reportTask = new PowerMenuItem(context.getResources().getString(R.string.report_task), false);
        menuItems.add(reportTask);

        menu = new PowerMenu.Builder(context)
                .addItemList(menuItems)
                .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)// Animation start point (TOP | LEFT).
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
                        // Position 0 is always the favorite toggle, whatever its label says. For
                        // someone else's task the items are 0 favorite, 1 chat, 2 report user and
                        // 3 report task. For the user's own task they are 0 favorite, 1 report
                        // user and 2 report task.
                        if (position == 0) {
                            doLike(task, index);
                        } else if (user.id != task.userId) {
                            if (position == 1) {
                                doChat(task);
                            } else if (position == 2) {
                                Log.d("report", "report user");
                                doReport(task);
                            } else if (position == 3) {
                                Log.d("report", "report task");
                                doReportTask(task);
                            }

                        } else {
                            if (position == 1) {
                                doReport(task);
                            } else if (position == 2) {
                                Log.d("report", "report task");
                                doReportTask(task);
                            }
                        }
                    }
                })
                .build();

        menu.showAsDropDown(view);
    }

    private void doLike(Task task, int position) {
        // Code 3 carries the row position in arg1 and 0 in arg2, so the handler can update the
        // right row.
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = position;
        msg.arg2 = 0;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    private void doChat(Task task) {
        Message msg = new Message();
        msg.what = 4;
        msg.obj = task;
        parentHandler.sendMessage(msg);
    }

    private void doReport(Task task) {
        Message msg = new Message();
        // Reporting a user sends the same code 2 message as tapping the user area.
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
