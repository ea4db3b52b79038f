/*
 * Binds one notification row: initWith hides the empty placeholder and shows the content layout
 * with title and body text, and initAsEmpty does the reverse. Each call sets both layouts'
 * visibility, so a recycled row never shows both at once.
 */
package com.jaldeza.chuanmai.main.home.notification;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Notification;

public class NotificationHolder extends BaseHolder<Notification> {
    private LinearLayout layoutEmpty;
    private LinearLayout layoutContent;

    private TextView txtTitle;
    private TextView txtContent;

    /**
     * The two layouts and two text views are looked up once here, not on every bind.
     */
    NotificationHolder(View itemView) {
        super(itemView);

        layoutContent = itemView.findViewById(R.id.layout_content);
        layoutEmpty = itemView.findViewById(R.id.layout_empty);

        txtTitle = itemView.findViewById(R.id.txt_title);
        txtContent = itemView.findViewById(R.id.txt_content);

    }

    @Override
    @SuppressLint("DefaultLocale")
    public void initWith(Notification notification) {
        super.initWith(notification);

        layoutEmpty.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);

        // Title and content are shown exactly as stored on the model, with no formatting added
        // here.
        txtTitle.setText(notification.title);
        txtContent.setText(notification.content);
    }

    /**
     * Texts from an earlier binding stay set but are hidden with the content layout.
     */
    void initAsEmpty() {
        layoutContent.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
