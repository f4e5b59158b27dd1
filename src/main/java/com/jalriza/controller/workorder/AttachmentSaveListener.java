/*
 * Notified by the preview dialog after a save completes or throws.
 */
package com.jalriza.controller.workorder;

public interface AttachmentSaveListener {
	void onSave();
}
