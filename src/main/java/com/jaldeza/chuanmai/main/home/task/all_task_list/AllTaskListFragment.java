/*
 * Shows a paged, searchable list of tasks in three tabs (all, favorites, tag filter), loading each
 * page from the server and handing the rows to AllTaskAdapter. Taps on rows reach the fragment as
 * Handler messages, which open detail or chat screens through MainActivity, flip favorites, open
 * images or file reports. Every change of tab, sort, search text or tag clears the list and
 * restarts at page 0 through reloadTasks, while a scroll to the bottom asks for the next page of
 * the same query. The page, canReload and reloads fields are shared by these paths and decide
 * which replies are applied. On leaving, the root view is stored in the fragment's map so a later
 * onCreateView can reuse it along with its tab.
 */
package com.jaldeza.chuanmai.main.home.task.all_task_list;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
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
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Built with its host activity, which the base class keeps as parent; parent must be a
 * MainActivity, since several methods cast it to one.
 */
@SuppressLint("ValidFragment")
public class AllTaskListFragment extends BaseFragment {

    private EditText editSearch;
    private TextView txtSort;
    private SwipeRefreshLayout refreshLayout;
    private ImageView imgMenu;
    private AllTaskAdapter adapter;
    private PowerMenu menu;
    /**
     * Search text sent with each request; it changes only when the search icon is tapped, so
     * typing alone does not change the query.
     */
    private String searchText = "";
    /**
     * Position chosen in the sort menu, sent as sort_type: 0 all, 1 same state, 2 same city, in
     * the order the menu items are added.
     */
    private int sortType = 0;
    /**
     * Zero-based page sent with each request; a clearing reload sets it to 0, a bottom scroll
     * raises it, and a failed append lowers it again.
     */
    private int page = 0;
    /**
     * Turns false once a page returns fewer than Config.ITEMS_PER_PAGE rows, which stops
     * bottom-scroll loads until the next clearing reload.
     */
    private boolean canReload = true;
    // Counts the clearing reloads, so a reply can tell whether a later one has replaced its load.
    private int reloads = 0;
    /**
     * Selected tab: 0 all, 1 favorites, 2 tag filter; it is mirrored into map under CURRENT_TAB.
     */
    private int currentTab;

    private int currentTableFirstIndex;
    private int currentTableLastIndex;

    /**
     * Inflated layout, kept across view destruction under PRE_VIEW in map.
     */
    View rootView;

    private TextView txtTabAll;
    private TextView txtTabAllLine;
    private TextView txtTabFav;
    private TextView txtTabFavLine;
    private TextView txtTabFilter;
    private TextView txtTabFilterLine;

    private LinearLayout layoutSearch;
    private LinearLayout layoutTags;

    private EditText editTagRequest;
    private EditText editTagService;
    private ImageView imgTagAddRequest;
    private ImageView imgTagAddService;
    private TagContainerLayout layoutTagRequest;
    private TagContainerLayout layoutTagService;

    /**
     * Rows of every page loaded for the current query; each reply appends to this list and hands
     * the whole list to the adapter.
     */
    private ArrayList<Task> tasks = new ArrayList<>();

    // Actions posted by the adapter: 1 open detail, 2 forward to parent, 3 toggle favorite,
    // 4 open chat, 5 open image, 6 report task, 10 hide keyboard
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Every action casts obj to Task; message 10 is posted empty, so its obj is null,
            // which the cast accepts.
            final Task task = (Task) msg.obj;

