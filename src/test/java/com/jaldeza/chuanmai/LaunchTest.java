/*
 * Checks, under Robolectric, that the app's launcher activity is the sign-in screen and that, once
 * created, started and resumed, it shows both sign-in buttons, visible and labelled with their
 * string resources.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.jaldeza.chuanmai.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensSignInWithItsTwoChoices() throws Exception {
        assertEquals(LoginActivity.class, AppStart.launcherActivity());

        // The activity is built from AppStart.launcherActivity() rather than a fixed class, so the
        // button checks follow whatever the launcher returns.
        Activity activity = Robolectric.buildActivity(AppStart.launcherActivity()).setup().get();
        Button weChat = activity.findViewById(R.id.btn_wechat);
        Button phone = activity.findViewById(R.id.btn_phone);
        assertEquals(activity.getString(R.string.login_wechat), weChat.getText().toString());
        assertEquals(activity.getString(R.string.login_phone), phone.getText().toString());
        assertEquals(android.view.View.VISIBLE, weChat.getVisibility());
        assertEquals(android.view.View.VISIBLE, phone.getVisibility());
    }
}
