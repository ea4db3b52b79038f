/*
 * Binds one Feedback to a list row. The row shows the rater's logo and name, the score as text
 * with one decimal and as stars, the date, and the note when there is one. Tapping the logo sends
 * message -2 to the parent Handler.
 */
package com.jaldeza.chuanmai.main.home.settings.feedback;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseHolder;
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class FeedbackHolder extends BaseHolder<Feedback> {

    private CircleImageView imgLogo;
    private TextView txtName;
    private TextView txtRate;
    private TextView txtRateDate;
    private TextView txtNote;
    private RatingBar ratingFeedback;

    private Handler parentHandler;

    FeedbackHolder(View itemView, Handler parentHandler) {
        super(itemView);

        this.parentHandler = parentHandler;
        imgLogo = itemView.findViewById(R.id.img_logo);
        txtName = itemView.findViewById(R.id.txt_name);
        txtRate = itemView.findViewById(R.id.txt_total_rating);
        txtRateDate = itemView.findViewById(R.id.txt_rate_date);
        txtNote = itemView.findViewById(R.id.txt_note);
        ratingFeedback = itemView.findViewById(R.id.rating_total);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void initWith(final Feedback item) {
        super.initWith(item);

        // The user is optional; logo, name and the logo click are set only when it is present.
        if (item.user != null) {
            boolean remoteUrl = (item.user.logo.contains("http://") || item.user.logo.contains("https://"));
            Utils.loadImageTo(imgLogo, item.user.logo, R.drawable.user_placeholder, !remoteUrl);

            imgLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (parentHandler != null) {
                        parentHandler.sendEmptyMessage(-2);
                    }
                }
            });

            txtName.setText(item.user.name);
        }

        // Prints one decimal with half-up rounding; 4.25 shows as 4.3. The separator follows the
        // device locale.
        txtRate.setText(String.format("%.01f", item.feedback));
        txtRateDate.setText(Utils.dateFormat(item.feedbackCreated, "yyyy/MM/dd"));
        // An empty note hides its view. The else branch makes it visible again, so the row also
        // displays correctly after being shown with an empty note.
        if (Utils.isEmpty(item.feedbackNote)) {
            txtNote.setVisibility(View.GONE);
        } else {
            txtNote.setVisibility(View.VISIBLE);
            txtNote.setText(item.feedbackNote);
        }

        ratingFeedback.setRating((float)item.feedback);
    }
}
