/*
 * Drives the task form in MainActivity under Robolectric and then reads the outcome straight from
 * the Store the app saves to. The first test walks the create path and checks the saved task.
 * Along the way it checks a refused empty save, a refused sixth request tag, one service tag,
 * three pictures each uploaded before the next, a refused fourth, and an expiry choice. It then
 * checks the task's fields, tags, images and expiry, and its rows in both task lists. The second
 * test opens the same form in edit mode on a stored task, adds one tag per field, removes it by
 * its cross, and checks the saved tag counts.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.task.all_task_list.AllTaskListFragment;
import com.jaldeza.chuanmai.main.home.task.create.TaskCreateFragment;
import com.jaldeza.chuanmai.main.home.task.my_task_list.MyTaskListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import server.Store;

/** A new task with tags, images and an expiry is created and then listed. */
public class TaskCreateTest extends AppTestBase {

    @Test
    public void newTaskIsSavedWithItsTagsImagesAndExpiryThenListed() throws Exception {
        // The signed-in user is expected to become the task's owner, checked against me.id further
        // down.
        Store.User me = signIn("Creator");
        // nanoTime makes the title unique, so the search of store.tasks below finds this run's
        // task and the list checks can't be met by an older one.
        String title = "Kite " + System.nanoTime();
        MainActivity main = openMain();
        // The add button leads to TaskCreateFragment, whose view holds every field used below.
        main.findViewById(R.id.img_fab_add).performClick();
        View form = shown(main, TaskCreateFragment.class).getView();

        // Saving with an empty title is refused with a toast, and the form stays open for the
        // steps that follow.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.please_input_task_title), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.edit_title)).setText(title);
        ((EditText) form.findViewById(R.id.edit_content)).setText("Flies high");
        // Six request tags are tried but only five are kept: the sixth add gives the max_tags
        // toast, which is why five request tags are expected in the Store.
        for (int i = 1; i <= 6; i++) {
            ((EditText) form.findViewById(R.id.edit_request_tag)).setText(title + " need" + i);
            form.findViewById(R.id.img_add_tag_request).performClick();
        }
        assertEquals(main.getString(R.string.max_tags), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.edit_service_tag)).setText(title + " offer");
        // One service tag, stored under kind 1 as the single service tag id checked below, while
        // the request tags are kind 0.
        form.findViewById(R.id.img_add_tag_service).performClick();

        // three pictures picked from the library, each uploaded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real 40 by 30 PNG on disk gives the picker result a file that can be read and sent;
        // deleteOnExit removes it when the JVM ends.
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Each finished upload makes the next of these three slots visible, which is how the loop
        // knows an upload has ended.
        int[] slots = {R.id.layout_uploaded1, R.id.layout_uploaded2, R.id.layout_uploaded3};
        for (int slot : slots) {
            // The add button opens a choice dialog; its positive button leads to an ACTION_PICK
            // request for a result.
            form.findViewById(R.id.img_add_upload).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The picker can start after the click returns, so the test polls for it instead of
            // reading it at once.
            waitFor("the picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            // Answers the pick with RESULT_OK and the PNG's file URI, as a gallery would.
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            waitFor("the upload", () -> form.findViewById(slot).getVisibility() == View.VISIBLE);
        }

        // With three slots filled, a fourth tap shows an alert carrying upload_limit instead of
        // the choice dialog.
        form.findViewById(R.id.img_add_upload).performClick();
        assertEquals(main.getString(R.string.upload_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((Spinner) form.findViewById(R.id.spinner_day)).setSelection(0);
        // Spinner position 0 is the expiry choice that the day count below expects to be 30 days.
        form.findViewById(R.id.btn_save).performClick();
        // A saved task brings the app back to AllTaskListFragment.
        shown(main, AllTaskListFragment.class);

        // The last task with this title wins; if none was saved, task stays null and the next
        // assertion throws.
        Store.Task task = null;
        for (Store.Task t : store.tasks) {
            if (t.title.equals(title)) task = t;
        }
        assertEquals(me.id, task.userId);
        assertEquals("Flies high", task.content);
        assertEquals(5, store.tagIds(task.id, 0).size());
        assertEquals(1, store.tagIds(task.id, 1).size());
        List<Store.TaskImage> images = new ArrayList<>();
        for (Store.TaskImage image : store.images) {
            if (image.taskId == task.id) images.add(image);
        }
        assertEquals(3, images.size());
        // Image urls are stored as /files/ plus a name; that name, stripped of the prefix, must be
        // a key of store.files, so the third upload reached the Store.
        assertTrue(store.files.containsKey(images.get(2).url.replace("/files/", "")));
        // An hour is added before the whole-day division so an expiry a little under 30 days still
        // counts as 30: 2,591,000,000 ms plus 3,600,000 is 2,594,600,000, which over 86,400,000
        // gives 30, where without the hour it would give 29.
        long days = (task.expiredAt.getTime() - task.createdAt.getTime() + 3600000) / (24 * 3600000L);
        assertEquals(30, days);

        // The task must show in the all-task list and, since the signed-in user owns it, in the
        // user's own task list too.
        main.findViewById(R.id.layout_all_task).performClick();
        assertTrue(listed(shown(main, AllTaskListFragment.class)).contains(title));
        main.findViewById(R.id.layout_my_task).performClick();
        assertTrue(listed(shown(main, MyTaskListFragment.class)).contains(title));
    }

    @Test
    public void editingATaskDropsATagJustAddedByItsCross() throws Exception {
        Store.User me = signIn("Editor");
        // A task with one request tag and one service tag, added directly to the Store; being the
        // newest, it is expected to head the all-task list.
        Store.Task posted = store.addTask(me.id, "Edit " + System.nanoTime(), "Old", List.of("need"), List.of("offer"), null);
        MainActivity main = openMain();
        AllTaskListFragment all = shown(main, AllTaskListFragment.class);
        assertEquals(posted.title, listed(all).get(0));
        // Edit mode reads its task from main.curData under TASK, so the list adapter's first
        // filtered row is put there before TASK_EDIT_VIEW is shown.
        main.curData = new HashMap<>();
        main.curData.put("TASK", ((BaseAdapter<?>) ((RecyclerView) all.getView().findViewById(R.id.recycler_view)).getAdapter()).filteredList.get(0));
        main.showFragment(ViewType.TASK_EDIT_VIEW, -1);
        View form = shown(main, TaskCreateFragment.class).getView();

        // Each row holds a tag field's input, its add button and the container of its chips.
        int[][] fields = {{R.id.edit_request_tag, R.id.img_add_tag_request, R.id.layout_request_tags},
                {R.id.edit_service_tag, R.id.img_add_tag_service, R.id.layout_service_tags}};
        for (int[] field : fields) {
            ((EditText) form.findViewById(field[0])).setText("extra");
            // The new chip lands at index 1 after the stored tag at 0, and in the TagView stub
            // child 1 of a chip is its cross.
            form.findViewById(field[1]).performClick();
            // the new tag's cross
            ((ViewGroup) ((ViewGroup) form.findViewById(field[2])).getChildAt(1)).getChildAt(1).performClick();
        }
        form.findViewById(R.id.btn_save).performClick();
        shown(main, AllTaskListFragment.class);
        // The counts stay at one of each kind, so neither extra tag removed by its cross was
        // saved.
        assertEquals(1, store.tagIds(posted.id, 0).size());
        assertEquals(1, store.tagIds(posted.id, 1).size());
    }
}
