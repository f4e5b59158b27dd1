/*
 * Shows technicians from the supplied adapter in a multiple-choice list, pre-ticks those whose
 * keys are in the starting selection, and on Save hands back a map from technician key to display
 * name. The starting selection comes either as a comma-separated id string or as a list. onCreate
 * removes from it every id found in the adapter, so what remains are ids the list does not show,
 * and Save keeps those with empty names. Cancel notifies the listener and cancels the dialog.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalriza.R;
import com.jalriza.TechKeyVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class DispatchTechListDialog extends AlertDialog implements View.OnClickListener {
	
	private ArrayAdapter<TechKeyVal> arrayAdapter;
	private ListView listView;
	protected DispatchTechListDialogListener listener;
	Cursor cursor;
	private List<Integer> selectedItems = new ArrayList<Integer>();

	public DispatchTechListDialog(ArrayAdapter<TechKeyVal> arrayAdapter, Context context,
			DispatchTechListDialogListener listener, String items) {
		super(context);
		this.arrayAdapter = arrayAdapter;
		this.listener = listener;
		// Each token must be a bare integer; a token with a space, such as " 2", makes parseInt
		// throw.
		StringTokenizer st = new StringTokenizer(items, ",");
		while (st.hasMoreTokens())
			selectedItems.add(Integer.parseInt(st.nextToken()));
	}
	
	public DispatchTechListDialog(ArrayAdapter<TechKeyVal> arrayAdapter, Context context,
			DispatchTechListDialogListener listener, List<Integer> items) {
		super(context);
		this.arrayAdapter = arrayAdapter;
		this.listener = listener;
		// The caller's list is kept rather than copied, so the removals in onCreate change it too.
		this.selectedItems = items;
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.listView = new ListView(this.getContext());
		this.listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		this.listView.setId(android.R.id.list);
		this.listView.setAdapter(this.arrayAdapter);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		this.listView.setItemsCanFocus(false);
		this.setInverseBackgroundForced(true);

		this.setView(this.listView);
		this.setIcon(0);
		this.setButton(DialogInterface.BUTTON_POSITIVE, this.getContext().getText(R.string.save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<Integer, String> tech = new HashMap<Integer, String>();
						// Previously selected ids not present in the list are kept with an empty name
						for (int i : DispatchTechListDialog.this.selectedItems)
							tech.put(i, "");

						SparseBooleanArray checked = DispatchTechListDialog.this.listView
								.getCheckedItemPositions();
						// Example: selection 3,7,9 with only 3 and 7 in the list leaves 9 over; if
						// the user unticks 3, the map is {9: "", 7: name}, so 3 is dropped.
						for (int i = 0; i < checked.size(); i++) {
							boolean checkedValue = checked.valueAt(i);
							if (checkedValue) {
								int inx = checked.keyAt(i);
								TechKeyVal val = DispatchTechListDialog.this.arrayAdapter
										.getItem(inx);
								// A crew lead's name is marked with a trailing asterisk.
								tech.put(val.getKey(), val.get() + (val.isCrewLead() ? "*" : ""));
								Log.d("FO", "TechListDialog - item index checked at: " + i
										+ " Value is - " + checkedValue);
							}
						}
						DispatchTechListDialog.this.listener.onSaveClickTechList(tech);
						DispatchTechListDialog.this.dismiss();
					}
				});

		this.setButton(DialogInterface.BUTTON_NEGATIVE, this.getContext().getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DispatchTechListDialog.this.listener.onCancelClick();
						DispatchTechListDialog.this.cancel();
					}
				});
		
		// Matched ids are removed by their index from indexOf, because passing the key itself
		// could be read as a position.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			TechKeyVal val = (TechKeyVal) listView.getAdapter().getItem(i);
			if (this.selectedItems.contains(val.getKey())) {
				this.selectedItems.remove(this.selectedItems.indexOf(val.getKey()));
				listView.setItemChecked(i, true);
			}
		}
		super.onCreate(savedInstanceState);
	}

}
