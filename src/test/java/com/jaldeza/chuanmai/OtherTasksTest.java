/*
 * Walks from the all-tasks list to a poster's profile and posts list, then to the filter list,
 * checking row menus, reports, favourites and paging against the in-process Store. The poster's
 * two tasks share a per-run word w, so a search for w returns only them. A second word q marks 21
 * throwaway tasks used only for paging. The favourite made on the posts list reappears on the
 * filter list's favourites tab, so both halves run in one test and in this order.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaldeza.chuanmai.base.BaseAdapter;

import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileFragment;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.filter_task_list.FilterTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.match_task_detail.MatchTaskDetailFragment;
import com.jaldeza.chuanmai.main.home.task.other_task.OtherTaskListFragment;
import com.jaldeza.chuanmai.model.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import server.Store;

/** Another user's tasks (from their profile's posts) and the filter list, with row actions. */
public class OtherTasksTest extends AppTestBase {

    /**
     * Reads the title shown by a detail screen to tell which task it opened.
     */
    private static String title(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void postsOfAProfileAndTheFilterListShowTasksAndActOnTheirRows() throws Exception {
        Store.User me = signIn("Visitor");
        Store.User poster = store.addUser("Poster");
        String w = "o" + System.nanoTime();
        // ask has three request tags, used later to check the overflow label; offer has one
        // service tag.
        Store.Task ask = store.addTask(poster.id, w + " ask", "", List.of(w + "-a", w + "-b", w + "-c"), List.of(), null);
        Store.Task offer = store.addTask(poster.id, w + " offer", "", List.of(), List.of(w + "-d"), null);
        MainActivity main = openMain();
        AllTaskListFragment all = shown(main, AllTaskListFragment.class);
        // offer was added last and is expected at the top of all tasks.
        assertEquals(offer.title, listed(all).get(0));
        rowOf(all, 0).findViewById(R.id.layout_user).performClick();
        ProfileFragment profile = shown(main, ProfileFragment.class);
        // Row 0 of the profile is used only after its refresh indicator stops, so the posts link
        // it holds is loaded.
        waitFor("the profile", () -> !((SwipeRefreshLayout) profile.getView().findViewById(R.id.layout_refresh)).isRefreshing());
        rowOf(profile, 0).findViewById(R.id.txt_posts).performClick();

        // the poster's posts, services first; the menu stars one and reports the other
        OtherTaskListFragment posts = shown(main, OtherTaskListFragment.class);
        assertEquals(List.of(offer.title, ask.title), listed(posts));
        rowOf(posts, 0).findViewById(R.id.img_menu).performClick();
        // Menu entry 0 stars offer; the wait ends once the store holds a favourite of offer for
        // this user.
        choose(0);
        waitFor("the favourite", () -> store.favorites.stream().anyMatch(f -> f.taskId == offer.id && f.userId == me.id));
        rowOf(posts, 1).findViewById(R.id.img_menu).performClick();
        // Menu entry 3 on ask opens a text dialog for a report.
        choose(3);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("fake");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new latest dialog means the report's answer came; its message and the stored report
        // with the typed text are checked next.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != input);
        assertEquals(main.getString(R.string.will_process_soon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(store.taskReports.stream().anyMatch(r -> r.taskId == ask.id && r.content.equals("fake")));
        rowOf(posts, 1).performClick();
        assertEquals(ask.title, title(shown(main, MatchTaskDetailFragment.class)));

        // the filter list searches all tasks; its star keeps a favourite for the favourites tab
        main.showFragment(ViewType.FILTER_TASK_VIEW, -1);
        FilterTaskListFragment filter = shown(main, FilterTaskListFragment.class);
        // the screen's first load answers before the search: replies go to the callback set last
        waitForReplies();
        String q = "q" + System.nanoTime();
        // The assertions below need the first page to be ITEMS_PER_PAGE rows and one swipe to add
        // a second full page, so these 21 tasks must fill at least two pages.
        for (int i = 0; i < 21; i++) {
            store.addTask(poster.id, q + " " + i, "", List.of(), List.of(), null);
        }
        ((EditText) filter.getView().findViewById(R.id.edit_search)).setText(q);
        filter.getView().findViewById(R.id.img_search).performClick();
        assertEquals(Config.ITEMS_PER_PAGE, listed(filter).size());
        // One swipe at the bottom must end with exactly two pages listed.
        swipeAtBottomBeforeReply(filter.getView().findViewById(R.id.recycler_view));
        assertEquals(2 * Config.ITEMS_PER_PAGE, listed(filter).size());
        ((EditText) filter.getView().findViewById(R.id.edit_search)).setText(w);
        filter.getView().findViewById(R.id.img_search).performClick();
        assertEquals(List.of(offer.title, ask.title), listed(filter));
        // With three request tags, the third slot reads "1 more...", the count beyond the two tags
        // shown.
        assertEquals("1 " + main.getString(R.string.more) + "...",
                ((TextView) rowOf(filter, 1).findViewById(R.id.txt_request_tag3)).getText().toString());
        rowOf(filter, 1).findViewById(R.id.img_fav).performClick();
        // the app's own reply, not just the store: the favourites tab's request must not take it
        Task starred = (Task) ((BaseAdapter<?>) ((RecyclerView) filter.getView().findViewById(R.id.recycler_view)).getAdapter()).filteredList.get(1);
        waitFor("the favourite", () -> starred.favorite);
        assertTrue(store.favorites.stream().anyMatch(f -> f.taskId == ask.id && f.userId == me.id));
        filter.getView().findViewById(R.id.txt_tab_fav).performClick();
        // Both stars show: offer's from the posts menu and ask's from this list, with ask, starred
        // later, listed first.
        assertEquals(List.of(ask.title, offer.title), listed(filter));
        rowOf(filter, 1).performClick();
        assertEquals(offer.title, title(shown(main, MatchTaskDetailFragment.class)));
    }
}
