/*
 * Hosts the home screens inside one container: showFragment builds the fragment for a ViewType,
 * sets the title, header, add button and tab highlight, and swaps the fragment in. Before the swap
 * it pushes the outgoing screen's data onto the history, so backHistory can rebuild that screen
 * later. Each fragment gets the public handler as parentHandler, and numbered messages to it drive
 * navigation; arguments travel in curData, which showFragment hands over and clears. Payment runs
 * as a chain: a message starts purchase, the server's prepay reply launches the WeChat payment,
 * and a broadcast with result code 0 returns through the handler to record the purchase.
 * Long-pressing the add button lets it be dragged to one of two bottom corners.
 */
package com.jaldeza.chuanmai.main.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.chat.ChatActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatUserFragment;
import com.jaldeza.chuanmai.main.home.notification.NotificationFragment;
import com.jaldeza.chuanmai.main.home.settings.appfeedback.AppFeedbackFragment;
import com.jaldeza.chuanmai.main.home.settings.feedback.FeedbackFragment;
import com.jaldeza.chuanmai.main.home.settings.main.SettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileEditFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileFragment;
import com.jaldeza.chuanmai.main.home.settings.sub_settings.SubSettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.subscription.SubscriptionFragment;
import com.jaldeza.chuanmai.main.home.tags.all_tags.TagListFragment;
import com.jaldeza.chuanmai.main.home.tags.tag_task.TagTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.create.TaskCreateFragment;
import com.jaldeza.chuanmai.main.home.task.filter_task_list.FilterTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.match_task_detail.MatchTaskDetailFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_detail.MatchesFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_detail.MyTaskDetailFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_list.MyTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.other_task.OtherTaskListFragment;
import com.jaldeza.chuanmai.model.BottomTabIcon;
import com.jaldeza.chuanmai.model.History;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.HistoryManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.util.WXAPI;
import com.jaldeza.chuanmai.util.XmlToJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own long-click listener for the add button and as the drag listener for the two
 * corner drop targets.
 */
public class MainActivity extends BaseActivity implements View.OnDragListener, View.OnLongClickListener {
    private ImageView imgBack;
    private TextView txtTitle;
    private ImageView imgAction;
    private ImageView imgFab;
    /**
     * The fragment now on display. When it is non-null, showFragment saves its data to history
     * before replacing it, so callers set it to null to navigate without adding a history entry.
     */
    private BaseFragment curFragment;
    private FragmentManager fragmentManager;
    private Dialog askEditProfileDlg;

    private ArrayList<BottomTabIcon> bottomTabIcons;
    /**
     * Arguments for the next screen, set by the handler or by backHistory just before
     * showFragment. showFragment passes them to initWithFragmentData and then clears them, so each
     * map reaches one screen; null means no arguments.
     */
    public Map<String, Object> curData;
    /**
     * Type of the screen on display. It is recorded in the History entry when the next
     * showFragment replaces that screen.
     */
    private ViewType curType = ViewType.NONE;
    private Handler subscriptionHandler = null;

    /**
     * Tells the server that a premium purchase finished and, on success, stores the parsed
     * "expire" value as the subscription expiry in the shared settings. The loading indicator is
     * shown before the request and hidden in both callbacks.
     */
    private void purchasedPremium(int type) {
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> resp) {
                hideLoading();
                UserSettings.instance().subscriptionExpired = Utils.parseDate(resp.get("expire"));
            }

