/*
 * Shows the user's tags as a paged list grouped by letter, with three filter tabs, a search box, a
 * letter index bar and pull-to-refresh. Choosing a tab clears the list and calls reloadKeys; its
 * success fills the index bar and then calls reloadTags for the "#" section. Each reloadTags
 * response replaces tagList with one page, sets which ends may load more, filters through the
 * adapter and scrolls to the server's skip position. Scrolling to either end, pulling to refresh,
 * tapping a letter or searching each set currentSection and direction before calling reloadTags.
 * The inherited map keeps the selected tab and the inflated view, so a recreated view is reused
 * rather than rebuilt.
 */
package com.jaldeza.chuanmai.main.home.tags.all_tags;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alphabetik.Alphabetik;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Tag;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragments are normally recreated through a no-argument constructor; this annotation silences the
 * lint check for the one-argument constructor below.
 */
@SuppressLint("ValidFragment")
public class TagListFragment extends BaseFragment {
    private String searchText = ""; // 搜索框字符串
    private EditText editSearch;

    // 排序参数（字母）
    private Alphabetik alphabetik;
    private String currentSection; // 当前字母
    private ArrayList<String> alphabetic; // 字母串

    // 拉新 & 刷新 参数
    private int direction; // 切换字母 & 滑动方向 (0 上  1 下)
    /**
     * Set only by a letter tap. It makes the next successful load scroll to the server's skip row
     * unchanged, and that load then clears it.
     */
    private boolean directSkip; // 是否直接跳转到该字母第一行
    /**
     * After every successful load, one of these two flags comes from the server's reload flag and
     * the other is set by the rules in reloadTags.
     */
    private boolean canReloadPrev; // 可以刷新other标签
    private boolean canReloadNext; // 可以加新other标签

    // 服务器返回标签
    private ArrayList<Tag> tagList;
    private LinearLayoutManager layoutManager;
    private TagAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    View rootView;

    // 全部标签界面三个选项卡
    private TextView allTab;
    private TextView allTabLine;
    private TextView requestTab;
    private TextView requestTabLine;
    private TextView serviceTab;
    private TextView serviceTabLine;
    /**
     * 0 is all, 1 is request and 2 is service. These match the view tags set in initTab and the
     * pair order in setTabSelected, and the value is sent to the server as currenttab.
     */
    private int currentTab;


