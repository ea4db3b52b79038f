/*
 * Edits the signed-in user's profile. initView seeds the form from the UserSettings user, and the
 * fragment then keeps the user's choices in its own fields (gender, birthday). The phone number
 * changes only through an SMS verification page, and the location through LocationActivity
 * (request 100), whose result is read back from UserSettings. doSaveProfile posts the form to
 * /user/update; on success it refreshes the stored user and steps back in MainActivity's history.
 */
package com.jaldeza.chuanmai.main.home.settings.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.smssdk.EventHandler;
import cn.smssdk.gui.RegisterPage;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.location.LocationActivity;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Lint's ValidFragment check is silenced because the fragment takes its parent activity in the
 * constructor, while the framework recreates fragments through the no-argument one.
 */
@SuppressLint("ValidFragment")
public class ProfileEditFragment extends BaseFragment implements SupportedDatePickerDialog.OnDateSetListener {

    private int userType = 0;

    private TextView txtTabIndividualLine;
    private TextView txtTabCompanyLine;

    private EditText editName;
    /**
     * A TextView rather than an EditText: the number changes only through verification in
     * changePhone.
     */
    private TextView editPhone;
    private EditText editBio;
    private EditText editJob;
    private LinearLayout layoutGender;
    /**
     * 0 when neither radio button is chosen, 1 for male, 2 for female.
     */
    private int gender;
    private LinearLayout layoutBirthday;
    private TextView txtBirthday;
    /**
     * Starts as the stored birthday, so saving without opening the picker sends the date the user
     * already had.
     */
    private Date birthday;
    private TextView txtLocation;

    public ProfileEditFragment(BaseActivity parent) {
        super(parent);
    }

