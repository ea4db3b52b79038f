/*
 * Binds the chat partner rows and routes taps to the parent handler. An empty list binds its
 * single placeholder row as the holder's empty state.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.ChatUser;

/**
 * Chat partner rows. A tap on a row or on its menu icon sends what 1 with the partner's id in
 * arg1, which opens the chat.
 */
public class ChatUserAdapter extends BaseAdapter<ChatUser> {

    private Context context;

    ChatUserAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_user, parent, false);
        return new ChatUserHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ChatUserHolder holder = (ChatUserHolder) viewHolder;
        // With an empty list, getItemCount still reports 1, so position 0 arrives here with
        // nothing to bind. The click listener is cleared because a recycled holder would otherwise
        // keep a previous partner's listener.
        if (filteredList == null || filteredList.size() == 0) {
            holder.initAsEmpty();
            holder.itemView.setOnClickListener(null);
            return;
        }

        final ChatUser chatUser = filteredList.get(position);
        holder.initWith(chatUser);

        // One listener is shared by the row and its menu icon, so both send the same what 1
        // message with the partner id captured at bind time.
        View.OnClickListener openListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = chatUser.id;
                parentHandler.sendMessage(msg);
            }
        };
        holder.itemView.setOnClickListener(openListener);
        holder.imgMenu.setOnClickListener(openListener);
    }
}
