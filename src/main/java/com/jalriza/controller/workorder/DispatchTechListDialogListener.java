/*
 * Receives the key-to-name map on Save, or a bare notice on Cancel.
 */
package com.jalriza.controller.workorder;

import java.util.HashMap;

public interface DispatchTechListDialogListener {
	public void onSaveClickTechList(HashMap<Integer, String> techIds);
	public void onCancelClick();
}
