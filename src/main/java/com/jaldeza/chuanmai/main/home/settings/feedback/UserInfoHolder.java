/*
 * Header row of the feedback list. It shows the rated user's logo, average score and rater count.
 * When that user is not the signed-in user, it also shows a form for the viewer's own rating and
 * note. It does no network work itself. The update button posts message 1 with the current rate
 * and note, and the delete icon posts message 2, both to the parent Handler that the fragment
 * handles.
 */
package com.jaldeza.chuanmai.main.home.settings.feedback;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
class UserInfoHolder extends RecyclerView.ViewHolder {
    private LinearLayout layoutHeader;
    private LinearLayout layoutFeedback;
    private ImageView imgLogo;
    private TextView txtTotalRate;
    private TextView txtTotalUsers;
    private RatingBar ratingTotal;
    private RatingBar ratingPersonal;
    private EditText editNote;

    /**
     * The last value the personal rating bar reported, starting at 0; it is what the update button
     * sends.
     */
    private float rate;
    private Handler parentHandler;

    UserInfoHolder(View itemView, Handler parentHandler) {
        super(itemView);

        this.parentHandler = parentHandler;
        layoutHeader = itemView.findViewById(R.id.layout_header);
        layoutFeedback = itemView.findViewById(R.id.layout_feedback);
        imgLogo = itemView.findViewById(R.id.img_logo);
        txtTotalRate = itemView.findViewById(R.id.txt_total_rating);
        txtTotalUsers = itemView.findViewById(R.id.txt_total_rating_user);
        ratingTotal = itemView.findViewById(R.id.rating_total);
        ratingPersonal = itemView.findViewById(R.id.rating_personal);
        editNote = itemView.findViewById(R.id.edit_note);

        ImageView imgDelete = itemView.findViewById(R.id.img_delete);
        Button btnUpdate = itemView.findViewById(R.id.btn_update);

        ratingPersonal.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so every change the bar reports is kept, not just user
                // touches.
                rate = rating;
            }
        });

        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentHandler.sendEmptyMessage(2);
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                msg.what = 1;

                Map<String, Object> map = new HashMap<>();
                // Stored boxed as a Float; updateRating casts it back with (Float).
                map.put("rate", rate);
                map.put("note", editNote.getText().toString());
                msg.obj = map;
                parentHandler.sendMessage(msg);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    void initWith(User user, Feedback feedback, Map<String, Object> detail) {
        // With no user loaded yet, the whole header is hidden and nothing else is bound.
        if (user == null) {
            layoutHeader.setVisibility(View.GONE);
            return;
        }

        // The rating form is hidden when the shown user is the signed-in user, so users only get
        // the form on other users' pages.
        if (user.id == UserSettings.instance().user.id) {
            layoutFeedback.setVisibility(View.GONE);
        } else {
            layoutFeedback.setVisibility(View.VISIBLE);
        }

        layoutHeader.setVisibility(View.VISIBLE);
        boolean remoteUrl = (user.logo.contains("http://") || user.logo.contains("https://"));
        Utils.loadImageTo(imgLogo, user.logo, R.drawable.user_placeholder, !remoteUrl);

        // detail must hold total_rates and sum. The average is sum divided by count; for example,
        // a sum of 13 over 3 rates shows 4.3.
        int totalCount = Utils.parseInt(detail.get("total_rates"));
        double totalScore = Utils.parseDouble(detail.get("sum"));
        // A zero count shows 0.0 and 0 as fixed text instead of dividing.
        if (totalCount == 0) {
            txtTotalRate.setText("0.0");
            txtTotalUsers.setText("0");
        } else {
            txtTotalRate.setText(String.format("%.01f", totalScore / (double)totalCount));
            txtTotalUsers.setText(String.format("%d", totalCount));
        }

        ratingPersonal.setRating((float)feedback.feedback);
        // A null note leaves the field empty, since TextView treats null text as empty.
        editNote.setText(feedback.feedbackNote);
        // This division runs even when the count is zero: 0.0/0.0 gives NaN, and a positive sum
        // over zero gives Infinity, cast to float for the bar.
        ratingTotal.setRating((float)(totalScore / (double)totalCount));
    }
}
