// Stand-in for the tag view library's TagView: one tag chip (its text and a cross) and the click listener type.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A chip here is a LinearLayout with a text view at child 0 and a cross view at child 1, whereas
 * the library's TagView is a single View that draws both itself.
 */
public class TagView extends LinearLayout {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    final String text;
    final TextView txtText;
    final TextView txtCross;

    TagView(Context context, String text) {
        super(context);
        this.text = text;

        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding((int) (10 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#EEEEEE"));
        background.setCornerRadius(12 * density);
        setBackground(background);

        txtText = new TextView(context);
        txtText.setTextColor(Color.DKGRAY);
        txtText.setSingleLine(true);
        addView(txtText);

        txtCross = new TextView(context);
        txtCross.setText("×");
        txtCross.setTextColor(Color.DKGRAY);
        txtCross.setPadding((int) (6 * density), 0, 0, 0);
        addView(txtCross);
    }

    /**
     * Shows the text, cut to maxLength characters (ending in "...") when longer.
     */
    void showText(int maxLength) {
        if (text.length() <= maxLength) {
            txtText.setText(text);
        } else {
            txtText.setText(text.substring(0, Math.max(0, maxLength - 3)) + "...");
        }
    }
}
