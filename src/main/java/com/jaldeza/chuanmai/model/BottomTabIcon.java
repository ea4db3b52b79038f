package com.jaldeza.chuanmai.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldeza.chuanmai.common.ViewType;

/**
 * One tab of the bottom bar: its views looked up in the activity, the screen it opens and its two
 * icons. The container carries the tab index as its tag, which the click listener reads back.
 */
public class BottomTabIcon {
    public View layoutContainer;
    public ImageView imgIcon;
    public TextView txtTitle;
    public ViewType viewType;
    public int tabIndex;
    public int idIconNormal;
    public int idIconActive;

    public BottomTabIcon(Activity activity, int layoutId, int imgId, int txtId, ViewType viewType,
                         int tabIndex, int iconNormalRes, int iconActiveRes) {
        this.layoutContainer = activity.findViewById(layoutId);
        this.imgIcon = activity.findViewById(imgId);
        this.txtTitle = activity.findViewById(txtId);
        this.viewType = viewType;
        this.tabIndex = tabIndex;
        this.idIconNormal = iconNormalRes;
        this.idIconActive = iconActiveRes;

        if (layoutContainer != null) {
            layoutContainer.setTag(tabIndex);
        }
    }
}
