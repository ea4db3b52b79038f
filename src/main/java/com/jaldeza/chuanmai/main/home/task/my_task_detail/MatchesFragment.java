/*
 * Lists tasks that match a given task, page by page, with a sort menu, pull-to-refresh and a load
 * at the scroll bottom. reloadMatches is the single loader: it fetches /task/matches for the
 * current page and sort, appends service then request results, drops repeated ids and hands the
 * list to MatchesAdapter. The page number, canReload and the tasks list are shared by the scroll
 * listener and both callbacks. The adapter reports taps through handler: code 1 opens the match
 * detail, 2 clears unread then opens chat, and 3 opens a full image. The inflated view is kept in
 * map on destroy and reused on recreation, which skips setup and the initial load.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_detail;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.jaldeza.chuanmai.main.home.chat.ChatActivity;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class MatchesFragment extends BaseFragment {

    /**
     * Held across view destruction; onDestroyView detaches and stores it so that onCreateView can
     * return it unchanged.
     */
    View rootView;

    private SwipeRefreshLayout layoutRefresh;
    private MatchesAdapter adapter;
    /**
     * page is zero-based. canReload is false while a page loads, and once a response holds fewer
     * than ITEMS_PER_PAGE tasks.
     */
    private int page = 0;
    private boolean canReload = true;

    /**
     * Accumulated results of every page since the last refresh; the adapter is given this list
     * after each successful load.
     */
    private ArrayList<Task> tasks = new ArrayList<Task>();
    private Task task;

    private TextView txtSort;
    private ImageView imgMenu;
    /**
     * Rebuilt on each menu tap, and kept so the item listener can dismiss it.
     */
    private PowerMenu menu;
    /**
     * Menu position sent as sort_type: 0 is all, 1 same state, 2 same city, following the order
     * the items are added below.
     */
    private int sortType = 0;

    public MatchesFragment(BaseActivity parent) {
        super(parent);
    }

    public void initFilter(View view) {
        txtSort = view.findViewById(R.id.txt_sort);
        imgMenu = view.findViewById(R.id.menu);

        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<PowerMenuItem> items = new ArrayList<>();
                items.add(new PowerMenuItem( parent.getResources().getString(R.string.sort_all), false));
                items.add(new PowerMenuItem( parent.getResources().getString(R.string.same_state), false));
                items.add(new PowerMenuItem( parent.getResources().getString(R.string.same_city), false));

                menu = new PowerMenu.Builder(parent).
                        addItemList(items).
                        setAnimation(MenuAnimation.SHOWUP_TOP_LEFT).
                        setMenuRadius(10f).
                        setMenuShadow(10f).
                        setTextGravity(Gravity.START).
                        setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)).
                        setSelectedTextColor(Color.WHITE).
                        setMenuColor(Color.WHITE).
                        setSelectedMenuColor(ContextCompat.getColor(parent, R.color.colorPrimary)).
                        setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                            @Override
                            public void onItemClick(int position, PowerMenuItem item) {

                                txtSort.setText(item.getTitle());
                                menu.dismiss();

                                // Any new sort restarts from page zero.
                                sortType = position;

                                reloadMatches(true);
                            }
                        }).
                        build();

                menu.showAsDropDown(imgMenu);
            }
        });
    }

    @Override
    public void initWithFragmentData(Map<String, Object> fragmentData) {
        super.initWithFragmentData(fragmentData);

        // The source task; reloadMatches reads its id, so it must be set before the view is
        // created.
        task = (Task)fragmentData.get("TASK");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A stored view means initView and initFilter already ran once, so neither runs again and
        // no reload happens.
        if (!getBackPreviousState()){

            rootView = inflater.inflate(R.layout.fragment_matches, container, false);

            initView(rootView);

            initFilter(rootView);
        }

        return rootView;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Code 1 stores the tapped task in MainActivity.curData under "TASK" and shows the
            // match detail view.
            if (msg.what == 1) {

                Task task = (Task) msg.obj;
                MainActivity mainActivity = (MainActivity) parent;

                mainActivity.curData = new HashMap<String, Object>();
                mainActivity.curData.put("TASK", task);
                mainActivity.showFragment(ViewType.TASK_MATCH_DETAIL_VIEW, -1);
                Utils.hideKeyboard(parent);

            } else if (msg.what == 2) {

                Task task = (Task) msg.obj;

                Utils.hideKeyboard(parent);
                updateUnread(task);

            } else if (msg.what == 3) {
                Task task = (Task)msg.obj;

                Intent i = new Intent(parent, UrlLoaderActivity.class);

                // arg1 is the index of the tapped image within the task's image list.
                TaskImage taskImage = task.taskImages.get(msg.arg1);

                i.putExtra("URL", String.format("%s%s", Config.HOST, taskImage.url));
                startActivity(i);
            }
        }
    };

    @Override
    public void initView(View view) {

        super.initView(view);

        layoutRefresh = view.findViewById(R.id.layout_refresh);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new MatchesAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Acts only when the list cannot scroll any further down, that is, at the bottom.
                if (recyclerView.canScrollVertically(1))
                    return;

                // With items present, the next page loads only if the last reply was full and no
                // load is in flight. With no items, a full refresh is tried, and canReload does
                // not gate it.
                if (tasks.size() > 0) {

                    if (canReload) {

                        // Off until the page's reply, so one drag asks for one page.
                        canReload = false;
                        page++;

                        Log.d("CCC:ScrollBottom-----","222");

                        reloadMatches(false);
                    }

                } else {

                    Log.d("BBB:ScrollBottom-----","222");

                    reloadMatches(true);
                }

            }
        });

        layoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMatches(true);
            }
        });

        //Load the matches.
        reloadMatches(true);
    }

    /**
     * Returns true, and restores rootView as a side effect, when a view was saved under
     * "PRE_VIEW".
     */
    public Boolean getBackPreviousState(){
        if (map.get("PRE_VIEW") != null) {
            rootView =  (View) map.get("PRE_VIEW");
            return true;
        }else{
            return false;
        }
    }

    /**
     * Posts a decrease of the task's unread count, then opens ChatActivity with the poster's id. A
     * "not_exist" detail also opens the chat; any other failure shows a toast instead.
     */
    private void updateUnread(final Task task) {
        APIManager apiManager = APIManager.getInstance();

        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();

                Intent i = new Intent(parent, ChatActivity.class);
                i.putExtra("User", task.userId);
                startActivity(i);
            }

            @Override
            public void failed(int errorCode, Map<String, Object> error) {
                hideLoading();

                if (error != null && Utils.parseString(error.get("detail")).equals("not_exist")) {
                    Intent i = new Intent(parent, ChatActivity.class);
                    i.putExtra("User", task.userId);
                    startActivity(i);
                    return;
                }

                Log.d("USER_CHAT", "ERROR : " + errorCode);
                showToast(R.string.something_went_wrong);
            }
        });


        Map<String, Object> unreadDic = new HashMap<String, Object>();
        // user1 never exceeds user2: current user 7 and poster 12 give "left" with user1 7 and
        // user2 12, while poster 5 gives "right" with user1 5 and user2 7.
        if (task.userId > UserSettings.instance().user.id) {
            unreadDic.put("user", "left");
            unreadDic.put("user1", UserSettings.instance().user.id);
            unreadDic.put("user2", task.userId);
        } else {
            unreadDic.put("user", "right");
            unreadDic.put("user2", UserSettings.instance().user.id);
            unreadDic.put("user1", task.userId);
        }

        unreadDic.put("value", task.unread);
        unreadDic.put("type", "decrease");

        showLoading();

        apiManager.doHttpAction("/chat/unread", "POST", unreadDic);
    }

    /**
     * A refresh resets the list, page and paging flag before the request; a page load keeps them,
     * so its results are appended.
     */
    private void reloadMatches(Boolean isRefresh) {

        if (isRefresh) {
            tasks.clear();
            page = 0;
            canReload = true;
        }

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                layoutRefresh.setRefreshing(false);

                ArrayList<Map<String, Object>> taskDics = Utils.parseList(result.get("service"));

                ArrayList<Task> firstTasks = Utils.parseTaskList(taskDics);
                tasks.addAll(firstTasks);

                taskDics = Utils.parseList(result.get("request"));

                ArrayList<Task> secondTasks = Utils.parseTaskList(taskDics);
                tasks.addAll(secondTasks);

                // Counted before duplicates are removed: if ITEMS_PER_PAGE were 10, a reply of 6
                // service and 3 request tasks gives 9 and stops further paging until a refresh.
                canReload = (firstTasks.size() + secondTasks.size()) >= Config.ITEMS_PER_PAGE;

                //Remove duplicated tasks.
                ArrayList<Task> finalTasks = removedDuplicatedTasks(tasks);
                // The deduplicated list replaces the contents in place, so the field keeps the
                // same list object.
                tasks.clear();
                tasks.addAll(finalTasks);

                adapter.setItems(tasks);

                adapter.filterItems();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> error) {
                hideLoading();
                layoutRefresh.setRefreshing(false);

                // A failure shows an empty list. A failed page is asked again at the next scroll
                // to the bottom.
                adapter.setItems(new ArrayList<Task>());
                adapter.notifyDataSetChanged();
                // A failed page load undoes the page++ from the scroll listener; a failed refresh
                // leaves page at zero.
                if (!isRefresh) {
                    page--;
                    canReload = true;
                }

                if (error == null) {
                    showToast(R.string.something_went_wrong);
                    return;

                }
                if (Utils.parseString(error.get("detail")).equals("not_exist")) {
                    showToast(R.string.task_not_exist);
                } else {
                    showToast(R.string.something_went_wrong);
                }
            }
        });

        // The spinner shows before the request and both callbacks hide it.
        layoutRefresh.setRefreshing(true);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("task", task.id);
        params.put("page", page);
        params.put("count", Config.ITEMS_PER_PAGE);
        params.put("sort_type", sortType);

        apiManager.doHttpAction("/task/matches", "GET", params);

    }

    /**
     * Keeps the first task for each id in list order, so ids [4, 7, 4, 9] give [4, 7, 9]. Service
     * results are added first, so a task present in both lists keeps its service position. The
     * contains check makes this quadratic in the list size.
     */
    private ArrayList<Task> removedDuplicatedTasks(ArrayList<Task> allTasks) {

        ArrayList<Integer> arrUniqueId = new ArrayList<>();
        ArrayList<Task> finalTasks = new ArrayList<>();

        for (int index = 0; index < allTasks.size(); index++) {

            if (arrUniqueId.contains(allTasks.get(index).id)) {
                continue;
            }

            finalTasks.add(allTasks.get(index));
            arrUniqueId.add(allTasks.get(index).id);
        }

        return finalTasks;
    }

    @Override
    public void onDestroyView() {
        // Only a view that is still attached is saved. Detaching it from its old parent lets
        // onCreateView return it into a new container without the "child already has a parent"
        // exception.
        if (rootView.getParent() != null){

            map.put("PRE_VIEW",rootView);
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        super.onDestroyView();
    }
}
