/*
 * Wraps a DatePicker and a TimePicker in an AlertDialog and checks the pick itself. The
 * constructor gives both buttons null listeners. onCreate, which runs once the buttons exist, then
 * puts onSet on OK, so OK dismisses only when the pick is in range while Cancel closes as usual.
 * The minimum and maximum are kept as Dates for that check and are also given to the date picker
 * to limit scrolling.
 */
package com.jalriza.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalriza.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date, a time or both (layout dialog_datetime_picker) and hands them to an
 * OnDateSetListener when OK is pressed. A pick outside the min/max dates, compared to the minute,
 * is refused with a message and the dialog stays open.
 */
public class DateTimePickerDialog extends AlertDialog {
    // Modes of setMode; anything else shows both pickers.
    public static final byte MODE_DATE = 2;
    public static final byte MODE_TIME = 3;

    private final OnDateSetListener listener;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private Date minDate;
    private Date maxDate;

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    /**
     * Starts at the given date and the current time of day.
     */
    public DateTimePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        // The hour and minute come from the device clock in the default time zone.
        this(context, listener, year, month, day, Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE));
    }

    public DateTimePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day,
            int hourOfDay, int minute) {
        super(context);
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_datetime_picker, null);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        datePicker.updateDate(year, month, day);
        // The time picker follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        setView(view);
        // The cast picks the DialogInterface.OnClickListener overload of setButton, since a bare
        // null would be ambiguous with the Message overload.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setMode(byte mode) {
        // GONE removes the hidden picker from the layout, so the dialog shrinks to the other one.
        datePicker.setVisibility(mode == MODE_TIME ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(mode == MODE_DATE ? View.GONE : View.VISIBLE);
    }

    /**
     * Earliest date and time that may be picked; null for none.
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        if (minDate != null) {
            // The date picker takes the start of that day: a later time of day makes it throw
            // when the shown date is that same day.
            Calendar day = Calendar.getInstance();
            day.setTime(minDate);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // minDate keeps its exact time for onSet, so a pick on that day that is earlier than
            // minDate's time is still refused there.
            datePicker.setMinDate(day.getTimeInMillis());
        }
    }

    /**
     * Latest date and time that may be picked; null for none.
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        if (maxDate != null) {
            // Unlike the minimum, the exact time goes to the picker here; onSet compares against
            // the full Date.
            datePicker.setMaxDate(maxDate.getTime());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the button's own handler, so that a refused pick does not close the dialog.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSet();
            }
        });
    }

    private void onSet() {
        // Clearing the focus takes a value still being typed into a picker.
        datePicker.clearFocus();
        timePicker.clearFocus();
        Calendar c = Calendar.getInstance();
        // Seconds are set to 0, but the milliseconds keep the current value from getInstance; the
        // division by 60000 below drops them.
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        // Whole minutes since the epoch are compared. For example, a minDate of 10:30:45 and a
        // pick of 10:30 fall in the same minute, so the pick is allowed.
        long minutes = c.getTimeInMillis() / 60000;
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.SHORT);
        // Both bounds are inclusive at minute precision: only a strictly earlier or later minute
        // is refused.
        if (minDate != null && minutes < minDate.getTime() / 60000) {
            Toast.makeText(getContext(), "Date must be after " + format.format(minDate), Toast.LENGTH_LONG).show();
        } else if (maxDate != null && minutes > maxDate.getTime() / 60000) {
            Toast.makeText(getContext(), "Date must be before " + format.format(maxDate), Toast.LENGTH_LONG).show();
        } else {
            // The month is zero-based, as both DatePicker and Calendar give it.
            listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            dismiss();
        }
    }
}