            @Override
            public void failed(int errCode, Map<String, Object> errResp) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        Map <String, Object> map = new HashMap<>();
        map.put("platform", "android");
        map.put("type", type);
        // Type 0 sends amount 1; any other type sends amount 2.
        if (type == 0)
            map.put("amount", 1);
        else
            map.put("amount", 2);
        showLoading();
        api.doHttpAction("/subscription/purchased_premium", "POST", map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView must find the views and build the tab list before
        // implementDragEvents and showFragment use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        implementDragEvents();
        // With curFragment null, the starting all-tasks screen on tab 0 leaves no history entry.
        curFragment = null;
        curData = null;
        showFragment(ViewType.ALL_TASK_LIST_VIEW, 0);
        // The same receiver object is registered for both actions and is not exported, so other
        // apps cannot deliver to it. The single unregisterReceiver in onDestroy removes both
        // registrations.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("we_chat_share_result"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("we_chat_pay_result"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Set to 1 when a back press finds no history. A second back press while it is still 1 signs
     * out and goes to the home screen; showFragment and onResume reset it to 0.
     */
    private int signOutFlag = 0;
    /**
     * 1 while the all-tasks, tags, my-tasks or settings screen (or the default case) is shown.
     * onBackPressed then clears the HistoryManager history before trying to go back.
     */
    private int rootFlag = 1;

    /**
     * Treats share and pay results alike: a nonzero error code is ignored. Code 0, which is also
     * the default when the extra is missing, sends message 10, which records the purchase and
     * opens settings.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;

            String action = intent.getAction();

            if ("we_chat_share_result".equalsIgnoreCase(action)) {
                int code = intent.getIntExtra("we_chat_error_code", 0);

                if (code != 0) return;

                // The worker thread only sends the message; handleMessage still runs on the looper
                // the handler was created on, the thread that built the activity.
                new Thread() {
                    @Override
                    public void run() {

                        handler.sendEmptyMessage(10);
                    }
                }.start();
            } else if ("we_chat_pay_result".equalsIgnoreCase(action)) {
                int code = intent.getIntExtra("we_chat_error_code", 0);

                if (code != 0) return;

                new Thread() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(10);
                    }
                }.start();
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the activity cancels a pending "press back again to exit".
        signOutFlag = 0;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Entry point for navigation requests; msg.what picks the action. 1 opens chat with user arg1,
     * 2 opens the profile of user arg1, 3 opens my-task detail for obj, 4 opens user arg1's tasks,
     * 5 subscriptions, 6 notifications, 7 sub-settings, 9 log out, 10 record the purchase, 11/12
     * start payment type 0/1, 13 app feedback, 14 delete account. Any other value does nothing.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            System.out.println("message what; " + msg.what);

            if (msg.what == 1) { // Chat one of user is clicked, move to chat view
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("User", msg.arg1);
                startActivity(intent);
            }
            else if (msg.what == 2) { // Move to profile view
                // curData is replaced, not merged, so only the key set here reaches the next
                // fragment.
                curData = new HashMap<>();
                curData.put("PROFILE_USER", msg.arg1);
                showFragment(ViewType.PERSONAL_VIEW, -1);
            } else if (msg.what == 3) {
                curData = new HashMap<>();
                curData.put("TASK", msg.obj);
                showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
            } else if (msg.what == 4) {
                curData = new HashMap<>();
                curData.put("OTHER_TASK_VIEW", msg.arg1);
                showFragment(ViewType.OTHER_TASK_VIEW, -1);
            } else if (msg.what == 5) {
                showFragment(ViewType.SUBSCRIPTION_VIEW, -1);
            } else if (msg.what == 6) {
                showFragment(ViewType.NOTIFICATION_VIEW, -1);
            } else if (msg.what == 7) {
                showFragment(ViewType.SUB_SETTINGS_VIEW, -1);
            } else if (msg.what == 10) {
                // payType was saved by doWechatPay when the payment started, so the same plan type
                // is reported. curData is then cleared so settings opens without arguments and
                // with tab 4 highlighted.
                purchasedPremium(UserSettings.instance().payType);
                curData = null;
                showFragment(ViewType.SETTINGS_VIEW, 4);
            } else if (msg.what == 9) {
                showFragment(ViewType.LOG_OUT, -1);
            } else if (msg.what == 11) { // Native WeChat pay
                // msg.obj must be a Handler, or this cast throws ClassCastException.
                subscriptionHandler = (Handler) msg.obj;
                doWechatPay(0);
            } else if (msg.what == 12) {
                subscriptionHandler = (Handler) msg.obj;
                doWechatPay(1);

            } else if (msg.what == 13) {
                showFragment(ViewType.APP_FEEDBACK_VIEW, -1);
            } else if (msg.what == 14) {
                showFragment(ViewType.DELETE_ACCOUNT, -1);
            }
        }
    };



    public void setViewTitle(String value) {
        txtTitle.setText(value);
    }

    private void initView() {
        // The tab list must exist before the first showFragment, which indexes it.
        initBottomNav();

        fragmentManager = getFragmentManager();
        imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backHistory();
            }
        });
        txtTitle = findViewById(R.id.txt_title);
        imgAction = findViewById(R.id.img_action);

        imgFab = findViewById(R.id.img_fab_add);
        // This tag is the text a drag from this button carries, set in onLongClick; onDrag accepts
        // only plain-text drags.
        imgFab.setTag(IMAGE_VIEW_TAG);
        imgFab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                showFragment(ViewType.TASK_CREATE_VIEW, -1);
            }
        });

        // A user whose profileAdded is 0 gets this prompt each time the activity is created. Okay
        // sends message 2 with the user's own id, which opens that user's profile.
        if (UserSettings.instance().user.profileAdded == 0) {
            askEditProfileDlg = new Dialog(this);
            askEditProfileDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            askEditProfileDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            askEditProfileDlg.setCancelable(false);
            askEditProfileDlg.setContentView(R.layout.ask_edit_profile_dlg);
            askEditProfileDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consuming the back key means back does not close the dialog, even after it
                    // is made cancelable below; it closes through its two buttons.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
            LinearLayout layoutOkay = askEditProfileDlg.findViewById(R.id.layout_okay);
            layoutOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = UserSettings.instance().user.id;
                    handler.sendMessage(msg);
                    askEditProfileDlg.dismiss();
                }
            });

            LinearLayout layoutCancel = askEditProfileDlg.findViewById(R.id.layout_cancel);
            layoutCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askEditProfileDlg.dismiss();
                }
            });
            // Fills the whole window, on the white background set above.
            askEditProfileDlg.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            askEditProfileDlg.setCancelable(true);
            askEditProfileDlg.show();
        }
    }

    /**
     * Pops the last History entry and rebuilds its screen with the saved data and tab. curFragment
     * is nulled first so the screen being left is not pushed back onto the history. Returns false
     * when nothing is left, which onBackPressed uses to arm the double-press exit.
     */
    public boolean backHistory() {
        History history = UserSettings.instance().popHistory(true);
        if (history == null)
            return false;
        curFragment = null;
        curData = history.data;
        showFragment(history.type, history.tabIndex);
        return true;
    }

    /**
     * The five tabs sit in the list at the same positions as the tab indexes 0 to 4 they are built
     * with. The click listener casts the clicked view's tag to an int and uses it as a list
     * position, so the tag must hold that index.
     */
    public void initBottomNav() {
        BottomTabIcon tabAllTask = new BottomTabIcon(this, R.id.layout_all_task, R.id.img_all_task, R.id.txt_all_task, ViewType.ALL_TASK_LIST_VIEW, 0, R.drawable.all_task_normal, R.drawable.all_task_active);
        BottomTabIcon tabTags = new BottomTabIcon(this, R.id.layout_tags, R.id.img_tags, R.id.txt_tags, ViewType.ALL_TAGS_LIST_VIEW, 1, R.drawable.tag_normal, R.drawable.tag_active);
        BottomTabIcon tabTasks = new BottomTabIcon(this, R.id.layout_my_task, R.id.img_my_task, R.id.txt_my_task, ViewType.MY_TASK_LIST_VIEW, 2, R.drawable.task_normal, R.drawable.task_active);
        BottomTabIcon tabChat = new BottomTabIcon(this, R.id.layout_chat, R.id.img_chat, R.id.txt_chat, ViewType.CHAT_USERS_VIEW, 3, R.drawable.chat_normal, R.drawable.chat_active);
        BottomTabIcon tabSettings = new BottomTabIcon(this, R.id.layout_settings, R.id.img_settings, R.id.txt_settings, ViewType.SETTINGS_VIEW, 4, R.drawable.profile_normal, R.drawable.profile_active);

        // Reuses an existing list, so a second call replaces the tabs rather than adding five
        // more.
        if (bottomTabIcons == null) {
            bottomTabIcons = new ArrayList<>();
        } else {
            bottomTabIcons.clear();
        }
        bottomTabIcons.add(tabAllTask);
        bottomTabIcons.add(tabTags);
        bottomTabIcons.add(tabTasks);
        bottomTabIcons.add(tabChat);
        bottomTabIcons.add(tabSettings);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tabIndex = (int)v.getTag();
                BottomTabIcon tab = bottomTabIcons.get(tabIndex);
                // Tab taps clear curFragment and curData, so switching tabs adds no history entry
                // and passes no arguments.
                curFragment = null;
                curData = null;
                showFragment(tab.viewType, tab.tabIndex);
            }
        };
        for (int i = 0; i < bottomTabIcons.size(); i++) {
            BottomTabIcon iconTab = bottomTabIcons.get(i);
            // A tab without a container view gets no click listener.
            if (iconTab.layoutContainer != null) {
                iconTab.layoutContainer.setOnClickListener(onClickListener);
            }
        }
    }

    public void hideAction() {
        imgAction.setVisibility(View.INVISIBLE);
        // Drops the previous screen's listener; showFragment calls this before every new screen.
        imgAction.setOnClickListener(null);
    }

    /**
     * For a fragment that wants a create button in the header; the next showFragment hides it
     * again.
     */
    public void initNewTaskAction() {
        imgAction.setImageResource(R.drawable.create);
        imgAction.setVisibility(View.VISIBLE);
        imgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(ViewType.TASK_CREATE_VIEW, -1);
            }
        });
    }

    /**
     * Navigates to viewType. A tabIndex other than -1 becomes the highlighted tab and is saved in
     * the shared settings; -1 keeps the current tab, so detail screens stay under the tab they
     * came from. The steps run in this order: save the old screen, reset the tabs and bars, build
     * the new fragment, give it curData and the handler, then replace the container.
     */
    public void showFragment(ViewType viewType, int tabIndex) {
        signOutFlag = 0;
        // if curFragment exists, save this at first
        if (curFragment != null) {
            Map<String, Object> data = curFragment.fragmentData();
            // The entry records the tab index as it stood before this call, because the new
            // tabIndex is stored further down.
            History history = new History(curType, data, UserSettings.instance().tabIndex);
            HistoryManager.getInstance().push(history);
        }

        for (int i = 0; i < bottomTabIcons.size(); i++) {
            BottomTabIcon tab = bottomTabIcons.get(i);
            tab.imgIcon.setImageResource(tab.idIconNormal);
            tab.txtTitle.setTextColor(getResources().getColor(R.color.color_title_normal));
        }
        curType = viewType;
        // Checked after the push above, so leaving any screen while curFragment is set shows the
        // back arrow.
        if (HistoryManager.getInstance().historyExist()) {
            imgBack.setVisibility(View.VISIBLE);
        } else  {
            imgBack.setVisibility(View.INVISIBLE);
        }

        if (tabIndex != -1) {
            UserSettings.instance().tabIndex = tabIndex;
        }
        // Example: showFragment(SUBSCRIPTION_VIEW, -1) from settings leaves tabIndex at 4, so the
        // settings tab stays highlighted.
        BottomTabIcon tab = bottomTabIcons.get(UserSettings.instance().tabIndex);
        tab.imgIcon.setImageResource(tab.idIconActive);
        tab.txtTitle.setTextColor(getResources().getColor(R.color.color_title_active));

        hideAction();
        // The header starts hidden here; detail-style cases below show it again.
        final LinearLayout viewHeader = findViewById(R.id.layout_header);
        viewHeader.setVisibility(View.GONE);

        imgFab.setVisibility(View.VISIBLE);
        imgAction.setVisibility(View.INVISIBLE);
        Utils.hideKeyboard(this);
        // Each case sets the title, header visibility, add-button visibility and rootFlag.
        // TASK_EDIT_VIEW and PORTFOLIO_CREATE_VIEW reuse TaskCreateFragment, and
        // ALL_TASK_DETAIL_VIEW and TASK_MATCH_DETAIL_VIEW reuse MatchTaskDetailFragment, each with
        // its own title.
        switch (viewType) {
            case ALL_TASK_LIST_VIEW:
                setViewTitle(getResources().getString(R.string.all_task));
                curFragment = new AllTaskListFragment(this);
                rootFlag = 1;
                break;
            case ALL_TAGS_LIST_VIEW:
                setViewTitle(getResources().getString(R.string.all_tags));
                curFragment = new TagListFragment(this);
                rootFlag = 1;
                break;
            case TAG_TASK_LIST_VIEW:
                setViewTitle(getResources().getString(R.string.filter_task));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new TagTaskListFragment(this);
                rootFlag = 0;
                break;
            case FILTER_TASK_VIEW:
                setViewTitle(getResources().getString(R.string.filter_task));
                curFragment = new FilterTaskListFragment(this);
                rootFlag = 0;
                break;
            case MY_TASK_LIST_VIEW:
                setViewTitle(getResources().getString(R.string.your_posts));
                curFragment = new MyTaskListFragment(this);
                rootFlag = 1;
                break;
            case MY_TASK_DETAIL_VIEW:
                setViewTitle(getResources().getString(R.string.your_post_details));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new MyTaskDetailFragment(this);
                rootFlag = 0;
                break;
            case ALL_TASK_DETAIL_VIEW:
                setViewTitle(getResources().getString(R.string.task_detail));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new MatchTaskDetailFragment(this);
                rootFlag = 0;
                break;
            case TASK_MATCH_DETAIL_VIEW:
                setViewTitle(getResources().getString(R.string.match_task_details));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new MatchTaskDetailFragment(this);
                rootFlag = 0;
                break;
            case TASK_CREATE_VIEW:
                setViewTitle(getResources().getString(R.string.create_task));
                viewHeader.setVisibility(View.VISIBLE);
                imgFab.setVisibility(View.GONE);
                curFragment = new TaskCreateFragment(this);
                rootFlag = 0;
                break;
            case TASK_EDIT_VIEW:
                setViewTitle(getResources().getString(R.string.edit_task));
                viewHeader.setVisibility(View.VISIBLE);
                imgFab.setVisibility(View.GONE);
                curFragment = new TaskCreateFragment(this);
                rootFlag = 0;
                break;
            case PORTFOLIO_CREATE_VIEW:
                setViewTitle(getResources().getString(R.string.user_profile));
                viewHeader.setVisibility(View.VISIBLE);
                imgFab.setVisibility(View.GONE);
                curFragment = new TaskCreateFragment(this);
                rootFlag = 0;
                break;
            case CHAT_USERS_VIEW:
                setViewTitle(getResources().getString(R.string.users));
                curFragment = new ChatUserFragment(this);
                imgFab.setVisibility(View.GONE);
                rootFlag = 0;
                break;
            case SETTINGS_VIEW:
                setViewTitle(getResources().getString(R.string.settings));
                curFragment = new SettingsFragment(this);
                rootFlag = 1;
                break;
            case SUBSCRIPTION_VIEW:
                setViewTitle(getResources().getString(R.string.subscriptions));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new SubscriptionFragment(this);
                rootFlag = 0;
                break;
            case NOTIFICATION_VIEW:
                setViewTitle(getResources().getString(R.string.notification));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new NotificationFragment(this);
                rootFlag = 0;
                break;
            case PERSONAL_VIEW:
                setViewTitle(getResources().getString(R.string.my_profile));
                viewHeader.setVisibility(View.VISIBLE);
                imgFab.setVisibility(View.GONE);
                curFragment = new ProfileFragment(this);
                rootFlag = 0;
                break;
            case EDIT_PROFILE_VIEW:
                setViewTitle(getResources().getString(R.string.edit_profile));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new ProfileEditFragment(this);
                rootFlag = 0;
                break;
            case FEEDBACK_VIEW:
                setViewTitle(getResources().getString(R.string.user_feedback));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new FeedbackFragment(this);
                rootFlag = 0;
                break;
            case SUB_SETTINGS_VIEW:
                setViewTitle(getResources().getString(R.string.settings));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new SubSettingsFragment(this);
                rootFlag = 0;
                break;
            case APP_FEEDBACK_VIEW:
                setViewTitle(getResources().getString(R.string.app_feedback));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new AppFeedbackFragment(this);
                rootFlag = 0;
                break;
            case OTHER_TASK_VIEW:
                setViewTitle(getResources().getString(R.string.user_task));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new OtherTaskListFragment(this);
                rootFlag = 0;
                break;
            case MATCH_TASK_LIST_VIEW:
                setViewTitle(getResources().getString(R.string.matched_tasks));
                viewHeader.setVisibility(View.VISIBLE);
                curFragment = new MatchesFragment(this);
                rootFlag = 0;
                break;
            // Both cases only open a confirmation and return, leaving curFragment and curData as
            // they are. The history push and tab reset above have already run.
            case LOG_OUT:
                signOut();
                return;
            case DELETE_ACCOUNT:
                delAccount();
                return;
            default:
                setViewTitle(getResources().getString(R.string.all_task));
                curFragment = new AllTaskListFragment(this);
                rootFlag = 1;
                break;
        }
        // initWithFragmentData receives null when the caller set no arguments.
        curFragment.initWithFragmentData(curData);
        curFragment.parentHandler = handler;
        // Cleared so these arguments cannot reach a later screen.
        curData = null;

        // commitAllowingStateLoss lets the swap go ahead even after the activity state has been
        // saved, for example when a broadcast arrives in the background. The cost is that this
        // change can be lost if the activity is recreated.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, curFragment)
                .commitAllowingStateLoss();
    }



    /**
     * On a root screen the history is cleared first, so backHistory then tries the emptied stack.
     * With nothing to go back to, a toast is shown and signOutFlag is armed; a second back before
     * any navigation or resume signs out.
     */
    public void onBackPressed() {
        if (rootFlag == 1) {
            HistoryManager.getInstance().popAll();
        }
        if (signOutFlag == 1) {
            // Same reset as in signOut: the user data, the token and the saved USER_ID and
            // LOGIN_TYPE are emptied before the activity finishes.
            UserSettings.instance().user.init();
            UserSettings.instance().apiToken = "";
            Utils.saveToPref(this, "USER_ID", "");
            Utils.saveToPref(this, "LOGIN_TYPE", "");
            finish();
            // Opens the launcher home screen rather than returning to an earlier activity in this
            // task.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return;
        }
        if (!backHistory()) {
            showToast(R.string.press_once_more);
            signOutFlag = 1;
        }
    }

    /**
     * Shows the logout confirmation. The callback clears the user, the token and the saved USER_ID
     * and LOGIN_TYPE, then finishes the activity.
     */
    private void signOut() {
        Utils.showConfirm(this, R.string.want_to_logout, new ActionCallback() {
            @Override
            public void done(boolean yes, Map<String, Object> resp) {

                UserSettings.instance().user.init();
                UserSettings.instance().apiToken = "";
                Utils.saveToPref(MainActivity.this, "USER_ID", "");
                Utils.saveToPref(MainActivity.this, "LOGIN_TYPE", "");
                finish();

            }
        });
    }

    /**
     * After confirmation, clears the token and the saved login and policy keys, then asks the
     * server to delete the user by id with a GET request. Success finishes the activity and
     * failure shows a toast.
     */
    private void delAccount() {
        Utils.showConfirm(this, R.string.want_to_delete, new ActionCallback() {
            @Override
            public void done(boolean yes, Map<String, Object> resp) {
                UserSettings.instance().apiToken = "";
                Utils.saveToPref(MainActivity.this, "USER_ID", "");
                Utils.saveToPref(MainActivity.this, "LOGIN_TYPE", "");
                Utils.saveToPref(MainActivity.this, "POLICY_AGREED", "");

                Map<String, Object> delAccountData = new HashMap<>();
                // The id is still readable here because user.init() is not called in this path.
                delAccountData.put("user", UserSettings.instance().user.id);
                // Uses the shared APIManager instance, while purchase and purchasedPremium each
                // create their own.
                APIManager api = APIManager.getInstance();
                api.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> resp) {
                        finish();
                    }

                    @Override
                    public void failed(int errCode, Map<String, Object> errResp) {
                        showToast(R.string.something_went_wrong);
                    }
                });
                api.doHttpAction("/user/delete", "GET", delAccountData);
            }
        });
    }

    private void doWechatPay(int index) {
        // payType is stored before the request so message 10, which arrives later from the
        // receiver, reports the same plan type.
        UserSettings.instance().payType = index;
        purchase(index);
    }

    /**
     * Asks the server for a prepay order: type 0 sends amount 3000 and any other type 30000. The
     * first item of the reply's prepay_id.original list is an XML string, which is converted to
     * JSON. When xml.return_code is SUCCESS, its prepay_id starts the payment; otherwise
     * return_msg is shown as a toast.
     */
    private void purchase(int type) {
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> resp) {
                Map tmp = (Map)resp.get("prepay_id");
                String wxoriginal = (String) ((ArrayList)tmp.get("original")).get(0);
                Log.d("weixin-result", "prepay response received");

                JSONObject jo =  new XmlToJson.Builder((String)wxoriginal).build().toJson();
                JSONObject xmlJsonObject;
                String prepay_id = "";
                // A missing key inside the XML throws JSONException, which shows the generic
                // error. hideLoading runs after either branch.
                try {
                    xmlJsonObject = jo.getJSONObject("xml");
                    if(xmlJsonObject.getString("return_code").equals("SUCCESS")){
                        prepay_id=xmlJsonObject.getString("prepay_id");
                        payWX(prepay_id);

                    } else {
                        String errMsg = xmlJsonObject.getString("return_msg");
                        showToast(errMsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.something_went_wrong);
                }

                hideLoading();
            }

            @Override
            public void failed(int errCode, Map<String, Object> errResp) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        Map<String, Object> map = new HashMap<>();
        map.put("platform", "android");
        map.put("type", type);
        if (type == 0)
            map.put("amount", 3000);
        else
            map.put("amount", 30000);
        showLoading();
        api.doHttpAction("/subscription/purchase", "POST", map);
    }

    /**
     * Initialises WXAPI with this activity right before each payment, then starts it with the
     * prepay id after a 100 ms delay.
     */
    private void payWX(String prepay_id) {

        // This local Handler hides the activity's handler field. It posts on the looper of the
        // thread that calls payWX.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WXAPI.Init(MainActivity.this);
                WXAPI.wechatPay(prepay_id);
            }
        }, 100);

    }

    // This is the string that we will send as a transferable object
    private static final String IMAGE_VIEW_TAG = "LAUNCHER LOGO";

    private void implementDragEvents() {
        // Must run after initView, which finds imgFab. The corner containers bottom_left and
        // bottom_right are the only drop targets, and onDrag casts them to RelativeLayout.
        imgFab.setOnLongClickListener(this);

        findViewById(R.id.bottom_left).setOnDragListener(this);
        findViewById(R.id.bottom_right).setOnDragListener(this);
    }

    // This defines your touch listener
    @Override
    public boolean onLongClick(View v) {
        // Create a new ClipData.
        // This is done in two steps to provide clarity. The convenience method
        // ClipData.newPlainText() can create a plain text ClipData in one step.

        // Create a new ClipData.Item from the ImageView object's tag
        ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());

        // Create a new ClipData using the tag as a label, the plain text MIME type, and
        // the already-created item. This will create a new ClipDescription object within the
        // ClipData, and set its MIME type entry to "text/plain"
        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        // The label and the single item both carry the view's tag text, which for the add button
        // is IMAGE_VIEW_TAG. The view itself is passed as local state so onDrag can move it.
        ClipData dragData = new ClipData(v.getTag().toString(),
                clipDescription, item);

        // Instantiate the drag shadow builder. We use this version of the constructor
        // because we want the shadow to be the same as the view.
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

        // Start the drag.
        v.startDrag(dragData,  // the data to be dragged
                myShadow,  // the drag shadow builder
                v,      // the dragged view, passed as local state
                0          // flags (not currently used, set to 0)
        );

        // Set the dragged object as invisible at the beginning of the drag.
        // Dropping it on a target, or ending the drag anywhere else, makes it visible again.
        v.setVisibility(View.INVISIBLE);

        // Returning true consumes the long press, so the add button's click does not also fire
        // when the finger lifts.
        return true;
    }

    // ----------------------- Insertion drop target coordinates -----------------------
    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Defines a variable to store the action type for the incoming event
        final int action = event.getAction();

        RelativeLayout layout;
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only plain-text drags are accepted. Returning false here means this view gets no
                // further events for this drag, including the drop.
                if (event.getClipDescription()
                        .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    v.invalidate();
                    return true;
                }
                return false;

            case DragEvent.ACTION_DROP:
                ClipData.Item item = event.getClipData().getItemAt(0);

                String dragData = item.getText().toString();
                v.invalidate();
                // The local state is the dragged add button. It is moved, not copied: it is
                // removed from its current parent and added to the drop target.
                View view = (View) event.getLocalState();
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                viewGroup.removeView(view);
                layout = (RelativeLayout) v; // This might only work if the drop screen is a relative layout

                // The button is placed at 45 × 45 dp with a 72 dp bottom margin, plus a 30 dp left
                // margin in bottom_left or a 30 dp right margin in the other target.
                double width = 45;
                double height = 45;
                int widthPx = Utils.dpToPx((int)width,this.getBaseContext());
                int heightPx = Utils.dpToPx((int)height,this.getBaseContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPx, heightPx);
                layoutParams.bottomMargin = Utils.dpToPx(72,this.getBaseContext());

                if (layout.getId() == R.id.bottom_left) {
                    layoutParams.leftMargin = Utils.dpToPx(30,this.getBaseContext());

                }

                else {
                    layoutParams.rightMargin = Utils.dpToPx(30,this.getBaseContext());
                }

                layout.addView(view, layoutParams);

                // Makes the button visible again after the move, undoing the hiding in
                // onLongClick.
                view.setVisibility(View.VISIBLE);
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                // Returning true for entered, location and exited keeps this view receiving the
                // drag's events; invalidate only asks for a redraw.
                v.invalidate();
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                v.invalidate();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                v.invalidate();
                // A drop outside both targets shows the button again where it was.
                if (!event.getResult()) ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                return true;

            default:
                Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                return false;

        }
        // Reached only after a drop. Reporting it as handled makes getResult true in
        // ACTION_DRAG_ENDED, so the button is not shown again at its old place.
        return true;
    }

}
