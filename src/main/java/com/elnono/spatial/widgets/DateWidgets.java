package com.elnono.spatial.widgets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Date (and time) pickers for form fields: the picked value is written as text into the field's
 * TextView, "yyyy-MM-dd" for a date, "yyyy-MM-dd HH:mm:ss" for a date with time.
 */
public final class DateWidgets {

    public static final DatePickers datePickers = new DatePickers();

    private DateWidgets() {
    }

    public static final class DatePickers {

        /**
         * Opens a date picker on {@code date}; with {@code withTime} a time picker follows. The
         * result goes into the TextView with id {@code viewId} in {@code activity}.
         */
        public void show(final Activity activity, Date date, final int viewId, final boolean withTime) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(date != null ? date : new Date());
            new DatePickerDialog(activity, (picker, year, month, day) -> {
                cal.set(year, month, day);
                if (withTime) {
                    new TimePickerDialog(activity, (tp, hour, minute) -> {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);
                        write(activity, viewId, DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString());
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(activity)).show();
                } else {
                    write(activity, viewId, DateFormat.format("yyyy-MM-dd", cal).toString());
                }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }

        private static void write(Activity activity, int viewId, String text) {
            TextView view = activity.findViewById(viewId);
            if (view != null) {
                view.setText(text);
            }
        }
    }
}
