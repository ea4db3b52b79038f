/*
 * Drives the my-tasks screens of MainActivity against the in-process Store: tasks are seeded
 * straight into the store, the UI is clicked, and results are checked both on screen and in the
 * store. Every title gets a per-instance word built from System.nanoTime, so tasks from other
 * tests never match the expected lists. openMine must run before openFirst and the assertions,
 * because it sets the main field they read.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatActivity;
import com.jaldeza.chuanmai.main.home.task.create.TaskCreateFragment;
import com.jaldeza.chuanmai.main.home.task.match_task_detail.MatchTaskDetailFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_detail.MatchesFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_detail.MyTaskDetailFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_list.MyTaskListFragment;
import com.jaldeza.chuanmai.util.UserSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import server.Store;

/** My current and expired tasks, my task's detail (edit, delete) and its matches. */
public class MyTasksTest extends AppTestBase {
    private final String word = "m" + System.nanoTime();
    private MainActivity main;

    /**
     * A null expiredAt leaves the task current; a date in the past puts it on the expired tab.
     */
    private Store.Task post(Store.User user, String title, List<String> request, List<String> service, Date expiredAt) {
        return store.addTask(user.id, word + title, "about " + title, request, service, expiredAt);
    }

    /** The my tasks tab, listing only the given task once loaded. */
    private MyTaskListFragment openMine(String title) {
        // The assertion fails at once if the list holds anything but the one expected title.
        main = openMain();
        main.findViewById(R.id.layout_my_task).performClick();
        MyTaskListFragment mine = shown(main, MyTaskListFragment.class);
        assertEquals(List.of(word + title), listed(mine));
        return mine;
    }

