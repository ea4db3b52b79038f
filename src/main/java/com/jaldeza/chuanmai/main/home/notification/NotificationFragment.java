/*
 * Shows the notification list in a swipe-to-refresh RecyclerView. onCreateView runs initView
 * before reloadNotifications, and that order matters because the reload's callbacks use
 * refreshLayout and adapter. Each reload sets a new callback on the APIManager instance and then
 * sends a GET to /notification/list. On success it builds an optional expiry notice followed by
 * the server's items and hands the list to the adapter. The handler given to the adapter reacts
 * only to message code 1, by hiding the keyboard.
 */
package com.jaldeza.chuanmai.main.home.notification;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.model.Notification;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class NotificationFragment extends BaseFragment {
    private SwipeRefreshLayout refreshLayout;
    private NotificationAdapter adapter;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 1 is the only message handled, and any other code is ignored.
            if (msg.what == 1) Utils.hideKeyboard(parent);
        }
    };

    /**
     * BaseFragment keeps the activity as parent, which this fragment later uses for the layout
     * manager, resource strings and hiding the keyboard.
     */
    public NotificationFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        initView(view);
        reloadNotifications();

        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new NotificationAdapter(handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));

        refreshLayout = view.findViewById(R.id.layout_refresh);
        // Pulling to refresh simply reruns reloadNotifications, and both of its callbacks stop the
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadNotifications();
            }
        });
    }

    public void reloadNotifications() {
        APIManager apiManager = APIManager.getInstance();
        // The callback is attached before doHttpAction starts the request, so it is in place when
        // the response is handled.
        apiManager.setCallback(new APICallback() {
            @SuppressLint("DefaultLocale")
            @Override
            public void success(Map<String, Object> data) {
                hideLoading();
                refreshLayout.setRefreshing(false);

                // A positive expire count adds one notice at the head of the list, before the
                // server items, while zero or a negative count adds nothing. For example, expire 3
                // formats the content as 您的3个主题将于过期.
                int expire = Utils.parseInt(data.get("expire"));
                ArrayList<Notification> notifications = new ArrayList<>();
                if (expire > 0) {
                    Notification notification = new Notification();
                    String title = parent.getResources().getString(R.string.will_be_expired_soon);
                    title = parent.getResources().getString(R.string.check_task_expire);
                    String content = String.format("%s%d%s", "您的",
                            expire, "个主题将于过期");

                    notification.title = title;
                    notification.content = content;

                    notifications.add(notification);
                }

                // Each map in list becomes a Notification through initWith and is appended in the
                // server's order.
                ArrayList<Map> list = Utils.parseList(data.get("list"));

                for (int i = 0; i < list.size(); i++) {
                    Map map = list.get(i);
                    Notification notification = new Notification();
                    notification.initWith(map);
                    notifications.add(notification);
                }

                // The whole list is given to the adapter, and a full redraw is requested instead
                // of per-item updates.
                adapter.setItems(notifications);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                // On failure the spinner stops and a generic error toast appears. The adapter is
                // not touched, so the previously shown list stays.
                hideLoading();
                refreshLayout.setRefreshing(false);

                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner is turned on before the request is sent, and each callback turns it off.
        refreshLayout.setRefreshing(true);

        apiManager.doHttpAction("/notification/list", "GET", new HashMap<>());
    }
}
