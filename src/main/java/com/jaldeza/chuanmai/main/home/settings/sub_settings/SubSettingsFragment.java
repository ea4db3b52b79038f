/*
 * Lets the user pick English or Chinese as the app language, kept under the "LANGUAGE" preference
 * key. When the view is built, the stored value decides which row shows the check mark. Tapping a
 * row saves "en" or "zh", shows an alert that the change takes effect after a restart, and moves
 * the check mark to that row. The screen itself is not reloaded.
 */
package com.jaldeza.chuanmai.main.home.settings.sub_settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.util.Utils;

@SuppressLint("ValidFragment")
public class SubSettingsFragment extends BaseFragment {

    public SubSettingsFragment(BaseActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_global_settings, container, false);

        initView(view);

        return view;
    }

    @Override
    public void initView(View view) {
        initLanguage(view);
    }

    private void initLanguage(final View view) {
        final LinearLayout layoutEnglish = view.findViewById(R.id.layout_english);
        final LinearLayout layoutChinese = view.findViewById(R.id.layout_chinese);
        final ImageView imgEnglish = view.findViewById(R.id.img_check_english);
        final ImageView imgChinese = view.findViewById(R.id.img_check_china);

        // Only "zh" is tested, so any other stored value leaves English checked.
        if (Utils.loadFromPref(parent, "LANGUAGE").equals("zh")) {
            imgChinese.setImageResource(R.drawable.ic_check_light);
            // Resource id 0 clears the image, so just one of the two rows shows a check at a time.
            imgEnglish.setImageResource(0);
        } else {
            imgEnglish.setImageResource(R.drawable.ic_check_light);
            imgChinese.setImageResource(0);
        }

        layoutEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is used for saving. The alert only informs the user;
                // nothing here restarts or re-localizes the activity.
                Utils.saveToPref(parent.getApplicationContext(), "LANGUAGE", "en");
                Utils.showAlert(parent, R.string.affect_language_on_restart);
                imgEnglish.setImageResource(R.drawable.ic_check_light);
                imgChinese.setImageResource(0);
            }
        });

        layoutChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.saveToPref(parent.getApplicationContext(), "LANGUAGE", "zh");
                Utils.showAlert(parent, R.string.affect_language_on_restart);
                imgChinese.setImageResource(R.drawable.ic_check_light);
                imgEnglish.setImageResource(0);
            }
        });
    }
}
