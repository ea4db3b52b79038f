/*
 * Row view for one Location: it passes the item to BaseHolder and shows its address in the title
 * text view.
 */
package com.jaldeza.chuanmai.main.home.settings.location;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Location;

public class LocationHolder extends BaseHolder<Location> {
	private Handler parentHandler;
	private TextView txtTitle;

	LocationHolder(View view, Handler parentHandler) {
		super(view);
		this.parentHandler = parentHandler;
		// The title view is looked up once per holder, so binding only has to set its text.
		txtTitle = view.findViewById(R.id.txt_title);
	}

	@SuppressLint("DefaultLocale")
	public void initWith(Location item, String lang) {
		super.initWith(item);
		txtTitle.setText(item.address);
	}
}
