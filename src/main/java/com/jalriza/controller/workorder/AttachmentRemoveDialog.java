/*
 * Lets the user tick any number of attachments in a multiple-choice list. On Remove it passes the
 * keys of the ticked KeyVal items to an AttachmentRemoveListenter and dismisses. The caller
 * supplies the adapter, so list positions map straight back to its items. Cancel dismisses without
 * calling the listener.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalriza.KeyVal;
import com.jalriza.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentRemoveDialog extends AlertDialog {
	private ArrayAdapter<KeyVal> adapter;
	private ListView listView;
	private AttachmentRemoveListenter listener;
	
	public AttachmentRemoveDialog(Context context, ArrayAdapter<KeyVal> adapter,
			AttachmentRemoveListenter listener) {
		super(context);
		this.adapter = adapter;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The list, view and buttons are all set before super.onCreate, because AlertDialog builds
		// its content from them there.
		this.listView = new ListView(this.getContext());
		this.listView.setId(android.R.id.list);
		this.listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.listView.setAdapter(this.adapter);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.listView.setItemsCanFocus(false);
		this.setInverseBackgroundForced(true);

		this.setView(this.listView);
		this.setIcon(0);
		this.setTitle(R.string.dialog_select_attachments_to_remove);
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext()
				.getText(R.string.dialog_remove), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Integer> result = new ArrayList<Integer>();
				SparseBooleanArray checked = AttachmentRemoveDialog.this.listView
						.getCheckedItemPositions();
				// The array can keep false entries for rows ticked and then unticked, so each
				// value is checked. Example: tick rows 0 and 2, then untick 0, giving {0:false,
				// 2:true}, so only row 2's key is returned.
				for (int i = 0; i < checked.size(); i++) {
					boolean checkedValue = checked.valueAt(i);
					if (!checkedValue)
						continue;
					int inx = checked.keyAt(i);
					KeyVal val = AttachmentRemoveDialog.this.adapter.getItem(inx);
					result.add(val.key);
				}
				AttachmentRemoveDialog.this.listener.onAttachmentsRemove(result);
				AttachmentRemoveDialog.this.dismiss();
			}
		});
		this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getText(
				R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AttachmentRemoveDialog.this.dismiss();
			}
		});
		
		super.onCreate(savedInstanceState);
	}
}
