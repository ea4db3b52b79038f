/*
 * Drives one screen that creates or edits either a task or a portfolio entry, depending on the
 * fragment data handed in before the view is built. The user fills a title and content, adds up to
 * a configured number of request and service tags, attaches up to three images and picks an expiry
 * period. Each image is uploaded on its own as soon as it is chosen, and the server's URL pair is
 * kept in a shared list. The save button then posts the text, tags, URL list and expiry to one of
 * three endpoints.
 */
package com.jaldeza.chuanmai.main.home.task.create;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.model.Task;
import com.jaldeza.chuanmai.model.TaskImage;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.FileUtils;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Lint's ValidFragment check is suppressed because the only constructor takes the hosting activity
 * rather than being a no-argument one.
 */
@SuppressLint("ValidFragment")
public class TaskCreateFragment extends BaseFragment {
    /**
     * Non-null means an existing item is being edited. It selects the update endpoints, pre-fills
     * the form, and is refreshed in place from the server reply after a save.
     */
    private Task task;
    /**
     * True sends the save to the profile endpoint and hides the expiry row.
     */
    private boolean portfolio;

    private EditText editTitle;
    private EditText editContent;
    /**
     * Plain tag strings kept in the same order as the chips shown, so a chip's position indexes
     * this list too.
     */
    private ArrayList<String> requestTags = new ArrayList<>();
    private ArrayList<String> serviceTags = new ArrayList<>();
    /**
     * Starts as the current time and is overwritten once the spinner reports a selection.
     */
    private Date expiredAt = new Date();
    private TextView txtExpired;

    /**
     * The three image slots, each paired by index with the ImageView in imgUploads. Their count is
     * the upload limit.
     */
    private ArrayList<RelativeLayout> layoutImages = new ArrayList<>();
    private ArrayList<ImageView> imgUploads = new ArrayList<>();
    /**
     * Holds two entries per image, full URL then thumbnail URL. Image i is at 2*i and its
     * thumbnail at 2*i+1, so the image count is always size()/2.
     */
    private ArrayList<String> imgUrls = new ArrayList<>();

    // image upload
    private Bitmap bitmap;
    private String imgPath;

