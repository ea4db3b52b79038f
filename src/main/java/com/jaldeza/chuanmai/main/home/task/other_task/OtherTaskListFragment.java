/*
 * Shows one other user's tasks in a pull-to-refresh list loaded from /task/matchedProfile, and
 * turns the actions that rows post to the handler into navigation, chat, favorite and report
 * requests. onCreateView reads the user id, then runs initView, then the first reload; reloadTasks
 * uses refreshLayout and adapter, so initView must run first. The favorite, chat and report
 * actions change the row's Task object in place. The favorite change is then redrawn through the
 * adapter.
 */
package com.jaldeza.chuanmai.main.home.task.other_task;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Another user's tasks; the user id comes under "OTHER_TASK_VIEW". Row actions are handled as in
 * AllTaskListFragment.
 */
@SuppressLint("ValidFragment")
public class OtherTaskListFragment extends BaseFragment {
    /**
     * Set in initView; every reload turns its spinner on, and both reload callbacks turn it off
     * again.
     */
    private SwipeRefreshLayout refreshLayout;
    private OtherTaskAdapter adapter;
    /**
     * Read once in onCreateView and sent as "user" on every reload, so a swipe refresh reloads the
     * same person.
     */
    private int userId;

    // Actions posted by the adapter and its rows: 1 open detail, 2 forward to parent (profile),
    // 3 toggle favorite, 4 open chat, 5 open image, 6 report task
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message the rows post is expected to carry the row's Task in obj, because the
            // cast runs before the action is chosen.
            final Task task = (Task) msg.obj;

