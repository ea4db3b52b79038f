/*
 * Binds the header row of a profile list: the viewed user's avatar, identity, personal details,
 * average rating, a feedback box and three post tabs. The constructor finds the views and wires
 * the feedback and edit buttons. initWithProfile then fills them from the adapter's user and task
 * count on every bind, and switches controls between own-profile and other-profile modes by
 * comparing ids with the signed-in user. User actions are not handled here but sent as Message
 * codes to parentHandler, and the selected tab survives rebinds in currentTab.
 */
package com.jaldeza.chuanmai.main.home.settings.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.model.UserType;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileHolder extends BaseHolder<Task> {

    private Context context;
    private Handler parentHandler;
    private ProfileAdapter adapter;

    private ConstraintLayout layoutContent;
    private CircleImageView imgLogo;
    private ImageView imgEdit;
    ImageView imgReport;
    public TextView txtPosts;
    private TextView txtName, txtWechatId, txtBio, txtAge, txtType, txtGender, txtLocation, txtJob;
    private LinearLayout layoutDetail;
    private TextView txtSeparator;

    private LinearLayout layoutTabPost;
    private TextView txtTabPost, txtTabPostLine;
    private LinearLayout layoutTabExpired;
    private TextView txtTabExpired, txtTabExpiredLine;
    private LinearLayout layoutTabDeleted;
    private TextView txtTabDeleted, txtTabDeletedLine;
    private LinearLayout layoutFeedback;
    private EditText userFeedBack;
    private Button feedBackSaveBtn;
    RatingBar ratingTotal;

    private Button btnEditProfile;

    /**
     * Index of the selected tab, matching the tags 0, 1 and 2 set in initWithProfile; it is kept
     * across rebinds so a refreshed header reselects the same tab without notifying the handler.
     */
    private int currentTab;

    ImageView imgDetail;
    LinearLayout layoutTotalRating;
    private RatingBar ratingFeedback;
    private TextView txtTotalRating, txtRateUsers, txtRateUser;
    private TextView txtNotes, txtNoteCaption;

    /**
     * The click listeners read this field at click time, so after a swap the new handler receives
     * all later events.
     */
    public void setParentHandler(Handler parentHandler) {
        this.parentHandler = parentHandler;
    }

    ProfileHolder(Context context, View itemView, Handler parentHandler, ProfileAdapter adapter) {
        super(itemView);

        this.context = context;
        this.parentHandler = parentHandler;
        this.adapter = adapter;

        layoutContent = itemView.findViewById(R.id.content_layout);
        imgLogo = itemView.findViewById(R.id.img_logo);
        imgEdit = itemView.findViewById(R.id.img_edit);
        imgReport =  itemView.findViewById(R.id.img_report);
        txtPosts =  itemView.findViewById(R.id.txt_posts);
        txtName =  itemView.findViewById(R.id.txt_name);
        txtWechatId =  itemView.findViewById(R.id.txt_wechat_id);
        txtBio =  itemView.findViewById(R.id.txt_bio);
        txtAge = itemView.findViewById(R.id.txt_age);
        txtType = itemView.findViewById(R.id.txt_type);
        txtGender = itemView.findViewById(R.id.txt_gender);
        txtLocation = itemView.findViewById(R.id.txt_location);
        txtJob = itemView.findViewById(R.id.txt_job);
        layoutDetail = itemView.findViewById(R.id.layout_detail);
        txtSeparator = itemView.findViewById(R.id.txt_separator2);

        layoutTabPost = itemView.findViewById(R.id.layout_tab_post);
        txtTabPost = itemView.findViewById(R.id.txt_tab_post);
        txtTabPostLine = itemView.findViewById(R.id.txt_tab_post_line);
        layoutTabExpired = itemView.findViewById(R.id.layout_tab_expired);
        txtTabExpired = itemView.findViewById(R.id.txt_tab_expired);
        txtTabExpiredLine = itemView.findViewById(R.id.txt_tab_expired_line);
        layoutTabDeleted = itemView.findViewById(R.id.layout_tab_deleted);
        txtTabDeleted = itemView.findViewById(R.id.txt_tab_deleted);
        txtTabDeletedLine = itemView.findViewById(R.id.txt_tab_deleted_line);
        layoutFeedback = itemView.findViewById(R.id.layout_feedback);
        userFeedBack = itemView.findViewById(R.id.edit_feedback);
        feedBackSaveBtn = itemView.findViewById(R.id.btn_feedback_save);
        // Packs the typed text and the viewed user's id into a map and sends it with code 8.
        // adapter.user is read at click time, so the receiver is whoever is bound then. The box is
        // cleared right after sending, without waiting for any result.
        feedBackSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 8;
                Map<String, Object> data = new HashMap<>();
                data.put("feedback", userFeedBack.getText().toString());
                data.put("feedback_receiver", adapter.user.id);
                msg.obj = data;
                ProfileHolder.this.parentHandler.sendMessage(msg);
                userFeedBack.setText("");
            }
        });
        ratingTotal = itemView.findViewById(R.id.rating_total);

        btnEditProfile = itemView.findViewById(R.id.btn_edit);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitEditProfile();
            }
        });
        imgEdit = itemView.findViewById(R.id.img_edit);

        // The header stays hidden until initWithProfile binds a user with a non-zero id.
        layoutContent.setVisibility(View.GONE);

        currentTab = 0;
    }

    @SuppressLint("DefaultLocale")
    void initWithProfile() {

        // Passes null because this row's data comes from the adapter, not from a Task model.
        super.initWith(null);

        User user = adapter.user;
        // A missing user or id 0 ends the bind before any view is touched, so the row keeps
        // whatever visibility and content it already had.
        if (user == null || user.id == 0){
            return;
        }

        layoutContent.setVisibility(View.VISIBLE);
        imgLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.user_placeholder));
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parentHandler != null) {
                    parentHandler.sendEmptyMessage(-2);
                }
            }
        });

        User self = UserSettings.instance().currentUser();

        String url = user.logo;
        boolean isWeb = url.contains("http://") || url.contains("https://");
        Utils.loadImageTo(imgLogo, user.logo, R.drawable.user_placeholder, !isWeb);

        // The post count is the adapter's tasks value formatted by Utils.numberFormat, followed by
        // the localized task label.
        txtPosts.setText(String.format("%s %s", Utils.numberFormat(adapter.tasks),
                context.getResources().getString(R.string.task)));
        txtName.setText(user.name);
        txtWechatId.setText(String.format("%s : %s", context.getResources().getString(R.string.wechat_id), user.wechatId));

        String bio = user.bio;
        // An empty bio is replaced by the add-a-bio prompt in light grey, while a real bio is
        // drawn in dark grey.
        if (Utils.isEmpty(bio)) {
            bio = context.getResources().getString(R.string.add_a_bio);
            txtBio.setTextColor(0xFFBBBBBB);
        } else {
            txtBio.setTextColor(0xFF222222);
        }
        txtBio.setText(bio);

        // Counts hidden entries among bio, age and location only; job and gender are not counted.
        // When all three are hidden, the detail block and its separator are hidden too. For
        // example, another user's profile hides the bio (1), age 0 adds one (2) and no location
        // adds one (3), so the count reaches 3.
        int emptyCount = 0;
        // The bio, or its prompt, is shown only on the signed-in user's own profile.
        if (user.id == self.id) {
            txtBio.setVisibility(View.VISIBLE);
        } else {
            txtBio.setVisibility(View.GONE);
            emptyCount++;
        }

        int age = Utils.ageInYears(user.birthday);
        txtAge.setText(String.format("%d %s", age, context.getResources().getString(R.string.years_old)));
        // The age text is always set but shown only for 1 to 100 years, so a result of 0 or less,
        // or above 100, hides it.
        if (age > 0 && age <= 100) {
            txtAge.setVisibility(View.VISIBLE);
        } else {
            txtAge.setVisibility(View.GONE);
            emptyCount ++;
        }

        if (!Utils.isEmpty(user.job)) {
            txtJob.setVisibility(View.VISIBLE);
            txtJob.setText(user.job);
        } else {
            txtJob.setVisibility(View.GONE);
        }

        // Gender 0 hides the label; 1 reads male, and any other non-zero value reads female.
        if (user.gender == 0) {
            txtGender.setVisibility(View.GONE);
        } else {
            txtGender.setVisibility(View.VISIBLE);
        }
        if (user.gender == 1) {
            txtGender.setText(R.string.male);
        } else {
            txtGender.setText(R.string.female);
        }
        if (user.userType == UserType.INDIVIDUAL) {
            txtType.setText(R.string.individual);
        } else {
            txtType.setText(R.string.company);
        }

        String location;
        // Picks the English location when the LANGUAGE preference is exactly en, and the Chinese
        // one otherwise.
        if (Utils.loadFromPref(context, "LANGUAGE").equals("en")) {
            location = user.enLocation;
        } else {
            location = user.zhLocation;
        }
        txtLocation.setText(location);

        if (Utils.isEmpty(location)) {
            txtLocation.setVisibility(View.GONE);
            emptyCount++;
        } else {
            txtLocation.setVisibility(View.VISIBLE);
        }

        if (emptyCount == 3) {
            txtSeparator.setVisibility(View.GONE);
            layoutDetail.setVisibility(View.GONE);
        } else {
            txtSeparator.setVisibility(View.VISIBLE);
            layoutDetail.setVisibility(View.VISIBLE);
        }

        // These tags carry tab indexes that the shared click listener casts back to int. They must
        // match the caption order in setTabSelected.
        layoutTabPost.setTag(0);
        layoutTabExpired.setTag(1);
        layoutTabDeleted.setTag(2);
        View.OnClickListener onTabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab = (int)view.getTag();
                setTabSelected(currentTab, true);
            }
        };

        layoutTabPost.setOnClickListener(onTabClick);
        layoutTabExpired.setOnClickListener(onTabClick);
        layoutTabDeleted.setOnClickListener(onTabClick);

        layoutTabPost.setVisibility(View.VISIBLE);
        // The guard avoids dividing by zero; with no raters the rating bar keeps its previous
        // value.
        if (adapter.totalUsers > 0) {
            double rate = adapter.totalFeedback / adapter.totalUsers;
            ratingTotal.setRating((float) rate);
        }

        // On another user's profile, editing is hidden and the feedback box is shown. The expired
        // and deleted tabs become INVISIBLE, so the post tab keeps its place. The report icon is
        // hidden in both branches.
        if (user.id != self.id) {
            btnEditProfile.setVisibility(View.GONE);
            imgEdit.setVisibility(View.GONE);
            imgReport.setVisibility(View.GONE);
            layoutTabDeleted.setVisibility(View.INVISIBLE);
            layoutTabExpired.setVisibility(View.INVISIBLE);
            layoutFeedback.setVisibility(View.VISIBLE);
            txtTabPost.setText(R.string.post);
        } else {
            btnEditProfile.setVisibility(View.VISIBLE);
            imgEdit.setVisibility(View.VISIBLE);
            imgReport.setVisibility(View.GONE);
            layoutTabDeleted.setVisibility(View.VISIBLE);
            layoutTabExpired.setVisibility(View.VISIBLE);
            layoutFeedback.setVisibility(View.GONE);
            txtTabPost.setText(R.string.current);
            txtTabExpired.setText(R.string.expired);
        }

        // Redraws the underline for the remembered tab without sending a message, so a rebind does
        // not trigger the handler.
        setTabSelected(currentTab, false);
    }

    /**
     * Only the underline views change colour; the caption text is left alone. informListener
     * decides whether the parent handler hears about the change.
     */
    private void setTabSelected(int index, boolean informListener) {

        // The first three entries are captions and the last three are their underlines, so the
        // underline for tab i sits at i + tabCount. With tabCount 3, tab 1 uses index 4.
        final List<TextView> tabCaptions = new ArrayList<>();
        tabCaptions.add(txtTabPost);
        tabCaptions.add(txtTabExpired);
        tabCaptions.add(txtTabDeleted);
        tabCaptions.add(txtTabPostLine);
        tabCaptions.add(txtTabExpiredLine);
        tabCaptions.add(txtTabDeletedLine);

        int tabCount = tabCaptions.size() / 2;
        for (int i = 0; i < tabCount; i ++) {
            TextView line = tabCaptions.get(i + tabCount);
            if (i == index) {
                line.setBackgroundColor(context.getResources().getColor(R.color.color_tab_selected));
            } else {
                line.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }

        if (informListener) {
            emitTabSelected(index);
        }
    }

    private void emitEditProfile() {
        if (parentHandler != null) {
            parentHandler.sendEmptyMessage(-4);
        }
    }

    /**
     * Sends code 1 with the tab index in arg1, shifted by 2 when the viewed profile is not the
     * signed-in user's. For example, tab 0 on someone else's profile sends 2. Nothing is sent when
     * there is no handler.
     */
    private void emitTabSelected(int index) {
        if (parentHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            User user = UserSettings.instance().user;
            if (adapter.user != null && user.id == adapter.user.id) {
                msg.arg1 = index;
            } else {
                msg.arg1 = index + 2;
            }
            parentHandler.sendMessage(msg);
        }
    }
}
