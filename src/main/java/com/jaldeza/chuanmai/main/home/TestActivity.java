/*
 * Loads a user by the numeric id typed into a text field and, on success, makes that user the
 * current one and opens MainActivity. A button click reads the field, getUserInfo sends a GET to
 * /user/info, and the callback either fills the shared user and token in UserSettings or shows an
 * error toast.
 */
package com.jaldeza.chuanmai.main.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class TestActivity extends BaseActivity {
    public EditText editUserId;
    public Button goMainBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_test);

        initView();
    }
    public void initView(){
        editUserId =  findViewById(R.id.user_index_input);
        goMainBtn = findViewById(R.id.goto_main_btn);
        goMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUserInfo(editUserId.getText().toString());
            }
        });
    }
    public void getUserInfo(final String id){

        Map<String, Object> params = new HashMap<String, Object>();
        try {
            // A non-numeric or empty entry makes parseInt throw, which shows an error toast and
            // returns before any request or loading indicator; input "42" is sent as the integer
            // 42.
            params.put("user",Integer.parseInt(id));
        } catch (NumberFormatException e) {
            showToast(R.string.something_went_wrong);
            return;
        }

        APIManager apiManager = new APIManager();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                // The response's user map replaces the shared user, and its token becomes the
                // session apiToken.
                UserSettings.instance().user.initWith(Utils.parseMap(result.get("user")));
                UserSettings.instance().apiToken = UserSettings.instance().user.apiToken;
                hideLoading();
                intentMain();
            }

            @Override
            public void failed(int errorCode, Map<String, Object> params) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        showLoading();
        apiManager.doHttpAction("/user/info", "GET", params);
    }
    public void intentMain() {
        // finish is not called, so this activity stays on the back stack below MainActivity.
        Intent intent = new Intent(TestActivity.this, MainActivity.class);
        startActivity(intent);
    }
}
