/*
 * Lists tags in a RecyclerView and provides a fast-scroll index of 27 labels, "#" and "A" to "Z".
 * filterItems copies every loaded tag into the filtered list and refreshes the view. getSections
 * finds, for each label, the first row whose section does not sort before it, and stores those
 * rows for getPositionForSection. Tapping a row sends code 1 with its Tag to the parent handler.
 */
package com.jaldeza.chuanmai.main.home.tags.all_tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseAdapter;
import com.jaldeza.chuanmai.model.Tag;

import java.util.ArrayList;

public class TagAdapter extends BaseAdapter<Tag> implements SectionIndexer {

    private Context context;
    /**
     * Holds one row per label, at the same index as in the getSections array. It stays null until
     * getSections runs.
     */
    private ArrayList<Integer> mSectionPositions;

    TagAdapter(Context context, Handler parentHandler) {
        super(parentHandler);
        this.context = context;
    }

    /**
     * Builds the 27 labels "#", "A" through "Z". This method also fills mSectionPositions with
     * each label's first row, so it must run before getPositionForSection.
     */
    @Override
    public Object[] getSections() {
        ArrayList<String> sections = new ArrayList<>();
        sections.add("#");
        for (int i = 0; i < 26; i++) {
            sections.add(String.format("%c", (char) ('A' + i)));
        }

        ArrayList<String> ret = new ArrayList<>(27);
        mSectionPositions = new ArrayList<>(27);
        for (int i = 0, size = sections.size(); i < size; i++) {
            // The labels are all distinct, so every one of the 27 gets a position.
            if (!ret.contains(sections.get(i))) {
                ret.add(sections.get(i));
                // The first loaded tag of this section or a later one ("#" sorts before "A"),
                // kept within the list.
                int position = 0;
                // The linear scan assumes rows are sorted by section. For sections A, A, C: "#"
                // gives 0, "B" scans to 2, and "C" and later labels also give 2, the last index.
                // An empty list gives 0 for every label.
                while (position < filteredList.size() - 1 && filteredList.get(position).section.compareTo(sections.get(i)) < 0) {
                    position++;
                }
                mSectionPositions.add(position);
            }
        }

        return ret.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int i) {
        // The row of the section's first tag, as found by getSections.
        return mSectionPositions.get(i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
        return new TagHolder(context, layout);
    }

    /**
     * The existing list object is cleared and refilled rather than replaced. A null itemList
     * leaves it empty.
     */
    void filterItems() {
        if (filteredList != null) {
            filteredList.clear();
        } else {
            filteredList = new ArrayList<>();
        }

        if (itemList == null) {
            notifyDataSetChanged();
            return;
        }

        filteredList.addAll(itemList);

        Log.d("AAA Notify----", String.format("%d", System.currentTimeMillis()));

        notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        TagHolder tagHolder = (TagHolder) holder;

        if (filteredList == null || filteredList.size() == 0) {
            tagHolder.initAsEmpty();
        } else {
            final Tag tag = filteredList.get(position);

            // Each bind creates a new listener that captures the tag at this position, replacing
            // the one from any earlier bind of this row.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message msg = new Message();
                    // Code 1 carries the tapped Tag as msg.obj.
                    msg.what = 1;
                    msg.obj = tag;
                    parentHandler.sendMessage(msg);
                }
            };

            tagHolder.itemView.setOnClickListener(onClickListener);
        }
    }

    @Override
    public int getSectionForPosition(int i) {
        // Every position reports section 0, the "#" label.
        return 0;
    }

}