            if (msg.what == 1) {
                MainActivity mParent = (MainActivity) parent;
                // The task goes into the parent's curData under "TASK" before showFragment, so the
                // detail screen finds it there. For example, an owner id of 7 with a logged-in id
                // of 7 opens MY_TASK_DETAIL_VIEW.
                mParent.curData = new HashMap<>();
                mParent.curData.put("TASK", task);
                if (task.userId == UserSettings.instance().user.id) {
                    mParent.showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
                } else {
                    mParent.showFragment(ViewType.ALL_TASK_DETAIL_VIEW, -1);
                }
            } else if (msg.what == 2) {
                if (parentHandler != null) {
                    // A new Message is built because msg is still being dispatched by this handler
                    // and cannot be sent again; without a parentHandler the action is dropped.
                    Message pMsg = new Message();
                    pMsg.what = 2;
                    pMsg.arg1 = msg.arg1;
                    pMsg.obj = msg.obj;
                    parentHandler.sendMessage(pMsg);
                }
            } else if (msg.what == 3) {
                doFavorite(task);
            } else if (msg.what == 4) {
                updateUnread(task);
            } else if (msg.what == 5) {
                Intent intent = new Intent(parent, UrlLoaderActivity.class);
                // arg1 is the index into task.taskImages, and the stored url is relative, so
                // Config.HOST is put in front of it.
                intent.putExtra("URL", String.format("%s%s", Config.HOST, task.taskImages.get(msg.arg1).url));
                // Fragment.startActivity throws when the fragment is not attached, so a tap that
                // arrives after detach opens nothing.
                if (isAdded()) {
                    startActivity(intent);
                }
            } else if (msg.what == 6) {
                doReportTask(task);
            }
        }
    };

    public OtherTaskListFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The fragment's map must hold an Integer under this key; it is unboxed here.
        userId = (Integer) map.get("OTHER_TASK_VIEW");
        initView(view);
        reloadTasks();
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter gets this handler, so its rows can post the numbered actions to it.
        adapter = new OtherTaskAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));

        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTasks();
            }
        });
    }

    /**
     * The same call as the profile's task tab: services first, then requests.
     */
    private void reloadTasks() {
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                refreshLayout.setRefreshing(false);
                ArrayList<Task> tasks = new ArrayList<>();
                // Services come first, then requests. parseList gives an empty list for a missing
                // key, so either part may be absent: 2 services and 3 requests give 5 rows, with
                // the services at the top.
                tasks.addAll(Utils.parseTaskList(Utils.parseList(data.get("service"))));
                tasks.addAll(Utils.parseTaskList(Utils.parseList(data.get("request"))));
                adapter.setItems(tasks);
                // filterItems runs after setItems, so the adapter's filtering is applied to the
                // new list.
                adapter.filterItems();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });

        // Also shows the spinner on the first, non-swipe load from onCreateView.
        refreshLayout.setRefreshing(true);
        Map<String, Object> params = new HashMap<>();
        params.put("user", userId);
        api.doHttpAction("/task/matchedProfile", "GET", params);
    }

    private void doFavorite(final Task task) {
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                // The request does not say which way to switch, and the response is not read;
                // after success the local flag is flipped, e.g. false becomes true.
                task.favorite = !task.favorite;
                // The row's position is not known here, so every row is redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                showToast(R.string.something_went_wrong);
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("task", task.id);
        params.put("user", UserSettings.instance().user.id);
        api.doHttpAction("/task/favorite", "POST", params);
    }

    /**
     * Clears the chat's unread count, then opens the chat with the task's owner either way; a
     * "not_exist" failure is not reported.
     */
    private void updateUnread(final Task task) {
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                hideLoading();
                // The local count is zeroed only on success; on failure it keeps its value, but
                // the chat still opens.
                task.unread = 0;
                toChatScreen(task);
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                hideLoading();
                if (data == null || !Utils.parseString(data.get("detail")).equals("not_exist")) {
                    showToast(R.string.something_went_wrong);
                }
                toChatScreen(task);
            }
        });

        Map<String, Object> params = new HashMap<>();
        // The side is chosen by comparing ids: owner 12 and me 5 give "left", owner 3 and me 5
        // give "right", and equal ids give "right".
        params.put("user", task.userId > UserSettings.instance().user.id ? "left" : "right");
        // The task's whole unread count is sent with type "decrease", so the room's counter drops
        // by the amount the row showed.
        params.put("value", task.unread);
        params.put("type", "decrease");
        params.put("id", task.chatRoomId);

        showLoading();
        api.doHttpAction("/chat/unread", "POST", params);
    }

    private void toChatScreen(Task task) {
        Message msg = new Message();
        msg.what = 1;
        // The owner's user id travels in arg1 to MainActivity's handler as action 1.
        msg.arg1 = task.userId;
        ((MainActivity) parent).handler.sendMessage(msg);
    }

    private void doReportTask(final Task task) {
        Utils.showCustomInput(parent, parent.getResources().getString(R.string.reason_for_report), new ActionCallback() {
            @Override
            public void done(boolean isOK, Map<String, Object> result) {
                // Cancel, or OK on an empty box, sends nothing.
                if (!isOK) return;

                APIManager api = new APIManager();
                api.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> data) {
                        hideLoading();
                        Utils.showAlert(parent, R.string.will_process_soon);
                        // After the alert, the task is updated in place from the "task" map in the
                        // response.
                        task.initWith(Utils.parseMap(data.get("task")));
                    }

                    @Override
                    public void failed(int errorCode, Map<String, Object> data) {
                        hideLoading();
                        Utils.showAlert(parent, R.string.something_went_wrong);
                    }
                });

                Map<String, Object> params = new HashMap<>();
                params.put("content", Utils.parseString(result.get("input")));
                params.put("task_id", task.id);
                // The reported poster is the task's user; the imei and device model below are the
                // reporting user's own.
                params.put("poster_id", task.user.id);
                params.put("imei", UserSettings.instance().user.imeiNumber);
                params.put("device_model", UserSettings.instance().user.deviceModel);

                showLoading();
                // Closes the keyboard that the input dialog left open before the request goes out.
                Utils.hideKeyboard(parent);
                api.doHttpAction("/taskreport", "POST", params);
            }
        });
    }
}
