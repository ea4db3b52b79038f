/*
 * Lets the user write feedback text, attach up to three images and submit both to the server. An
 * image comes from the photo library or the camera: onActivityResult records either a file path or
 * a captured bitmap and then calls uploadImage. The upload's success callback appends the returned
 * image and thumbnail URLs to imgUrls and redraws the slots through refreshUploads. imgUrls is the
 * shared state, holding two entries per image; the slot display, the cancel buttons and the upload
 * limit all read it in pairs, and doSaveFeedback sends it whole. Each request sets its callback on
 * the shared APIManager instance just before sending.
 */
package com.jaldeza.chuanmai.main.home.settings.appfeedback;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jaldeza.chuanmai.R;
import com.jaldeza.chuanmai.base.BaseActivity;
import com.jaldeza.chuanmai.base.BaseFragment;
import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.main.home.MainActivity;
import com.jaldeza.chuanmai.util.APIManager;
import com.jaldeza.chuanmai.util.FileUtils;
import com.jaldeza.chuanmai.util.UserSettings;
import com.jaldeza.chuanmai.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class AppFeedbackFragment extends BaseFragment {

    private EditText editContent;
    private EditText editContactInfo;
    private TextView leftCharacters;
    /**
     * Starting value for the remaining-characters label; the shown code uses it only for that
     * label, e.g. 20 typed characters display 280.
     */
    private int contentLength = 300;
    /**
     * Filled in the same order as imgUploads, so index i in both lists refers to the same slot.
     */
    private ArrayList<RelativeLayout> layoutImages = new ArrayList<>();
    private ArrayList<ImageView> imgUploads = new ArrayList<>();
    /**
     * Pairs in upload order: image i's full URL sits at index 2*i and its thumbnail URL at 2*i+1.
     */
    private ArrayList<String> imgUrls = new ArrayList<>();
    /**
     * Holds a camera capture; it is null when the last pick came from the library, and uploadImage
     * uses that to choose between bitmap and imgPath.
     */
    private Bitmap bitmap;
    private String imgPath;

    public AppFeedbackFragment(BaseActivity parent) {
        super(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_feedback, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {

        editContent = view.findViewById(R.id.edit_feedback_content);
        editContent.addTextChangedListener(mTextEditorWatcher);
        editContactInfo = view.findViewById(R.id.edit_contact_info);
        leftCharacters = view.findViewById(R.id.left_characters);

        // The slot lists must be filled before refreshUploads indexes them. The first call hides
        // every slot while imgUrls is empty, or redraws the URLs the fragment kept if the view is
        // created again.
        initLayoutUpload(view);
        initImgUpload(view);
        initImgCancelUpload(view);
        refreshUploads();

        ImageView upload_btn = view.findViewById(R.id.feedback_img_upload_btn);

        upload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uploaded images are half the URL count, so picking is allowed while that is
                // below the three slots: 4 entries mean 2 images and picking is allowed, while 6
                // entries mean 3 images and the alert is shown.
                if (imgUrls.size() / 2 <layoutImages.size()) {
                    chooseSource();
                } else {
                    Utils.showAlert(parent, R.string.upload_limit);
                }
            }
        });

        Button btn_save = view.findViewById(R.id.app_feedback_btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSaveFeedback();
            }
        });
    }

    private void chooseSource() {

        // On Android 6.0 and later, storage access is a runtime permission. If either permission
        // is missing, both are requested and the method returns without showing the source dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
            if (ContextCompat.checkSelfPermission(parent, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }

        // The neutral button opens the camera and the positive button opens the library; each
        // dismisses the dialog before starting its activity.
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setTitle(getString(R.string.choose_source));
        dialog.setMessage(getString(R.string.choose_image));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                loadCamera();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.photo_library), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                loadPhotoLibrary();
            }
        });
        dialog.show();
    }

    private void loadPhotoLibrary() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 100 is the one onActivityResult treats as a library pick, whose data URI is
        // resolved to a file path.
        startActivityForResult(intent, 100);
    }

    private void loadCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = parent.checkSelfPermission(Manifest.permission.CAMERA);
            // Without camera permission it requests it and returns without launching the camera.
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
                return;
            }
        }

        // No output URI is supplied, so the camera app returns only a small bitmap in the "data"
        // extra, which onActivityResult reads under request code 101.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(intent, 101);
    }

    private void initImgUpload(View view) {
        // The order of these three ids sets the slot index and must match the layout and cancel id
        // lists.
        ArrayList<Integer> imgUploads_resIds = new ArrayList<>();
        imgUploads_resIds.add(R.id.img_feedback_uploaded1);
        imgUploads_resIds.add(R.id.img_feedback_uploaded2);
        imgUploads_resIds.add(R.id.img_feedback_uploaded3);

        imgUploads.clear();
        for (int i = 0; i < imgUploads_resIds.size(); i ++) {
            ImageView imgUpload = view.findViewById(imgUploads_resIds.get(i));
            imgUploads.add(imgUpload);
        }
    }

    private void initLayoutUpload(View view) {
        ArrayList<Integer> layoutImages_resIds = new ArrayList<>();
        layoutImages_resIds.add(R.id.layout_feedback_uploaded1);
        layoutImages_resIds.add(R.id.layout_feedback_uploaded2);
        layoutImages_resIds.add(R.id.layout_feedback_uploaded3);

        layoutImages.clear();
        for (int i = 0; i < layoutImages_resIds.size(); i ++) {
            RelativeLayout layoutImage = view.findViewById(layoutImages_resIds.get(i));
            layoutImages.add(layoutImage);
        }
    }

    private void initImgCancelUpload(View view) {
        ArrayList<Integer> cancel_resIds = new ArrayList<>();
        cancel_resIds.add(R.id.img_feedback_cancel_uploaded1);
        cancel_resIds.add(R.id.img_feedback_cancel_uploaded2);
        cancel_resIds.add(R.id.img_feedback_cancel_uploaded3);

        // One listener serves all three cancel buttons and finds its slot from the view tag set in
        // the loop below.
        View.OnClickListener mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unboxes to int, so the remove calls below take the overload that removes by
                // position, not by value.
                int index = (int) v.getTag();

                // Each upload occupies two entries: the image url and its thumbnail url
                imgUrls.remove(index * 2);
                // The same index is removed twice because the first removal shifts the thumbnail
                // into that position. With [u0, t0, u1, t1], cancelling slot 0 removes u0 and then
                // t0, leaving [u1, t1]; later images move up one slot.
                imgUrls.remove(index * 2);
                refreshUploads();
            }
        };

        for (int i = 0; i < cancel_resIds.size(); i ++) {
            ImageView imgCancel = view.findViewById(cancel_resIds.get(i));
            // Boxed slot index that the shared listener reads back.
            imgCancel.setTag(i);
            imgCancel.setOnClickListener(mListener);
        }
    }

    private void refreshUploads() {

        // Slots below the uploaded count show the full-size URL at the even index, and the rest
        // are hidden. With 2 images, slots 0 and 1 are visible and slot 2 is gone.
        int uploaded = imgUrls.size() / 2;
        for (int i = 0; i < layoutImages.size(); i ++) {
            RelativeLayout layout = layoutImages.get(i);
            if (i < uploaded) {
                String imgUrl = imgUrls.get(i * 2);
                layout.setVisibility(View.VISIBLE);
                ImageView imgUpload = imgUploads.get(i);
                Utils.loadImageTo(imgUpload, imgUrl, R.drawable.image_placeholder, true);
            } else {
                layout.setVisibility(View.GONE);
            }
        }

    }

    private void doSaveFeedback() {
        // Validation only checks that the content is non-empty; contact info and images are
        // optional.
        if (!doValidation()) {
            return;
        }

        APIManager.getInstance().setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> map) {
                hideLoading();

                // Any non-null "detail" counts as saved and navigates back through MainActivity,
                // so parent must be a MainActivity here for the cast to succeed.
                Object success = map.get("detail");
                if (success != null) {
                    ((MainActivity) parent).backHistory();
                }
            }

            @Override
            public void failed(int statusCode, Map<String, Object> map) {
                hideLoading();

                // A null map gets the generic message; otherwise only a "detail" of "not_exist"
                // gets its own message.
                if (map == null) {
                    showToast(R.string.something_went_wrong);
                    return;
                }

                String detail = Utils.parseString(map.get("detail"));
                if (detail.equals("not_exist")) {
                    showToast(R.string.task_not_exist);
                } else {
                    showToast(R.string.something_went_wrong);
                }
            }
        });

        Map<String, Object> params = new HashMap<>();
        params.put("content", editContent.getText().toString());
        // The full list is sent, so each image contributes both its URL and its thumbnail URL.
        params.put("images", imgUrls);
        params.put("imei", UserSettings.instance().user.imeiNumber);
        params.put("device_model", UserSettings.instance().user.deviceModel);
        // An empty contact field sends "-", so the "contact" key is always present.
        if(editContactInfo.getText().toString().length() > 0) {
            params.put("contact", editContactInfo.getText().toString());
        }
        else
            params.put("contact", "-");
        params.put("user_id", UserSettings.instance().user.id);
        // Loading is shown only once the request is about to go out, and each callback hides it
        // first.
        showLoading();
        APIManager.getInstance().doHttpAction("/feedback/appfeedback", "POST", params);
    }

    private boolean doValidation() {

        if (Utils.isEmpty(editContent.getText().toString())) {
            showToast(R.string.input_feedback_content);
            return false;
        }

        return true;
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Recomputed on every change from the full text length; the label shows a negative
            // number if the text exceeds contentLength, e.g. 305 characters show -5.
            leftCharacters.setText(String.valueOf(contentLength - s.length()));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Inserts the bitmap into the device media store under the title "Title" and returns the
        // content URI parsed from the string that insertImage gives back.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row returned for the URI as a file path; it returns an
     * empty string when there is no content resolver or the query returns no cursor.
     */
    public String getRealPathFromURI(Uri uri) {
        if (parent.getContentResolver() != null) {
            Cursor cursor = parent.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(idx);
                cursor.close();
                return path;
            }
        }
        return "";
    }

    public void uploadImage() {

        File file;
        // A non-null bitmap means the image came from the camera and must first be written to a
        // file. Otherwise imgPath is the picked file's path.
        if (bitmap != null) {
            // Save image to external path
            File filesDir = parent.getExternalFilesDir("");
            // getExternalFilesDir can return null when external storage is unavailable; the upload
            // is then abandoned before loading is shown.
            if (filesDir == null) {
                showToast(R.string.something_went_wrong);
                return;
            }
            String parentDir = filesDir.toString();
            // A fixed name, so each camera upload overwrites the file written by the previous one.
            String ImageName = "image.png";
            file = new File(parentDir, ImageName);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (Exception e) {
                // A write failure is only logged, and the upload below still goes ahead with this
                // file.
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
            // For library picks, onActivityResult has already returned early when imgPath is null.
            file = new File(imgPath);
        }

        APIManager.getInstance().setCallback(new APICallback() {
            @Override
            public void success(Map<String, Object> map) {
                hideLoading();

                // On success the full URL is added before the thumbnail URL, keeping the pair
                // order that refreshUploads and the cancel listener rely on.
                if (Utils.parseBoolean(map.get("result"))) {
                    String url = Utils.parseString(map.get("url"));
                    String thumb_url = Utils.parseString(map.get("thumb_url"));

                    imgUrls.add(url);
                    imgUrls.add(thumb_url);

                    refreshUploads();
                } else {
                    showToast(R.string.something_went_wrong);
                }

            }

            @Override
            public void failed(int statusCode, Map<String, Object> map) {
                hideLoading();

                showToast(R.string.something_went_wrong);
            }
        });
        showLoading();
        APIManager.getInstance().upload(file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored without any message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                Uri uri = intent.getData();
                if (uri == null) {
                    parent.showToast(R.string.something_went_wrong);
                    return;
                }

                // Clearing bitmap below makes uploadImage use this path; the previous capture is
                // recycled first to free its memory.
                imgPath = FileUtils.getPath(parent, uri);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                if (imgPath == null) {
                    showToast(R.string.file_uri_not_found);
                    return;
                }
            } else if (requestCode == 101) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    parent.showToast(R.string.something_went_wrong);
                    return;
                }

                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // The previous capture has been recycled just above, before it is replaced by the
                // new one.
                bitmap = (Bitmap) extras.get("data"); // Get bitmap
                // The bitmap is also inserted into the media store to fill imgPath. uploadImage
                // still uploads the bitmap, because bitmap is non-null here.
                imgPath = getRealPathFromURI(getImageUri(parent, bitmap));
            }

            // Reached by both branches once their early returns have been passed, with bitmap and
            // imgPath set for the source that was chosen.
            uploadImage();

        }
    }
}