    public TagListFragment(BaseActivity activity) {

        super(activity);
        this.searchText = "";
        this.alphabetic = new ArrayList<>();
        this.tagList = new ArrayList<>();
        // Starts at 1, so the first load counts as a downward load.
        this.direction = 1;
        this.directSkip = false;
        this.currentTab = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When map already holds a cached view, that view is returned with its listeners and list,
        // and no request is made. Otherwise the layout is inflated, and initTab starts the first
        // load through reloadKeys.
        if (!getBackPreviousState()) {
            rootView = inflater.inflate(R.layout.fragment_all_tags, container, false);
            // 上一页不可加载，下一页可加载
            canReloadPrev = false;
            canReloadNext = true;
            // 初始化功能组件
            initView(rootView);
            initSearch(rootView);
            initTab(rootView);
        }

        return rootView;
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter gets the handler below, which opens a tag's task list on message 1.
        adapter = new TagAdapter(parent, handler);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(parent);
        recyclerView.setLayoutManager(layoutManager);

        // 页面刷新：可加载上一页时向前加载，否则从头重新加载
        refreshLayout = view.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Uses the first tag's section, and direction 0 makes reloadTags send that tag's
                // id as offset, so the server returns the page before it.
                if (canReloadPrev) {
                    Tag prevTag = tagList.get(0);
                    currentSection = prevTag.section;
                    direction = 0;
                    reloadTags(true);
                }
                else {
                    // With nothing earlier to load, the list restarts from "#" with offset 0, and
                    // next-page loading is turned on again.
                    canReloadNext = true;
                    // 从#开始重新加载
                    currentSection = "#";
                    direction = 0;
                    reloadTags(false);
                }
            }
        });
        // 新建按钮
        MainActivity activity = (MainActivity)parent;
        activity.initNewTaskAction();

        // 初始化字母索引栏
        alphabetik = view.findViewById(R.id.alphabetikIndex);

        // 检测页面到底部或顶部自动加载当前字母的下一页或上一页
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int count = tagList.size();
                // With an empty list there is no tag to page from, and the tagList.get calls below
                // would fail.
                if (count <= 0)
                    return;

                // Only completely visible rows count, so the last row must be fully on screen
                // before the next page loads.
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition(); // 获取第一个可见item的下标
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition(); // 获取最后一个可见item的下标
                // 已经到了底部
                if (dy > 0 && lastVisibleItem == count - 1 && canReloadNext) {
                    // Moving down (dy > 0) with the last tag fully shown requests the page after
                    // the last tag, in that tag's section.
                    Tag tag = tagList.get(tagList.size()-1);
                    currentSection = tag.section;
                    direction = 1;
                    reloadTags(true);
                } else if (dy < 0 && firstVisibleItem == 0 && canReloadPrev) {
                    // 已经滑动到上界
                    Tag tag = tagList.get(0);
                    // Moving up with the first tag fully shown requests the page before it.
                    currentSection = tag.section;
                    direction = 0;
                    reloadTags(true);
                }
            }
        });
    }

    // 回到前一个页面
    public Boolean getBackPreviousState() {
        // map is created in initTab, so a null map means this is the first display; PRE_VIEW is
        // stored by onDestroyView.
        if (map != null) {
            currentTab = Utils.parseInt(map.get("CURRENT_TAB")); // 记录当前选项卡
            rootView = (View) map.get("PRE_VIEW");
            return true;
        }

        return false;
    }

    // 初始化tab选项
    public void initTab(View view) {
            requestTab = view.findViewById(R.id.taglist_tab_request);
            requestTabLine = view.findViewById(R.id.taglist_tab_request_all_line);
        serviceTab = view.findViewById(R.id.taglist_tab_service);
        serviceTabLine = view.findViewById(R.id.taglist_tab_service_line);
        allTab = view.findViewById(R.id.taglist_tab_all);
        allTabLine = view.findViewById(R.id.taglist_tab_all_line);

        // Each tab's view tag is its index, both as currentTab and in setTabSelected's pair list;
        // the shared click listener reads it back.
        allTab.setTag(0);
        requestTab.setTag(1);
        serviceTab.setTag(2);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = (int) v.getTag();
                // Saved so a restored view reopens on the same tab. map already exists by the time
                // a click happens, because initTab creates it below.
                map.put("CURRENT_TAB", currentTab);
                setTabSelected(currentTab);
            }
        };
        requestTab.setOnClickListener(listener);
        serviceTab.setOnClickListener(listener);
        allTab.setOnClickListener(listener);

        // On the first build, map is created here with tab 0 as the default.
        if (map == null) {
            map = new HashMap<>();
            map.put("CURRENT_TAB", 0);
        }

        currentTab = Utils.parseInt(map.get("CURRENT_TAB"));
        setTabSelected(currentTab);
    }

    // 设置选项卡样式
    public void setTabSelected(int currentTab) {
        ArrayList list = new ArrayList();
        list.add(allTab);
        list.add(allTabLine);
        list.add(requestTab);
        list.add(requestTabLine);
        list.add(serviceTab);
        list.add(serviceTabLine);

        // Walks the list as (label, underline) pairs, so pair i is tab i. For example, currentTab
        // 2 colours serviceTab and serviceTabLine, and the other two lines turn transparent.
        for (int i = 0; i < list.size()/2; i++) {
            TextView info = (TextView) list.get(2 * i);
            TextView line = (TextView) list.get(2 * i + 1);
            if (i == currentTab) {
                info.setTextColor(parent.getResources().getColor(R.color.color_tab_selected));
                line.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            } else {
                info.setTextColor(parent.getResources().getColor(R.color.color_tab_normal));
                line.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            }
        }
        // Changing tab restarts from "#" with an empty list; reloadKeys then fetches the letters
        // for this tab and loads its first page.
        currentSection = "#";
        tagList.clear();

        // 请求字母数组
        this.reloadKeys();
    }

    // 初始化字母索引
    private void initAlphaIndex(ArrayList<String> alpha) {
        // The bar shows exactly the strings in this list, so a click position indexes the same
        // alphabetic list.
        alphabetik.setAlphabet(alpha.toArray(new String[alpha.size()]));
        alphabetik.onSectionIndexClickListener(new Alphabetik.SectionIndexClickListener() {
            @Override
            public void onItemClick(View view, int position, String character) {
                // A letter tap loads that section from offset 0 with direction 0. directSkip makes
                // the response scroll straight to the server's skip row.
                currentSection = alphabetic.get(position);
                direction = 0;
                directSkip = true;
                reloadTags(false);
            }
        });
    }

    // 标签点击事件：传递标签和当前选项卡index
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries the tapped Tag. The tag and currentTab go into a new curData map
            // before the task list view is shown.
            switch (msg.what) {
                case 1:
                    Tag tag = (Tag) msg.obj;
                    MainActivity activity = (MainActivity) parent;
                    activity.curData = new HashMap<>();
                    activity.curData.put("TAG", tag);
                    activity.curData.put("CURRENT_TAB", currentTab);
                    activity.showFragment(ViewType.TAG_TASK_LIST_VIEW, -1);
                    break;
            }
        }
    };

    // 初始化搜索
    public void initSearch(View view) {
        final ImageView imgSearch = view.findViewById(R.id.img_search);
        editSearch = view.findViewById(R.id.edit_search);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read only when the icon is tapped, and it is sent with offset 0 in
                // the current section and direction.
                searchText = editSearch.getText().toString();
                reloadTags(false, searchText);
            }
        });
        Utils.hideKeyboard(parent);
    }

    // 默认从tagList的头或尾部加载
    public void reloadTags(boolean isRequestMore) {
        // Paging, refreshing and letter taps come through here, and all of them send an empty
        // search string.
        reloadTags(isRequestMore, "");
    }

    // 请求字母分组的标签具体内容
    public void reloadTags(boolean isRequestMore, String search) {
        APIManager manager = new APIManager();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                Log.d("AAA TagLoadDone----", String.format( "%d", System.currentTimeMillis()));

                // 清空原有其他标签内容
                refreshLayout.setRefreshing(false);
                // Each response replaces the list rather than appending to it, so tagList holds
                // only the last page received.
                tagList.clear();

                // Each map under "list" becomes one Tag through initWith.
                ArrayList<Map> arr = Utils.parseList(data.get("list"));
                for(int i = 0; i < arr.size(); i++) {
                    Tag tag = new Tag();
                    tag.initWith(arr.get(i));
                    tagList.add(tag);
                }

                adapter.setItems(tagList);
                // The server's "reload" flag applies only to the side just loaded. The opposite
                // side is re-enabled, because the loaded page replaced everything before it; an
                // empty page has no first tag to load backward from.
                if (direction == 1) {
                    canReloadNext = Utils.parseBoolean(data.get("reload"));
                    canReloadPrev = tagList.size() > 0;
                }
                else {
                    canReloadPrev = Utils.parseBoolean(data.get("reload"));
                    canReloadNext = true;
                }

                // 搜索
                doSearch();

                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // 计算跳转范围，往后加载则需要减去可见Item数量
                int skip = direction == 1 ? Utils.parseInt(data.get("skip")) - (lastVisibleItem - first) : Utils.parseInt(data.get("skip"));
                // A letter jump ignores the visible span and uses the server's skip directly.
                if (directSkip)
                    skip = Utils.parseInt(data.get("skip"));
                // Clamped to the range 0 to size-1; for example, skip 30 on a 25-tag page becomes
                // 24.
                if (skip < 0)
                    skip = 0;
                else if (skip >= tagList.size()) {
                    skip = tagList.size() - 1;
                }
                // 跳转到指定位置
                layoutManager.scrollToPositionWithOffset(skip, 0);
                // Reset here so that only the load started by a letter tap skips directly.
                directSkip = false;
                // This also ends the loading indicator that reloadKeys showed.
                hideLoading();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                hideLoading();
                // A null data map counts as an empty detail, and that shows the toast. Only a
                // "not_exist" detail, in any letter case, fails silently.
                String detail = (data == null) ? "" : Utils.parseString(data.get("detail"));
                refreshLayout.setRefreshing(false);
                if (!detail.equalsIgnoreCase("not_exist")) {
                    showToast(R.string.something_went_wrong);
                }
            }
        });

        refreshLayout.setRefreshing(true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", UserSettings.instance().user.id);
        params.put("section", currentSection);
        // index is the numeric form of the section, as computed by sectionToIndex.
        params.put("index", sectionToIndex(currentSection));
        // offset is the first tag's id when going up and the last tag's id when going down, but
        // only for a paging request on a non-empty list. A fresh load sends 0.
        if (tagList.size() > 0 && isRequestMore) {
            if (direction == 0)
                params.put("offset", tagList.get(0).id);
            else
                params.put("offset", tagList.get(tagList.size()-1).id);
        } else
            params.put("offset", 0);
        params.put("search", search);
        params.put("direction", direction);
        params.put("currenttab", currentTab);

        manager.doHttpAction("/tag/tagWithIndex", "GET", params);
    }

    // 请求字母分组索引数组
    public void reloadKeys() {
        APIManager manager = new APIManager();
        manager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> data) {
                Log.i("TAG", "LOADED KEYS!");
                // Each entry's tag_section string becomes one letter, kept in server order.
                ArrayList<Map> arr = Utils.parseList(data.get("indexes"));
                alphabetic.clear();
                for (int i = 0; i < arr.size(); i++) {
                    Map item = arr.get(i);
                    alphabetic.add(Utils.parseString(item.get("tag_section")));
                }

                // 初始化字母索引，并加载第一页标签内容
                initAlphaIndex(alphabetic);
                // A tab's first page is always the "#" section from offset 0.
                currentSection = "#";
                reloadTags(false);
            }

            @Override
            public void failed(int errorCode, Map<String, Object> data) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        // The indicator stays up until reloadTags succeeds or fails.
        showLoading();
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", UserSettings.instance().user.id);
        params.put("currenttab", currentTab);
        Log.i("TAG", "LOAD KEYS..");

        manager.doHttpAction("/tag/keys", "GET", params);
    }

    // 搜索标签
    @Override
    public void doSearch() {
        // The adapter does the filtering, and this runs after every successful load.
        this.adapter.filterItems();
    }

    // 字母转下标：#为-1，A~Z为0,2,...,50
    private int sectionToIndex(String section) {
        // Only the first character counts, and an empty section throws
        // StringIndexOutOfBoundsException. 35 is '#' and 65 is 'A'; any other character also goes
        // through the formula, so 'a' (97) gives 64.
        int index = section.charAt(0);
        if (index == 35)
            return -1;
        else
            return 2 * (index - 65);
    }

    @Override
    public void onDestroyView() {
        // 缓存rootView，下次加载不需再次初始化
        if (rootView.getParent() != null) {
            map.put("PRE_VIEW", rootView);
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }
}
