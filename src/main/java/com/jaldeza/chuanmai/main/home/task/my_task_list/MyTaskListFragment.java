/*
 * Shows a two-tab, paged list of tasks fetched from the /task/mine endpoint, with pull-to-refresh
 * and a next-page load when the list is scrolled to the bottom. onCreateView builds the views
 * once, or reuses the root view that onDestroyView saved. initTab selects a tab, which calls
 * reloadTasks with a reset. Each reply is appended to tasks and handed to MyTaskAdapter, whose
 * rows and holders report taps back through handler. The scroll listener and reloadTasks share
 * page, canReload, isScrollEnabled and requests, which keep scroll-triggered paging to one request
 * at a time.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_list;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressLint("ValidFragment")
public class MyTaskListFragment extends BaseFragment {
    /**
     * isScrollEnabled is false while a request is in flight: it blocks vertical scrolling through
     * the layout manager and stops the scroll listener from paging. canReload turns false once a
     * reply holds fewer than ITEMS_PER_PAGE tasks.
     */
    private boolean isScrollEnabled = true, canReload = true;
    private ArrayList<Task> tasks = new ArrayList<>();
    /**
     * Zero-based page number, sent as the page parameter.
     */
    private int page = 0;
    /** Counts the requests made; a reply to an earlier one than the last is dropped. */
    private int requests = 0;

    /**
     * 0 for the current tab and 1 for the expired tab, matching the view tags set in initTab and
     * the type parameter sent.
     */
    private int currentTab;
    private RecyclerView recyclerView;
    private MyTaskAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView txtTabCurrent, txtTabExpired, txtTabCurrentLine, txtTabExpiredLine;

    View rootView;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1, a row tap: the task is put into MainActivity.curData under "TASK" in a fresh
            // map before the detail view is shown, then the keyboard is hidden.
            if (msg.what == 1) {
                Task task = (Task) msg.obj;
                MainActivity mainActivity = (MainActivity) parent;
                mainActivity.curData = new HashMap<>();
                mainActivity.curData.put("TASK", task);
                mainActivity.showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
                Utils.hideKeyboard(parent);
            } else if (msg.what == 2) {
                Intent intent = new Intent(parent, UrlLoaderActivity.class);
                Task task = (Task) msg.obj;
                TaskImage image = task.taskImages.get(msg.arg1);
                String url = String.format("%s%s", Config.HOST, image.url);
                intent.putExtra("URL", url);
                startActivity(intent);
            } else if (msg.what == 3) {
                Task task = (Task) msg.obj;
                Intent intent = new Intent(parent, UrlLoaderActivity.class);
                TaskImage image = task.taskImages.get(msg.arg1);
                String url = String.format("%s%s", Config.HOST, image.url);
                intent.putExtra("URL", url);
                if (isAdded()) {
                    startActivity(intent);
                }
            } else if (msg.what == 4 && parentHandler != null) {
                Message message = new Message();
                message.what = 2;
                message.arg1 = msg.arg1;
                message.obj = msg.obj;
                parentHandler.sendMessage(message);
            }
        }
    };

    public MyTaskListFragment(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a saved state exists, the saved root view is returned as is, without running
        // initView or initTab again. Its adapter, listeners and list stay as they were and no
        // reload starts.
        if (!getBackPreviousState()) {
            rootView = inflater.inflate(R.layout.fragment_my_task, container, false);
            initView(rootView);
            initTab(rootView);
        }
        return rootView;
    }

    @Override
    public void initView(View baseView) {
        super.initView(baseView);
        recyclerView = baseView.findViewById(R.id.recycler_view);
        adapter = new MyTaskAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        // Returning isScrollEnabled lets reloadTasks freeze scrolling while a page loads.
        LinearLayoutManager layoutManager = new LinearLayoutManager(parent) {
            @Override
            public boolean canScrollVertically() {
                return isScrollEnabled;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page when the list can't scroll further down. This needs a
                // non-empty list, a full last page and no request in flight. page is advanced
                // before the request is made.
                if (!recyclerView.canScrollVertically(1) && tasks.size() > 0 && canReload && isScrollEnabled) {
                    ++page;
                    reloadTasks(currentTab, false);
                }
            }
        });
        refreshLayout = baseView.findViewById(R.id.layout_refresh);
        // A pull restarts the current tab's list from page 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTasks(currentTab, true);
            }
        });
        ((MainActivity) parent).initNewTaskAction();
    }

    /**
     * Returns true when map exists, after restoring the tab index and the root view that
     * onDestroyView stored under PRE_VIEW.
     */
    public Boolean getBackPreviousState() {
        if (map != null) {
            currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
            rootView = (View) map.get("PRE_VIEW");
            return true;
        } else {
            return false;
        }
    }

    public void initTab(View view) {
        txtTabCurrent = view.findViewById(R.id.txt_tab_current);
        txtTabCurrentLine = view.findViewById(R.id.txt_tab_current_line);
        txtTabExpired = view.findViewById(R.id.txt_tab_expired);
        txtTabExpiredLine = view.findViewById(R.id.txt_tab_expired_line);
        // The tags are the tab indices; the shared listener reads them back and stores the choice
        // in map, so a restored view keeps its tab.
        txtTabCurrent.setTag(0);
        txtTabExpired.setTag(1);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = (int) view.getTag();
                map.put("CURRENT_TAB", currentTab);
                setTabSelected(currentTab);
            }
        };
        txtTabCurrent.setOnClickListener(listener);
        txtTabExpired.setOnClickListener(listener);

        // Defaults to tab 0 when no map exists; otherwise the saved tab is kept. map is created
        // here before any tab can be tapped, so the listener above can write to it.
        if (map == null) {
            map = new HashMap<>();
            map.put("CURRENT_TAB", 0);
        }
        currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
        setTabSelected(currentTab);
    }

    public void setTabSelected(int index) {
        ArrayList<TextView> items = new ArrayList<>();
        items.add(txtTabCurrent);
        items.add(txtTabExpired);
        items.add(txtTabCurrentLine);
        items.add(txtTabExpiredLine);
        // items holds the two tabs at 0 and 1 and their underlines at 2 and 3, so tab i pairs with
        // item i + 2. For index 1, the expired tab and its underline take the selected colour,
        // while the current tab gets the normal colour and a transparent underline.
        for (int i = 0; i < items.size() - 2; i++) {
            TextView tab = items.get(i);
            TextView line = items.get(i + 2);
            if (i == index) {
                tab.setTextColor(parent.getResources().getColor(R.color.color_tab_selected));
                line.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            } else {
                tab.setTextColor(parent.getResources().getColor(R.color.color_tab_normal));
                line.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            }
        }
        // Every selection reloads from page 0, including a tap on the tab already selected.
        reloadTasks(index, true);
    }

    /**
     * With reset, accumulated tasks and paging restart. Without it, the next page is appended to
     * tasks. Only the reply to the last request is shown, so a tab switch or refresh drops the
     * earlier one.
     */
    public void reloadTasks(int type, boolean reset) {
        if (reset) {
            tasks.clear();
            page = 0;
            canReload = true;
        }
        // Re-enabled in both success and failed of the last request.
        isScrollEnabled = false;
        // Tags this call. For example, a tab switch while a page loads moves requests from 3 to 4,
        // and the reply for request 3 then returns early in both callbacks.
        final int request = ++requests;
        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> obj) {
                if (request != requests) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                ArrayList<Task> list = Utils.parseTaskList(Utils.parseList(obj.get("list")));
                // With ITEMS_PER_PAGE at 10, a reply of 7 items stops further paging until the
                // next reset.
                canReload = list.size() >= Config.ITEMS_PER_PAGE;
                tasks.addAll(list);
                // The whole accumulated list, not just this page, is passed to the adapter and
                // then filtered.
                adapter.setItems(tasks);
                adapter.filterItems();
                doSearch();
                isScrollEnabled = true;
            }

            @Override
            public void failed(int code, Map<String, Object> obj) {
                if (request != requests) {
                    return;
                }
                // The failed page is asked again at the next scroll to the bottom.
                if (!reset) {
                    page--;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
                isScrollEnabled = true;
            }
        });
        // The spinner shows for every request, including scroll-triggered pages, and each callback
        // of the last request turns it off.
        refreshLayout.setRefreshing(true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("page", page);
        params.put("count", Config.ITEMS_PER_PAGE);
        apiManager.doHttpAction("/task/mine", "GET", params);
    }

    /**
     * Re-applies the adapter's filter to its current items.
     */
    @Override
    public void doSearch() {
        adapter.filterItems();
    }

    @Override
    public void onDestroyView() {
        // The root view is kept in map under PRE_VIEW and detached from its parent, because a view
        // still attached to a parent cannot be added to another one when onCreateView returns it
        // again.
        if (rootView.getParent() != null) {
            map.put("PRE_VIEW", rootView);
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            viewGroup.removeView(rootView);
        }
        super.onDestroyView();
    }
}
