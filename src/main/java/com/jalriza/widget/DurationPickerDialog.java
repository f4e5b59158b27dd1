/*
 * A static helper that builds, shows and returns a dialog converting between decimal hours and two
 * NumberPickers. The start value is split into whole hours and rounded minutes, and OK recombines
 * them as hours plus minutes/60. A duration therefore comes back only to the nearest minute.
 */
package com.jalriza.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.jalriza.R;

/**
 * Asks for a duration in hours and minutes (layout duration_picker). Durations are decimal hours:
 * 1.75 is shown as 1 h 45 min, and 1 h 20 min comes back as 1.333...
 */
public class DurationPickerDialog {
    private static final int MAX_HOURS = 99;

    public interface DurationPickedListener {
        void onSet(double duration);

        void onCancel();
    }

    /**
     * Shows the dialog at previousDuration. OK hands the picked duration to onSet; Cancel, Back or
     * a touch outside calls onCancel.
     */
    public static AlertDialog getDurationFromDialog(Context context, String title, double previousDuration,
            final DurationPickedListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.duration_picker, null);
        final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.hour);
        final NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.minute);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(MAX_HOURS);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // The cast truncates toward zero, so 1.75 gives 1 hour, and the line below gives 45
        // minutes.
        int hours = (int) previousDuration;
        int minutes = (int) Math.round(previousDuration * 60 - hours * 60);
        // Rounding can reach 60. For example, 2.999 gives 2 hours and round(59.94) = 60, which is
        // carried here into 3 h 0 min.
        if (minutes == 60) {
            hours++;
            minutes = 0;
        }
        hourPicker.setValue(hours);
        minutePicker.setValue(minutes);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the focus takes a value still being typed into a picker.
                        hourPicker.clearFocus();
                        minutePicker.clearFocus();
                        // For example, 2 h and 20 min give 2 + 20/60.0 = 2.333...; the 60.0 keeps
                        // the division from being integer division.
                        listener.onSet(hourPicker.getValue() + minutePicker.getValue() / 60.0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button dismisses the dialog rather than cancelling it, so the
                        // cancel listener below does not also fire, and onCancel runs once.
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        // The dialog is shown before it is returned, so the caller gets a live dialog it can
        // dismiss.
        dialog.show();
        return dialog;
    }
}
