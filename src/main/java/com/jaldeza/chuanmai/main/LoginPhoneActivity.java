/*
 * Lets a user sign in with a phone number: either the number saved under the PHONE_INFO
 * preference, shown with its middle digits masked, or a new number verified through the SMS SDK's
 * RegisterPage. Both paths end in phoneLogin, which stores the login parameters and login type and
 * then posts them to /user/info. On success the returned info fills the shared UserSettings
 * singleton, and the user is routed by blocked status and profile flag. Back, from the system key
 * or the back layout, opens LoginActivity and finishes this screen.
 */
package com.jaldeza.chuanmai.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.gui.RegisterPage;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.ActionCallback;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class LoginPhoneActivity extends BaseActivity {
    private TextView loginWithAnother;
    private TextView registeredPhone;
    /**
     * The saved-number button logs in with this value, read once in initView; a number verified
     * later through sendCode does not update this field.
     */
    private String originPhoneNumber;
    private LinearLayout backLayout;
    private LinearLayout layoutLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_phone_login);
        initView();
    }

    private void initView() {
        originPhoneNumber = Utils.loadFromPref(this, "PHONE_INFO");
        // The masking needs a string of at least seven characters, because a shorter one makes
        // replaceCharUsingCharArray write past the array and throw.
        String registeredPhoneNumber = hiddenPhoneNumber(originPhoneNumber);
        registeredPhone = findViewById(R.id.reged_phone);
        registeredPhone.setText(registeredPhoneNumber);

        loginWithAnother = findViewById(R.id.login_with_another_phone);
        loginWithAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        layoutLogin = findViewById(R.id.layout_original_phone_login);
        layoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLogin(originPhoneNumber);
            }
        });
        backLayout = findViewById(R.id.back_to_login);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
    }

    // Masks the 4th to 7th digits of the phone number
    private String hiddenPhoneNumber(String number) {
        // Indices 3 to 6 are replaced one at a time, and each call builds a new string, so
        // 12345678901 becomes 123****8901.
        for (int i = 3; i < 7; i++) {
            number = replaceCharUsingCharArray(number,'*', i);
        }
       return number;
    }
    private void intentMainLogin() {
        Intent intent = new Intent(LoginPhoneActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Returns a copy of str with the character at index set to ch, and index must lie within the
     * string or the array write throws.
     */
    public String replaceCharUsingCharArray(String str, char ch, int index) {
        char[] chars = str.toCharArray();
        chars[index] = ch;
        return String.valueOf(chars);
    }
    /**
     * The request sends the phone number as both open_id and phone, with login_type 1 and a new
     * random nickname on every call.
     */
    private void phoneLogin(final String phoneNumber) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("open_id", phoneNumber);
        params.put("app_id", "YOUR_WECHAT_APP_ID");
        params.put("nickname", Utils.generateRandomName());
        params.put("headimgurl", "");
        params.put("sex", 0);
        params.put("city", "");
        params.put("province", "");
        params.put("phone", phoneNumber);
        params.put("country", "");
        params.put("login_type", 1);
        params.put("imei", Utils.getIMEI(LoginPhoneActivity.this));
        params.put("device_model", Utils.getDeviceModel());

        // The parameters and login type are persisted before the request is sent, so they stay
        // stored even when the call fails.
        Utils.saveMapToPref(LoginPhoneActivity.this, "PHONE_USER_INFO", params);

        Utils.saveToPref(LoginPhoneActivity.this, "LOGIN_TYPE", "phone");
        UserSettings.instance().loginType = "phone";

        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {

            @Override
            public void success(Map<String, Object> result) {
                // The info map fills the shared user, and that user's token then becomes the
                // session-wide apiToken.
                UserSettings.instance().user.initWith(Utils.parseMap(result.get("info")));
                UserSettings.instance().user.imeiNumber = Utils.getIMEI(LoginPhoneActivity.this);
                UserSettings.instance().user.deviceModel = Utils.getDeviceModel();
                UserSettings.instance().apiToken = UserSettings.instance().user.apiToken;
                UserSettings.instance().subscriptionExpired = Utils.parseDate(result.get("expire"));

                hideLoading();

                // Only isBlocked 0 continues; any other value shows a dialog whose callback does
                // nothing, so the user stays on this screen.
                if (UserSettings.instance().user.isBlocked == 0 ) {
                    intentMain();
                } else {
                    Utils.showConfirmWithBtnPositive(LoginPhoneActivity.this, R.string.user_blocked, new ActionCallback() {
                        @Override
                        public void done(boolean success, Map<String, Object> result) {

                        }
                    });
                }
            }

            @Override
            public void failed(int errorCode, Map<String, Object> params) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        // The loading indicator shown here is hidden in both the success and the failure
        // callbacks.
        showLoading();
        apiManager.doHttpAction("/user/info", "POST", params);
    }
    private void intentMain() {
        // A profileAdded value of 1 opens the home screen, and any other value sends the user to
        // EditProfileActivity first; both paths finish this activity.
        if(UserSettings.instance().user.profileAdded ==1 ) {
            Intent intent = new Intent(LoginPhoneActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(LoginPhoneActivity.this, EditProfileActivity.class);
            startActivity(intent);
            finish();
        }
    }
    private void sendCode() {

        RegisterPage registerPage = new RegisterPage();
        registerPage.setTempCode(null);

        registerPage.setRegisterCallback(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // Only a result of -1 proceeds, and data is then read as a map with country and
                // phone entries; the phone is saved as the new PHONE_INFO before logging in with
                // it.
                if (result == -1) {
                    Log.d("login", "success");
                    HashMap<String,Object> phoneMap = (HashMap<String, Object>) data;
                    String country = (String) phoneMap.get("country");
                    String phone = (String) phoneMap.get("phone");
                    Utils.saveToPref(LoginPhoneActivity.this, "PHONE_INFO", phone);
                    phoneLogin(phone);
                }
            }
        });

        registerPage.show(this);
    }
    private void backPressed() {
        intentMainLogin();
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

}
