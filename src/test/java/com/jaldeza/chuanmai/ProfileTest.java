/*
 * Covers the profile screens inside MainActivity against the in-process Store: one's own profile
 * header, its tabs, a new picture and the portfolio editor; another user's profile with its report
 * and feedback; and the profile editor's checks and save. Data is seeded on Store users and tasks
 * before the screens open, and results are read back from both views and the store. The helpers
 * wait on adapter counts and holder classes, because the tabs fill one shared RecyclerView from
 * replies and a row exists only once it is laid out. Portfolio edits go through TaskCreateFragment
 * and return to the profile.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.location.LocationActivity;
import com.jaldeza.chuanmai.main.home.settings.main.SettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.PortfolioHolder;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileEditFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileFragment;
import com.jaldeza.chuanmai.main.home.settings.profile.ProfileTaskHolder;
import com.jaldeza.chuanmai.main.home.task.create.TaskCreateFragment;
import com.jaldeza.chuanmai.main.home.task.other_task.OtherTaskListFragment;
import com.jaldeza.chuanmai.util.UserSettings;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import server.Store;

/** One's own profile and portfolio, another user's profile, and editing one's profile. */
public class ProfileTest extends AppTestBase {

    @Test
    public void ownProfileShowsHeaderLoadsTabsOpensEditAndTakesNewPicture() throws Exception {
        Store.User me = signIn("Ann Own");
        me.wechatId = "wx_ann";
        me.bio = "Bakes bread";
        me.job = "Baker";
        me.gender = 1;
        me.locationEn = me.locationZh = "浙江省, 杭州市";
        // 30 × 366 = 10,980 days back, more than any 30 years (at most 10,958 days) and less than
        // 31, so the age reads 30. The long literal keeps the millisecond product from overflowing
        // an int.
        me.birthday = new Date(System.currentTimeMillis() - 30L * 366 * 24 * 3600 * 1000);
        store.addTask(me.id, "Fix oven", "Soon", List.of("oven"), List.of(), null);
        Store.Task bread = store.addTask(me.id, "Sell bread", "Fresh", List.of(), List.of("bread"), null);
        MainActivity main = openMain();
        main.showFragment(ViewType.SETTINGS_VIEW, 4);
        view(shown(main, SettingsFragment.class), R.id.layout_user).performClick();

        ProfileFragment profile = shown(main, ProfileFragment.class);
        // The header fills from a reply, so the name is awaited before the other fields are read.
        waitFor("the header", () -> text(profile, R.id.txt_name).equals("Ann Own"));
        assertEquals(main.getString(R.string.wechat_id) + " : wx_ann", text(profile, R.id.txt_wechat_id));
        assertEquals("Bakes bread", text(profile, R.id.txt_bio));
        assertEquals("30 " + main.getString(R.string.years_old), text(profile, R.id.txt_age));
        // Gender 1 shows as male; the editor test below stores female as 2.
        assertEquals(main.getString(R.string.male), text(profile, R.id.txt_gender));
        assertEquals("浙江省, 杭州市", text(profile, R.id.txt_location));
        assertEquals("Baker", text(profile, R.id.txt_job));
        // Both seeded tasks are counted in the posts label.
        assertEquals("2 " + main.getString(R.string.task), text(profile, R.id.txt_posts));

        RecyclerView rows = view(profile, R.id.recycler_view);
        view(profile, R.id.layout_tab_deleted).performClick();
        // Three rows with Sell bread at position 1; position 0 is left unchecked.
        waitFor("the current tasks", () -> rows.getAdapter().getItemCount() == 3);
        assertEquals("Sell bread", text(row(rows, 1, ProfileTaskHolder.class), R.id.txt_title));
        // Bread now has three request and three service tags. Clicking the tab again reloads it,
        // so the third tag slots become visible.
        store.setTags(bread.id, List.of("oven", "flour", "salt"), List.of("bread", "rolls", "buns"));
        view(profile, R.id.layout_tab_deleted).performClick();
        waitForReplies();
        View more = row(rows, 1, ProfileTaskHolder.class);
        assertEquals(View.VISIBLE, more.findViewById(R.id.txt_request_tag3).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.txt_service_tag3).getVisibility());
        view(profile, R.id.layout_tab_expired).performClick();
        // This tab holds two rows; the next tab must show a PortfolioHolder at position 1.
        waitFor("the matched users", () -> rows.getAdapter().getItemCount() == 2);
        view(profile, R.id.layout_tab_post).performClick();
        waitFor("the portfolio", () -> rows.findViewHolderForAdapterPosition(1) instanceof PortfolioHolder);