            if (msg.what == 1) {
                // The task is handed to MainActivity under the TASK key in curData before
                // showFragment, so the detail screen can read it; the owner check picks own-task
                // or other-task detail.
                MainActivity mParent = (MainActivity)parent;
                mParent.curData = new HashMap<>();
                mParent.curData.put("TASK", task);

                User curUser = UserSettings.instance().user;
                if (task.userId == curUser.id) {
                    mParent.showFragment(ViewType.MY_TASK_DETAIL_VIEW, -1);
                } else {
                    mParent.showFragment(ViewType.ALL_TASK_DETAIL_VIEW, -1);
                }
                Utils.hideKeyboard(parent);
            } else if (msg.what == 2) {
                // Passes the adapter's arg1 and task on unchanged as what 2; nothing is sent when
                // no parent handler was set.
                if (parentHandler != null) {
                    Message pMsg = new Message();
                    pMsg.what = 2;
                    pMsg.arg1 = msg.arg1;
                    pMsg.obj = msg.obj;
                    parentHandler.sendMessage(pMsg);
                }
            } else if (msg.what == 3) {
                HashMap<String, Object> params = new HashMap<>();
                final User user = UserSettings.instance().user;
                params.put("task", task.id);
                params.put("user", user.id);

                // arg2 is read before the request and captured, so the callback still knows
                // whether to drop the row.
                final int fav = msg.arg2;

                // getInstance returns a shared manager whose callback is set right before this
                // request is sent.
                APIManager api = APIManager.getInstance();
                api.setCallback(new APICallback() {
                    @Override
                    public void success(Map<String, Object> map) {
                        // The task sent with the message is the one flipped, so a list refreshed
                        // or switched while the request ran is not touched at a stale row index.
                        // The flag is flipped locally, so the server is not re-read for this row.
                        task.favorite = !task.favorite;

                        // When arg2 is 1 the task is dropped from the list instead of being updated
                        // in place, so a task that is no longer a favorite leaves the view.
                        if (fav == 1) {
                            adapter.filteredList.remove(task);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int errorCode, Map<String, Object> map) {
                        parent.showToast(R.string.something_went_wrong);
                    }
                });
                // Posts task and user ids to the favorite path; the local flag changes only in the
                // success callback.
                api.doHttpAction("/task/favorite", "POST", params);
            } else if (msg.what == 4) {
                // Clears the chat's unread count on the server first, then opens chat.
                updateUnread(task);
            } else if (msg.what == 5) {
                Intent intent = new Intent(parent, UrlLoaderActivity.class);
                // arg1 is the index of the tapped image in the task's images; the URL is
                // Config.HOST joined directly to the image's url, with no separator added.
                TaskImage image = task.taskImages.get(msg.arg1);
                intent.putExtra("URL", String.format("%s%s", Config.HOST, image.url));

                // startActivity needs the fragment to be attached to an activity, so a tap
                // arriving after detachment is ignored.
                if (isAdded()) {
                    Log.d("attached", "attached fragment");
                    startActivity(intent);
                }
            } else if (msg.what == 6) {
                String reason = parent.getResources().getString(R.string.reason_for_report);
                // Asks the user for a report reason; nothing is sent when the dialog returns isOK
                // false.
                Utils.showCustomInput(parent, reason, new ActionCallback() {
                    @Override
                    public void done(boolean isOK, Map<String, Object> map) {
                        if (isOK) {
                            String input = Utils.parseString(map.get("input"));

                            APIManager api = APIManager.getInstance();
                            api.setCallback(new APICallback() {
                                @Override
                                public void success(Map<String, Object> map) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.will_process_soon);
                                    Map<String, Object> report = (Map<String, Object>) map.get("report");
                                    Map<String, Object> t = (Map<String, Object>) map.get("task");
                                    // The task is refreshed in place from the returned task map,
                                    // so its row shows the server's state after the report.
                                    task.initWith((t));
                                }

                                @Override
                                public void failed(int errorCode, Map<String, Object> map) {
                                    hideLoading();
                                    Utils.showAlert(parent, R.string.something_went_wrong);
                                }
                            });

                            // The report carries the reason, the task and poster ids, and the
                            // current user's device identifiers.
                            Map<String, Object> params = new HashMap<>();
                            params.put("content", input);
                            params.put("task_id", task.id);
                            params.put("poster_id", task.user.id);
                            params.put("imei", UserSettings.instance().user.imeiNumber);
                            params.put("device_model", UserSettings.instance().user.deviceModel);

                            // The spinner is shown before the request, and both callbacks hide it.
                            showLoading();
                            Utils.hideKeyboard(parent);
                            api.doHttpAction("/taskreport", "POST", params);
                        }
                    }
                });
            } else if (msg.what == 10) {
                // Posted by onResume after a short delay to close a keyboard left open.
                Utils.hideKeyboard(parent);
            }
        }
    };

    @SuppressLint("ValidFragment")
    public AllTaskListFragment(BaseActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When map already holds state, the saved root view is returned as is and no listeners are
        // set again; only the first creation inflates and wires the views.
        if (!getBackPreviousState()) {
            rootView = inflater.inflate(R.layout.fragment_all_task, container, false);

            // Order matters: initView sets refreshLayout and the search and tag layouts, and
            // initTagFilter sets the tag lists, all of which initTab's first reload uses.
            initView(rootView);
            initSearch(rootView);
            initFilter(rootView);
            initTagFilter(rootView);
            initTab(rootView);
        }

        return rootView;
    }

    @Override
    public void initView(View root) {
        super.initView(root);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        // The adapter posts its row actions to handler, which dispatches on msg.what.
        adapter = new AllTaskAdapter(parent, handler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(parent));

        // Runs on scroll state changes, not on every scrolled pixel.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Load the next page when scrolled to the bottom
                if (!recyclerView.canScrollVertically(1)) {
                    // With an empty list there is no page to follow, so reaching the bottom is
                    // ignored.
                    if (tasks.size() > 0) {
                        // The spinner shows a request still awaiting its reply, so the state
                        // changes of one swipe ask for one page.
                        if (canReload && !refreshLayout.isRefreshing()) {
                            // page is raised before the request so reloadTasks sends the next one:
                            // if page 0 returned a full page, page becomes 1 and its rows are
                            // appended.
                            page++;
                            Log.d("CCC:ScrollBottom-----", "222");
                            reloadTasks(currentTab, false);
                        }
                    }
                }
            }
        });

        refreshLayout = root.findViewById(R.id.layout_refresh);
        // Pull-to-refresh restarts the current tab from page 0.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("AAA:Refresh-----", "111");
                reloadTasks(currentTab, true);
            }
        });

        layoutSearch = root.findViewById(R.id.layout_search);
        layoutTags = root.findViewById(R.id.layout_tag);
        // The tag inputs start hidden; setTabSelected shows them only for tab 2.
        layoutTags.setVisibility(View.GONE);

        MainActivity mParent = (MainActivity)parent;
        mParent.initNewTaskAction();
    }

    public void initSearch(View root) {
        editSearch = root.findViewById(R.id.edit_search);
        ImageView imgSearch = root.findViewById(R.id.img_search);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read only on the icon tap, and a clearing reload applies it to
                // whichever tab is current.
                searchText = editSearch.getText().toString();
                reloadTasks(currentTab, true);
            }
        });

        Utils.hideKeyboard(parent);
    }

    public void initFilter(View root) {
        txtSort = root.findViewById(R.id.txt_sort);
        imgMenu = root.findViewById(R.id.menu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on every tap and stored in menu, which setTabSelected later
                // reads.
                ArrayList<PowerMenuItem> lstMenus = new ArrayList<>();
                lstMenus.add(new PowerMenuItem(parent.getResources().getString(R.string.sort_all), false));
                lstMenus.add(new PowerMenuItem(parent.getResources().getString(R.string.same_state), false));
                lstMenus.add(new PowerMenuItem(parent.getResources().getString(R.string.same_city), false));

                menu = new PowerMenu.Builder(parent)
                        .addItemList(lstMenus)
                        .setAnimation(MenuAnimation.SHOWUP_TOP_LEFT)
                        .setMenuRadius(10f)
                        .setMenuShadow(10f)
                        .setTextGravity(Gravity.START)
                        .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                        .setSelectedTextColor(Color.WHITE)
                        .setMenuColor(Color.WHITE)
                        .setSelectedMenuColor(ContextCompat.getColor(parent, R.color.colorPrimary))
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                            @Override
                            public void onItemClick(int position, PowerMenuItem item) {
                                txtSort.setText(item.getTitle());
                                menu.dismiss();

                                // The item's position becomes sortType, and the list restarts from
                                // page 0 with the new order.
                                sortType = position;
                                reloadTasks(currentTab, true);
                            }
                        }).build();

                menu.showAsDropDown(imgMenu);
            }
        });
    }

    private void initTagFilter(View root) {
        imgTagAddRequest = root.findViewById(R.id.img_add_tag_request);
        imgTagAddService = root.findViewById(R.id.img_add_tag_service);
        editTagRequest = root.findViewById(R.id.edit_request_tag);
        editTagService = root.findViewById(R.id.edit_service_tag);

        layoutTagRequest = root.findViewById(R.id.layout_request_tags);
        layoutTagService = root.findViewById(R.id.layout_service_tags);

        imgTagAddRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = editTagRequest.getText().toString();

                // Empty input adds no tag and starts no reload.
                if (tag.length() == 0) {
                    return;
                }

                layoutTagRequest.addTag(tag);
                editTagRequest.setText("");
                // Every added tag restarts the filter query from page 0.
                reloadTasks(currentTab, true);

                // The add button is hidden once more than two tags exist: adding a third hides it,
                // and removing one of three shows it again.
                if (layoutTagRequest.getTags().size() > 2) {
                    imgTagAddRequest.setVisibility(View.INVISIBLE);
                } else {
                    imgTagAddRequest.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only the cross click is acted on; the other tag gestures do nothing.
        layoutTagRequest.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {
                // Removing a tag also clears and reloads, then checks the three-tag limit again.
                layoutTagRequest.removeTag(position);
                reloadTasks(currentTab, true);

                if (layoutTagRequest.getTags().size() > 2) {
                    imgTagAddRequest.setVisibility(View.INVISIBLE);
                } else {
                    imgTagAddRequest.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same flow as the request tags, for the service tag list sent as s_tags.
        imgTagAddService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = editTagService.getText().toString();

                if (tag.length() == 0) {
                    return;
                }

                layoutTagService.addTag(tag);
                editTagService.setText("");
                reloadTasks(currentTab, true);

                if (layoutTagService.getTags().size() > 2) {
                    imgTagAddService.setVisibility(View.INVISIBLE);
                } else {
                    imgTagAddService.setVisibility(View.VISIBLE);
                }
            }
        });

        layoutTagService.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {
                layoutTagService.removeTag(position);
                reloadTasks(currentTab, true);

                if (layoutTagService.getTags().size() > 2) {
                    imgTagAddService.setVisibility(View.INVISIBLE);
                } else {
                    imgTagAddService.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void initTab(View root) {
        txtTabAll = root.findViewById(R.id.txt_tab_all);
        txtTabAllLine = root.findViewById(R.id.txt_tab_all_line);
        txtTabFav = root.findViewById(R.id.txt_tab_fav);
        txtTabFavLine = root.findViewById(R.id.txt_tab_fav_line);
        txtTabFilter = root.findViewById(R.id.txt_tab_filter);
        txtTabFilterLine = root.findViewById(R.id.txt_tab_filter_line);

        // Each tab's view tag holds its index, which the shared click listener reads back as
        // currentTab.
        int idx = 0;
        txtTabAll.setTag(idx++);
        txtTabFav.setTag(idx++);
        txtTabFilter.setTag(idx++);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = (int) view.getTag();
                // Stored in map so a restored view reopens on the same tab.
                map.put("CURRENT_TAB", currentTab);
                setTabSelected(currentTab);
            }
        };

        txtTabAll.setOnClickListener(listener);
        txtTabFav.setOnClickListener(listener);
        txtTabFilter.setOnClickListener(listener);

        // On first creation map is null; it is created with tab 0, so the read below always finds
        // a value.
        if (map == null) {
            map = new HashMap<>();
            map.put("CURRENT_TAB", 0);
        }

        currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
        setTabSelected(currentTab);
    }

    public void setTabSelected(int index) {
        ArrayList<View> views = new ArrayList<>();
        views.add(txtTabAll);
        views.add(txtTabAllLine);
        views.add(txtTabFav);
        views.add(txtTabFavLine);
        views.add(txtTabFilter);
        views.add(txtTabFilterLine);

        // Switching tabs resets the sort to the first menu item, but only once the menu has been
        // opened; before that, sortType can only still be 0.
        if (menu != null) {
            menu.setSelectedPosition(0);
            txtSort.setText(((PowerMenuItem)menu.getItemList().get(menu.getSelectedPosition())).getTitle());
            sortType = menu.getSelectedPosition();
        }

        // views holds text and underline pairs, so pair i sits at 2i and 2i+1: index 1 colors
        // txtTabFav and its line and greys out the other two pairs.
        for (int i = 0; i < views.size() / 2; i++) {
            TextView txt = (TextView) views.get(i * 2);
            TextView line = (TextView) views.get(i * 2 + 1);
            if (i == index) {
                txt.setTextColor(parent.getResources().getColor(R.color.color_tab_selected));
                line.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            } else {
                txt.setTextColor(parent.getResources().getColor(R.color.color_tab_normal));
                line.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            }
        }

        // Tab 2 swaps the search bar for the tag inputs; the other tabs show the search bar.
        if (index == 2) {
            layoutSearch.setVisibility(View.GONE);
            layoutTags.setVisibility(View.VISIBLE);
        } else {
            layoutSearch.setVisibility(View.VISIBLE);
            layoutTags.setVisibility(View.GONE);
        }

        // Every tab selection, including the one made at startup, clears the list and reloads.
        reloadTasks(index, true);
    }

    /**
     * The presence of map, which initTab creates on first creation, marks a returning fragment;
     * currentTab and the saved view are restored from it.
     */
    public Boolean getBackPreviousState() {
        if (map != null) {
            currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
            rootView = (View) map.get("PRE_VIEW");
            return true;
        }

        return false;
    }

    /**
     * isClear starts a new query: it empties tasks, returns to page 0, allows paging again and
     * bumps reloads; without it the current page is appended.
     */
    public void reloadTasks(final int tabIndex, boolean isClear) {
        if (isClear) {
            tasks.clear();
            page = 0;
            canReload = true;
            reloads++;
        }
        // The reload number at send time; each reply compares it with reloads to learn whether a
        // later clearing load replaced it.
        final int reload = reloads;

        // A new APIManager gives this request its own callback instead of the shared instance used
        // by the row actions.
        APIManager api = new APIManager();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> map) {
                // A reply sent before a later tab, sort, search or refresh cleared the list is
                // dropped; the later load's own reply fills the list and stops the spinner.
                if (reload != reloads) {
                    return;
                }
                refreshLayout.setRefreshing(false);

                ArrayList<Task> curTasks = Utils.parseTaskList(Utils.parseList(map.get("list")));
                // A short page marks the end: when fewer rows than ITEMS_PER_PAGE come back,
                // canReload turns false and bottom scrolls stop asking.
                canReload = (curTasks.size() >= Config.ITEMS_PER_PAGE);
                tasks.addAll(curTasks);
                Log.d("task", Integer.toString(tasks.size()));
                // The adapter gets the whole accumulated list, then doSearch reapplies its filter.
                adapter.setItems(tasks);
                // Favorite mode is turned on only for tab 1.
                adapter.setFavorite(tabIndex == 1);

                doSearch();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> map) {
                hideLoading();
                refreshLayout.setRefreshing(false);
                // A failed page is asked again at the next scroll to the bottom.
                if (!isClear && reload == reloads) page--;

                showToast(R.string.something_went_wrong);
            }
        });

        // The spinner stays on until a matching reply or any failure arrives.
        refreshLayout.setRefreshing(true);

        HashMap<String, Object> params = new HashMap<>();
        final User user = UserSettings.instance().user;
        // Every tab sends the same search, sort, page and count; tab 2 adds the two tag lists and
        // is posted instead of sent as GET.
        params.put("search", searchText);
        params.put("user_id", user.id);
        params.put("sort_type", sortType);
        params.put("page", page);
        params.put("count", Config.ITEMS_PER_PAGE);
        // Any index other than 0 or 1 is treated as the tag filter.
        if (tabIndex == 0) {
            api.doHttpAction("/task/all", "GET", params);
        } else if (tabIndex == 1) {
            api.doHttpAction("/task/favorite", "GET", params);
        } else {
            List<String> requestTags = layoutTagRequest.getTags();
            List<String> serviceTags = layoutTagService.getTags();

            params.put("r_tags", requestTags);
            params.put("s_tags", serviceTags);

            api.doHttpAction("/task/filter", "POST", params);
        }
    }

    @Override
    public void doSearch() {
        adapter.filterItems();
    }

    /**
     * Asks the server to lower the chat room's unread count by the task's unread value, then opens
     * chat whether or not that succeeds.
     */
    private void updateUnread(final Task task) {
        APIManager api = APIManager.getInstance();
        api.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> map) {
                // On success the local count is zeroed too, so the row no longer shows unread
                // messages.
                hideLoading();
                task.unread = 0;
                toChatScreen(task);
            }

            @Override
            public void failed(int errorCode, Map<String, Object> map) {
                hideLoading();

                // A failure with detail not_exist is silent, and any other failure shows a toast;
                // both still go on to chat.
                String err = (map == null) ? "" : Utils.parseString(map.get("detail"));
                if (!err.equals("not_exist")) {
                    Log.d("USER_CHAT", "ERROR : " + errorCode);
                    showToast(R.string.something_went_wrong);
                }

                toChatScreen(task);
            }
        });

        Map<String, Object> params = new HashMap<>();

        // user is left when the task owner's id is larger than the current user's, otherwise
        // right: owner 12 and user 5 give left.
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
     * Asks MainActivity's handler, with what 1 and the task owner's id in arg1, to open the chat
     * screen.
     */
    private void toChatScreen(Task curTask) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = curTask.userId;
        ((MainActivity) parent).handler.sendMessage(msg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends message 10 after 100 ms, which hides the keyboard.
        handler.sendEmptyMessageDelayed(10, 100);
    }

    @Override
    public void onDestroyView() {
        // The view is saved in map and detached from its container so onCreateView can return it
        // again, since a view that still has a parent cannot be added to a new one.
        if (rootView.getParent() != null) {
            map.put("PRE_VIEW", rootView);
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        super.onDestroyView();
    }
}