    /**
     * The framework's constructor when it restores the screen; onCreate then takes the parent.
     */
    public ProfileEditFragment() {
        super(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both constructors end up here, so parent always comes from the host activity, which has
        // to be a BaseActivity for the cast.
        parent = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {

        User curUser = UserSettings.instance().user;

        editName = view.findViewById(R.id.edit_name);
        editName.setText(curUser.name);
        layoutBirthday = view.findViewById(R.id.layout_birthday);
        txtBirthday = view.findViewById(R.id.txt_birthday);
        // Shown as yyyy/MM/dd, the same pattern onDateSet writes and parses back.
        txtBirthday.setText(Utils.dateFormat(curUser.birthday, "yyyy/MM/dd"));
        txtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        birthday = curUser.birthday;
        editBio = view.findViewById(R.id.edit_bio);
        editBio.setText(curUser.bio);
        editJob = view.findViewById(R.id.edit_job);
        editJob.setText(curUser.job);
        editPhone = view.findViewById(R.id.edit_phone);
        editPhone.setText(curUser.phone);
        editPhone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePhone();
        }
    });
        txtLocation = view.findViewById(R.id.txt_location);
        // When the LANGUAGE preference is "en" the English location is shown; any other value
        // shows the Chinese one.
        String lang = Utils.loadFromPref(parent, "LANGUAGE");
        if (lang.equals("en")) {
            txtLocation.setText(curUser.enLocation);
        } else {
            txtLocation.setText(curUser.zhLocation);
        }
        txtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent, LocationActivity.class);
                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(intent, 100);
            }
        });

        layoutGender = view.findViewById(R.id.layout_gender);
        RadioGroup rdoGroup = view.findViewById(R.id.rdo_gender);
        // The listener is attached before the buttons are checked below, so the initial check also
        // sets gender.
        rdoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rdo_female) {
                    gender = 2;
                } else if (checkedId == R.id.rdo_male) {
                    gender = 1;
                } else {
                    gender = 0;
                }
            }
        });
        RadioButton rdoMale = view.findViewById(R.id.rdo_male);
        RadioButton rdoFemale = view.findViewById(R.id.rdo_female);
        if (curUser.gender == 1) {
            rdoMale.setChecked(true);
        } else if (curUser.gender == 2) {
            rdoFemale.setChecked(true);
        }
        // Set directly because no button is checked for values other than 1 or 2, so the listener
        // would not run for them.
        gender = curUser.gender;

        Button btnSave = view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveProfile();
            }
        });
    }

    private void changePhone() {
        RegisterPage registerPage = new RegisterPage();
        registerPage.setTempCode(null);
        registerPage.setRegisterCallback(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // -1 marks a completed verification
                if (result == -1) {
                    Log.d("login", "success");
                    // 处理成功的结果
                    HashMap<String, Object> phoneMap = (HashMap<String, Object>) data;
                    // The map's country and phone keys come from the verification page's result.
                    String country = (String) phoneMap.get("country");
                    String phone = (String) phoneMap.get("phone");
                    // The new number goes into the in-memory user and the PHONE_INFO preference at
                    // once, before any save; the field text is then sent with the next save.
                    UserSettings.instance().user.phone = phone;
                    Utils.saveToPref(parent, "PHONE_INFO", phone);
                    editPhone.setText(phone);
                }
            }
        });
        registerPage.show(parent);
    }

    private void tabSelected(int type) {
        if (type == 0) {
            txtTabIndividualLine.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            txtTabCompanyLine.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            layoutGender.setVisibility(View.VISIBLE);
            layoutBirthday.setVisibility(View.VISIBLE);
        } else {
            txtTabIndividualLine.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
            txtTabCompanyLine.setBackgroundColor(parent.getResources().getColor(R.color.color_tab_selected));
            layoutGender.setVisibility(View.GONE);
            layoutBirthday.setVisibility(View.GONE);
        }

        userType = type;
    }

    private void doSaveProfile() {
        // An empty nickname stops the save with a toast, and nothing is sent.
        if (Utils.isEmpty(editName.getText().toString())) {
            showToast(R.string.please_input_nickname);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("id", UserSettings.instance().currentUser().id);
        params.put("type", userType);
        params.put("name", editName.getText().toString());
        params.put("bio", editBio.getText().toString());
        // The birthday goes as an ISO date built from the picker or the stored value.
        params.put("birthday", Utils.isoDateFormat(birthday));
        params.put("gender", gender);
        // Location fields come from UserSettings.location, the same source the location label is
        // refreshed from, not from the user's stored fields.
        params.put("location_en", UserSettings.instance().location.address);
        params.put("location_zh", UserSettings.instance().location.address);
        params.put("country", "中国");
        params.put("state", UserSettings.instance().location.state);
        params.put("city", UserSettings.instance().location.city);
        params.put("job", editJob.getText().toString());
        params.put("phone", editPhone.getText().toString());
        params.put("profile_added", 1);
        // The keyboard is hidden before the loading overlay appears.
        Utils.hideKeyboard(parent);

        showLoading();
        APIManager apiManager = APIManager.getInstance();
        // The callback is set on the shared APIManager instance, so it has to be in place before
        // doHttpAction sends the request.
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> response) {
                // hideLoading runs first in both callbacks, so the overlay is cleared on every
                // outcome.
                hideLoading();
                boolean result = Utils.parseBoolean(response.get("result"));
                if (result) {
                    // On success the returned user map replaces the in-memory user's fields, then
                    // the screen goes back, which needs the parent to be a MainActivity.
                    Map<String, Object> user =
                            Utils.parseMap(response.get("user"));
                    UserSettings.instance().user.initWith(user);
                    ((MainActivity)parent).backHistory();
                } else {
                    String error = Utils.parseString(response.get("error"));
                    // "no_exist" gets its own message; any other error shows the generic one.
                    if (error.equals("no_exist")) {
                        showToast(R.string.user_not_exist);
                    } else {
                        showToast(R.string.something_went_wrong);
                    }
                }
            }

            @Override
            public void failed(int errcode, Map<String, Object> response) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        apiManager.doHttpAction("/user/update", "POST", params);
    }

    private void showDatePicker() {
        SupportedDatePickerDialog dialog = new SupportedDatePickerDialog(parent);
        dialog.setOnDateSetListener(this);
        dialog.show();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDateSet(@NotNull DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month is zero-based, so for example year Y, month 2 and dayOfMonth 5 become
        // "Y/03/05".
        String date = String.format("%d/%02d/%02d", year, month + 1, dayOfMonth);
        txtBirthday.setText(date);
        // Parsed back with the same pattern, so the stored Date matches the label.
        birthday = Utils.parseDate(date, "yyyy/MM/dd");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 with the extra result equal to 1 refreshes the label; a cancelled pick
        // leaves it unchanged.
        if (requestCode == 100 && data != null && data.getIntExtra("result", 0) == 1) {
            String lang = Utils.loadFromPref(parent, "LANGUAGE");
            if (lang.equals("en")) {
                txtLocation.setText(UserSettings.instance().location.address);
            } else {
                txtLocation.setText(UserSettings.instance().location.address);
            }
        }
    }
}
