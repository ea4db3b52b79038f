/*
 * Walks the tags directory of the main screen against a store seeded with unique tag names, then
 * opens one tag's task list. The screen and rows fields hold the page under test. tags reads the
 * adapter's filtered list once loading settles, and texts, tap, search and scroll build on it and
 * on the same views. The single long test covers refreshing after an empty search, paging down and
 * back, the letter index, searching per tab and paging through a tag's tasks.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.tags.all_tags.TagListFragment;
import com.jaldeza.chuanmai.main.home.tags.tag_task.TagTaskListFragment;
import com.jaldeza.chuanmai.model.Tag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.Store;

/** The tags directory (tabs, letter index, search, paging) and a tag's tasks. */
public class TagsTest extends AppTestBase {
    /**
     * Set once the tags page is shown. rows is later reassigned to the task list, so tags and
     * scroll act on whichever list it then holds.
     */
    private TagListFragment screen;
    private RecyclerView rows;

    /** The tags listed once the keys and tags have loaded. */
    private List<Tag> tags() {
        // Loading counts as done when the latest dialog is closed and the refresh spinner has
        // stopped. A dialog must already have been shown, since getLatestDialog's result is
        // dereferenced. Idling a further 100 ms lets the adapter apply the result, and the list is
        // copied so later loads leave it unchanged.
        waitFor("the tags", () -> !ShadowDialog.getLatestDialog().isShowing()
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) screen.getView().findViewById(R.id.layout_refresh)).isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return new ArrayList<>(((BaseAdapter<Tag>) rows.getAdapter()).filteredList);
    }

    private List<String> texts() {
        return tags().stream().map(t -> t.tag).toList();
    }

    private void tap(int id) {
        screen.getView().findViewById(id).performClick();
    }

    private void search(String text) {
        ((EditText) screen.getView().findViewById(R.id.edit_search)).setText(text);
        tap(R.id.img_search);
    }

    private void scroll(int dy) {
        rows.scrollBy(0, dy);
    }

    @Test
    public void tagsPageByTabLetterSearchAndScrollAndATagListsItsTasks() throws Exception {
        signIn("Tagger");
        Store.User poster = store.addUser("Poster");
        // nanoTime makes every name unique to this run, so the searches and counts below match
        // only this data. The offered tags run from Ks<n>-10 to Ks<n>-54, 45 in all, and 22 tasks
        // need Kr<n>.
        String n = String.valueOf(System.nanoTime());
        List<String> offered = new ArrayList<>(List.of("Kr" + n));
        for (int i = 10; i < 55; i++) {
            offered.add("Ks" + n + "-" + i);
        }
        Store.Task needs = store.addTask(poster.id, "needs " + n, "", List.of("Kr" + n, "A" + n), List.of(), null);
        for (int i = 0; i < 21; i++) {
            store.addTask(poster.id, "needs too " + n + "-" + i, "", List.of("Kr" + n), List.of(), null);
        }
        store.addTask(poster.id, "offers " + n, "", List.of(), offered, null);
        MainActivity main = openMain();
        main.findViewById(R.id.layout_tags).performClick();
        screen = shown(main, TagListFragment.class);
        rows = screen.getView().findViewById(R.id.recycler_view);

        List<Tag> first = tags();
        // a search with no tag found, then a pull, loads the tags from "#" again
        search("none " + n);
        assertEquals(List.of(), texts());
        swipe(rows, 3000);
        spinnerSettled(screen.getView().findViewById(R.id.layout_refresh));
        // After the pull, the same tag ids return in the same order as the first load.
        assertEquals(first.stream().map(t -> t.id).toList(), tags().stream().map(t -> t.id).toList());

        // paging: down past the last row, then back up past the first, as the server windows them
        scroll(100000);
        List<Tag> down = tags();
        // The window loaded after scrolling down keeps the old last tag at position 10, with more
        // tags after it. Scrolling back up restores the first window.
        assertEquals(first.get(first.size() - 1).id, down.get(10).id);
        assertTrue(down.size() > 11);
        scroll(50);
        scroll(-100000);
        assertEquals(first.stream().map(t -> t.id).toList(), tags().stream().map(t -> t.id).toList());

        // the index jumps to the letter's first tag, the row the adapter's section index gives too
        ViewGroup index = screen.getView().findViewById(R.id.alphabetikIndex);
        // Tapping the K letter scrolls the list so that its top row is the first K tag. That row
        // must equal the position the SectionIndexer gives for section K.
        for (int i = 0; i < index.getChildCount(); i++) {
            if (((TextView) index.getChildAt(i)).getText().equals("K")) index.getChildAt(i).performClick();
        }
        List<Tag> k = tags();
        int top = ((LinearLayoutManager) rows.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("K", k.get(top).section);
        assertTrue(top == 0 || !k.get(top - 1).section.equals("K"));
        SectionIndexer sections = (SectionIndexer) rows.getAdapter();
        assertEquals(top, sections.getPositionForSection(List.of(sections.getSections()).indexOf("K")));

        // search within the service and request tabs
        tap(R.id.taglist_tab_service);
        tags();
        search("s" + n + "-4");
        // Searching s<n>-4 in the service tab matches exactly -40 to -49, since the numbers start
        // at 10 and there is no bare -4. The request tab has none of these tags but finds Kr<n>.
        assertEquals(List.of("Ks" + n + "-40", "Ks" + n + "-41", "Ks" + n + "-42", "Ks" + n + "-43", "Ks" + n + "-44",
                "Ks" + n + "-45", "Ks" + n + "-46", "Ks" + n + "-47", "Ks" + n + "-48", "Ks" + n + "-49"), texts());
        tap(R.id.taglist_tab_request);
        tags();
        search("s" + n + "-4");
        assertEquals(List.of(), texts());
        search("r" + n);
        assertEquals(List.of("Kr" + n), texts());

        // a request tag lists the tasks asking for it, a page at a time
        rowOf(screen, 0).performClick();
        TagTaskListFragment tasks = shown(main, TagTaskListFragment.class);
        assertEquals("Kr" + n, ((TextView) tasks.getView().findViewById(R.id.txt_tag)).getText());
        // The task list first shows one page of Config.ITEMS_PER_PAGE, then a second page after a
        // swipe at the bottom, then 22 tasks after a pull down. needs was added first and is
        // expected last, at index 21.
        assertEquals(Config.ITEMS_PER_PAGE, listed(tasks).size());
        rows = tasks.getView().findViewById(R.id.recycler_view);
        swipeAtBottomBeforeReply(rows);
        assertEquals(2 * Config.ITEMS_PER_PAGE, listed(tasks).size());
        swipe(rows, -3000);
        assertEquals(22, listed(tasks).size());
        assertEquals(needs.title, listed(tasks).get(21));
    }
}
