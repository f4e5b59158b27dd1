package com.jalriza.common;

/**
 * The exception thrown when the local database cannot be created.
 */
public class DatabaseCreationException extends Exception {
	/**
	 * Fixed serial version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public DatabaseCreationException() {
		super();
	}

	public DatabaseCreationException(String message) {
		super(message);
	}
	
	public DatabaseCreationException(Throwable throwable) {
		super(throwable);
	}
	
	public DatabaseCreationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
