/*
 * Opens another user's task from the all-task list into MatchTaskDetailFragment and checks what
 * the detail shows and does against the Store. The task, two image paths and an unread count of 2
 * on the users' chat room are set straight in the Store before MainActivity opens. The test
 * expects a view record once the REFERENCE log appears, along with the texts, tags, expiry and
 * badge. It also expects a report that is answered and shown, an empty second report that is not
 * stored, the first image opening UrlLoaderActivity, and the chat button opening ChatActivity and
 * clearing the unread count.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.UrlLoaderActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatActivity;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.match_task_detail.MatchTaskDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import server.Store;

/** Another user's task in detail, with its view count, report, images and chat. */
public class TaskDetailTest extends AppTestBase {
    /**
     * The detail fragment under test, kept in a field so report can reach its view.
     */
    private Fragment detail;

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Taps report, types the reason into the dialog's EditText and confirms with the positive
     * button.
     */
    private void report(String reason) {
        detail.getView().findViewById(R.id.btn_report_task).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void detailShowsTheTaskCountsTheViewReportsAndOpensImageAndChat() throws Exception {
        Store.User me = signIn("Viewer");
        Store.User poster = store.addUser("Poster");
        String word = "d" + System.nanoTime();
        Store.Task task = store.addTask(poster.id, word, "needs " + word, List.of(word + "-r"), List.of(word + "-s"), null);
        store.setImages(task.id, List.of("/files/a.jpg", "/files/a_t.jpg"));
        // The room's user1Unread count of 2 is what the badge is expected to show; opening the
        // chat must bring it back to 0.
        store.roomOrCreate(me.id, poster.id).user1Unread = 2;
        MainActivity main = openMain();
        AllTaskListFragment list = shown(main, AllTaskListFragment.class);
        assertEquals(word, listed(list).get(0));
        // Tapping the first row opens the detail.
        rowOf(list, 0).performClick();

        detail = shown(main, MatchTaskDetailFragment.class);
        View view = detail.getView();
        // Counting the view finishes after the detail shows, so the test polls until a log with
        // the REFERENCE tag appears before looking for the view record.
        waitFor("the view to count", () -> !ShadowLog.getLogsForTag("REFERENCE").isEmpty());
        assertTrue(store.references.stream().anyMatch(r -> r.taskId == task.id && r.userId == me.id));
        assertEquals(word, text(view, R.id.txt_title));
        assertEquals("needs " + word, text(view, R.id.txt_content));
        assertEquals(word + "-r", ((TextView) ((ViewGroup) view.findViewById(R.id.layout_request_tags)).getChildAt(0)).getText());
        assertEquals(word + "-s", ((TextView) ((ViewGroup) view.findViewById(R.id.layout_service_tags)).getChildAt(0)).getText());
        // The expiry text is the day count, a space and the day_left string.
        assertEquals("90 " + main.getString(R.string.day_left), text(view, R.id.txt_expire));
        assertEquals(View.GONE, view.findViewById(R.id.img_uploaded2).getVisibility());
        assertEquals("2", text(view, R.id.txt_badge));

        report("spam " + word);
        // While the reason dialog is the latest, it has a view; the wait ends when the latest
        // dialog is the viewless answer, whose message is will_process_soon.
        waitFor("the answer", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() == null);
        assertEquals(main.getString(R.string.will_process_soon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("spam " + word, text(view, R.id.task_report_content));
        // A report with an empty reason; only the spam report is expected in the Store at the end.
        report("");

        view.findViewById(R.id.img_uploaded1).performClick();
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(UrlLoaderActivity.class.getName(), image.getComponent().getClassName());
        // The image URL handed on is Config.HOST followed by the stored path.
        assertEquals(Config.HOST + "/files/a.jpg", image.getStringExtra("URL"));

        view.findViewById(R.id.btn_chat).performClick();
        // The chat opens after the click returns, so its start is polled for.
        waitFor("the chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // ChatActivity receives the poster's id under the User extra.
        assertEquals(poster.id, chat.getIntExtra("User", 0));
        assertEquals(0, store.room(me.id, poster.id).user1Unread);
        assertEquals(View.GONE, view.findViewById(R.id.txt_badge).getVisibility());
        assertEquals(List.of("spam " + word), store.taskReports.stream().filter(r -> r.taskId == task.id).map(r -> r.content).toList());
    }
}