    public TaskCreateFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initWithFragmentData(Map<String, Object> dataFields) {
        // Must run before onCreateView, because initView reads task and portfolio to decide what
        // to pre-fill and show.
        super.initWithFragmentData(dataFields);

        if (dataFields != null) {
            // A missing TASK entry leaves task null, which makes this a create screen.
            this.task = (Task)dataFields.get("TASK");
            // ProfileFragment marks the portfolio editor with PROFILE, which takes the portfolio
            // path in doSaveTask and hides the expiry row.
            this.portfolio = dataFields.get("PROFILE") != null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_edit, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        // The three slot lists must be filled before refreshUploads runs below, since it indexes
        // layoutImages and imgUploads by slot.
        super.initView(view);

        editTitle = view.findViewById(R.id.edit_title);
        editContent = view.findViewById(R.id.edit_content);

        // init image, uploads
        initLayoutUpload(view);
        initImgUpload(view);
        initImgCancelUpload(view);

        // Existing images are added in the same url/thumbnail pair layout that uploads use, so
        // removal and counting work alike for both.
        if (this.task != null) {
            for (int i = 0; i < this.task.taskImages.size(); i++) {
                TaskImage taskImage = this.task.taskImages.get(i);

                imgUrls.add(taskImage.url);
                imgUrls.add(taskImage.thumbUrl);
            }
        }

        refreshUploads();

        ImageView imgAddImage = view.findViewById(R.id.img_add_upload);
        imgAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares images held, not list entries. With three slots and two images, 2 < 3
                // opens the chooser, while a third image gives 3 < 3, which is false, so the limit
                // alert shows instead.
                if (imgUrls.size() / 2 < layoutImages.size()) {
                    chooseSource();
                } else {
                    Utils.showAlert(parent, R.string.upload_limit);
                }
            }
        });

        final TagContainerLayout layoutRequestTags = view.findViewById(R.id.layout_request_tags);
        final TagContainerLayout layoutServiceTags = view.findViewById(R.id.layout_service_tags);

        // init tags
        layoutRequestTags.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {
                // The local list was filled from the task's list in the same order, so the same
                // position refers to the same tag in both; tags added here follow the task's own.
                layoutRequestTags.removeTag(position);

                if (task != null && position < task.requestTags.size()) task.requestTags.remove(position);
                requestTags.remove(position);
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }
        });

        layoutServiceTags.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }

            @Override
            public void onTagCrossClick(int position) {
                // Uses the same position scheme as the request-tag handler above: the chip, the
                // task's list and the local list are kept index-aligned.
                layoutServiceTags.removeTag(position);

                if (task != null && position < task.serviceTags.size()) task.serviceTags.remove(position);
                serviceTags.remove(position);
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {

            }
        });

        ImageView imgAddRequestTag = view.findViewById(R.id.img_add_tag_request);
        imgAddRequestTag.setOnClickListener(new View.OnClickListener() {
            // The edit box is looked up from the outer view on each click. The listener's own
            // parameter is the add icon, not the layout.
            @Override
            public void onClick(View view1) {
                EditText editRequestTag = view.findViewById(R.id.edit_request_tag);
                String content = editRequestTag.getText().toString();

                if (Utils.isEmpty(content)) {
                    return;
                }

                // Checked before the box is cleared, so a rejected tag stays typed in.
                if (requestTags.size() >= Config.MAX_TAGS) {
                    showToast(R.string.max_tags);
                    return;
                }

                editRequestTag.setText("");
                layoutRequestTags.addTag(content);
                requestTags.add(content);
            }
        });

        ImageView imgAddServiceTag = view.findViewById(R.id.img_add_tag_service);
        imgAddServiceTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                EditText editServiceTag = view.findViewById(R.id.edit_service_tag);
                String content = editServiceTag.getText().toString();

                if (Utils.isEmpty(content)) {
                    return;
                }

                if (serviceTags.size() >= Config.MAX_TAGS) {
                    showToast(R.string.max_tags);
                    return;
                }

                editServiceTag.setText("");
                layoutServiceTags.addTag(content);
                serviceTags.add(content);
            }
        });

        LinearLayout layoutExpired = view.findViewById(R.id.layout_expired);

        // The row is hidden for portfolio entries, but doSaveTask still sends expired_at for them.
        if (this.portfolio) {
            layoutExpired.setVisibility(View.GONE);
        } else {
            layoutExpired.setVisibility(View.VISIBLE);
        }

        final Spinner spinner = view.findViewById(R.id.spinner_day);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner position 0 gives 30 days, 1 gives 60, and 2 gives 90, so each step adds
                // 30 days.
                int addedDays = (i + 1) * 30;
                setExpiredDate(addedDays);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        txtExpired = view.findViewById(R.id.txt_expire_date);

        Button btnSave = view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSaveTask();
            }
        });

        // Tag strings are copied out of the task's tag objects first and the chips are built from
        // the copies, which keeps chip positions and list indexes aligned for the cross-click
        // handlers.
        if (this.task != null) {
            editTitle.setText(this.task.title);
            editContent.setText(this.task.content);

            for (int i = 0; i < this.task.requestTags.size(); i++) {
                requestTags.add(this.task.requestTags.get(i).tag.tag);
            }

            for (int i = 0; i < this.task.serviceTags.size(); i++) {
                serviceTags.add(this.task.serviceTags.get(i).tag.tag);
            }

            for (int i = 0; i < requestTags.size(); i++) {
                layoutRequestTags.addTag(requestTags.get(i));
            }

            for (int i = 0; i < serviceTags.size(); i++) {
                layoutServiceTags.addTag(serviceTags.get(i));
            }

            layoutRequestTags.setTagMaxLength(20);
            layoutServiceTags.setTagMaxLength(20);

            Utils.expires(this.task.expiredAt);
            // Both branches select position 2, so a new or edited item starts with a 90-day expiry
            // counted from today. This setSelection is what triggers setExpiredDate and fills
            // txtExpired.
            spinner.setSelection(2);
        } else {
            spinner.setSelection(2);
        }
    }

    /**
     * The date is counted from the moment of selection, not from any expiry the task already had.
     * It needs txtExpired, which initView assigns before selecting the spinner item.
     */
    private void setExpiredDate(int days) {
        this.expiredAt = Utils.addDays(new Date(), days);
        this.txtExpired.setText(Utils.dateFormat(this.expiredAt, "yyyy/MM/dd"));
    }

    /**
     * Returns false after showing a toast for the first missing piece, checking title, then
     * content, then tags. Images are optional, and one tag in either list is enough.
     */
    private boolean doValidation() {
        String title = editTitle.getText().toString();
        String content = editContent.getText().toString();

        if (Utils.isEmpty(title)) {
            showToast(R.string.please_input_task_title);
            return false;
        }

        if (Utils.isEmpty(content)) {
            showToast(R.string.please_input_task_content);
            return false;
        }

        if (requestTags.size() == 0 && serviceTags.size() == 0) {
            showToast(R.string.please_input_at_least_one_request_service_tag);
            return false;
        }

        return true;
    }

    /**
     * The three id lists in this and the next two methods share one order, so index i names the
     * same slot's layout, image and cancel button.
     */
    private void initLayoutUpload(View view) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.layout_uploaded1);
        ids.add(R.id.layout_uploaded2);
        ids.add(R.id.layout_uploaded3);

        this.layoutImages.clear();

        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            RelativeLayout layoutImage = view.findViewById(id);
            this.layoutImages.add(layoutImage);
        }
    }

    private void initImgUpload(View view) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.img_uploaded1);
        ids.add(R.id.img_uploaded2);
        ids.add(R.id.img_uploaded3);

        this.imgUploads.clear();

        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            ImageView imgUpload = view.findViewById(id);
            this.imgUploads.add(imgUpload);
        }
    }

    private void initImgCancelUpload(View view) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(R.id.img_cancel_uploaded1);
        ids.add(R.id.img_cancel_uploaded2);
        ids.add(R.id.img_cancel_uploaded3);

        // Each cancel button carries its slot index as its view tag. Removing at index*2 twice
        // drops the URL and then its thumbnail, which shifts down into the same position. For
        // index 1, [u0,t0,u1,t1,u2,t2] becomes [u0,t0,u2,t2], and later images move up one slot on
        // refresh.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (int)view.getTag();
                imgUrls.remove(index * 2);
                imgUrls.remove(index * 2);
                refreshUploads();
            }
        };

        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            ImageView imgUpload = view.findViewById(id);
            imgUpload.setTag(i);
            imgUpload.setOnClickListener(onClickListener);
        }
    }

    /**
     * Shows the first size()/2 slots with each image's full URL and hides the rest, so the display
     * always follows imgUrls. It is called after every add or remove.
     */
    private void refreshUploads() {
        int cnt = imgUrls.size() / 2;

        for (int i = 0; i < layoutImages.size(); i++) {
            RelativeLayout layoutImage = layoutImages.get(i);

            if (i < cnt) {
                String path = imgUrls.get(i * 2);
                layoutImage.setVisibility(View.VISIBLE);
                Utils.loadImageTo(imgUploads.get(i), path, R.drawable.image_placeholder, true);
            } else {
                layoutImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The callback is set on the shared APIManager before the request is sent. Each branch of the
     * callback hides the loader that is shown just before the request.
     */
    private void doSaveTask() {
        if (!doValidation()) return;

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                TaskCreateFragment.this.hideLoading();

                Object detail = result.get("detail");

                // For an edit, the task's images are cleared before initWith so the reply's image
                // list replaces them instead of adding to them. Navigation back happens only when
                // the reply carries detail. If detail is missing for an existing task, the screen
                // stays open.
                if (detail != null && task != null) {
                    Map<String, Object> data = (Map<String, Object>)detail;

                    task.taskImages.clear();
                    task.initWith(data);

                    ((MainActivity)parent).backHistory();
                }

                if (task == null) {
                    ((MainActivity)parent).backHistory();
                }
            }

            @Override
            public void failed(int code, Map<String, Object> result) {
                TaskCreateFragment.this.hideLoading();

                if (result == null) {
                    showToast(R.string.something_went_wrong);

                    return;
                }

                // A not_exist detail gets its own message. Any other reason, and a null result,
                // fall back to the generic one.
                String reason = Utils.parseString(result.get("detail"));

                if (reason.equals("not_exist")) {
                    showToast(R.string.task_not_exist);

                    return;
                }

                showToast(R.string.something_went_wrong);
            }
        });

        Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("title", editTitle.getText().toString());
        requestData.put("content", editContent.getText().toString());
        requestData.put("request_tags", requestTags);
        requestData.put("service_tags", serviceTags);
        // Sends the interleaved list as is, so the server receives url, thumb, url, thumb, and so
        // on.
        requestData.put("images", imgUrls);
        requestData.put("expired_at", Utils.isoDateFormat(expiredAt));
        requestData.put("imei", UserSettings.instance().user.imeiNumber);
        requestData.put("device_model", UserSettings.instance().user.deviceModel);

        showLoading();

        // A portfolio entry always goes to the profile endpoint with an action of create or
        // update. A task picks create or update by endpoint, and updates add the existing id.
        if (this.portfolio) {
            String action = "create";
            if (this.task != null) {
                action = "update";
            }

            requestData.put("action", action);

            if (this.task != null) {
                requestData.put("id", this.task.id);
            }

            apiManager.doHttpAction("/user/profile", "POST", requestData);
        } else {
            if (this.task == null) {
                apiManager.doHttpAction("/task/create", "POST", requestData);
            } else {
                requestData.put("id", this.task.id);
                apiManager.doHttpAction("/task/update", "POST", requestData);
            }
        }
    }

    /**
     * On Android 6 and later, if either storage permission is missing, both are requested under
     * code 101 and the method returns without a dialog. onRequestPermissionsResult acts only on
     * code 100, so after granting storage the user has to tap the add icon again.
     */
    private void chooseSource() {
        // check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                return;
            } else if (ContextCompat.checkSelfPermission(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                return;
            }
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parent);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle(getString(R.string.choose_source));
        alertDialog.setMessage(getString(R.string.choose_image));
        // Camera goes on the neutral button and the photo library on the positive one.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                loadCamera();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.photo_library), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                loadPhotoLibrary();
            }
        });

        alertDialog.show();
    }

    private void loadPhotoLibrary() {
        // Request code 100 is the gallery branch in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }

    /**
     * Here code 100 is a permission request for the camera, which is a different namespace from
     * the activity codes. A grant makes onRequestPermissionsResult launch the capture directly.
     */
    private void loadCamera() {
        // check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (parent.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 100);
                return;
            }
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 101 is the camera branch in onActivityResult.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers return here with nothing changed. Both branches below fall through to
        // uploadImage.
        if (resultCode != Activity.RESULT_OK) return;

        // Gallery pick: only the file path is kept. The old bitmap is recycled and cleared so
        // uploadImage uploads from imgPath rather than a stale bitmap.
        if (requestCode == 100) {
            Uri imageUri = data.getData();
            if (imageUri == null) {
                parent.showToast(R.string.something_went_wrong);
                return;
            }

            this.imgPath = FileUtils.getPath(parent, imageUri);

            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }

            this.bitmap = null;

            if (this.imgPath == null) {
                showToast(R.string.file_uri_not_found);
                return;
            }
        } else if (requestCode == 101) {
            // Without an output URI, the capture intent returns its picture as a small bitmap in
            // the data extra. The bitmap is also inserted into the media store and its path
            // resolved, but uploadImage will use the bitmap because it is non-null.
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                parent.showToast(R.string.something_went_wrong);
                return;
            }

            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }

            this.bitmap = (Bitmap) bundle.get("data");

            Uri uri = getImageUri(parent, this.bitmap);
            this.imgPath = getRealPathFromURI(uri);
        }

        uploadImage();
    }

    /**
     * The bitmap branch writes a PNG to a fixed image.png in the app's external files directory,
     * overwriting any earlier capture. The other branch uploads the gallery file straight from
     * imgPath.
     */
    public void uploadImage() {
        File file;

        if (this.bitmap != null) {
            File externalStorageDir = parent.getExternalFilesDir("");
            if (externalStorageDir == null) {
                showToast(R.string.something_went_wrong);
                return;
            }

            file = new File(externalStorageDir.toString(), "image.png");

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                // compress reports a failed write (a full storage, say) by returning false.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("image.png was not written");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unwritten file is not uploaded as the image.
                showToast(R.string.something_went_wrong);
                return;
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
            file = new File(this.imgPath);
        }

        APIManager apiManager = APIManager.getInstance();
        apiManager.setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> result) {
                TaskCreateFragment.this.hideLoading();

                // On success, a URL and thumbnail pair is appended in the order the slots expect,
                // and refreshUploads then shows it in the next free slot.
                if (Utils.parseBoolean(result.get("result"))) {
                    String url = Utils.parseString(result.get("url"));
                    String thumbUrl = Utils.parseString(result.get("thumb_url"));

                    imgUrls.add(url);
                    imgUrls.add(thumbUrl);
                    refreshUploads();
                } else {
                    showToast(R.string.something_went_wrong);
                }
            }

            @Override
            public void failed(int code, Map<String, Object> result) {
                TaskCreateFragment.this.hideLoading();
                showToast(R.string.something_went_wrong);
            }
        });

        showLoading();
        apiManager.upload(file);
    }

    /**
     * Saves the bitmap into the shared media store under the title Title and returns the URI
     * string from insertImage. The JPEG bytes written into the local stream are not used for that
     * insert.
     */
    public Uri getImageUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the file path from the DATA column of the first row. If the resolver or cursor is
     * null, the starting empty string is returned instead.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path = "";

        if (parent.getContentResolver() != null) {
            Cursor cursor = parent.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }

        return path;
    }
}
