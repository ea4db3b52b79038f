/*
 * Exercises the all-tasks screen against the in-process server store: paging as the list scrolls,
 * a pull that reloads the first page, search, the menu's place filters, the favourite star and
 * tab, and the tag filter. The store is shared by every test in the JVM, so each test names its
 * tasks with a per-instance word and searches for it, which keeps other tests' tasks out of the
 * list. The helpers post through the store directly, then open the screen as a freshly signed-in
 * user.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.Store;

/** Browsing all tasks, favourites and the tag filter. */
public class AllTasksTest extends AppTestBase {
    /**
     * nanoTime makes the word differ between tests, so a search for it finds only tasks made by
     * this instance.
     */
    private final String word = "w" + System.nanoTime();
    private AllTaskListFragment screen;

    private Store.User poster(String state, String city) {
        Store.User user = store.addUser("Poster");
        user.state = state;
        user.city = city;
        return user;
    }

    /**
     * A null request or service gives an empty tag list rather than a list holding null.
     */
    private Store.Task post(Store.User user, String title, String request, String service) {
        return store.addTask(user.id, title, "about " + title, request == null ? Collections.emptyList() : List.of(request),
                service == null ? Collections.emptyList() : List.of(service), null);
    }

    /**
     * The place is set on the server's record after sign-in and before the main screen loads its
     * list.
     */
    private void open(String state, String city) throws Exception {
        Store.User me = signIn("Browser");
        me.state = state;
        me.city = city;
        screen = shown(openMain(), AllTaskListFragment.class);
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private void search(String text) {
        ((EditText) view(R.id.edit_search)).setText(text);
        view(R.id.img_search).performClick();
    }

    @Test
    public void allTasksPageOnScrollRefreshOnPullAndSearchAndFilterByPlace() throws Exception {
        // near shares the browser's state and city, sameState only the state, far neither; the 21
        // far, one state and one near task make 23 matches.
        Store.User near = poster("Hubei" + word, "Wuhan" + word);
        Store.User sameState = poster("Hubei" + word, "Yichang");
        Store.User far = poster("Hunan", "Changsha");
        for (int i = 1; i <= 21; i++) {
            post(far, word + " far " + i, null, null);
        }
        // Only this task's content, not its title, holds the word, so the search also matches
        // content.
        store.addTask(sameState.id, "State task", "content has " + word, List.of(), List.of(), null);
        post(near, word + " near 1", null, null);
        open("Hubei" + word, "Wuhan" + word);

        search(word);
        assertEquals(Config.ITEMS_PER_PAGE, listed(screen).size());
        RecyclerView rows = (RecyclerView) view(R.id.recycler_view);
        // The second swipe at the bottom comes while the page's reply is held back, yet only one
        // page is added: 2 pages, not 3.
        swipeAtBottomBeforeReply(rows);
        assertEquals(2 * Config.ITEMS_PER_PAGE, listed(screen).size());
        // One more swipe at the bottom loads the rest, reaching all 23.
        swipe(rows, -3000);
        assertEquals(23, listed(screen).size());

        post(near, word + " near 2", null, null);
        // a page's reply ends a refresh, so it comes first
        waitForReplies();
        // Scrolling far past the top puts the list at its start, so the next downward pull is a
        // refresh gesture.
        rows.scrollBy(0, -100000);
        swipe(rows, 3000);
        // Without this the refresh never starts, as no frame is drawn to end the spinner's
        // animation.
        spinnerSettled((ViewGroup) view(R.id.layout_refresh));
        // The refresh drops the loaded pages and lists only the first, newest first, so the
        // just-posted task leads.
        assertEquals(Config.ITEMS_PER_PAGE, listed(screen).size());
        assertEquals(word + " near 2", listed(screen).get(0));

        view(R.id.menu).performClick();
        // The first menu entry keeps the browser's state: both near tasks and the state task,
        // newest first.
        choose(1);
        assertEquals(Arrays.asList(word + " near 2", word + " near 1", "State task"), listed(screen));
        view(R.id.menu).performClick();
        // The second entry narrows to the city, dropping the task from Yichang.
        choose(2);
        assertEquals(Arrays.asList(word + " near 2", word + " near 1"), listed(screen));
    }

    @Test
    public void starMarksAFavouriteAndUnstarringInFavouritesDropsIt() throws Exception {
        // Empty places for poster and browser keep place filtering from hiding the task.
        Store.Task task = post(poster("", ""), word + " liked", null, null);
        open("", "");
        search(word);
        assertEquals(List.of(task.title), listed(screen));

        rowOf(screen, 0).findViewById(R.id.img_fav).performClick();
        // The star is known to be on once its drawable comes from the active resource.
        waitFor("the star", () -> R.drawable.fav_active
                == shadowOf(((ImageView) rowOf(screen, 0).findViewById(R.id.img_fav)).getDrawable()).getCreatedFromResId());
        assertTrue(store.favorites.stream().anyMatch(f -> f.taskId == task.id));
        // the favourites tab's reply, coming after the all tab was chosen again, is not listed there
        view(R.id.txt_tab_fav).performClick();
        view(R.id.txt_tab_all).performClick();
        waitForReplies();
        assertEquals(List.of(task.title), listed(screen));

        view(R.id.txt_tab_fav).performClick();
        assertEquals(List.of(task.title), listed(screen));
        // The row menu's first entry removes the favourite, and the favourites tab drops the row.
        rowOf(screen, 0).findViewById(R.id.img_menu).performClick();
        choose(0);
        waitFor("the row to go", () -> listed(screen).isEmpty());
        assertTrue(store.favorites.stream().noneMatch(f -> f.taskId == task.id));

        // a star's reply coming after a tab switch flips its own task, not the row now in its place
        view(R.id.txt_tab_all).performClick();
        // Waits for the all tab's load so that row 0 is the task when its star is tapped.
        listed(screen);
        rowOf(screen, 0).findViewById(R.id.img_fav).performClick();
        view(R.id.txt_tab_fav).performClick();
        waitForReplies();
        assertTrue(store.favorites.stream().anyMatch(f -> f.taskId == task.id));
    }

    @Test
    public void tagFilterListsTasksWithTheRequestOrServiceTags() throws Exception {
        Store.User other = poster("", "");
        // The neither task carries only -c tags, so it matches neither filter.
        post(other, word + " needs", word + "-a", null);
        post(other, word + " offers", null, word + "-b");
        post(other, word + " neither", word + "-c", word + "-c");
        open("", "");

        view(R.id.txt_tab_filter).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_tag).getVisibility());
        listed(screen); // the tab's own load ends first
        ((EditText) view(R.id.edit_request_tag)).setText(word + "-a");
        view(R.id.img_add_tag_request).performClick();
        assertEquals(List.of(word + " needs"), listed(screen));
        ((EditText) view(R.id.edit_service_tag)).setText(word + "-b");
        view(R.id.img_add_tag_service).performClick();
        // Adding a service tag widens the list: a task with either tag is shown, newest first.
        assertEquals(List.of(word + " offers", word + " needs"), listed(screen));
    }
}
