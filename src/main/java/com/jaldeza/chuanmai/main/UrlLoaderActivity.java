/*
 * Opens the URL passed in the "URL" extra. It chooses one of two views by the URL's file extension
 * and makes only that view visible.
 */
package com.jaldeza.chuanmai.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.util.Utils;

/**
 * Shows the full URL in the "URL" extra: an image URL in an ImageView, anything else in a WebView.
 */
public class UrlLoaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_loader);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra("URL");
        // The lowercased URL must end exactly with an image extension. For example, ".../a.PNG"
        // matches, but ".../a.png?x=1" does not and loads in the WebView.
        if (url.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
            ImageView imgContent = findViewById(R.id.img_content);
            imgContent.setVisibility(View.VISIBLE);
            Utils.loadImageTo(imgContent, url, R.drawable.image_placeholder, false);
        } else {
            WebView webView = findViewById(R.id.web_view);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }
}
