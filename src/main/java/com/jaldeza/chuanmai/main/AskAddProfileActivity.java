/*
 * Shows a prompt whose only action, the okay layout, opens EditProfileActivity and closes this
 * screen; the back key is overridden to do nothing, so the prompt can only be left through that
 * button.
 */
package com.jaldeza.chuanmai.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;

public class AskAddProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_add_profile);

        initView();
    }

    private void initView() {
        LinearLayout okay = findViewById(R.id.layout_okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AskAddProfileActivity.this, EditProfileActivity.class);
                startActivity(intent);
                // Finishing drops the prompt from the back stack, so it is not shown again behind
                // the editor.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {

    }
}
