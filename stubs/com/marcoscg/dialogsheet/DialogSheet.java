// Stand-in for the DialogSheet library: a bottom sheet dialog on android.app.Dialog with a content view and a negative button.
package com.marcoscg.dialogsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

public class DialogSheet {

    public interface OnNegativeClickListener {
        void onClick(View v);
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout layoutRoot;
    private final FrameLayout layoutContent;
    private final Button btnNegative;
    private View inflatedView;
    private int backgroundColor = Color.WHITE;
    private boolean coloredNavigationBar;

    public DialogSheet(Context context) {
        this.context = context;

        layoutRoot = new LinearLayout(context);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        layoutRoot.setBackgroundColor(backgroundColor);

        layoutContent = new FrameLayout(context);
        layoutRoot.addView(layoutContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Hidden until setNegativeButton gives it a text.
        btnNegative = new Button(context, null, android.R.attr.borderlessButtonStyle);
        btnNegative.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        layoutRoot.addView(btnNegative, buttonParams);

        // A plain Dialog held at the bottom of the window, unlike the library, which builds on the
        // material BottomSheetDialog, so this sheet cannot be dragged down to close.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRoot);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public DialogSheet setView(@LayoutRes int layoutRes) {
        layoutContent.removeAllViews();
        inflatedView = LayoutInflater.from(context).inflate(layoutRes, layoutContent, false);
        layoutContent.addView(inflatedView);
        return this;
    }

    public View getInflatedView() {
        return inflatedView;
    }

    /**
     * When set, the navigation bar takes the sheet's background colour while it shows.
     */
    public DialogSheet setColoredNavigationBar(boolean coloredNavigationBar) {
        this.coloredNavigationBar = coloredNavigationBar;
        return this;
    }

    public DialogSheet setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogSheet setNegativeButton(@StringRes int textRes, final OnNegativeClickListener listener) {
        btnNegative.setText(textRes);
        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public DialogSheet setBackgroundColor(int color) {
        backgroundColor = color;
        layoutRoot.setBackgroundColor(color);
        return this;
    }

    public DialogSheet setButtonsColorRes(int colorRes) {
        btnNegative.setTextColor(context.getResources().getColor(colorRes));
        return this;
    }

    public void show() {
        if (coloredNavigationBar) {
            Window window = dialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(backgroundColor);
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
