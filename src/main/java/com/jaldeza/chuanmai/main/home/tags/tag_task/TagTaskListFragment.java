/*
 * Shows a paged list of tasks for one tag, loaded from "/task/tag", and acts on row actions that
 * the adapter sends to this fragment's handler as messages. onCreateView reads the tag and tab
 * from fragmentData, builds the views in initView and loads page 0. Scrolling to the bottom and
 * swipe refresh both call reloadTasks, which adds results to the shared tasks list, hands that
 * list to the adapter and then filters it. The handler turns message codes into detail navigation,
 * favorite toggles, chat, image viewing and abuse reports, each through the APIManager singleton
 * with a new callback set just before the request. On destroy the root view is saved in map under
 * "PRE_VIEW", so a return to this fragment reuses the view and its list instead of loading again.
 */
package com.jaldeza.chuanmai.main.home.tags.tag_task;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.jaldeza.chuanmai.model.Tag;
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

@SuppressLint("ValidFragment")
public class TagTaskListFragment extends BaseFragment {
    View rootView;
    private SwipeRefreshLayout refreshLayout;
    private TagTaskAdapter adapter;
    private int page = 0;
    private boolean canReload = true;
    private ArrayList<Task> tasks = new ArrayList<>();

    private Tag tag;
    int tagType;

