/*
 * Exercises sign-in under Robolectric, both by phone and through WeChat auth responses, checking
 * the screens reached and the user records in the shared store. Phone sign-in goes through the
 * login dialog or, when a number is already saved, straight to the phone page. WeChat sign-in is
 * driven by handing SendAuth responses to the entry activity. The two helpers set up an earlier
 * phone user and a saved number for the returning-user test.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.main.EditProfileActivity;
import com.jaldeza.chuanmai.main.LoginActivity;
import com.jaldeza.chuanmai.main.LoginPhoneActivity;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/** Signing in by phone or WeChat, with a number too short for an SMS and a WeChat newcomer's phone. */
public class SignInTest extends AppTestBase {

    @Test
    public void newPhoneUserVerifiesNumberAndLandsOnEditProfile() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_phone).performClick();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(page).getView();
        ((EditText) fields.getChildAt(0)).setText("55012");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This number can't receive a code.", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        ((EditText) fields.getChildAt(0)).setText("13906060001");
        ((EditText) fields.getChildAt(1)).setText("1234");
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LoginPhoneActivity phone = next(login, LoginPhoneActivity.class);
        // The number is shown masked: 13906060001 keeps its first three and last four digits,
        // giving 139****0001.
        assertEquals("139****0001", ((TextView) phone.findViewById(R.id.reged_phone)).getText().toString());
        phone.findViewById(R.id.layout_original_phone_login).performClick();

        EditProfileActivity edit = next(phone, EditProfileActivity.class);
        // A new phone user is stored with the number as openId, loginType 1 and profileAdded 0,
        // and the app holds the same token. The edit page fills in the number and disables that
        // field.
        Store.User user = store.user(UserSettings.instance().user.id);
        assertEquals("13906060001", user.openId);
        assertEquals(1, user.loginType);
        assertEquals(0, user.profileAdded);
        assertEquals(user.apiToken, UserSettings.instance().apiToken);
        assertEquals("13906060001", ((EditText) edit.findViewById(R.id.edit_phone)).getText().toString());
        assertFalse(edit.findViewById(R.id.edit_phone).isEnabled());
    }

    @Test
    public void returningPhoneUserOpensMainAndBlockedOneIsStopped() {
        // profileAdded 1 marks a returning user, who goes to MainActivity rather than the edit
        // page.
        phoneUser("13906060002").profileAdded = 1;
        LoginPhoneActivity phone = savedNumber("13906060002");
        phone.findViewById(R.id.layout_original_phone_login).performClick();
        waitFor("MainActivity", () -> shadowOf(phone).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());

        // A blocked user sees the user_blocked dialog and stays on the phone page: nothing starts
        // and the activity keeps running.
        phoneUser("13906060003").isBlocked = 1;
        LoginPhoneActivity blocked = savedNumber("13906060003");
        blocked.findViewById(R.id.layout_original_phone_login).performClick();
        waitFor("the blocked dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(blocked.getString(R.string.user_blocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(blocked).getNextStartedActivity());
        assertFalse(blocked.isFinishing());
    }

    @Test
    public void weChatAuthCodeSignsInAndCancelledOneDoesNot() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_wechat).performClick();
        // Auth responses are delivered straight to WXEntryActivity, which stands in for the reply
        // from the WeChat app.
        assertEquals(login.getString(R.string.need_install_wechat), ShadowToast.getTextOfLatestToast());

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        cancelled.code = "j6-cancelled";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled response starts nothing: no dialog appears and the login page launches no
        // activity.
        assertNull("no sign-in started", ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());

        SendAuth.Resp granted = new SendAuth.Resp();
        granted.errCode = BaseResp.ErrCode.ERR_OK;
        granted.code = "j6-granted";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(granted);

        EditProfileActivity edit = next(login, EditProfileActivity.class);
        String openId = UserSettings.instance().wechatInfo.openId;
        Store.User user = store.user(UserSettings.instance().user.id);
        assertFalse(openId.isEmpty());
        assertEquals(openId, user.openId);
        // WeChat users get loginType 0, a wx_-prefixed name and a logo path ending in /headimg/
        // followed by their openId and .png. The edit page shows that name.
        assertEquals(0, user.loginType);
        assertTrue(user.name.startsWith("wx_"));
        assertTrue(user.logo.endsWith("/headimg/" + openId + ".png"));
        assertEquals(user.apiToken, UserSettings.instance().apiToken);
        assertEquals(user.name, ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());

        // the newcomer has no number yet: types one, saves and goes on
        EditText phone = edit.findViewById(R.id.edit_phone);
        // Here the phone field is enabled, unlike the phone flow, where it is filled and disabled.
        assertTrue(phone.isEnabled());
        phone.setText("13906060009");
        // An address is put in the settings before location is tapped, and result 1 is returned to
        // the edit page. Saving then opens MainActivity and stores the phone with profileAdded 1.
        UserSettings.instance().location.address = "浙江省, 杭州市";
        edit.findViewById(R.id.txt_location).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", 1));
        edit.findViewById(R.id.btn_save).performClick();
        waitFor("MainActivity", () -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13906060009", user.phone);
        assertEquals(1, user.profileAdded);
    }

    /** A user who signed in by phone before. */
    private static Store.User phoneUser(String phone) {
        // loginType 1, with the number as openId, matches what the first test checks a phone
        // sign-in stores.
        Store.User user = store.addUser("Phone " + phone);
        user.openId = phone;
        user.phone = phone;
        user.loginType = 1;
        return user;
    }

    /** With a number saved by an earlier sign-in, the phone button skips the SMS page. */
    private static LoginPhoneActivity savedNumber(String phone) {
        // The number is written under PHONE_INFO before the login activity is built, so it is
        // already saved when the button is tapped.
        Utils.saveToPref(RuntimeEnvironment.getApplication(), "PHONE_INFO", phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_phone).performClick();
        return next(login, LoginPhoneActivity.class);
    }
}
