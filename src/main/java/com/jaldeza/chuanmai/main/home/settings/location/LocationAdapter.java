/*
 * Shows the current level's Location list, keeping an inherited filteredList of the entries that
 * match the search text. A tap on a row sends a what = 1 message carrying the tapped Location to
 * the handler given at construction.
 */
package com.jaldeza.chuanmai.main.home.settings.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Location;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;

public class LocationAdapter extends BaseAdapter<Location> {
	Context context;
	/**
	 * Remembered so that when setItems swaps in another level's list, the current search text is
	 * applied again.
	 */
	private String filterText = "";

	LocationAdapter(Handler parentHandler) {
      super(parentHandler);
   }

   @Override
   public int getItemCount() {
      return filteredList != null ? filteredList.size() : 0;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public int getItemViewType(int position) {
      // Each position gets its own view type, so holders are only reused for the same position.
      return position;
   }

	@Override
	public void setItems(ArrayList<Location> items) {
		super.setItems(items);
		// filteredList is first created here, and filterItems clears it, so setItems must run
		// before any call to filterItems.
		if (filteredList == null) {
			filteredList = new ArrayList<>();
		} else {
			filteredList.clear();
		}
		filterItems(filterText);
	}

   @NonNull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
      return new LocationHolder(layout, parentHandler);
   }

   @SuppressLint("SetTextI18n")
   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
      final LocationHolder locationHolder = (LocationHolder) holder;
      // The language read from preferences is passed along; the holder shows the address.
      locationHolder.initWith(filteredList.get(position), Utils.loadFromPref(context, "LANGUAGE"));

      locationHolder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Message msg = new Message();
            msg.what = 1;
            // The position is captured at bind time and the item is read from filteredList when
            // the tap happens.
            msg.obj = filteredList.get(position);
            parentHandler.sendMessage(msg);
         }
      });
   }

	/**
	 * Rebuilds filteredList from itemList, letting Location.filter decide each match, then
	 * refreshes every row.
	 */
	public void filterItems(String text) {
		filterText =  text;
		filteredList.clear();
		for (int i = 0; i < itemList.size(); ++i) {
			Location location = itemList.get(i);
			if (location.filter(filterText)) {
				filteredList.add(location);
			}
		}
		notifyDataSetChanged();
	}
}