    /** The detail of the first row, once its view count has come. */
    private View openFirst(MyTaskListFragment mine) {
        rowOf(mine, 0).performClick();
        View detail = shown(main, MyTaskDetailFragment.class).getView();
        // The detail shows a dialog while it loads, so waiting for the latest dialog to close is
        // how the test knows the view count is on screen.
        waitFor("the task's views", () -> !ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    private String title(View view) {
        return ((TextView) view.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void myTasksSplitByExpiryAndMyTaskIsEditedWhenSubscribedAndDeleted() throws Exception {
        Store.User me = signIn("Owner");
        Store.Task task = post(me, " now", List.of(word + "-need"), List.of(), null);
        // One second in the past makes this task expired, so it must appear only under the expired
        // tab.
        post(me, " old", List.of(), List.of(), new Date(System.currentTimeMillis() - 1000));
        // Two reference calls on the same task are expected to show as "2 views" in its detail
        // below.
        call("POST", "/task/reference", "task=" + task.id, me.apiToken);
        call("POST", "/task/reference", "task=" + task.id, me.apiToken);
        MyTaskListFragment mine = openMine(" now");
        mine.getView().findViewById(R.id.txt_tab_expired).performClick();
        assertEquals(List.of(word + " old"), listed(mine));
        mine.getView().findViewById(R.id.txt_tab_current).performClick();
        assertEquals(List.of(word + " now"), listed(mine));
        // Flipping tabs twice without waiting, then letting every reply arrive, checks that the
        // list ends on the current tab's result and not on a late answer for the expired tab.
        mine.getView().findViewById(R.id.txt_tab_expired).performClick();
        mine.getView().findViewById(R.id.txt_tab_current).performClick();
        waitForReplies();
        assertEquals(List.of(word + " now"), listed(mine));
        View detail = openFirst(mine);
        assertEquals("2 " + main.getString(R.string.views), ((TextView) detail.findViewById(R.id.txt_view)).getText());

        detail.findViewById(R.id.img_edit).performClick();
        // Editing is refused with a toast while the user has no subscription.
        assertEquals(main.getString(R.string.need_to_subscribe_to_use), ShadowToast.getTextOfLatestToast());
        // Thirty days ahead: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than an int holds,
        // hence the long literal. The server user and the local settings both get the date, so the
        // next click opens the form.
        me.expire = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        UserSettings.instance().subscriptionExpired = me.expire;
        detail.findViewById(R.id.img_edit).performClick();
        View form = shown(main, TaskCreateFragment.class).getView();
        ((EditText) form.findViewById(R.id.edit_title)).setText(word + " edited");
        form.findViewById(R.id.btn_save).performClick();
        detail = shown(main, MyTaskDetailFragment.class).getView();
        assertEquals(word + " edited", title(detail));
        assertEquals(word + " edited", store.task(task.id).title);

        // Pending replies are drained before the delete, so the list checked below comes only from
        // the delete's own flow.
        waitForReplies();
        detail.findViewById(R.id.img_delete).performClick();
        // Confirming the dialog must return to an empty task list and remove the task from the
        // store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the list", () -> main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyTaskListFragment);
        assertEquals(List.of(), listed(shown(main, MyTaskListFragment.class)));
        assertNull(store.task(task.id));
    }

    @Test
    public void matchesOfMyTaskMeetItsTagsSortByPlaceAndOpenTheirDetail() throws Exception {
        Store.User me = signIn("Seeker");
        // The seeker's state is unique to this run; near shares it and far does not, which is what
        // the same-state sort below separates.
        me.state = "State" + word;
        Store.User near = store.addUser("Near");
        near.state = me.state;
        Store.User far = store.addUser("Far");
        // Matches follow the tags: offers serves the seeker's need, wants asks for what the seeker
        // gives, unrelated shares no tag, and gone is expired. Only offers and wants should
        // therefore be listed.
        post(far, " offers", List.of(), List.of(word + "-need"), null);
        post(near, " wants", List.of(word + "-give"), List.of(), null);
        post(far, " unrelated", List.of(word + "-other"), List.of(word + "-other"), null);
        post(far, " gone", List.of(), List.of(word + "-need"), new Date(System.currentTimeMillis() - 1000));
        post(me, " mine", List.of(word + "-need"), List.of(word + "-give"), null);

        View detail = openFirst(openMine(" mine"));
        MyTaskDetailFragment tabs = shown(main, MyTaskDetailFragment.class);
        // After a reload with argument 1, the detail's list must hold the same two matches.
        tabs.reloadTasks(1);
        assertEquals(List.of(word + " offers", word + " wants"), listed(tabs));
        rowOf(tabs, 0).findViewById(R.id.btn_chat).performClick();
        // The chat button starts ChatActivity; the test waits until a started activity is recorded
        // before checking its class.
        waitFor("the chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        detail.findViewById(R.id.img_match).performClick();
        MatchesFragment matches = shown(main, MatchesFragment.class);
        assertEquals(List.of(word + " offers", word + " wants"), listed(matches));
        matches.getView().findViewById(R.id.menu).performClick();
        // The second menu entry sorts by same state, which leaves only wants, posted by near.
        choose(1);
        assertEquals(main.getString(R.string.same_state), ((TextView) matches.getView().findViewById(R.id.txt_sort)).getText());
        assertEquals(List.of(word + " wants"), listed(matches));

        rowOf(matches, 0).performClick();
        assertEquals(word + " wants", title(shown(main, MatchTaskDetailFragment.class).getView()));
    }

    @Test
    public void myTasksAndTheirMatchesComeAPageADragAndAFailedPageAtTheNextDrag() throws Exception {
        Store.User me = signIn("Pager");
        Store.User other = store.addUser("Other");
        // ITEMS_PER_PAGE own tasks plus " mine" make one full page and one task left over for the
        // second page.
        for (int i = 0; i < Config.ITEMS_PER_PAGE; i++) post(me, " " + i, List.of(), List.of(), null);
        // Three pages of offers serving the need of " mine", so the matches list can grow a page
        // per drag.
        for (int i = 0; i < 3 * Config.ITEMS_PER_PAGE; i++) post(other, " match " + i, List.of(), List.of(word + "-need"), null);
        post(me, " mine", List.of(word + "-need"), List.of(), null);
        main = openMain();
        main.findViewById(R.id.layout_my_task).performClick();
        MyTaskListFragment mine = shown(main, MyTaskListFragment.class);
        assertEquals(Config.ITEMS_PER_PAGE, listed(mine).size());
        RecyclerView rows = mine.getView().findViewById(R.id.recycler_view);
        String token = me.apiToken;
        // With the user's token changed in the store, the next page request fails and the app
        // shows its error toast. Restoring the token lets the retry load the one remaining task.
        me.apiToken = "renewed";
        swipe(rows, -3000);
        waitForReplies();
        assertEquals(main.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        me.apiToken = token;
        swipe(rows, -3000);
        // ITEMS_PER_PAGE + 1 is the full first page plus " mine" on the second.
        assertEquals(Config.ITEMS_PER_PAGE + 1, listed(mine).size());

        rows.scrollToPosition(0);
        // Row 0 is expected to be " mine", the only own task whose tag other users serve, so its
        // matches list has rows.
        openFirst(mine).findViewById(R.id.img_match).performClick();
        MatchesFragment matches = shown(main, MatchesFragment.class);
        assertEquals(Config.ITEMS_PER_PAGE, listed(matches).size());
        swipe(matches.getView().findViewById(R.id.recycler_view), -3000);
        waitForReplies();
        // One drag adds exactly one page: 2 × ITEMS_PER_PAGE rows.
        assertEquals(2 * Config.ITEMS_PER_PAGE, listed(matches).size());
    }
}
