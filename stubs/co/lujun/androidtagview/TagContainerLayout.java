// Stand-in for the tag view library's TagContainerLayout: a wrapping row of removable tag chips.
package co.lujun.androidtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends FlexboxLayout {

    private int tagMaxLength = 23;
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    /**
     * Longer texts are shown cut; getTags still returns the full texts.
     */
    public void setTagMaxLength(int maxLength) {
        tagMaxLength = maxLength;
        for (int i = 0; i < getChildCount(); i++) {
            ((TagView) getChildAt(i)).showText(tagMaxLength);
        }
    }

    public void addTag(String text) {
        final TagView tagView = new TagView(getContext(), text);
        tagView.showText(tagMaxLength);

        // Positions are read at click time, so they follow removals.
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTagClick(indexOfChild(tagView), tagView.text);
                }
            }
        });
        tagView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onTagLongClick(indexOfChild(tagView), tagView.text);
                }
                return true;
            }
        });
        // Every chip's cross is shown and reported to onTagCrossClick here, whereas the library
        // draws the cross only when tag cross is enabled, which is off by default.
        tagView.txtCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTagCrossClick(indexOfChild(tagView));
                }
            }
        });

        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        addView(tagView, params);
    }

    public void removeTag(int position) {
        removeViewAt(position);
    }

    public List<String> getTags() {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            tags.add(((TagView) getChildAt(i)).text);
        }
        return tags;
    }
}
