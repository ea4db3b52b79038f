/*
 * Feeds a RecyclerView in which position 0 is a header row and each later position is one Feedback
 * from filteredList. The header is bound to the user, feedback and info fields, which the owning
 * fragment sets directly before it calls setItems. After a rating is saved or deleted,
 * updateFeedback and removeFeedback patch the list in place. Both holder types get the same parent
 * Handler, so their clicks reach the fragment.
 */
package com.jaldeza.chuanmai.main.home.settings.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Feedback;
import com.jaldeza.chuanmai.model.User;

import java.util.ArrayList;
import java.util.Map;

public class FeedbackAdapter extends BaseAdapter<Feedback> {
    User user;
    Feedback feedback;
    Map<String, Object> info;

    Context context;

    FeedbackAdapter(Handler parentHandler) {
        super(parentHandler);
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row, so a null or empty list still shows one row; with 3 items
        // the count is 4.
        int count = filteredList != null ? filteredList.size() : 0;
        return count + 1;
    }

    @Override
    public void setItems(ArrayList<Feedback> items) {
        super.setItems(items);

        if (filteredList == null) {
            filteredList = new ArrayList<>();
        } else {
            filteredList.clear();
        }

        filteredList.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type equals the position (see getItemViewType), so only position 0 inflates the
        // header. Every other position has its own type, so a pooled row is reused only at the
        // position it was made for.
        if (i == 0) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_feedback, viewGroup, false);
            return new UserInfoHolder(layout, parentHandler);
        } else {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_feedback, viewGroup, false);
            return new FeedbackHolder(layout, parentHandler);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        if (i == 0) {
            UserInfoHolder holder = (UserInfoHolder) viewHolder;
            holder.initWith(user, feedback, info);
        } else {
            FeedbackHolder holder = (FeedbackHolder) viewHolder;
            // Shifted by one because position 0 is the header; position 1 shows filteredList item
            // 0.
            holder.initWith(filteredList.get(i - 1));
        }
    }

    void updateFeedback(Feedback feedback) {
        for (int i = 0; i < filteredList.size(); i++) {
            Feedback f = filteredList.get(i);
            // Matches by id. An existing entry keeps its object and takes only the new score and
            // note. With no match, the feedback is inserted at the top of the list.
            if (f.id == feedback.id) {
                f.feedback = feedback.feedback;
                f.feedbackNote = feedback.feedbackNote;
                filteredList.set(i, f);
                notifyDataSetChanged();
                return;
            }
        }

        filteredList.add(0, feedback);
        notifyDataSetChanged();
    }

    void removeFeedback(Feedback feedback) {
        if (filteredList.size() > 0) {
            for (int i = 0; i < filteredList.size(); i++) {
                // Removes only the first entry whose id matches; if none matches, nothing changes
                // and no refresh is sent.
                if (filteredList.get(i).id == feedback.id) {
                    filteredList.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the item id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
