/*
 * Shows one of the user's own tasks in two panels: details (title, content, tags, days left,
 * images and a view count) and a matches list fetched for the task. The task arrives through
 * initWithFragmentData under the key "TASK" and must be set before initView runs, because
 * initDetails reads its fields at once. Each server call takes the shared APIManager instance,
 * installs its own callback and then sends the request. Navigation goes through the Handler field:
 * the match button and a finished deletion post messages to it, and the same Handler is handed to
 * MatchesAdapter. Those messages switch MainActivity's fragment, or open a chat after the unread
 * count is lowered.
 */
package com.jaldeza.chuanmai.main.home.task.my_task_detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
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
public class MyTaskDetailFragment extends BaseFragment{
    // Properties
    private Task task;
    /**
     * 0 means the details panel; reloadTasks treats any other value as the matches panel.
     */
    private int currentTab = 0;

    // Views
    private LinearLayout layoutDetails;
    private RelativeLayout layoutMatches;
    private SwipeRefreshLayout layoutRefresh;
    private TextView txtTabDetails, txtTabDetailsLine, txtTabMatches, txtTabMatchesLine, txtView;

    // Additional Data
    private MatchesAdapter adapter;
    /**
     * The three image slots of the details panel, refilled every time initDetails runs.
     */
    private ArrayList<ImageView> taskImages = new ArrayList<>();

    /**
     * The host activity is kept as parent and used as the context; the navigation paths cast it to
     * MainActivity.
     */
    public MyTaskDetailFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initWithFragmentData(Map<String, Object> data) {
        super.initWithFragmentData(data);
        // The object stored under "TASK" is cast to Task; loadInformation sends no request when
        // task is null.
        task = (Task)data.get("TASK");
    }

