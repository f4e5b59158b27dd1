/*
 * A checked login failure that carries two flags for LoginActivity's error handler: show a dialog
 * instead of a toast, and delete the local database. Both flags default to false.
 */
package com.jalriza;

public class LoginException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * This flag is set on the database-creation failure path in LoginActivity.
	 */
	private boolean removeDbContent = false;
	private boolean showAsDialog = false;

	public LoginException() {
	}

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LoginException(Throwable arg) {
		super(arg);
	}

	public void setRemoveDbContent(boolean removeDbContent) {
		this.removeDbContent = removeDbContent;
	}

	public boolean isRemoveDbContent() {
		return removeDbContent;
	}

	public boolean isShowAsDialog() {
		return showAsDialog;
	}

	public void setShowAsDialog(boolean showAsDialog) {
		this.showAsDialog = showAsDialog;
	}
}
