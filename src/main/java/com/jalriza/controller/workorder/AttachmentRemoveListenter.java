/*
 * Receives the keys of the attachments chosen for removal.
 */
package com.jalriza.controller.workorder;

import java.util.List;

public interface AttachmentRemoveListenter {
	void onAttachmentsRemove(List<Integer> ids);
}
