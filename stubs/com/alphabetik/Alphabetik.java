// Stand-in for the Alphabetik library: a vertical index of letters that reports which one was tapped.
package com.alphabetik;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alphabetik extends LinearLayout {

    public interface SectionIndexClickListener {
        void onItemClick(View view, int position, String character);
    }

    private SectionIndexClickListener listener;

    public Alphabetik(Context context) {
        this(context, null);
    }

    public Alphabetik(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows one letter per row, sharing the view's height; a tap reports the letter's position
     * in this array.
     */
    public void setAlphabet(final String[] alphabet) {
        removeAllViews();
        for (int i = 0; i < alphabet.length; i++) {
            final int position = i;
            TextView txtLetter = new TextView(getContext());
            txtLetter.setText(alphabet[i]);
            txtLetter.setGravity(Gravity.CENTER);
            txtLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txtLetter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position, alphabet[position]);
                    }
                }
            });
            addView(txtLetter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void onSectionIndexClickListener(SectionIndexClickListener listener) {
        this.listener = listener;
    }
}
