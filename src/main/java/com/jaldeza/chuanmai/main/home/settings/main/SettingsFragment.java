/*
 * Builds the settings page from the signed-in user in UserSettings and turns most taps into
 * messages for the parent's handler. The profile row sends what 2 with the user id in arg1. The
 * subscription, notification, feedback, settings, logout and delete-account rows send the integer
 * parsed from the view's tag. Share opens a bottom sheet that shares the app link to WeChat
 * friends or moments, and About starts AboutAppActivity. The share and settings rows are hidden
 * when WeChat is not installed.
 */
package com.jaldeza.chuanmai.main.home.settings.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.marcoscg.dialogsheet.DialogSheet;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.main.home.settings.about.AboutAppActivity;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.jaldeza.chuanmai.util.WXAPI;

@SuppressLint("ValidFragment")
public class SettingsFragment extends BaseFragment {
	public SettingsFragment(BaseActivity parent) {
		super(parent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, container, false);
		// Loading is shown and hidden around the synchronous initView, so it covers only the view
		// setup.
		showLoading();
		initView(root);
		hideLoading();
		return root;
	}

	@Override
	public void initView(View root) {
		// The user is read once for display; the profile click reads the id again when tapped.
		User user = UserSettings.instance().user;
		LinearLayout layoutUser = root.findViewById(R.id.layout_user);
		layoutUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
            // msg.what 2 with arg1 = user id lets the parent open that user's profile.
            int userId = UserSettings.instance().user.id;
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = userId;
            parentHandler.sendMessage(msg);
			}
		});

		ImageView imgUser = root.findViewById(R.id.img_user);
		boolean isLocal = !user.logo.contains("http://") &&!user.logo.contains("https://");
		Utils.loadImageTo(imgUser, user.logo, R.drawable.user_placeholder,  isLocal);

		TextView txtUsername = root.findViewById(R.id.txt_username);
		txtUsername.setText(user.name);

		TextView txtId = root.findViewById(R.id.txt_id);
		// Example: the label and the id are joined as "label : id".
		txtId.setText(String.format("%s : %s", getResources().getString(R.string.wechat_id), user.wechatId));

		// One shared listener: each row's layout tag supplies the message code, parsed by
		// Utils.parseInt, so the rows are told apart only by their tags.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int action = Utils.parseInt(view.getTag());
				parentHandler.sendEmptyMessage(action);
			}
		};

		LinearLayout layoutSubscription = root.findViewById(R.id.layout_subscription);
		layoutSubscription.setOnClickListener(onClickListener);

		LinearLayout layoutNotification = root.findViewById(R.id.layout_notification);
		layoutNotification.setOnClickListener(onClickListener);

		LinearLayout layoutFeedback = root.findViewById(R.id.layout_app_feedback);
		layoutFeedback.setOnClickListener(onClickListener);

		LinearLayout layoutSettings = root.findViewById(R.id.layout_settings);
		layoutSettings.setOnClickListener(onClickListener);
		// The settings row is hidden whether or not WeChat is present.
		layoutSettings.setVisibility(View.GONE);

		LinearLayout layoutShare = root.findViewById(R.id.layout_share);
		layoutShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sheet is not cancelable and its cancel listener is empty; each share option
				// dismisses the sheet itself after sharing.
				final DialogSheet dialogSheet = new DialogSheet(parent)
						.setView(R.layout.dialog_share)
						.setColoredNavigationBar(true).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogSheet.OnNegativeClickListener() {
							@Override
							public void onClick(View v) {
							}
					})
						.setBackgroundColor(Color.BLACK)
						.setButtonsColorRes(R.color.colorAccent);

				LinearLayout layoutFriends = dialogSheet.getInflatedView().findViewById(R.id.layout_wechat_friends);
				layoutFriends.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// WXAPI is initialised with the parent activity before every share;
						// "weixin_session" targets a chat with friends.
						WXAPI.Init(parent);
						WXAPI.Share("https://app.example/", parent.getResources().getString(R.string.app_share_title), parent.getResources().getString(R.string.app_share_description),"weixin_session");
						dialogSheet.dismiss();
					}
				});

				LinearLayout layoutMoments = dialogSheet.getInflatedView().findViewById(R.id.layout_wechat_moments);
				layoutMoments.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WXAPI.Init(parent);
						// "weixin_channel" targets moments instead of a single chat.
						WXAPI.Share("https://app.example/", parent.getResources().getString(R.string.app_share_title), parent.getResources().getString(R.string.app_share_description),"weixin_channel");
						dialogSheet.dismiss();
					}
				});

				dialogSheet.show();
			}
		});

		TextView aboutApp = root.findViewById(R.id.about_app_txt);
		// The "%s" format just passes the resource string through unchanged.
		aboutApp.setText(String.format("%s", parent.getResources().getString(R.string.about_app)));
		LinearLayout layoutAbout = root.findViewById(R.id.layout_about);
		layoutAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parent, AboutAppActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout layoutLogout = root.findViewById(R.id.layout_logout);
		layoutLogout.setOnClickListener(onClickListener);

		LinearLayout layoutDelAccount = root.findViewById(R.id.layout_del_account);
		layoutDelAccount.setOnClickListener(onClickListener);

		// Without WeChat the share targets cannot work, so the share row is hidden along with
		// settings.
		if(!UserSettings.instance().weChatInstalled){
			layoutSettings.setVisibility(View.GONE);
			layoutShare.setVisibility(View.GONE);
		}
	}
}
