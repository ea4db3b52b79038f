/*
 * Opens TestActivity, types a user id and taps its button. A Store user's id starts MainActivity
 * with UserSettings holding that user's token and id. An empty or unknown id gives the
 * something_went_wrong toast and starts nothing.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.TestActivity;
import com.jaldeza.chuanmai.util.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** The test sign-in screen signs in by user id. */
public class TestSignInTest extends AppTestBase {

    @Test
    public void knownIdOpensMainWithThatUsersToken() throws Exception {
        Store.User user = store.addUser("Tester");
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_index_input)).setText(String.valueOf(user.id));
        ((Button) activity.findViewById(R.id.goto_main_btn)).performClick();

        // MainActivity starts after the click returns, so its start is polled for.
        waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(user.apiToken, UserSettings.instance().apiToken);
        assertEquals(user.id, UserSettings.instance().user.id);
    }

    @Test
    public void emptyOrUnknownIdShowsSomethingWentWrong() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.goto_main_btn)).performClick();
        // The empty id is refused at once, with no waiting.
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the wait below end only on the second toast, instead of passing
        // at once on this one.
        ShadowToast.reset();

        ((EditText) activity.findViewById(R.id.user_index_input)).setText("987654");
        ((Button) activity.findViewById(R.id.goto_main_btn)).performClick();

        // The unknown id's toast comes later than the click, so it is polled for.
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
