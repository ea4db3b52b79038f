/*
 * Shows the about screen with the version label filled in from Config.APP_VERSION and a back
 * button that closes it.
 */
package com.jaldeza.chuanmai.main.home.settings.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.common.Config;

/**
 * App name, version and the about text.
 */
public class AboutAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView txtVersion = findViewById(R.id.txt_version);
        // The label string and the version are joined with a space, giving the label followed by
        // "1.0.03".
        txtVersion.setText(String.format("%s %s", getString(R.string.version_label), Config.APP_VERSION));

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
