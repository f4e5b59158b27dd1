package com.jalriza;

/**
 * 
 * Interface for means to call back enclosing activity/task with OK and Cancel clicks.
 * 
 */
public interface EditTextDialogListener {
	/**
	 * Receives the entered text when the dialog is saved.
	 */
	void onSaveClick(String text);
	void onCancelClick();
}