    /**
     * Fetches the task's view count and writes the formatted number, followed by the views string,
     * into txtView.
     */
    private void loadInformation(Task task) {
        if (task != null) {
            APIManager manager = APIManager.getInstance();
            manager.setCallback(new APICallback() {
                @Override
                public void success(Map<String, Object> result) {
                    hideLoading();
                    // The count is read from the "detail" map of the reply.
                    Map<String, Object> detailMap = Utils.parseMap(result.get("detail"));
                    int count = Utils.parseInt(detailMap.get("count"));
                    String views = String.format("%s %s", Utils.numberFormat(count), parent.getResources().getString(R.string.views));
                    txtView.setText(views);
                }

                @Override
                public void failed(int code, Map<String, Object> result) {
                    hideLoading();
                    showToast(R.string.something_went_wrong);
                }
            });

            showLoading();

            Map<String, Object> params = new HashMap<>();
            params.put("task", task.id);

            manager.doHttpAction("/task/info", "GET", params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_task_detail, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void initView(View rootView) {
        super.initView(rootView);

        initDetails(rootView);
        initMatches(rootView);
        // Starts on the details panel, so no matches are requested until the matches panel is
        // opened.
        reloadTasks(0);
        // Asked once the view exists, so the reply has txtView to show the count in.
        loadInformation(task);
    }

    @SuppressLint("DefaultLocale")
    private void initDetails(View rootView) {
        layoutDetails = rootView.findViewById(R.id.layout_details);

        ImageView imgEdit = rootView.findViewById(R.id.img_edit);
        ImageView imgDelete = rootView.findViewById(R.id.img_delete);
        ImageView imgMatch = rootView.findViewById(R.id.img_match);

        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only subscribers can edit. The task reaches the edit screen through
                // MainActivity.curData, which is replaced with a fresh map on each tap.
                if (Utils.isSubscribed()) {
                    MainActivity mainActivity = (MainActivity)parent;
                    mainActivity.curData = new HashMap<>();
                    mainActivity.curData.put("TASK", task);

                    mainActivity.showFragment(ViewType.TASK_EDIT_VIEW, -1);
                    Utils.hideKeyboard(parent);
                } else {
                    showToast(R.string.need_to_subscribe_to_use);
                }
            }
        });

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only from the confirm dialog's callback.
                Utils.showConfirm(parent, R.string.want_to_delete, new ActionCallback() {
                    @Override
                    public void done(boolean success, Map<String, Object> data) {
                        deleteTask();
                    }
                });
            }
        });

        imgMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 1 makes the handler open the match list screen for this task.
                Message tabMessage = new Message();
                tabMessage.what = 1;
                tabMessage.obj = task;
                handler.sendMessage(tabMessage);
            }
        });

        // Setup Task
        TextView txtTitle = rootView.findViewById(R.id.txt_title);
        TextView txtContent = rootView.findViewById(R.id.txt_content);
        txtView = rootView.findViewById(R.id.txt_view);

        txtTitle.setText(task.title);
        txtContent.setText(task.content);

        // Setup Tags
        FlexboxLayout layoutRequestTags = rootView.findViewById(R.id.layout_request_tags);
        FlexboxLayout layoutServiceTags = rootView.findViewById(R.id.layout_service_tags);

        // Unlike the list rows, each tag appears here at its full text as its own chip. The
        // margins are 20 pixels on the left and bottom, so chips that wrap in the flexbox keep
        // gaps between them.
        for (int i=0;i<task.requestTags.size();i++) {
            TextView tag = new TextView(parent);
            tag.setText(task.requestTags.get(i).tag.tag);
            tag.setBackground(parent.getResources().getDrawable(R.drawable.ic_rounded_tag_bg_request));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 0, 0, 20);

            tag.setTextColor(parent.getResources().getColor(R.color.white));
            tag.setLayoutParams(params);
            layoutRequestTags.addView(tag);
        }

        // Service tags are built the same way, with the service background.
        for (int i=0;i<task.serviceTags.size();i++) {
            TextView tag = new TextView(parent);
            tag.setText(task.serviceTags.get(i).tag.tag);
            tag.setBackground(parent.getResources().getDrawable(R.drawable.ic_rounded_tag_bg_service));
            tag.setTextColor(parent.getResources().getColor(R.color.white));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(20, 0, 0, 20);
            tag.setLayoutParams(params);
            layoutServiceTags.addView(tag);
        }

        TextView txtExpire = rootView.findViewById(R.id.txt_expire);
        int days = Utils.expires(task.expiredAt);
        txtExpire.setText(String.format("%d %s", days, parent.getResources().getString(R.string.day_left)));

        ImageView imgUploaded1 = rootView.findViewById(R.id.img_uploaded1);
        ImageView imgUploaded2 = rootView.findViewById(R.id.img_uploaded2);
        ImageView imgUploaded3 = rootView.findViewById(R.id.img_uploaded3);

        // A recreated view brings new slots; the old ones are dropped.
        taskImages.clear();
        taskImages.add(imgUploaded1);
        taskImages.add(imgUploaded2);
        taskImages.add(imgUploaded3);

        ArrayList<TaskImage> taskImages = task.taskImages;
        // Filled slots are the smaller of the task's image count and three, as in the list rows;
        // the unused slots are hidden.
        int imageCount = taskImages.size() > this.taskImages.size() ? this.taskImages.size() : taskImages.size();
        for(int i=0;i<this.taskImages.size();i++) {
            ImageView imgUploaded = this.taskImages.get(i);

            if (i < imageCount) {
                final TaskImage taskImage = taskImages.get(i);

                // The slot shows the thumbnail, while a tap opens the full image URL, prefixed
                // with Config.HOST, in UrlLoaderActivity.
                Utils.loadImageTo(imgUploaded, taskImage.thumbUrl, R.drawable.image_placeholder, true);
                imgUploaded.setVisibility(View.VISIBLE);

                imgUploaded.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (handler != null) {
                            Intent intent = new Intent(parent, UrlLoaderActivity.class);
                            intent.putExtra("URL", String.format("%s%s", Config.HOST, taskImage.url));
                            startActivity(intent);
                        }
                    }
                });
            } else {
                imgUploaded.setVisibility(View.GONE);
            }
        }
    }

    private void initMatches(View rootView) {
        layoutMatches = rootView.findViewById(R.id.layout_matches);
        layoutRefresh = rootView.findViewById(R.id.layout_refresh);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        // The adapter gets the same Handler, so messages posted by the rows reach handleMessage in
        // this fragment.
        adapter = new MatchesAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
    }

    /**
     * Switches panels by tab; only the matches panel starts a request.
     */
    public void reloadTasks(int tab) {
        currentTab = tab;
        if (currentTab == 0) {
            showDetails();
        } else {
            showMatches();
        }
    }

    public void showDetails() {
        layoutDetails.setVisibility(View.VISIBLE);
        layoutMatches.setVisibility(View.GONE);
    }

    public void showMatches() {
        layoutDetails.setVisibility(View.GONE);
        layoutMatches.setVisibility(View.VISIBLE);

        // Set on each visit to the matches panel; pulling down repeats the same request.
        layoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMatches();
            }
        });

        // Matches are fetched again each time this panel is shown.
        reloadMatches();
    }

    private void reloadMatches() {
        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                layoutRefresh.setRefreshing(false);
                // Service matches come first, then request matches, so after duplicates are
                // removed a task that is in both lists keeps its service position.
                ArrayList<Task> serviceTasks = Utils.parseTaskList(Utils.parseList(result.get("service")));
                ArrayList<Task> matchedTasks = new ArrayList<>(serviceTasks);
                matchedTasks.addAll(Utils.parseTaskList(Utils.parseList(result.get("request"))));

                // The merged list is replaced in place by its de-duplicated copy before it goes to
                // the adapter.
                ArrayList<Task> validTasks = removedDuplicatedTasks(matchedTasks);
                matchedTasks.clear();
                matchedTasks.addAll(validTasks);
                adapter.setItems(matchedTasks);
                adapter.filterItems();
            }

            @Override
            public void failed(int code, Map<String, Object> result) {
                hideLoading();
                layoutRefresh.setRefreshing(false);
                // On failure the list is emptied. A "not_exist" detail gets its own message; a
                // null result or any other detail gets the generic one.
                adapter.setItems(new ArrayList<Task>());
                adapter.notifyDataSetChanged();
                if (result == null) {
                    showToast(R.string.something_went_wrong);
                } else {
                    String detail = Utils.parseString(result.get("detail"));
                    if (detail.equals("not_exist")) {
                        showToast(R.string.task_not_exist);
                    } else {
                        showToast(R.string.something_went_wrong);
                    }
                }
            }
        });

        // The spinner starts before the request, and both callbacks stop it.
        layoutRefresh.setRefreshing(true);
        Map<String, Object> params = new HashMap<>();
        params.put("task", task.id);
        manager.doHttpAction("/task/matches", "GET", params);
    }

    /**
     * Keeps the first task for each id, in input order; for example, ids [5, 7, 7, 9] give [5, 7,
     * 9]. The contains check scans the id list, so the cost grows with the square of the list
     * size.
     */
    private ArrayList<Task> removedDuplicatedTasks(ArrayList<Task> tasks) {
        ArrayList<Integer> validTaskIds = new ArrayList<>();
        ArrayList<Task> validTasks = new ArrayList<>();

        for(int i=0;i<tasks.size();i++) {
            if (!validTaskIds.contains(tasks.get(i).id)) {
                validTasks.add(tasks.get(i));
                validTaskIds.add(tasks.get(i).id);
            }
        }

        return validTasks;
    }

    private void sortByMatchedTags(final Task targetTask, ArrayList<Task> unreviewedTasks) {
    }

    /**
     * Asks the server to delete this task. On success, message 2 without obj sends the user back
     * to the task list; on failure, only a toast is shown.
     */
    private void deleteTask() {
        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                Message message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void failed(int code, Map<String, Object> result) {
                showToast(R.string.something_went_wrong);
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("id", task.id);
        params.put("action", "delete");

        manager.doHttpAction("/task/action", "POST", params);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Task task = (Task)msg.obj;
                final MainActivity parentActivity = (MainActivity)parent;
                parentActivity.curData = new HashMap<>();
                parentActivity.curData.put("TASK", task);
                // The task reaches the match list screen through curData, which is replaced with a
                // fresh map each time.
                parentActivity.showFragment(ViewType.MATCH_TASK_LIST_VIEW, -1);
                Utils.hideKeyboard(parent);
            }

            if (msg.what == 2) {
                // The matches' chat button sends its task; a deletion sends none.
                if (msg.obj != null) {
                    updateUnread((Task) msg.obj);
                    return;
                }
                ((MainActivity)parent).showFragment(ViewType.MY_TASK_LIST_VIEW, 2);
            }
        }
    };

    /**
     * Lowers the unread count of the chat with the task's owner by task.unread, then opens
     * ChatActivity for that user.
     */
    private void updateUnread(final Task task) {
        final APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                hideLoading();
                Intent chatIntent = new Intent(parent, ChatActivity.class);
                chatIntent.putExtra("User", task.userId);
                startActivity(chatIntent);
            }

            @Override
            public void failed(int code, Map<String, Object> result) {
                hideLoading();
                // A "not_exist" reply still opens the chat; any other failure only logs the code
                // and shows a toast.
                if (result != null && Utils.parseString(result.get("detail")).equals("not_exist")) {
                    Intent chatIntent = new Intent(parent, ChatActivity.class);
                    chatIntent.putExtra("User", task.userId);
                    startActivity(chatIntent);
                } else {
                    Log.d("USER_CHAT", "ERROR : " + code);
                    showToast(R.string.something_went_wrong);
                }
            }
        });


        Map<String, Object> params = new HashMap<>();

        // The pair is sent with user1 as the smaller id and user2 as the larger, and "user" tells
        // which side the current user is on. With own id 4 and task.userId 9 this gives left,
        // user1 4, user2 9; with own id 9 and task.userId 4 it gives right, user1 4, user2 9.
        // Equal ids take the else branch.
        if (task.userId > UserSettings.instance().user.id) {
            params.put("user", "left");
            params.put("user1", UserSettings.instance().user.id);
            params.put("user2", task.userId);
        } else {
            params.put("user", "right");
            params.put("user2", UserSettings.instance().user.id);
            params.put("user1", task.userId);
        }

        // The amount to subtract is the unread count carried by the task from the list.
        params.put("value", task.unread);
        params.put("type", "decrease");

        showLoading();

        manager.doHttpAction("/chat/unread", "POST", params);
    }
}
