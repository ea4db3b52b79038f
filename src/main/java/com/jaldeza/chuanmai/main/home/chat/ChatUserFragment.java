/*
 * Lists the chat partners from GET /chat/users. onCreateView builds the list and pull-to-refresh
 * in initView. onResume and each pull then call reloadUsers, which rebuilds the adapter's items
 * from the response. Taps on rows are not handled here: the adapter sends them through
 * parentHandler. refreshLayout must be set by initView before reloadUsers runs, and onCreateView
 * preceding onResume keeps that order.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import com.jaldeza.chuanmai.model.ChatUser;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's chat partners with the last message of each chat. A tap goes to
 * MainActivity's handler (what 1, partner id in arg1), which opens the chat.
 */
@SuppressLint("ValidFragment")
public class ChatUserFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private ChatUserAdapter adapter;

    public ChatUserFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter receives the handler that parentHandler holds at this moment. It therefore
        // has to be assigned before the view is created for taps to reach anyone.
        adapter = new ChatUserAdapter(parent, parentHandler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));

        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadUsers();
            }
        });
    }

    /**
     * Also runs on return from a chat, so the last messages and unread counts are current.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadUsers();
    }

    private void reloadUsers() {
        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                refreshLayout.setRefreshing(false);

                // Each entry of "users" becomes one ChatUser, in response order. An empty array
                // gives an empty list, which the adapter shows as its single placeholder row.
                ArrayList<Map> list = Utils.parseList(data.get("users"));
                ArrayList<ChatUser> users = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    ChatUser chatUser = new ChatUser();
                    chatUser.initWith(list.get(i));
                    users.add(chatUser);
                }

                // setItems does not notify the adapter, so the explicit notifyDataSetChanged is
                // needed to redraw the rows.
                adapter.setItems(users);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                refreshLayout.setRefreshing(false);
                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner is turned on for every load, including those started from onResume. Both
        // callbacks turn it off.
        refreshLayout.setRefreshing(true);
        apiManager.doHttpAction("/chat/users", "GET", new HashMap<>());
    }
}
