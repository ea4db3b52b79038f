/*
 * Drives the settings area of the main screen under Robolectric, one test per group of rows:
 * notifications, app feedback, subscriptions with payment, and then sharing, about, language,
 * logging out and deleting the account. Each test signs a user into the shared store and opens the
 * main activity. It reaches a page through the row helper, acts on its views, and then checks both
 * the screen and the store's records. The row, view and text helpers at the end hold the repeated
 * navigation and view lookups. Because row reopens the settings page on every call, a test may
 * call it from any screen.
 */
package com.jaldeza.chuanmai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.common.ViewType;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.notification.NotificationFragment;
import com.jaldeza.chuanmai.main.home.settings.about.AboutAppActivity;
import com.jaldeza.chuanmai.main.home.settings.appfeedback.AppFeedbackFragment;
import com.jaldeza.chuanmai.main.home.settings.main.SettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.sub_settings.SubSettingsFragment;
import com.jaldeza.chuanmai.main.home.settings.subscription.SubscriptionFragment;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.wxapi.WXEntryActivity;
import com.jaldeza.chuanmai.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import server.Store;

/** Notifications, app feedback, subscriptions and the other settings rows. */
public class SettingsTest extends AppTestBase {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. It places task expiry and
     * subscription end dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void notificationsShowTheExpiringSoonItemFirstThenTheServers() throws Exception {
        Store.User me = signIn("Noted");
        // A task ending two days from now. The test expects it to produce the expiring-soon entry
        // at position 0, ahead of the stored notification at position 1.
        store.addTask(me.id, "Ends soon", "Soon", List.of("soon"), List.of(), new Date(System.currentTimeMillis() + 2 * DAY));
        store.addNotification(me.id, "Welcome", "Glad you came");
        MainActivity main = openMain();
        NotificationFragment page = row(main, R.id.layout_notification, NotificationFragment.class);

        RecyclerView rows = view(page, R.id.recycler_view);
        // At least two rows must exist before the holders at positions 0 and 1 are read. Idling
        // the main looper afterwards lets the layout bind them, so
        // findViewHolderForAdapterPosition returns a holder rather than null.
        waitFor("the notifications", () -> rows.getAdapter().getItemCount() >= 2);
        shadowOf(Looper.getMainLooper()).idle();
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(main.getString(R.string.check_task_expire), text(first, R.id.txt_title));
        // The expected content is a literal string rather than a resource, so any change to its
        // wording or count must be mirrored here.
        assertEquals("您的1个主题将于过期", text(first, R.id.txt_content));
        View second = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Welcome", text(second, R.id.txt_title));
        assertEquals("Glad you came", text(second, R.id.txt_content));

        // opened again and left before its reply lands
        main.backHistory();
        main.showFragment(ViewType.NOTIFICATION_VIEW, -1);
        // executePendingTransactions applies each fragment change at once. The page is therefore
        // really attached and then removed before waitForReplies runs, instead of both changes
        // still sitting in the queue.
        main.getFragmentManager().executePendingTransactions();
        main.backHistory();
        main.getFragmentManager().executePendingTransactions();
        waitForReplies();
    }

