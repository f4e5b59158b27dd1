/*
 * Checked exception declared by setPK and findByID; it carries no extra state.
 */
package com.jalriza.model;

public class ModelObjectException extends Exception {
	private static final long serialVersionUID = 1L;
}