        // A 24 by 24 picture is returned through the cropper as in the first-profile test. Its
        // upload is checked by the stored /files/ path and the local thumbnail.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(profile, R.id.img_logo).performClick();
        CropImageActivity crop = next(main, CropImageActivity.class);
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(main).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("the new picture", () -> !UserSettings.instance().user.logo.isEmpty());
        assertTrue(me.logo.startsWith("/files/"));
        assertEquals(me.logoThumb, UserSettings.instance().user.logo);

        // The edit button opens ProfileEditFragment; going back then returns to the profile for
        // the portfolio loop.
        view(profile, R.id.btn_edit).performClick();
        shown(main, ProfileEditFragment.class);

        // the portfolio slot's edit icon saves through the portfolio editor, the second time to the same item
        main.backHistory();
        // Saves the portfolio twice, adding tags only the first time; both saves must still show
        // flour and bread. The store must keep a single item with the latest title.
        for (String title : List.of("Bread stall", "Bread and cakes")) {
            portfolioSlot(main).findViewById(R.id.img_edit).performClick();
            View form = shown(main, TaskCreateFragment.class).getView();
            // The portfolio form hides the expiry field.
            assertEquals(View.GONE, form.findViewById(R.id.layout_expired).getVisibility());
            ((EditText) form.findViewById(R.id.edit_title)).setText(title);
            ((EditText) form.findViewById(R.id.edit_content)).setText("Every Sunday");
            if (title.equals("Bread stall")) {
                ((EditText) form.findViewById(R.id.edit_request_tag)).setText("flour");
                form.findViewById(R.id.img_add_tag_request).performClick();
                ((EditText) form.findViewById(R.id.edit_service_tag)).setText("bread");
                form.findViewById(R.id.img_add_tag_service).performClick();
            }
            form.findViewById(R.id.btn_save).performClick();

            View slot = portfolioSlot(main);
            assertEquals(title, text(slot, R.id.txt_title));
            assertEquals("Every Sunday", text(slot, R.id.txt_content));
            assertEquals("flour", text(slot, R.id.txt_request_tag1));
            assertEquals("bread", text(slot, R.id.txt_service_tag1));
        }
        List<Store.Task> portfolio = store.portfolios.stream().filter(t -> t.userId == me.id)
                .collect(java.util.stream.Collectors.toList());
        assertEquals(1, portfolio.size());
        assertEquals("Bread and cakes", portfolio.get(0).title);
        // flour was added once, so the saved item has exactly one tag id after two saves.
        assertEquals(1, store.tagIds(portfolio.get(0).id, 0).size());
    }

    @Test
    public void otherUsersProfileShowsPostsTakesReportAndFeedback() throws Exception {
        Store.User me = signIn("Visitor");
        Store.User owner = store.addUser("Bo Owner");
        store.addTask(owner.id, "Paint fence", "Weekend", List.of("paint"), List.of(), null);
        // One rating of 4, given to the owner by a third user, so the profile's total rating must
        // read 4.
        Store.Rating rating = new Store.Rating();
        rating.id = store.nextId("rating");
        rating.userId = owner.id;
        rating.feedbackUser = store.addUser("Rater").id;
        rating.feedback = 4;
        store.ratings.add(rating);
        MainActivity main = openMain();
        // The profile shown next is the owner's, whose id goes as the message's first argument.
        main.handler.obtainMessage(2, owner.id, 0).sendToTarget();

        ProfileFragment profile = shown(main, ProfileFragment.class);
        waitFor("the header", () -> text(profile, R.id.txt_name).equals("Bo Owner"));
        assertEquals("1 " + main.getString(R.string.task), text(profile, R.id.txt_posts));
        assertEquals(4f, ((RatingBar) view(profile, R.id.rating_total)).getRating(), 0.01f);
        RecyclerView rows = view(profile, R.id.recycler_view);
        view(profile, R.id.layout_tab_post).performClick();
        // Two rows, with the owner's one task at position 1.
        waitFor("the posts", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Paint fence", text(row(rows, 1, ProfileTaskHolder.class), R.id.txt_title));

        // The report icon asks for a reason in a text dialog; the typed text is stored as a type 1
        // report from this user about the owner.
        view(profile, R.id.img_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reason).getView()).setText("Spam");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the thanks", () -> ShadowAlertDialog.getLatestAlertDialog() != reason);
        assertEquals(main.getString(R.string.will_process_soon), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of("Spam"), reasons(me, owner));

        // Empty feedback is refused with a toast. The typed feedback is then stored as a second
        // type 1 entry after the reason.
        view(profile, R.id.btn_feedback_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.input_feedback_content), ShadowToast.getTextOfLatestToast());
        ((EditText) view(profile, R.id.edit_feedback)).setText("Quick and kind");
        view(profile, R.id.btn_feedback_save).performClick();
        waitFor("the feedback", () -> reasons(me, owner).size() == 2);
        assertEquals(List.of("Spam", "Quick and kind"), reasons(me, owner));

        // The posts label opens the owner's task list.
        view(profile, R.id.txt_posts).performClick();
        shown(main, OtherTaskListFragment.class);
    }

    @Test
    public void editedProfileIsSavedAndClosesButNotWithoutName() throws Exception {
        Store.User me = signIn("Old Name");
        MainActivity main = openMain();
        main.handler.obtainMessage(2, me.id, 0).sendToTarget();
        ProfileFragment profile = shown(main, ProfileFragment.class);
        waitFor("the header", () -> text(profile, R.id.txt_name).equals("Old Name"));
        view(profile, R.id.btn_edit).performClick();
        ProfileEditFragment edit = shown(main, ProfileEditFragment.class);

        ((EditText) view(edit, R.id.edit_name)).setText("");
        // An empty name stops the save with a toast.
        view(edit, R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.please_input_nickname), ShadowToast.getTextOfLatestToast());

        ((EditText) view(edit, R.id.edit_name)).setText("New Name");
        ((EditText) view(edit, R.id.edit_bio)).setText("Plays chess");
        ((EditText) view(edit, R.id.edit_job)).setText("Teacher");
        view(edit, R.id.rdo_female).performClick();
        view(edit, R.id.txt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the stored birthday is 1991-01-09.
        picker.updateDate(1991, 0, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        view(edit, R.id.txt_location).performClick();
        LocationActivity places = next(main, LocationActivity.class);
        RecyclerView list = places.findViewById(R.id.recycler_view);
        // Tapping row 0 twice picks the first province and then its first city. The address is
        // read back from settings rather than fixed.
        row(list, 0, RecyclerView.ViewHolder.class).performClick();
        row(list, 0, RecyclerView.ViewHolder.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        String address = UserSettings.instance().location.address;
        assertEquals(address, text(edit, R.id.txt_location));

        // The phone field opens a dialog whose first child is the number entry; its positive
        // button copies the number into the field.
        view(edit, R.id.edit_phone).performClick();
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(sms).getView()).getChildAt(0)).setText("13800000009");
        sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("13800000009", text(edit, R.id.edit_phone));

        view(edit, R.id.btn_save).performClick();
        shown(main, ProfileFragment.class);
        assertEquals("New Name", me.name);
        assertEquals("Plays chess", me.bio);
        assertEquals("Teacher", me.job);
        assertEquals(2, me.gender);
        assertEquals("1991-01-09", new SimpleDateFormat("yyyy-MM-dd").format(me.birthday));
        assertEquals(address, me.locationZh);
        // The stored address is the state and city joined by a comma and a space.
        assertEquals(address, me.state + ", " + me.city);
        assertEquals("13800000009", me.phone);
        assertEquals("New Name", UserSettings.instance().user.name);

        // Opens the editor and recreates the activity; the test passes if that runs without
        // throwing.
        main.showFragment(ViewType.EDIT_PROFILE_VIEW, -1);
        shown(main, ProfileEditFragment.class);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Accepts a Fragment, using its view, or a View; any other type fails the cast.
     */
    private static String text(Object parent, int id) {
        View view = (parent instanceof Fragment) ? ((Fragment) parent).getView() : (View) parent;
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The laid-out row at position, once its holder is of the given class. */
    private static View row(RecyclerView list, int position, Class<?> holder) {
        // Scrolling brings the row into layout, and the holder check keeps a row of another type
        // from being returned.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> holder.isInstance(list.findViewHolderForAdapterPosition(position)));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the shown own profile's portfolio tab; its slot row once the reply has filled it. */
    private static View portfolioSlot(MainActivity main) {
        ProfileFragment profile = shown(main, ProfileFragment.class);
        // Pending replies finish before the tab is opened, so the count awaited next comes from
        // this load.
        waitForReplies();
        view(profile, R.id.layout_tab_post).performClick();
        RecyclerView rows = view(profile, R.id.recycler_view);
        waitFor("the portfolio slot", () -> rows.getAdapter().getItemCount() == 2);
        return row(rows, 1, PortfolioHolder.class);
    }

    /**
     * Lists the reasons of type 1 entries from one user about another; reports and feedback both
     * appear here.
     */
    private static List<String> reasons(Store.User from, Store.User about) {
        return store.reports.stream().filter(r -> r.userId == from.id && r.targetId == about.id && r.type == 1)
                .map(r -> r.reason).collect(java.util.stream.Collectors.toList());
    }
}
