package com.jalriza;

import java.util.Calendar;

/**
 * 
 * Interface for means to call back enclosing activity/task with set date/time.
 * 
 */
public interface DateTimeDialogListener {
	/**
	 * Receives the chosen value, already trimmed to whole minutes.
	 */
	void onDateTimeSet(Calendar calendar);
	void onCancelClick();
}
