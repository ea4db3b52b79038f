/*
 * Lets the current user edit their profile and replace their avatar, sending both through the
 * shared APIManager to /user/update. initView fills the fields from the user held in UserSettings
 * and wires the taps. The save button validates, posts the fields along with the location kept in
 * UserSettings, stores the returned user and opens MainActivity. Tapping the logo checks storage
 * permissions and starts the cropper; onActivityResult passes the cropped path to uploadImage,
 * whose returned URLs updateInfo posts before storing the user again and redrawing the logo.
 * Location picking returns through request code 100, and the back key is ignored.
 */
package com.jaldeza.chuanmai.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;
import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.main.home.settings.location.LocationActivity;
import com.jaldeza.chuanmai.model.User;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.FileUtils;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EditProfileActivity extends BaseActivity implements SupportedDatePickerDialog.OnDateSetListener {

    private EditText editJob, editName, editBio, editPhone;
    private LinearLayout layoutGender, layoutBirthday;
    private TextView txtTabIndividualLine, txtTabCompanyLine, txtBirthday, txtLocation;
    private ImageView imgEdit;
    private CircleImageView imgLogo;
    /**
     * gender holds 0 when neither button is checked, 1 for male and 2 for female, as set by the
     * radio listener; userType is sent as "type" on save and nothing in this class changes it from
     * 0.
     */
    private int gender, userType = 0;
    private Date birthday;

    /**
     * Exactly one of these feeds uploadImage: a non-null bitmap is written to a file, otherwise
     * the file at imgPath is sent.
     */
    Bitmap                  bitmap;
    String                  imgPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        initView();
    }

    private void initView() {
        User user = UserSettings.instance().user;

        imgLogo = findViewById(R.id.img_logo);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSource();
            }
        });

        imgEdit = findViewById(R.id.img_edit);

        editName = findViewById(R.id.edit_name);
        editName.setText(user.name);
        layoutBirthday = findViewById(R.id.layout_birthday);
        txtBirthday = findViewById(R.id.txt_birthday);
        txtBirthday.setText(Utils.dateFormat(user.birthday, "yyyy/MM/dd"));
        txtBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        birthday = user.birthday;
        editBio = findViewById(R.id.edit_bio);
        editBio.setText(user.bio);
        editJob = findViewById(R.id.edit_job);
        editJob.setText(user.job);
        editPhone = findViewById(R.id.edit_phone);
        editPhone.setText(user.phone);
        // A verified number stays locked; a WeChat user has none yet and types one.
        editPhone.setEnabled(Utils.isEmpty(user.phone));

        txtLocation = findViewById(R.id.txt_location);
        // The stored LANGUAGE preference picks which of the user's two location strings is shown;
        // any value other than "en" shows the Chinese one.
        String language = Utils.loadFromPref(EditProfileActivity.this, "LANGUAGE");
        if (language.equals("en")) {
            txtLocation.setText(user.enLocation);
        } else {
            txtLocation.setText(user.zhLocation);
        }
        txtLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, LocationActivity.class);
                // Request code 100 is matched in onActivityResult, which refreshes this text from
                // UserSettings when LocationActivity returns result 1.
                startActivityForResult(intent, 100);
            }
        });

        layoutGender = findViewById(R.id.layout_gender);
        final RadioGroup rdoGender = findViewById(R.id.rdo_gender);
        rdoGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rdo_male:
                        gender = 1;
                        break;
                    case R.id.rdo_female:
                        gender = 2;
                        break;
                    default:
                        gender = 0;
                        break;
                }
            }
        });

        // The change listener is registered before these buttons are checked, so checking one also
        // sets gender; the assignment below still covers a stored gender of 0 or any other value,
        // where no button is checked.
        RadioButton rdoMale = findViewById(R.id.rdo_male);
        RadioButton rdoFemale = findViewById(R.id.rdo_female);
        if (user.gender == 1) {
            rdoMale.setChecked(true);
        } else if (user.gender == 2) {
            rdoFemale.setChecked(true);
        }
        gender = user.gender;

        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveProfile();
            }
        });
    }

    private void chooseSource() {

        // Before Android M permissions are granted at install, so only newer versions check at
        // runtime; if either storage permission is missing, both are requested with code 101 and
        // the cropper is not started on this tap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }

        CropImage.activity().start(EditProfileActivity.this);
    }

    /**
     * Checks run in order location, nickname, phone, and only the first empty one shows a toast;
     * bio, job and birthday may be blank.
     */
    private boolean doValidation() {
        if (Utils.isEmpty(txtLocation.getText().toString())) {
            showToast(R.string.please_input_location);
            return false;
        }
        if (Utils.isEmpty(editName.getText().toString())) {
            showToast(R.string.please_input_nickname);
            return false;
        }
        if (Utils.isEmpty(editPhone.getText().toString())) {
            showToast(R.string.please_input_phone);
            return false;
        }
        return true;
    }

    private void showDatePicker() {
        SupportedDatePickerDialog datePickerDialog = new SupportedDatePickerDialog(this);
        datePickerDialog.setOnDateSetListener(this);
        datePickerDialog.show();
    }

    /**
     * Validation runs first, so no request is sent and no loading indicator appears while a
     * required field is empty.
     */
    private void doSaveProfile() {
        if (!doValidation()) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("id", UserSettings.instance().currentUser().id);
        params.put("type", userType);
        params.put("name", editName.getText().toString());
        params.put("bio", editBio.getText().toString());
        params.put("birthday", Utils.isoDateFormat(birthday));
        params.put("gender", gender);
        params.put("phone", editPhone.getText().toString());
        // Both location keys and the state and city are read from the location in UserSettings,
        // which LocationActivity is expected to have filled, not from txtLocation; country is
        // always the fixed value shown.
        params.put("location_en", UserSettings.instance().location.address);
        params.put("location_zh", UserSettings.instance().location.address);
        params.put("country", "中国");
        params.put("state", UserSettings.instance().location.state);
        params.put("city", UserSettings.instance().location.city);
        params.put("job", editJob.getText().toString());
        // Marks the profile as filled in on the server.
        params.put("profile_added", 1);

        Utils.hideKeyboard(EditProfileActivity.this);
        showLoading();

        // The callback is attached to the shared instance immediately before the request, so this
        // request's response reaches the handler below.
        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> response) {
                hideLoading();
                // A false result with error "no_exist" means the user id was not found; any other
                // error gets the generic message.
                if (Utils.parseBoolean(response.get("result"))) {
                    Map<String, Object> map = Utils.parseMap(response.get("user"));
                    // The local user is refreshed from the server's copy before MainActivity
                    // opens, so the next screen reads the saved values.
                    UserSettings.instance().user.initWith(map);
                    intentMain();
                } else {
                    if (Utils.parseString(response.get("error")).equals("no_exist")) {
                        showToast(R.string.user_not_exist);
                    } else {
                        showToast(R.string.something_went_wrong);
                    }
                }
            }

            @Override
            public void failed(int code, Map<String, Object> response) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        apiManager.doHttpAction("/user/update", "POST", params);
    }

    /**
     * finish removes the editor, so back from MainActivity does not return here.
     */
    private void intentMain() {
        Intent intent = new Intent(EditProfileActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Uploads either the held bitmap, written as PNG to the app's external files directory, or,
     * when no bitmap is held, the cropped file at imgPath.
     */
    public void
    uploadImage() {
        File file;

        if (bitmap != null) {
            // getExternalFilesDir returns null when shared storage is unavailable, in which case
            // nothing is uploaded.
            File f = getExternalFilesDir("");
            if (f == null) {
                showToast(R.string.something_went_wrong);
                return;
            }
            String directory = f.toString();
            // The fixed name means each upload overwrites the previous image.png.
            file = new File(directory , "image.png");

            FileOutputStream out = null;

            // A failed write or compress is only printed; the upload below still runs with
            // whatever file exists.
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            file = new File(imgPath);
        }

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> response) {
                hideLoading();
                if (Utils.parseBoolean(response.get("result"))) {
                    String url = Utils.parseString(response.get("url"));
                    String thumb_url = Utils.parseString(response.get("thumb_url"));
                    Map<String, Object> map = new HashMap<>();
                    map.put("logo", url);
                    map.put("logo_thumb", thumb_url);
                    // The upload only stores the image; updateInfo then saves the returned URL and
                    // thumbnail URL as the user's logo fields.
                    updateInfo(map);
                } else {
                    showToast(R.string.something_went_wrong);
                }
            }

            @Override
            public void failed(int code, Map<String, Object> response) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        // Loading is shown here and hidden in either callback; on success updateInfo shows it
        // again for its own request.
        showLoading();
        apiManager.upload(file);
    }

    /**
     * The caller's map is modified: the user id is added to the logo fields, and only those keys
     * are posted, so other profile fields are left as they are.
     */
    private void updateInfo(Map<String, Object> params) {
        params.put("id", UserSettings.instance().currentUser().id);

        Utils.hideKeyboard(EditProfileActivity.this);
        showLoading();

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> response) {
                hideLoading();
                if (Utils.parseBoolean(response.get("result"))) {
                    Map<String, Object> map = Utils.parseMap(response.get("user"));
                    UserSettings.instance().user.initWith(map);
                    User user = UserSettings.instance().currentUser();
                    boolean is_http = user.logo.contains("http://") || user.logo.contains("https://");
                    Utils.loadImageTo(imgLogo, user.logo, R.drawable.user_placeholder, !is_http);
                } else {
                    if (Utils.parseString(response.get("error")).equals("no_exist")) {
                        showToast(R.string.user_not_exist);
                    } else {
                        showToast(R.string.something_went_wrong);
                    }
                }
            }

            @Override
            public void failed(int code, Map<String, Object> response) {
                hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });
        apiManager.doHttpAction("/user/update", "POST", params);
    }

    @Override
    public void onDateSet(@NotNull DatePicker datePicker, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, so year 1990, month 0, day 5 gives "1990/01/05", the
        // same pattern used to display and parse the stored birthday.
        String date = String.format("%d/%02d/%02d", year, month + 1, dayOfMonth);
        txtBirthday.setText(date);
        birthday = Utils.parseDate(date, "yyyy/MM/dd");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent or a result other than 1 leaves the location text unchanged; both language
        // branches show the same address.
        if (requestCode == 100) {
            if (data != null) {
                int result = data.getIntExtra("result", 0);
                if (result == 1) {
                    String language = Utils.loadFromPref(EditProfileActivity.this, "LANGUAGE");
                    if (language.equals("en")) {
                        txtLocation.setText(UserSettings.instance().location.address);
                    } else {
                        txtLocation.setText(UserSettings.instance().location.address);
                    }
                }
            }
        }

        // getActivityResult is read before the result code is checked, so the error branch can
        // reach the cropper's exception.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                // getPath can return null for a URI it cannot resolve, which is reported by the
                // toast below instead of uploading.
                imgPath = FileUtils.getPath(this, resultUri);
                // Any earlier bitmap is freed and dropped so that uploadImage sends the file at
                // imgPath.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;

                if (imgPath != null) {
                    uploadImage();
                } else {
                    showToast(R.string.file_uri_not_found);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                showToast(R.string.something_went_wrong);
            }
        }
    }

    /**
     * Empty override: the back key is ignored, so this screen is left only by saving.
     */
    @Override
    public void onBackPressed() {
    }
}
