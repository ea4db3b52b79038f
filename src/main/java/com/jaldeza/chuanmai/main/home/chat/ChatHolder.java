/*
 * Binds one chat message row. initWith picks a side by comparing the sender with the signed-in
 * user, then shows either text or a thumbnail on that side. initDateLayout sets the date header
 * separately, and its visibility is decided by the caller.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.common.ChatType;
import com.jaldeza.chuanmai.model.Chat;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

/**
 * One chat message: the partner's on the left, the signed-in user's on the right, under a date
 * header. An image message shows its thumbnail (message) in place of the text.
 */
class ChatHolder extends BaseHolder<Chat> {
    ImageView imgContentLeft;
    ImageView imgContentRight;
    ImageView imgDeleteLeft;
    ImageView imgDeleteRight;

    private TextView txtDate;
    private LinearLayout layoutLeft;
    private LinearLayout layoutRight;
    private TextView txtLeft;
    private TextView txtRight;

    ChatHolder(View itemView) {
        super(itemView);

        txtDate = itemView.findViewById(R.id.txt_date);
        layoutLeft = itemView.findViewById(R.id.layout_left);
        layoutRight = itemView.findViewById(R.id.layout_right);
        txtLeft = itemView.findViewById(R.id.txt_left);
        txtRight = itemView.findViewById(R.id.txt_right);
        imgContentLeft = itemView.findViewById(R.id.img_content_left);
        imgContentRight = itemView.findViewById(R.id.img_content_right);
        imgDeleteLeft = itemView.findViewById(R.id.img_delete_left);
        imgDeleteRight = itemView.findViewById(R.id.img_delete_right);
    }

    @Override
    public void initWith(Chat chat) {
        super.initWith(chat);

        // A message from the signed-in user uses the right layout, and any other sender uses the
        // left. Exactly one of the two layouts is visible after each bind.
        boolean mine = chat.senderId == UserSettings.instance().user.id;
        layoutLeft.setVisibility(mine ? View.GONE : View.VISIBLE);
        layoutRight.setVisibility(mine ? View.VISIBLE : View.GONE);

        TextView txtContent = mine ? txtRight : txtLeft;
        ImageView imgContent = mine ? imgContentRight : imgContentLeft;
        // Both the text and the image view of the chosen side are set on every bind. A reused
        // holder would otherwise keep the visibility left by the previous message. An image
        // message passes the thumbnail path held in message to the image loader.
        if (chat.chatType == ChatType.IMAGE) {
            txtContent.setVisibility(View.GONE);
            imgContent.setVisibility(View.VISIBLE);
            Utils.loadImageTo(imgContent, chat.message, R.drawable.image_placeholder, true);
        } else {
            imgContent.setVisibility(View.GONE);
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(chat.message);
        }
    }

    /**
     * The header text is always formatted, for example "2024/03/05"-style yyyy/MM/dd. dateVisible
     * alone decides whether it shows.
     */
    void initDateLayout(boolean dateVisible, Chat chat) {
        txtDate.setText(Utils.dateFormat(chat.createdAt, "yyyy/MM/dd"));
        txtDate.setVisibility(dateVisible ? View.VISIBLE : View.GONE);
    }
}
