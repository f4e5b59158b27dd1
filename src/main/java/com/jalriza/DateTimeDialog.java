/*
 * Lets the user pick a date and time, keeping one Calendar in step with a DatePicker and a
 * TimePicker. onCreate seeds both pickers from the Calendar and registers the dialog as their
 * change listener, so onDateChanged and onTimeChanged each rewrite only their half of it. Pressing
 * Set checks the Calendar against the optional upper and lower limits, clears seconds and
 * milliseconds and hands it to the listener. Cancel just cancels the dialog. The limits are read
 * only when Set is pressed, so they must be set before that.
 */
package com.jalriza;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 
 * Displays a dialog for selecting a date/time.
 * 
 */
public class DateTimeDialog extends Dialog implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	/**
	 * Compared with Build.VERSION.SDK_INT to decide whether the AM/PM button handling is
	 * installed.
	 */
	static final int ANDROID_API_11 = 11;	
	private Button btnSet, btnCancel;
    private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * With the three-argument constructor this is the caller's own object, so the picks change it
	 * in place.
	 */
	private Calendar calendar;
	/** We may need to limit the time to be before/after a certain value */
	private Calendar upperLimitCal = null;
	/**
	 * Either limit may stay null, and Set then skips that check.
	 */
	private Calendar lowerLimitCal = null;	
	protected DateTimeDialogListener listener;
	public void setUpperLimitCal(Calendar upperLimitCal) {
		this.upperLimitCal = upperLimitCal;
	}
	public void setLowerLimitCal(Calendar lowerLimitCal) {
		this.lowerLimitCal = lowerLimitCal;
	}
	
	public DateTimeDialog(Context context, DateTimeDialogListener listener) {
		super(context);
		this.listener = listener;
		this.calendar = Calendar.getInstance();
	}
	
	public DateTimeDialog(Context context, DateTimeDialogListener listener, Calendar cal) {
		super(context);
		this.listener = listener;
		this.calendar = cal;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime_dialog);
	
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		// init sets the date and registers this dialog as the date listener in one call; both
		// Calendar and DatePicker count months from zero.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		if (Build.VERSION.SDK_INT >= ANDROID_API_11) {
			// The third child of the picker's first child is taken as the AM/PM toggle, and a
			// click listener is attached only if it is a Button.
			View ampm = ((ViewGroup)timePicker.getChildAt(0)).getChildAt(2);
			if (ampm instanceof Button) {
				ampm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v instanceof Button) {
							if (((Button)v).getText().equals("AM")) {
								((Button)v).setText("PM");
								// Switching to PM adds twelve only to morning hours, e.g. 9
								// becomes 21, while the other branch subtracts twelve, e.g. 21
								// becomes 9.
								if (timePicker.getCurrentHour() < 12) {
									timePicker.setCurrentHour(timePicker.getCurrentHour() + 12);
								}
							} else {
								((Button)v).setText("AM");
								if (timePicker.getCurrentHour() >= 12) {
									timePicker.setCurrentHour(timePicker.getCurrentHour() - 12);
								}
							}
						}
					}
				});
			}
		}
		
		btnSet = (Button) findViewById(R.id.btnSet);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		
		btnCancel.setOnClickListener(this);
		btnSet.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSet:
			// compareTo orders by instant, so a pick equal to a limit passes. A failed check
			// breaks out with only a toast, which leaves the dialog open.
			if (upperLimitCal != null && calendar.compareTo(upperLimitCal) > 0) {
				Toast t = Toast.makeText(getContext(), "The date & time you selected must be before the End Time.", Toast.LENGTH_LONG);
				t.show();
				break;
			}
			if (lowerLimitCal != null && calendar.compareTo(lowerLimitCal) < 0) {
				Toast t = Toast.makeText(getContext(), "The date & time you selected must be after the Start Time.", Toast.LENGTH_LONG);
				t.show();
				break;
			}		
			// Seconds and milliseconds are cleared only after the limit checks, so they still
			// count in those comparisons.
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);
			listener.onDateTimeSet(calendar);
			dismiss();
			break;
		case R.id.btnCancel:
			cancel();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The date is replaced while the current hour and minute are kept, e.g. picking the 3rd
		// while 14:30 is set gives the 3rd at 14:30.
		calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Log.d("FO", "Time Changed: hourOfDay = " + hourOfDay);
		// Only hour and minute change here; the year, month and day are read back from the
		// Calendar itself.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
	}
	
}