    public TagTaskListFragment(BaseActivity act) {
        super(act);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a saved view exists, inflation, argument reading and loading are all skipped, and
        // the kept view is returned with its list as it was.
        if (!getBackPreviousState()) {
            rootView = inflater.inflate(R.layout.fragment_tag_task, container, false);

            tag = (Tag) fragmentData().get("TAG");
            // CURRENT_TAB must be present, because unboxing the value to int needs a non-null
            // Integer.
            tagType = (int) fragmentData().get("CURRENT_TAB");


            // Without a tag the bare layout is returned and initView is never run, so there is no
            // adapter, no listeners and no request.
            if (tag == null ) {
                showToast(R.string.something_went_wrong);
                return rootView;
            }

            initView(rootView);
            reloadTasks(true);
        }
        return rootView;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter gets this fragment's handler, so row taps end up in handleMessage below.
        adapter = new TagTaskAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list is at its bottom. The next page is
                // requested only if something is loaded, the last page came back full and no
                // request still awaits its reply (the spinner shows one), so one swipe asks once.
                if (!recyclerView.canScrollVertically(1)) {
                    if (tasks.size() > 0 && canReload && !refreshLayout.isRefreshing()) {
                        page++;
                        reloadTasks(false);
                    }
                }
            }
        });

        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTasks(true);
            }
        });

        TextView txtTagName = view.findViewById(R.id.txt_tag);
        // This is safe to dereference only because onCreateView returns early when tag is null.
        txtTagName.setText(tag.tag);
    }

    /**
     * Sets rootView to the view saved under PRE_VIEW, or to null when there is none, and reports
     * whether a saved view was found.
     */
    public Boolean getBackPreviousState() {
        rootView = (View) map.get("PRE_VIEW");
        if (rootView != null) {
            return true;
        }
        return false;
    }

    /**
     * With showLoader true the load starts again from page 0: the list is emptied and paging is
     * enabled again. With false the next page is appended, and the scroll listener has already
     * raised page.
     */
    public void reloadTasks(boolean showLoader) {
        if (showLoader) {
            tasks.clear();
            page = 0;
            canReload = true;
        }

        //prepare API Manager
        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                hideLoading();
                refreshLayout.setRefreshing(false);

                //set data to recycler view

                ArrayList<Task> taskData = Utils.parseTaskList(Utils.parseList(data.get("list")));
                // A short page marks the end. With a page size of 10, a page of 10 items keeps
                // paging and a page of 7 stops it.
                canReload = taskData.size() >= Config.ITEMS_PER_PAGE;
                tasks.addAll(taskData);
                // The adapter receives the same tasks list, which grows page by page. doSearch
                // then rebuilds the filtered rows that are actually shown.
                adapter.setItems(tasks);

                doSearch();
            }

            @Override
            public void failed(int statusCode, Map<String, Object> errorData) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A failed page is asked again at the next scroll to the bottom.
                if (!showLoader) page--;
                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner is turned on before the request. The scroll listener also reads it as a sign
        // that a request is still waiting for its reply.
        refreshLayout.setRefreshing(true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", UserSettings.instance().user.id);
        params.put("page", page);
        params.put("tag", tag.id);
        params.put("count", Config.ITEMS_PER_PAGE);
        // tag_type carries the tab read from CURRENT_TAB, so each tab asks for its own kind of tag
        // list.
        params.put("tag_type", tagType);

        api.doHttpAction("/task/tag", "GET", params);
    }

    @Override
    public void doSearch() {
        adapter.filterItems();
    }

    /**
     * Posts a decrease of the chat room's unread count by task.unread, then opens the chat
     * whatever the result. Only on success is the local count set to zero. A failure whose detail
     * is "not_exist" gives no toast, and a failure with no error data does show one.
     */
    private void updateUnread(final Task task){
        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                hideLoading();
                task.unread = 0;
                toChatScreen(task);
            }

            @Override
            public void failed(int statusCode, Map<String, Object> errorData) {
                hideLoading();
                if (errorData == null || !Utils.parseString(errorData.get("detail")).equals("not_exist")) {
                    Log.d("USER_CHAT", "ERROR : " + statusCode);
                    showToast(R.string.something_went_wrong);
                }
                toChatScreen(task);
            }
        });
        Map<String, Object> params = new HashMap<>();
        // The side is worked out by comparing ids. For example, an owner id of 42 with a current
        // user id of 7 sends "left", and an owner id of 3 sends "right".
        if (task.userId > UserSettings.instance().user.id) {
            params.put("user", "left");
        } else {
            params.put("user", "right");
        }
        params.put("value", task.unread);
        params.put("type", "decrease");
        params.put("id", task.chatRoomId);
        showLoading();
        api.doHttpAction("/chat/unread", "POST", params);
    }

    /**
     * Sends code 1 to MainActivity's own handler with the task owner's id in arg1. This fragment's
     * handler is not involved.
     */
    private void toChatScreen(Task task) {
        //send to chat screen
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = task.userId;
        ((MainActivity)parent).handler.sendMessage(msg);
    }



    /**
     * Handles message codes: 1 opens the task detail, 2 is passed up to parentHandler, 3 toggles
     * the favorite, 4 goes to chat through the unread update, 5 opens an image, 6 files a report,
     * and 10 only hides the keyboard.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is cast before any branch runs. The code 10 message from onResume has no obj,
            // and its branch never reads task.
            final Task task = (Task) msg.obj;
            if (msg.what == 1) {
                MainActivity mainActivity = (MainActivity) parent;
                // The task is handed over through a fresh curData map, which must be set before
                // showFragment is called.
                mainActivity.curData = new HashMap<>();
                mainActivity.curData.put("TASK", task);
                User mUser = UserSettings.instance().user;
                // The user's own tasks open the MY_TASK_DETAIL_VIEW, and everyone else's open the
                // ALL_TASK_DETAIL_VIEW.
                if (task.userId == mUser.id) {
                    mainActivity.showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
                } else {
                    mainActivity.showFragment(ViewType.ALL_TASK_DETAIL_VIEW, -1);
                }
                Utils.hideKeyboard(parent);
            } else if (msg.what == 2) {
                if (parentHandler!= null) {
                    // A new Message is built because a Message that is being dispatched cannot be
                    // sent again.
                    Message forwardMsg = new Message();
                    forwardMsg.what = 2;
                    forwardMsg.arg1 = msg.arg1;
                    forwardMsg.obj = msg.obj;
                    parentHandler.sendMessage(forwardMsg);
                }
            } else if (msg.what == 3) {
                Map<String, Object> params = new HashMap<>();
                User mUser = UserSettings.instance().user;
                params.put("task", task.id);
                params.put("user", mUser.id);
                // arg1 is an index into adapter.filteredList. arg2 is 1 when the list shows
                // favorites only. For example, fav 1 with position 3 removes the fourth row on
                // success, while fav 0 only flips its favorite flag.
                final int position = msg.arg1;
                final int fav = msg.arg2;
                APIManager api = APIManager.getInstance();
                api.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> data) {
                        Task tmp = adapter.filteredList.get(position);
                        tmp.favorite = ! tmp.favorite;
                        if (fav == 1) {
                            adapter.filteredList.remove(position);
                        } else {
                            adapter.filteredList.set(position, tmp);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int statusCode, Map<String, Object> errorData) {
                        parent.showToast(R.string.something_went_wrong);
                    }
                });
                api.doHttpAction("/task/favorite", "POST", params);
            }  else if (msg.what == 4) {
                updateUnread(task);
            } else if (msg.what == 5) {
                    Intent in = new Intent(parent, UrlLoaderActivity.class);
                TaskImage taskImage = task.taskImages.get(msg.arg1);

                // The host and the image path are joined with nothing between them, so any slash
                // has to come from one of the two parts.
                String url = String.format("%s%s", Config.HOST, taskImage.url);
                in.putExtra("URL", url);
                startActivity(in);
            } else if (msg.what == 10) {
                Utils.hideKeyboard(parent);
            } else if (msg.what == 6) {
                // Asks for a reason first, and only a confirmed input is sent. On success the
                // task's fields are reloaded with initWith from the task the server returns.
                Utils.showCustomInput(parent, parent.getResources().getString(R.string.reason_for_report), new ActionCallback() {
                    @Override
                    public void done(boolean success, Map<String, Object> data) {
                        if (success) {
                            final String input = Utils.parseString(data.get("input"));
                            //prepare API Manager
                            APIManager api = APIManager.getInstance();
                            api.setCallback(new APICallback() {
                                @Override
                                public void success(Map<String, Object> data) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.will_process_soon);
                                    Map<String, Object> report = (Map<String, Object>) data.get("report");
                                    String reportContent = (String) report.get("content");
                                    Map<String, Object> raw = (Map<String, Object>) data.get("task");
                                    task.initWith(raw);

                                }

                                @Override
                                public void failed(int statusCode, Map<String, Object> errorData) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.something_went_wrong);
                                }
                            });

                            Map<String, Object> params = new HashMap<>();
                            params.put("content", input);
                            params.put("task_id", task.id);
                            params.put("poster_id", task.user.id);
                            params.put("imei", UserSettings.instance().user.imeiNumber);
                            params.put("device_model", UserSettings.instance().user.deviceModel);
                            showLoading();
                            Utils.hideKeyboard(parent);
                            api.doHttpAction("/taskreport", "POST", params);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The view is kept only while it is still attached. It is then removed from its container
        // so it can be added to a container again when the fragment comes back.
        if(rootView.getParent() != null) {
            map.put("PRE_VIEW", rootView);
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden 100 ms after resume through code 10 instead of being hidden right
        // away.
        handler.sendEmptyMessageDelayed(10, 100);
    }

}
