/*
 * Shows the feedback list for one user and lets the signed-in viewer rate that user or remove
 * their rating. onCreateView takes the target user id from the fragment's map, or from the
 * signed-in user. reloadFeedback then fetches that user, the summary detail, the viewer's own
 * feedback and the list, and hands them all to the adapter. The header holder posts messages to
 * handler: 1 carries a rate and note for updateRating, and 2 triggers deleteRating. Both post to
 * the feedback action endpoint and patch the adapter on success. The user and feedback fields are
 * shared by these callbacks.
 */
package com.jaldeza.chuanmai.main.home.settings.feedback;

import android.annotation.SuppressLint;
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
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class FeedbackFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private FeedbackAdapter adapter;
    private User user = null;
    /**
     * The viewer's own feedback for the shown user, and the same object the adapter's header
     * binds; an id of 0 is treated as no saved feedback.
     */
    private Feedback feedback = new Feedback();
    private int userId;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes come from UserInfoHolder: 1 from the update button, with a map holding a Float
            // rate and a String note, and 2 from the delete icon. Other codes, such as -2 from
            // FeedbackHolder, fall through and are ignored here.
            if (msg.what == 1) {
                updateRating((Map<String, Object>) msg.obj);
            } else if (msg.what == 2) {
                deleteRating();
            }
        }
    };

    public FeedbackFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        initView(view);

        // A passed map must hold an Integer under FEEDBACK_USER. Without a map, the signed-in
        // user's own page is loaded.
        if (map != null) {
            userId = (Integer) map.get("FEEDBACK_USER");
        } else {
            userId = UserSettings.instance().user.id;
        }

        // Runs after initView because reloadFeedback uses refreshLayout and adapter.
        reloadFeedback(userId);
        return view;
    }

    @Override
    public void initView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new FeedbackAdapter(handler);
        adapter.context = parent;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));

        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFeedback(userId);
            }
        });
    }

    private void reloadFeedback(int userId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user", userId);
        refreshLayout.setRefreshing(true);

        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> map) {
                refreshLayout.setRefreshing(false);
                // A new User is built on each load, while feedback is refilled in place, so the
                // object the adapter holds stays the same instance.
                user = new User();
                user.initWith(Utils.parseMap(map.get("user")));
                ArrayList<Map> array = Utils.parseList(map.get("list"));
                ArrayList<Feedback> list = new ArrayList<>();

                for (int i = 0; i < array.size(); i++) {
                    Feedback f = new Feedback();
                    f.initWith(array.get(i));
                    list.add(f);
                }

                Map<String, Object> info = Utils.parseMap(map.get("detail"));
                Map<String, Object> obj = Utils.parseMap(map.get("feedback"));
                feedback.initWith(obj);

                adapter.user = user;
                adapter.info = info;
                adapter.feedback = feedback;
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failed(int statusCode, Map<String, Object> map) {
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });
        manager.doHttpAction("/feedback/list", "GET", map);
    }

    private void updateRating(Map<String, Object> map) {
        // The map is built by UserInfoHolder, so rate arrives as a boxed Float and note as a
        // String.
        float rate = (Float) map.get("rate");
        String note = (String) map.get("note");

        // A zero rate with no saved feedback is dropped. A zero rate on existing feedback is still
        // sent.
        if (rate == 0 && feedback.id == 0) {
            return;
        }

        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void success(Map<String, Object> map) {
                hideLoading();
                // Refills the shared feedback from the response and attaches the signed-in user,
                // so its list row shows the viewer's name and logo. updateFeedback then either
                // changes the matching row or inserts it at the top.
                feedback.initWith(Utils.parseMap(map.get("feedback")));
                feedback.user = UserSettings.instance().user;
                adapter.feedback = feedback;
                adapter.updateFeedback(feedback);

                // The header is redrawn with the new totals from detail.
                adapter.info = Utils.parseMap(map.get("detail"));
                adapter.notifyItemChanged(0);
            }

            @Override
            public void failed(int statusCode, Map<String, Object> map) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        HashMap<String, Object> post = new HashMap<>();
        post.put("action", "create");
        // user is the rated user set by reloadFeedback, so a load must have finished before a
        // rating is sent.
        post.put("user", user.id);
        post.put("feedback_user", UserSettings.instance().user.id);
        post.put("feedback", rate);
        post.put("note", note);

        showLoading();
        manager.doHttpAction("/feedback/action", "POST", post);
    }

    private void deleteRating() {
        // Nothing is sent when the viewer has no saved feedback.
        if (feedback.id == 0) {
            return;
        }

        APIManager manager = APIManager.getInstance();
        manager.setCallback(new APICallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void success(Map<String, Object> map) {
                hideLoading();
                // Re-checks the shared field when the response arrives, since it is read here
                // rather than captured when the request was made.
                if (feedback.id == 0) {
                    return;
                }

                adapter.info = Utils.parseMap(map.get("detail"));
                adapter.notifyItemChanged(0);

                // The row is removed by the old id before feedback is swapped for a new empty
                // Feedback, which the header is then rebound to.
                adapter.removeFeedback(feedback);
                feedback = new Feedback();
                adapter.feedback = feedback;
                adapter.notifyItemChanged(0);
            }

            @Override
            public void failed(int statusCode, Map<String, Object> map) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        HashMap<String, Object> post = new HashMap<>();
        post.put("action", "delete");
        // The request names only the two users; no feedback id is sent.
        post.put("user", user.id);
        post.put("feedback_user", UserSettings.instance().user.id);
        showLoading();
        manager.doHttpAction("/feedback/action", "POST", post);
    }
}
