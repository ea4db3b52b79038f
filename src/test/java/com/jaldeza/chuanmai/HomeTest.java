/*
 * Drives MainActivity's shell in one test. It covers the profile prompt for a user without a
 * profile, the header back arrow, and dragging the add button to a corner. It also walks the five
 * bottom tabs with their title colours, and back-key handling that warns once on a root screen
 * before leaving. The screen helper idles the main looper before reading the fragment container,
 * so each check sees the fragment after pending transactions have run.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.chat.ChatUserFragment;
import com.jaldeza.chuanmai.main.home.notification.NotificationFragment;
import com.jaldeza.chuanmai.main.home.settings.main.SettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileFragment;
import com.jaldeza.chuanmai.main.home.tags.all_tags.TagListFragment;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.create.TaskCreateFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_list.MyTaskListFragment;
import com.jaldeza.chuanmai.util.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** The home shell (tabs, header back, back key, profile prompt, add button). */
public class HomeTest extends AppTestBase {
    private MainActivity activity;

    private Fragment screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private void pressBack() {
        // A key down followed by a key up makes one full back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shellSwitchesTabsWalksHistoryAndMovesTheAddButton() throws Exception {
        // The profile flag is cleared both on the stored user and on the local settings' copy
        // before the activity is built, and the prompt is then expected on start.
        signIn("Home").profileAdded = 0;
        UserSettings.instance().user.profileAdded = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen() instanceof AllTaskListFragment);

        // the profile prompt's okay opens the own profile; the header's arrow goes back
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Confirming the prompt opens ProfileFragment with the back arrow visible, and the arrow
        // returns to the task list.
        prompt.findViewById(R.id.layout_okay).performClick();
        assertTrue(screen() instanceof ProfileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_back).getVisibility());
        tap(R.id.img_back);
        assertTrue(screen() instanceof AllTaskListFragment);

        // the add button, dragged to the left corner, lands there and still opens task creation
        View fab = activity.findViewById(R.id.img_fab_add);
        View left = activity.findViewById(R.id.bottom_left);
        // A long click starts the drag and hides the button, and the clip data of that drag is
        // fetched so the drop events can carry it.
        assertTrue(fab.performLongClick());
        assertEquals(View.INVISIBLE, fab.getVisibility());
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // The started event comes first, as in a real drag, and the drop then carries the clip.
        // Both events name the button as local state.
        left.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).setLocalState(fab).build());
        left.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(clip).setClipDescription(clip.getDescription()).setLocalState(fab).build());
        // After the drop the button is a child of the left corner and visible again.
        assertSame(left, fab.getParent());
        assertEquals(View.VISIBLE, fab.getVisibility());

        // each bottom tab opens its screen and alone is coloured active
        int[] tabs = {R.id.layout_all_task, R.id.layout_tags, R.id.layout_my_task, R.id.layout_chat, R.id.layout_settings};
        int[] titles = {R.id.txt_all_task, R.id.txt_tags, R.id.txt_my_task, R.id.txt_chat, R.id.txt_settings};
        Class<?>[] screens = {AllTaskListFragment.class, TagListFragment.class, MyTaskListFragment.class,
                ChatUserFragment.class, SettingsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tap(tabs[i]);
            assertEquals(screens[i], screen().getClass());
            for (int j = 0; j < titles.length; j++) {
                int colour = activity.getColor(i == j ? R.color.color_title_active : R.color.color_title_normal);
                assertEquals(colour, ((TextView) activity.findViewById(titles[j])).getCurrentTextColor());
            }
        }

        // settings → notifications → new task; the arrow and the back key walk back
        screen().getView().findViewById(R.id.layout_notification).performClick();
        assertTrue(screen() instanceof NotificationFragment);
        fab.performClick();
        assertTrue(screen() instanceof TaskCreateFragment);
        tap(R.id.img_back);
        assertTrue(screen() instanceof NotificationFragment);
        pressBack();
        assertTrue(screen() instanceof SettingsFragment);

        // on a root screen the first back only warns, the second leaves
        pressBack();
        // The first back on the root settings screen only shows the press_once_more toast and
        // keeps the activity open.
        assertEquals(activity.getString(R.string.press_once_more), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        pressBack();
        // The second back finishes the activity and starts an intent in the home category.
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
