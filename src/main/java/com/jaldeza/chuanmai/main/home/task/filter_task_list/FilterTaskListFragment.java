/*
 * Shows the user's tasks as a paged list in two tabs, all tasks and favourites, with a search
 * field and a four-choice sort menu. Choosing a tab, searching, picking a sort or pulling to
 * refresh calls reloadTasks with init true, which clears the list and starts again at page 0.
 * Scrolling to the bottom instead appends the next page. Each page is added to tasks, and the
 * whole list is handed to FilterTaskAdapter, which keeps its own filteredList. Row actions from
 * the adapter come back as Handler messages whose what code picks the action.
 */
package com.jaldeza.chuanmai.main.home.task.filter_task_list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The constructor passes the hosting activity to BaseFragment. Several places cast parent to
 * MainActivity, so only a MainActivity host works.
 */
@SuppressLint("ValidFragment")
public class FilterTaskListFragment extends BaseFragment {

    /**
     * setTabSelected pairs each tab label with the underline view two places after it in its list,
     * so these four views are used by position.
     */
    private TextView txtTabAll, txtTabAllLine, txtTabFav, txtTabFavLine;
    private SwipeRefreshLayout refreshLayout;
    private FilterTaskAdapter adapter;
    private EditText editSearch;

    /**
     * 0 is the all-tasks tab and 1 is favourites; the value comes from the tags set in initTab.
     */
    private int currentTab;
    private String searchText = "";
    /**
     * Index of the chosen sort menu item (0 to 3), sent as sort_type.
     */
    private int sortType = 0;
    /**
     * Zero-based page index sent with each request; it is raised before a scroll load and lowered
     * again if that load fails.
     */
    private int page = 0;
    /**
     * Becomes false once a page returns fewer than Config.ITEMS_PER_PAGE items, which stops scroll
     * loading until the next init load.
     */
    private boolean canReload = true;
    /**
     * Holds every page loaded since the last init load; the adapter receives this whole list after
     * each page.
     */
    private ArrayList<Task> tasks = new ArrayList<>();
    private PowerMenu menu;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NotNull Message msg) {
            final Task task = (Task) msg.obj;
            // The task is put under "TASK" in MainActivity.curData before the detail view is
            // shown. The own-task detail view is used when the task's userId equals the signed-in
            // user's id.
            if (msg.what == 1) {
                MainActivity activity = (MainActivity)parent;
                activity.curData = new HashMap<>();
                activity.curData.put("TASK", task);
                User user = UserSettings.instance().user;

                if (task.userId == user.id) {
                    activity.showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
                } else {
                    activity.showFragment(ViewType.ALL_TASK_DETAIL_VIEW, -1);
                }
                Utils.hideKeyboard(parent);
            } else if (msg.what == 2) {
                if (parentHandler != null) {
                    Message message = new Message();
                    message.what = 2;
                    message.arg1 = msg.arg1;
                    message.obj = msg.obj;
                    parentHandler.sendMessage(message);
                }
            } else if(msg.what == 3) {
                // arg1 is the row's index in the adapter's filteredList. arg2 equal to 1 makes the
                // row disappear once the toggle succeeds.
                final int position = msg.arg1;
                final int fav = msg.arg2;
                HashMap<String, Object> param = new HashMap<>();
                User user = (UserSettings.instance()).user;
                param.put("task", task.id);
                param.put("user", user.id);
                APIManager manager = APIManager.getInstance();
                manager.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> resp) {
                        // The row is looked up again when the reply arrives, and its favorite flag
                        // is flipped locally instead of reloading the page.
                        Task curTask = adapter.filteredList.get(position);
                        curTask.favorite = !curTask.favorite;
                        if (fav == 1) {
                            adapter.filteredList.remove(position);
                        } else {
                            adapter.filteredList.set(position, curTask);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int statusCode, Map<String, Object> resp) {
                        parent.showToast(R.string.something_went_wrong);
                    }
                });
                manager.doHttpAction("/task/favorite",
                        "POST", param);
            } else if (msg.what == 4) {
                // The unread count is cleared first; updateUnread opens the chat whether or not
                // that call succeeds.
                updateUnread(task);
            } else if (msg.what == 5) {
                Intent intent = new Intent(parent, UrlLoaderActivity.class);
                // arg1 indexes the task's images, and the image url is appended to Config.HOST to
                // build the page address.
                TaskImage image = task.taskImages.get(msg.arg1);
                intent.putExtra("URL", String.format("%s%s", Config.HOST, image.url));
                startActivity(intent);
            } else if (msg.what == 10) {
                // Sent with a delay from onResume.
                Utils.hideKeyboard(parent);
            }

        }
    };

    public FilterTaskListFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_all_task, container, false);
        // initView must run first: initTab ends in setTabSelected, which calls reloadTasks, and
        // that uses adapter and refreshLayout.
        initView(root);
        initTab(root);
        initSearch(root);
        initFilter(root);
        return root;
    }


    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter gets this handler, so taps in rows arrive as the messages handled above.
        adapter = new FilterTaskAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom with no request awaiting its reply (the spinner shows one),
                // so one swipe asks once. With rows loaded, the next page is appended only while
                // the last page was full. With no rows, a fresh load from page 0 is made.
                if (!recyclerView.canScrollVertically(1) && !refreshLayout.isRefreshing()) {
                    if (tasks.size() > 0) {
                        if (canReload) {
                            page++;
                            reloadTasks(currentTab, false);
                        }
                    } else {
                        reloadTasks(currentTab, true);
                    }
                }
            }
        });
        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always restarts from page 0 with the current tab, search text and sort.
                reloadTasks(currentTab, true);
            }
        });
        ((MainActivity)parent).initNewTaskAction();
    }

    public void initSearch(View view) {
        editSearch = view.findViewById(R.id.edit_search);
        ImageView imgSearch = view.findViewById(R.id.img_search);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is read only when the icon is tapped; typing alone sends no
                // request.
                searchText = editSearch.getText().toString();
                reloadTasks(currentTab, true);
            }
        });
        Utils.hideKeyboard(parent);
    }

    public void initFilter(View view) {
        final TextView txtSort = view.findViewById(R.id.txt_sort);
        final ImageView imgMenu = view.findViewById(R.id.menu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PowerMenuItem> arr = new ArrayList<>();
                arr.add(new PowerMenuItem(parent.getResources().getString(R.string.sort_all), false));
                arr.add(new PowerMenuItem(parent.getResources().getString(R.string.same_country), false));
                arr.add(new PowerMenuItem(parent.getResources().getString(R.string.same_state), false));
                arr.add(new PowerMenuItem(parent.getResources().getString(R.string.same_city), false));
                // The menu is rebuilt on each tap. Item order fixes sortType: all 0, same country
                // 1, same state 2, same city 3.
                menu = new PowerMenu.Builder(parent)
                        .addItemList(arr)
                        .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                        .setMenuRadius(10f)
                        .setMenuShadow(10f)
                        .setTextGravity(Gravity.START)
                        .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                        .setSelectedTextColor(Color.WHITE)
                        .setMenuColor(Color.WHITE)
                        .setSelectedMenuColor(ContextCompat.getColor(parent, R.color.colorPrimary))
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                            @Override
                            public void onItemClick(int position, PowerMenuItem item) {
                                txtSort.setText(item.getTitle());
                                menu.dismiss();
                                // For example, choosing "same city" sets sortType to 3 and reloads
                                // from page 0.
                                sortType = position;
                                reloadTasks(currentTab, true);
                            }
                        }).build();
                menu.showAsDropDown(imgMenu);
            }
        });
    }

    public void initTab(View view) {
        txtTabAll = view.findViewById(R.id.txt_tab_all);
        txtTabAllLine = view.findViewById(R.id.txt_tab_all_line);
        txtTabFav = view.findViewById(R.id.txt_tab_fav);
        txtTabFavLine = view.findViewById(R.id.txt_tab_fav_line);
        txtTabAll.setTag(0);
        txtTabFav.setTag(1);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = (int) v.getTag();
                // The tab is stored in the BaseFragment map so that initTab can restore it when
                // the view is created again.
                map.put("CURRENT_TAB", currentTab);
                setTabSelected(currentTab);
            }
        };
        txtTabAll.setOnClickListener(listener);
        txtTabFav.setOnClickListener(listener);
        // With no saved map, the all-tasks tab is the default.
        if (map == null) {
            map = new HashMap<>();
            map.put("CURRENT_TAB", 0);
        }
        currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
        setTabSelected(currentTab);
    }

    public void setTabSelected(int index) {
        ArrayList<TextView> arr = new ArrayList<>();
        arr.add(txtTabAll);
        arr.add(txtTabFav);
        arr.add(txtTabAllLine);
        arr.add(txtTabFavLine);

        // The loop runs for i 0 and 1 only. With index 1, the favourites label and its underline
        // take the selected colour, and the all label turns normal with a transparent underline.
        for (int i = 0; i < arr.size() - 2; i++ ) {
            TextView text = arr.get(i);
            TextView line = arr.get(i + 2);
            if (i == index) {
                text.setTextColor(parent.getResources().getColor(R.color.color_tab_selected));
                line.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            } else {
                text.setTextColor(parent.getResources().getColor(R.color.color_tab_normal));
                line.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            }
        }
        // Every tab selection, including the one at start-up, reloads from page 0.
        reloadTasks(index, true);
    }

    public void reloadTasks(final int selection, boolean init) {
        if (init) {
            // An init load discards what was loaded before and turns scroll paging back on.
            tasks.clear();
            page = 0;
            canReload = true;
        }

        final APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> resp) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                ArrayList<Task> onePageData = Utils.parseTaskList(Utils.parseList(resp.get("list")));
                // A full page allows another scroll load. A shorter page means the server has no
                // more items.
                canReload = (onePageData.size() >= Config.ITEMS_PER_PAGE);
                tasks.addAll(onePageData);
                adapter.setItems(tasks);
                // The adapter is told it shows the favourites tab when selection is 1.
                adapter.setFavorite(selection == 1);
                // The adapter filters again, so the new rows go through the current filter.
                doSearch();
            }

            @Override
            public void failed(int statusCode, Map<String, Object> resp) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A failed page is asked again at the next scroll to the bottom.
                if (!init) page--;
                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner stays on until a reply arrives; the scroll listener checks it so that it
        // does not send a second request.
        refreshLayout.setRefreshing(true);
        HashMap<String, Object> param = new HashMap<>();
        User user = UserSettings.instance().user;
        param.put("search", searchText);
        param.put("user_id", user.id);
        param.put("sort_type", sortType);
        param.put("page", page);
        param.put("count", Config.ITEMS_PER_PAGE);

        // Only selection 0 asks /task/all; any other value asks /task/favorite.
        if (selection == 0) {
            manager.doHttpAction("/task/all",
                    "GET", param);
        } else {
            manager.doHttpAction("/task/favorite",
                    "GET", param);
        }
    }


    @Override
    public void doSearch() {
        adapter.filterItems();
    }

    private void updateUnread(final Task cur) {
        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> resp) {
                hideLoading();
                cur.unread = 0;
                toChatScreen(cur);
            }

            @Override
            public void failed(int statusCode, Map<String, Object> resp) {
                hideLoading();
                // A failure whose detail is "not_exist" is silent; other failures, or one with no
                // body, log the status and show a toast.
                if (resp == null || !Utils.parseString(resp.get("detail")).equals("not_exist")) {
                    Log.d("USER_CHAT", "ERROR : " + String.valueOf(statusCode));
                    showToast(R.string.something_went_wrong);
                }
                toChatScreen(cur);
            }
        });
        Map<String, Object> param = new HashMap<>();

        // The side is chosen by comparing ids. With a task owner id of 7 and a user id of 5,
        // "left" is sent.
        if (cur.userId > UserSettings.instance().user.id) {
            param.put("user", "left");
        } else {
            param.put("user", "right");
        }

        // The task's whole unread count is subtracted in the chat room given by chatRoomId.
        param.put("value", cur.unread);
        param.put("type", "decrease");
        param.put("id", cur.chatRoomId);
        showLoading();
        manager.doHttpAction("/chat/unread", "POST", param);
    }

    private void toChatScreen(final Task cur) {
        Message msg = new Message();
        // MainActivity's handler receives code 1 with the task owner's id in arg1.
        msg.what = 1;
        msg.arg1 = cur.userId;
        ((MainActivity)parent).handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden 100 ms after resume by sending code 10 to this fragment's
        // handler.
        handler.sendEmptyMessageDelayed(10, 100);
    }
}