    @Test
    public void appFeedbackWithThreeScreenshotsIsSentButNotEmpty() throws Exception {
        Store.User me = signIn("Helpful");
        // A 20×30 RGB PNG written to the app cache serves as the picked screenshot. The storage
        // permissions are granted on the application shadow before the page opens.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMain();
        AppFeedbackFragment page = row(main, R.id.layout_app_feedback, AppFeedbackFragment.class);

        // Saving with no content shows the input_feedback_content toast.
        view(page, R.id.app_feedback_btn_save).performClick();
        assertEquals(main.getString(R.string.input_feedback_content), ShadowToast.getTextOfLatestToast());
        ((EditText) view(page, R.id.edit_feedback_content)).setText("It stops at start");
        // 283 is 300 minus the 17 characters of "It stops at start".
        assertEquals("283", text(page.getView(), R.id.left_characters));
        ((EditText) view(page, R.id.edit_contact_info)).setText("helpful@example.com");

        int[] slots = {R.id.layout_feedback_uploaded1, R.id.layout_feedback_uploaded2, R.id.layout_feedback_uploaded3};
        // Each pass first confirms the next slot is still hidden. It taps upload, accepts the
        // dialog's positive button, takes the ACTION_PICK intent that follows and answers it with
        // the PNG's file URI. The pass ends once the slot becomes visible, so the slots fill in
        // order 1, 2, 3.
        for (int slot : slots) {
            assertEquals(View.GONE, view(page, slot).getVisibility());
            view(page, R.id.feedback_img_upload_btn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            waitFor("the screenshot", () -> view(page, slot).getVisibility() == View.VISIBLE);
        }
        // With all three slots filled, a fourth tap shows the upload_limit dialog.
        view(page, R.id.feedback_img_upload_btn).performClick();
        assertEquals(main.getString(R.string.upload_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // This time saving returns to the settings page, and the stored feedback is found by the
        // user's id.
        view(page, R.id.app_feedback_btn_save).performClick();
        shown(main, SettingsFragment.class);
        Store.AppFeedback sent = store.appFeedbacks.stream().filter(f -> f.userId == me.id).findFirst().get();
        assertEquals("It stops at start", sent.content);
        assertEquals("helpful@example.com", sent.contact);
        // Three screenshots were picked, and the stored record is expected to hold six image
        // entries.
        assertEquals(6, sent.images.size());
    }

    @Test
    public void subscriptionsOfferPlansAndPaymentReachesWeChatButGrantsNothing() throws Exception {
        Store.User me = signIn("Payer");
        // The expiry before any purchase is kept so the test can show later that the unfinished
        // payment leaves it unchanged.
        Date expiry = me.expire;
        MainActivity main = openMain();
        SubscriptionFragment page = row(main, R.id.layout_subscription, SubscriptionFragment.class);
        // A fresh user gets the no-subscription layout. With weChatInstalled not yet set, buying
        // shows the need_install_wechat dialog.
        waitFor("no subscription", () -> view(page, R.id.layout_no_subscription).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(page, R.id.layout_exist_subscription).getVisibility());
        view(page, R.id.btn_monthly_buy).performClick();
        assertEquals(main.getString(R.string.need_install_wechat), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Once the flag is set, the yearly button creates an order for this user with type 1 and
        // amount 30000.
        UserSettings.instance().weChatInstalled = true;
        view(page, R.id.btn_yearly_buy).performClick();
        waitFor("the order", () -> store.orders.stream().anyMatch(o -> o.userId == me.id));
        Store.Order order = store.orders.stream().filter(o -> o.userId == me.id).findFirst().get();
        assertEquals(1, order.type);
        assertEquals(30000, order.amount);
        // Each check idles 100 ms so queued work can run. The pay request counts as built once a
        // log line under the stringsign: tag carries the order's prepay id between & separators.
        waitFor("the pay request", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowLog.getLogsForTag("stringsign:").stream().anyMatch(l -> l.msg.contains("&prepayid=" + order.prepayId + "&"));
        });
        // Under Robolectric the SDK logs that sending the request failed, so the order stays
        // unpaid and the user's expiry is unchanged.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));
        assertFalse(order.paid);
        assertEquals(expiry, me.expire);

        // A subscription 30 days out is then granted directly in the store, and a default PayResp
        // is delivered to the pay result activity. That activity finishes, and the app's stored
        // expiry comes within one second of the store's.
        me.expire = new Date(System.currentTimeMillis() + 30 * DAY);
        store.addSubscription(me.id, 1, 300);
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        result.onResp(new PayResp());
        assertTrue(result.isFinishing());
        waitFor("the expiry", () -> Math.abs(UserSettings.instance().subscriptionExpired.getTime() - me.expire.getTime()) < 1000);
        shown(main, SettingsFragment.class);

        // Reopened, the page shows the existing-subscription layout. The detail text ends with the
        // expiry as yyyy/MM/dd, and the first row's amount is the yen sign, a no-break space and
        // 300.
        SubscriptionFragment again = row(main, R.id.layout_subscription, SubscriptionFragment.class);
        waitFor("the subscription", () -> view(again, R.id.layout_exist_subscription).getVisibility() == View.VISIBLE);
        assertTrue(text(again.getView(), R.id.txt_subscription_detail).endsWith(Utils.dateFormat(me.expire, "yyyy/MM/dd")));
        assertEquals("\u00a5 300", text(rowOf(again, 0), R.id.txt_amount));
    }

    @Test
    public void settingsRowsShareAboutLanguageLogOutAndDeleteAccount() throws Exception {
        signIn("Settler");
        MainActivity main = openMain();
        // The share row is GONE until weChatInstalled is true. showFragment is called again after
        // setting the flag, so the page now shown reflects it.
        main.showFragment(ViewType.SETTINGS_VIEW, 4);
        assertEquals(View.GONE, view(shown(main, SettingsFragment.class), R.id.layout_share).getVisibility());
        UserSettings.instance().weChatInstalled = true;
        main.showFragment(ViewType.SETTINGS_VIEW, 4);
        SettingsFragment settings = shown(main, SettingsFragment.class);
        view(settings, R.id.layout_share).performClick();
        // The share sheet offers moments and friends, and choosing friends closes it. A cancelled
        // SendMessageToWX response still finishes the entry activity and broadcasts
        // we_chat_share_result.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet.findViewById(R.id.layout_wechat_moments));
        sheet.findViewById(R.id.layout_wechat_friends).performClick();
        assertFalse(sheet.isShowing());
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WXEntryActivity shareResult = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        shareResult.onResp(cancelled);
        assertTrue(shareResult.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "we_chat_share_result".equals(sent.getAction())));
        view(settings, R.id.layout_about).performClick();
        next(main, AboutAppActivity.class);

        // Message 7 on the main handler brings up the sub-settings page that the next line
        // expects.
        main.handler.sendEmptyMessage(7);
        SubSettingsFragment language = shown(main, SubSettingsFragment.class);
        view(language, R.id.layout_chinese).performClick();
        assertEquals(main.getString(R.string.affect_language_on_restart), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The language choice is checked through a freshly built activity, whose resources show
        // the Simplified Chinese locale and the Chinese settings string. After picking English, a
        // new activity reads Settings again.
        Activity restarted = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));
        assertEquals("设置", restarted.getString(R.string.settings));
        view(language, R.id.layout_english).performClick();
        restarted = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("Settings", restarted.getString(R.string.settings));

        // With a null screen, row waits for no page. Logout asks for confirmation first, then
        // finishes the main activity and clears the token to empty and the user id to 0.
        row(main, R.id.layout_logout, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals("", UserSettings.instance().apiToken);
        assertEquals(0, UserSettings.instance().user.id);

        // Deletion needs a newly signed-in user and a second main activity. The account is gone
        // from the store once that activity finishes.
        Store.User leaver = signIn("Leaver");
        MainActivity second = openMain();
        row(second, R.id.layout_del_account, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", second::isFinishing);
        assertNull(store.user(leaver.id));
    }

    /** Opens settings, taps the row and returns the screen it leads to (null: none awaited). */
    private static <T extends Fragment> T row(MainActivity main, int row, Class<T> screen) {
        // The idle after the click runs the posted work before the target page is looked up.
        main.showFragment(ViewType.SETTINGS_VIEW, 4);
        view(shown(main, SettingsFragment.class), row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (screen == null) ? null : shown(main, screen);
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        // The fragment's view must already exist, since getView returns null before it is created.
        return fragment.getView().findViewById(id);
    }

    private static String text(View parent, int id) {
        // The id must name a TextView under parent, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
