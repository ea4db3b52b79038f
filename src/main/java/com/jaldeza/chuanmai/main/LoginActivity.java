/*
 * Signs a user in with WeChat or with a phone number. The WeChat button starts WXAPI.Login, and
 * the result arrives as a broadcast that receiver passes to getAccessToken. From there
 * getAccessToken, getWeChatUserInfo and weChatLogin run as a chain: each request is started from
 * the previous one's success. One loading dialog spans the chain. It is shown at the first request
 * and hidden at the last success or at any failure. The phone path needs a verified number saved
 * under "PHONE_INFO". After a successful sign-in, intentMain chooses the next screen and this
 * activity finishes.
 */
package com.jaldeza.chuanmai.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.smssdk.EventHandler;
import cn.smssdk.gui.RegisterPage;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.WeChat;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.util.WXAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: sign in with WeChat, or with a phone number through LoginPhoneActivity.
 */
public class LoginActivity extends BaseActivity {

    /**
     * WXEntryActivity relays the WeChat sign-in result here. It has already shown a toast for a
     * denied or cancelled sign-in, so a non-zero code just signs nobody in.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, so only an explicit 0 continues. A broadcast without an
            // error code is ignored, just like a denied or cancelled sign-in.
            if (intent.getIntExtra("we_chat_error_code", -1) != 0) return;
            getAccessToken(intent.getStringExtra("we_chat_auth_code"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        WXAPI.Init(this);
        // Checked once here and cached, so the button's click handler reads the cached flag
        // instead of asking WXAPI again.
        UserSettings.instance().weChatInstalled = WXAPI.api.isWXAppInstalled();
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts reach receiver. The
        // registration made here is paired with the unregisterReceiver call in onDestroy.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("we_chat_auth_result"), ContextCompat.RECEIVER_NOT_EXPORTED);

        findViewById(R.id.btn_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSettings.instance().weChatInstalled) {
                    WXAPI.Login();
                } else {
                    showToast(R.string.need_install_wechat);
                }
            }
        });
        findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLogin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * LoginPhoneActivity masks digits 4 to 7 of the saved number, so it opens only once a number
     * is saved; otherwise the number is verified first.
     */
    private void phoneLogin() {
        // The threshold is a length check only. For example, a saved "13812345678" has 11
        // characters and opens the phone screen at once. An empty pref has length 0 and goes
        // through verification first.
        if (Utils.loadFromPref(this, "PHONE_INFO").length() >= 7) {
            openPhoneLogin();
            return;
        }

        RegisterPage registerPage = new RegisterPage();
        registerPage.setTempCode(null);
        registerPage.setRegisterCallback(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Only result -1 saves the number and moves on. Any other result leaves the user
                // on this screen with nothing saved.
                if (result == -1) {
                    // The verification data is read as a map, and its "phone" entry becomes the
                    // saved number that the length check above looks for next time.
                    HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
                    Utils.saveToPref(LoginActivity.this, "PHONE_INFO", (String) phoneMap.get("phone"));
                    openPhoneLogin();
                }
            }
        });
        registerPage.show(this);
    }

    private void openPhoneLogin() {
        startActivity(new Intent(LoginActivity.this, LoginPhoneActivity.class));
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    /**
     * Exchanges the auth code for the access token and openid.
     */
    private void getAccessToken(String code) {
        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                // The result carries the access token and openid. getWeChatUserInfo reads both
                // from wechatInfo, so this call must come first.
                UserSettings.instance().wechatInfo.initWith(result);
                getWeChatUserInfo();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> result) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        // The dialog stays up across all three requests. Only the final success or a failure
        // callback hides it.
        showLoading();
        apiManager.doRawHttpAction(String.format("%s/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                Config.WECHAT_API, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code), "GET", null);
    }

    private void getWeChatUserInfo() {
        WeChat wechat = UserSettings.instance().wechatInfo;
        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                // Success does not hide the loading dialog, because weChatLogin sends the next
                // request and hides it when that one finishes.
                weChatLogin(result);
            }

            @Override
            public void failed(int errorCode, Map<String, Object> result) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        apiManager.doRawHttpAction(String.format("%s/userinfo?access_token=%s&openid=%s",
                Config.WECHAT_API, wechat.accessToken, wechat.openId), "GET", null);
    }

    /**
     * Signs in with the same keys as the phone sign-in, login_type 0.
     */
    private void weChatLogin(Map<String, Object> profile) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("open_id", UserSettings.instance().wechatInfo.openId);
        params.put("app_id", "YOUR_WECHAT_APP_ID");
        params.put("nickname", Utils.parseString(profile.get("nickname")));
        params.put("headimgurl", Utils.parseString(profile.get("headimgurl")));
        // "sex" is sent as a number, while the other profile fields are sent as strings.
        params.put("sex", Utils.parseInt(profile.get("sex")));
        params.put("city", Utils.parseString(profile.get("city")));
        params.put("province", Utils.parseString(profile.get("province")));
        // WeChat sign-in sends an empty phone, and login_type 0 marks the request as a WeChat
        // sign-in.
        params.put("phone", "");
        params.put("country", Utils.parseString(profile.get("country")));
        params.put("login_type", 0);
        params.put("imei", Utils.getIMEI(LoginActivity.this));
        params.put("device_model", Utils.getDeviceModel());

        // The login type is stored in the pref and in memory before the request is sent, so it is
        // set whatever the request's outcome.
        Utils.saveToPref(LoginActivity.this, "LOGIN_TYPE", "wechat");
        UserSettings.instance().loginType = "wechat";

        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                // The user is built from the "info" map. Device details are then filled in
                // locally, and the user's apiToken is copied into UserSettings.apiToken.
                UserSettings.instance().user.initWith(Utils.parseMap(result.get("info")));
                UserSettings.instance().user.imeiNumber = Utils.getIMEI(LoginActivity.this);
                UserSettings.instance().user.deviceModel = Utils.getDeviceModel();
                UserSettings.instance().apiToken = UserSettings.instance().user.apiToken;
                UserSettings.instance().subscriptionExpired = Utils.parseDate(result.get("expire"));

                hideLoading();

                // Only isBlocked 0 continues. Any other value shows a dialog whose callback does
                // nothing, so a blocked user stays on this screen.
                if (UserSettings.instance().user.isBlocked == 0) {
                    intentMain();
                } else {
                    Utils.showConfirmWithBtnPositive(LoginActivity.this, R.string.user_blocked, new ActionCallback() {
                        @Override
                        public void done(boolean success, Map<String, Object> result) {

                        }
                    });
                }
            }

            @Override
            public void failed(int errorCode, Map<String, Object> result) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        apiManager.doHttpAction("/user/info", "POST", params);
    }

    private void intentMain() {
        // profileAdded 1 goes to MainActivity. Any other value sends the user to
        // EditProfileActivity to fill in the profile first.
        if (UserSettings.instance().user.profileAdded == 1) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(LoginActivity.this, EditProfileActivity.class));
        }
        finish();
    }
}
