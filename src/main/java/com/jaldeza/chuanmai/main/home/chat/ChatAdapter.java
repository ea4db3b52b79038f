/*
 * Shows the chat list, binding each Chat through ChatHolder and reporting taps to the activity as
 * Handler messages: code 1 with the chat's details to open an image, code 2 with the chat to ask
 * for deletion. itemList and filteredList are kept in step, and remove relies on both lists
 * holding the same rows at the same indexes. A date header appears above a row only when its day
 * differs from the row before.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.annotation.SuppressLint;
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
import com.jaldeza.chuanmai.model.Chat;
import com.jaldeza.chuanmai.util.Utils;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter<Chat> {

    ChatAdapter(Handler handler) {
        super(handler);
    }

    /**
     * Appends to both lists so their indexes stay aligned, then rebinds every row.
     */
    void addChat(Chat chat) {
        itemList.add(chat);
        filteredList.add(chat);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (filteredList != null) ? filteredList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only ever reused at the same
        // position.
        return position;
    }

    @Override
    public void setItems(ArrayList<Chat> itemList) {
        super.setItems(itemList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layoutChat = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatHolder(layoutChat);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ChatHolder chatHolder = (ChatHolder) holder;
        final Chat chat = filteredList.get(position);

        chatHolder.initWith(chat);

        // initialize actions
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = chat.details;
                parentHandler.sendMessage(msg);
            }
        };

        // Each image and delete view may be null, so listeners go only on those present.
        if (chatHolder.imgContentLeft != null) {
            chatHolder.imgContentLeft.setOnClickListener(openListener);
        }

        if (chatHolder.imgContentRight != null) {
            chatHolder.imgContentRight.setOnClickListener(openListener);
        }

        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = chat;
                parentHandler.sendMessage(msg);
            }
        };

        if (chatHolder.imgDeleteLeft != null) {
            chatHolder.imgDeleteLeft.setOnClickListener(deleteListener);
        }

        if (chatHolder.imgDeleteRight != null) {
            chatHolder.imgDeleteRight.setOnClickListener(deleteListener);
        }

        // init date layout
        boolean dateVisible = true;
        // Position 0 always shows the header; later rows hide it when their day matches the
        // previous row's, so three rows on the same day share one header above the first.
        if (position != 0) {
            Chat backChat = filteredList.get(position - 1);
            String newCreate = Utils.dateFormat(chat.createdAt, "yyyy-MM-dd");
            String prevCreate = Utils.dateFormat(backChat.createdAt, "yyyy-MM-dd");
            if (newCreate.equals(prevCreate)) dateVisible = false;
        }

        chatHolder.initDateLayout(dateVisible, chat);

    }

    public void clear() {
        // getItemCount treats a null filteredList as empty.
        setItems(null);
    }

    void remove(Chat object) {
        // Removes the first row with a matching id at the same index from both lists. Rows from
        // that index on are rebound because each row's date header depends on the row before it.
        for (int i = 0 ; i < filteredList.size() ; i++) {
            Chat obj = filteredList.get(i);
            if (object.id == obj.id) {
                itemList.remove(i);
                filteredList.remove(i);
                notifyItemRemoved(i);
                notifyItemRangeChanged(i, filteredList.size());
                break;
            }
        }
    }
}
