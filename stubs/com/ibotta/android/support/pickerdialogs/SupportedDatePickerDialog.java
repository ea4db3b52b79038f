// Stand-in for the pickerdialogs library's SupportedDatePickerDialog: a plain android.app.DatePickerDialog opening on today.
package com.ibotta.android.support.pickerdialogs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class SupportedDatePickerDialog extends DatePickerDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }

    private final Forwarder forwarder;

    public SupportedDatePickerDialog(Context context) {
        this(context, new Forwarder(), Calendar.getInstance());
    }

    // The listener is handed on through the framework's own constructor, which API 21 has.
    private SupportedDatePickerDialog(Context context, Forwarder forwarder, Calendar today) {
        super(context, forwarder, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        this.forwarder = forwarder;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        forwarder.listener = listener;
    }

    private static class Forwarder implements DatePickerDialog.OnDateSetListener {

        OnDateSetListener listener;

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (listener != null) {
                listener.onDateSet(view, year, month, dayOfMonth);
            }
        }
    }
}
