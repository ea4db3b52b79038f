/*
 * Shows the user's subscription history and two buttons for buying a monthly or yearly plan.
 * onCreateView sets up the views and the buy buttons, then calls reloadSubscriptions. That call
 * fetches "/subscription/list" through the shared APIManager, fills the adapter and shows either
 * the history or the no-subscription layout. A buy tap is forwarded to the parent handler as code
 * 11 (monthly) or 12 (yearly), with this fragment's handler as msg.obj, so the receiver can send
 * back code 1 to trigger a reload.
 */
package com.jaldeza.chuanmai.main.home.settings.subscription;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.model.Subscription;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SubscriptionFragment extends BaseFragment {

    private SubscriptionAdapter adapter;
    private LinearLayout layoutNope;
    private LinearLayout layoutSubscription;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the expiry line, which comes from UserSettings rather than from the fetched list.
     */
    private TextView txtDetail;

    public SubscriptionFragment(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        // initView must run before reloadSubscriptions, because the response callbacks use
        // refreshLayout, adapter and both layouts that it assigns.
        initView(view);
        initSubscriptionView(view);
        reloadSubscriptions();

        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        layoutNope = view.findViewById(R.id.layout_no_subscription);
        layoutSubscription = view.findViewById(R.id.layout_exist_subscription);
        // Both layouts stay hidden until a successful response picks one of them. After a failed
        // first load they remain hidden.
        layoutNope.setVisibility(View.GONE);
        layoutSubscription.setVisibility(View.GONE);

        txtDetail = view.findViewById(R.id.txt_subscription_detail);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));
        // The field initializer has already created handler by the time this runs, even though it
        // is declared at the end of the class.
        adapter = new SubscriptionAdapter(parent, handler);
        recyclerView.setAdapter(adapter);

        refreshLayout = view.findViewById(R.id.layout_refresh);
        // The pull gesture is disabled. The layout is used only as a progress spinner through
        // setRefreshing.
        refreshLayout.setEnabled(false);
    }

    public void initSubscriptionView(View view) {
        final Button btnBuyMonthly = (Button) view.findViewById(R.id.btn_monthly_buy);
        btnBuyMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without WeChat, the user sees a dialog instead and no purchase message is sent.
                if (UserSettings.instance().weChatInstalled) {
                    Message msg = new Message();
                    // Passing this fragment's handler lets whoever handles code 11 reply with code
                    // 1 to reload the list.
                    msg.obj = handler;
                    msg.what = 11;
                    parentHandler.sendMessage(msg);
                } else {
                    // The callback is empty, so closing the dialog has no further effect.
                    Utils.showConfirmWithBtnPositive(getActivity(), R.string.need_install_wechat, new ActionCallback() {
                        @Override
                        public void done(boolean success, Map<String, Object> data) {

                        }
                    });
                }
            }
        });

        final Button btnBuyYearly = (Button) view.findViewById(R.id.btn_yearly_buy);
        btnBuyYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserSettings.instance().weChatInstalled) {
                    Message msg = new Message();
                    msg.obj = handler;
                    msg.what = 12;
                    parentHandler.sendMessage(msg);
                } else {
                    Utils.showConfirmWithBtnPositive(getActivity(), R.string.need_install_wechat, new ActionCallback() {
                        @Override
                        public void done(boolean success, Map<String, Object> data) {

                        }
                    });
                }
            }
        });
    }

    public void reloadSubscriptions() {
        APIManager apiManager = APIManager.getInstance();
        // The callback is set on the shared instance before doDttpAction starts the request below.
        // The response is delivered to whichever callback was set last.
        apiManager.setCallback(new APICallback(){
            @SuppressLint("DefaultLocale")
            @Override
            public void success(Map<String, Object> data) {
                hideLoading();
                refreshLayout.setRefreshing(false);

                ArrayList<Subscription> list = new ArrayList<>();
                // Each map under "list" becomes one Subscription through initWith, in the order
                // received.
                ArrayList<Map> workflowList = (ArrayList<Map>) Utils.parseList(data.get("list"));
                for (int i = 0; i < workflowList.size(); i++) {
                    Map workflowMap = workflowList.get(i);
                    final Subscription subscription = new Subscription();
                    subscription.initWith(workflowMap);
                    list.add(subscription);
                }

                // notifyDataSetChanged redraws the rows from the new items.
                adapter.setItems(list);
                adapter.notifyDataSetChanged();

                if (list.size() > 0) {
                    layoutSubscription.setVisibility(View.VISIBLE);
                    layoutNope.setVisibility(View.GONE);
                    // The result reads as the localized prefix, a space, then the expiry date
                    // formatted as yyyy/MM/dd.
                    txtDetail.setText(String.format("%s %s", parent.getResources().getString(R.string.your_subscription_will_be_expired_in),
                            Utils.dateFormat(UserSettings.instance().subscriptionExpired, "yyyy/MM/dd")));
                } else {
                    layoutSubscription.setVisibility(View.GONE);
                    layoutNope.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                // On failure the adapter and the layout visibility keep their previous state.
                showToast(R.string.something_went_wrong);
            }
        });
        // The spinner starts before the request and stops in both success and failed.
        refreshLayout.setRefreshing(true);

        apiManager.doHttpAction("/subscription/list", "GET", new HashMap<>());
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 1 reloads the list. Every other code is ignored.
                case 1:
                    reloadSubscriptions();
                    break;
                default:
            }
        }
    };
}
