/*
 * Exercises the first-profile flow: EditProfileActivity saving to the in-process Store and opening
 * MainActivity, its picture going through the cropper and upload, its location picked in
 * LocationActivity, and AskAddProfileActivity leading only to the editor. Robolectric does not run
 * the started child activities, so the test builds or answers them by hand and feeds their results
 * back with receiveResult. The main looper is idled where the app posts work, such as after a date
 * is picked or a search is typed.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.main.AskAddProfileActivity;
import com.jaldeza.chuanmai.main.EditProfileActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.location.LocationActivity;
import com.jaldeza.chuanmai.model.Location;
import com.jaldeza.chuanmai.util.UserSettings;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import server.Store;

/** The first profile, its picture and location, and the prompt to add it. */
public class ProfileSetupTest extends AppTestBase {

    @Test
    public void firstProfileIsSavedAndOpensMainButNotWithoutName() throws Exception {
        Store.User user = signIn("Before");
        // profileAdded starts at 0 so the save below can be seen to set it to 1.
        user.profileAdded = 0;
        UserSettings.instance().user.phone = "13906060005";
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The location is written into the shared settings directly; the activity started by the
        // location click is then answered with RESULT_OK and result 1, the same reply the picker
        // gives in the location test.
        Location location = UserSettings.instance().location;
        location.state = "浙江省";
        location.city = "杭州市";
        location.address = "浙江省, 杭州市";
        edit.findViewById(R.id.txt_location).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", 1));

        // An empty name must stop the save with a toast and no dialog, so nothing was sent.
        text(edit, R.id.edit_name).setText("");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(edit.getString(R.string.please_input_nickname), ShadowToast.getTextOfLatestToast());
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        text(edit, R.id.edit_name).setText("Li Lei");
        text(edit, R.id.edit_bio).setText("Builds things");
        text(edit, R.id.edit_job).setText("Engineer");
        edit.findViewById(R.id.rdo_female).performClick();
        edit.findViewById(R.id.txt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May and the field reads 1990/05/17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the text field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1990/05/17", text(edit, R.id.txt_birthday).getText().toString());
        edit.findViewById(R.id.btn_save).performClick();

        // Waits for the save to start MainActivity, then checks each field the store kept;
        // rdo_female is stored as gender 2.
        waitFor("MainActivity", () -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Li Lei", user.name);
        assertEquals("Builds things", user.bio);
        assertEquals("Engineer", user.job);
        assertEquals(2, user.gender);
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd").format(user.birthday));
        assertEquals("浙江省", user.state);
        assertEquals("杭州市", user.city);
        assertEquals("浙江省, 杭州市", user.locationZh);
        assertEquals(1, user.profileAdded);
    }

    @Test
    public void croppedPictureIsUploadedStoredAndShown() throws Exception {
        Store.User user = signIn("Pictured");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The picker is answered with this 40 by 30 picture; the granted permissions let the logo
        // click open the cropper.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ImageView logo = edit.findViewById(R.id.img_logo);
        logo.performClick();

        // The cropper's own started intent asks for content. The test answers it with the file,
        // the cropper finishes, and its result is forwarded to the editor.
        CropImageActivity crop = next(edit, CropImageActivity.class);
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(crop.isFinishing());
        shadowOf(edit).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The upload is asynchronous; once the local logo is set, the store holds a /files/ path
        // and the local user holds the thumbnail path.
        waitFor("the stored logo", () -> !UserSettings.instance().user.logo.isEmpty());
        assertTrue(user.logo.startsWith("/files/"));
        assertEquals(user.logoThumb, UserSettings.instance().user.logo);
        waitFor("the shown picture", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 30);
    }

    @Test
    public void locationPickedByProvinceThenCityShowsOnProfile() throws Exception {
        signIn("Located");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.txt_location).performClick();
        LocationActivity picker = next(edit, LocationActivity.class);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Before any search the list holds 34 rows.
        assertEquals(34, list.getAdapter().getItemCount());

        // Typing filters the list; each tapOnly expects exactly one row and taps it, province
        // first, then city.
        text(picker, R.id.edit_search).setText("浙江");
        tapOnly(list, "浙江省");
        text(picker, R.id.edit_search).setText("杭州");
        tapOnly(list, "杭州市");

        // Picking the city finishes the picker with result 1 and the joined address, which the
        // editor shows once the result is delivered.
        assertTrue(picker.isFinishing());
        assertEquals("浙江省, 杭州市", UserSettings.instance().location.address);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1, result.getIntExtra("result", 0));
        shadowOf(edit).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), result);
        assertEquals("浙江省, 杭州市", text(edit, R.id.txt_location).getText().toString());
    }

    @Test
    public void askToAddProfileOnlyGoesOnToEditProfile() {
        AskAddProfileActivity ask = Robolectric.buildActivity(AskAddProfileActivity.class).setup().get();
        // Back is ignored on this screen: the activity stays and nothing starts.
        ask.onBackPressed();
        assertFalse(ask.isFinishing());
        assertNull(shadowOf(ask).getNextStartedActivity());

        ask.findViewById(R.id.layout_okay).performClick();
        next(ask, EditProfileActivity.class);
        assertTrue(ask.isFinishing());
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Checks the filtered list holds just the named row, and taps it. */
    private static void tapOnly(RecyclerView list, String name) {
        // Idling first lets the typed filter apply before the count is checked; idling after lets
        // the tap's work run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_title);
        assertEquals(name, row.getText().toString());
        ((android.view.View) row.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
