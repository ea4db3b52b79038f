/*
 * Binds one chat-list row to a ChatUser, showing either an empty placeholder or the main layout
 * with avatar, partner name, time, last-message preview and unread badge. initWith and initAsEmpty
 * each set both layouts' visibility in opposite directions, so a recycled row shows only the state
 * it was last bound to.
 */
package com.jaldeza.chuanmai.main.home.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.common.ChatType;
import com.jaldeza.chuanmai.model.ChatUser;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

class ChatUserHolder extends BaseHolder<ChatUser> {
    ImageView imgMenu;

    private TextView txtUser;
    private TextView txtTime;
    private CircleImageView imgLogo;
    private TextView txtContent;
    private TextView txtUnread;
    private LinearLayout layoutEmpty;
    private LinearLayout layoutMain;

    private Context context;

    /**
     * The context is kept only to read a localized string for image previews. All child views are
     * looked up once here rather than on every bind.
     */
    ChatUserHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        layoutEmpty = itemView.findViewById(R.id.layout_empty);
        layoutMain = itemView.findViewById(R.id.layout_main);
        imgLogo = itemView.findViewById(R.id.img_logo);
        txtUser = itemView.findViewById(R.id.txt_user);
        txtContent = itemView.findViewById(R.id.txt_content);
        txtTime = itemView.findViewById(R.id.txt_time);
        txtUnread = itemView.findViewById(R.id.txt_unread);
        imgMenu = itemView.findViewById(R.id.img_menu);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void initWith(ChatUser chatUser) {
        super.initWith(chatUser);

        layoutEmpty.setVisibility(View.GONE);
        layoutMain.setVisibility(View.VISIBLE);

        boolean remoteUrl = chatUser.logo.contains("http://")
                || chatUser.logo.contains("https://");

        Utils.loadImageTo(imgLogo, chatUser.logo, R.drawable.user_placeholder, !remoteUrl);
        txtUser.setText(chatUser.name);
        txtTime.setText(Utils.dateFormat(chatUser.chatCreated, "yyyy/MM/dd HH:mm"));

        // Display sender's name and content
        User me = UserSettings.instance().currentUser();

        // When the last message's senderId matches the current user's id, the prefix uses the
        // current user's name. Otherwise it uses the chat partner's name, for example "Alice: ".
        String sender = chatUser.senderId == me.id ? me.name + ": " : chatUser.name + ": ";
        String info = "";
        // Only TEXT, IMAGE and EMOJI produce a preview, and IMAGE shows the localized image_sent
        // text instead of chatText. Any other type leaves info empty, which hides the preview
        // below.
        if (chatUser.chatType == ChatType.TEXT) info = chatUser.chatText;
        else if (chatUser.chatType == ChatType.IMAGE) {
            info = context.getResources().getString(R.string.image_sent);
        } else if (chatUser.chatType == ChatType.EMOJI) info = chatUser.chatText;

        // An empty preview uses INVISIBLE rather than GONE, so the row keeps the preview's space.
        if (!info.equals("")) {
            String content = String.format("%s%s", sender, info);
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(content);
        } else txtContent.setVisibility(View.INVISIBLE);

        // Display unread message count
        txtUnread.setText("" + chatUser.unread);
        // The count is always written, but the badge shows only for a positive value. For example,
        // 0 hides it with GONE and 3 shows "3".
        if (chatUser.unread > 0) txtUnread.setVisibility(View.VISIBLE);
        else txtUnread.setVisibility(View.GONE);
    }

    /**
     * Fields from any earlier binding stay set but are hidden behind the placeholder.
     */
    void initAsEmpty() {
        layoutMain.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
