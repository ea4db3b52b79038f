// Stand-in for the SMS verification SDK's RegisterPage: a dialog asking for a phone number and a code, with no SMS sent.
package cn.smssdk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import cn.smssdk.EventHandler;

public class RegisterPage {

    // The SDK's "verification code submitted" event.
    private static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    private static final int RESULT_COMPLETE = -1;

    private EventHandler callback;

    public RegisterPage() {
    }

    // No SMS is sent here, so there is no template code to use.
    public void setTempCode(String tempCode) {
    }

    public void setRegisterCallback(EventHandler callback) {
        this.callback = callback;
    }

    /**
     * Any code is accepted; OK with a number of 7 digits or more reports it as country "86" and
     * closes the dialog, an empty or shorter number keeps it open.
     */
    public void show(Context context) {
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);

        final EditText editPhone = new EditText(context);
        editPhone.setHint("Phone number");
        editPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(editPhone);

        EditText editCode = new EditText(context);
        editCode.setHint("Verification code");
        editCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(editCode);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = editPhone.getText().toString().trim();
                if (phone.isEmpty()) {
                    return;
                }
                // No SMS could reach a number of fewer than 7 digits: it is refused, nothing reported.
                if (phone.replaceAll("\\D", "").length() < 7) {
                    Toast.makeText(v.getContext(), "This number can't receive a code.", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, Object> data = new HashMap<>();
                data.put("country", "86");
                data.put("phone", phone);
                callback.afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
                dialog.dismiss();
            }
        });
    }
}
