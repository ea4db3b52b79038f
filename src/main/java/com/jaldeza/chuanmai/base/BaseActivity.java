package com.jaldeza.chuanmai.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jaldeza.chuanmai.util.Utils;

import java.util.Locale;

/**
 * Base of every screen: one loading dialog, toasts, and the language saved under the "LANGUAGE"
 * pref ("en" or "zh"; anything else keeps the device language), applied when the activity starts.
 */
public class BaseActivity extends Activity {
    private Dialog loadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        String language = Utils.loadFromPref(newBase, "LANGUAGE");
        Locale locale = null;
        if (language.equals("en")) {
            locale = Locale.ENGLISH;
        } else if (language.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }

        if (locale == null) {
            super.attachBaseContext(newBase);
            return;
        }

        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    /**
     * Shows the single loading dialog. Calling it while the dialog is up does nothing.
     */
    public void showLoading() {
        if (isFinishing()) return;

        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Hides the loading dialog; without a shown dialog this does nothing.
     */
    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
