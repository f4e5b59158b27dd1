package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.SelectorDialogAdapter;
import com.jalriza.common.SelectorDialogItem;
import com.jalriza.common.ServerException;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.widget.HorizontalNumberPicker;
import com.jalriza.widget.NumberPickerFormat;
import com.jalriza.widget.OnNumberChangeListener;
import com.flurry.android.FlurryAgent;
import java.io.File;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener,
		DispatchTechListDialogListener, MaterialsDialogListener {
	protected SQLiteDatabase db;
	protected MyExpandableListAdapter mAdapter;
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	private int techID;
	private long _id;
	private int svcOrderID, custEquipID, agrmntID, residentID, statusId;
	private ProgressDialog pDialog;
	private boolean isActivityFinished = false;
	/**
	 * Soft references let cached views be reclaimed under memory pressure, so get returns null
	 * both for a missing key and for a cleared entry.
	 */
	private final HashMap<String, SoftReference<View>> mCache = new HashMap<String, SoftReference<View>>();
	/**
	 * Timestamps are stored with no zone and no milliseconds in this pattern.
	 */
	static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private String techList;
	abstract class DispatchTextWatcher implements TextWatcher {
		protected int groupPosition, childPosition;

		public DispatchTextWatcher(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	abstract class CheckboxOnCheckedChangeListener extends GenericOnCheckedChangedListener implements
			CompoundButton.OnCheckedChangeListener {
		public CheckboxOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		}
	}

	private ArrayList<DispatchDetailAction> fetchAttachments() {
		ArrayList<DispatchDetailAction> list = new ArrayList<DispatchDetailAction>();

		// Attachments are listed in _id order. With none, the list holds only the buttons row.
		Cursor cursor = db.query("EFileLink", new String[] { "_id", "FilePath", "Subject" }, "TransID = ?",
				new String[] { String.valueOf(_id) }, null, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				DispatchDetailAction action = new DispatchDetailAction();
				action.id = cursor.getInt(cursor.getColumnIndex("_id"));
				String val = String.format("%s\n%s %s", FileUtil.getNameFromPath(Util.getCleanedStringFromCursor(cursor, "FilePath")), getString(R.string.schedule_attachment_description), Util.getCleanedStringFromCursor(cursor, "Subject"));
				action.value = val;
				action.action = "attachments";
				action.onclick = 12;
				list.add(action);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Trailing row holding the attachment buttons
		DispatchDetailAction action = new DispatchDetailAction();
		action.label = "";
		action.action = "attachments_buttons";
		list.add(action);

		return list;
	}

	/**
	 * create a bitmap with the given file and the width (after scaling)
	 * 
	 * @param file
	 *            - the image file.
	 * @param width
	 *            - the width (after scaling) required for the bitmap
	 * @return the decoded bitmap, or null if there is no file
	 */
	private Bitmap tryGetImage(File file, int width) {
		if (file == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The first decode reads only the image size, so the full bitmap is not loaded just to
		// measure it.
		options.inJustDecodeBounds = true;
		int scale = 1;
		Log.d("FO", "options.outWidth Width required " + width);

		// If options.outWidth is larger than width then we need to load the image down-scaled
		// instead of the actual large sized image.
		BitmapFactory.decodeFile(file.getPath(), options);
		// Halves the decoded size while the result would still be at least the requested width, so
		// inSampleSize is a power of two. A 4000-pixel-wide image with width 500 gives scale 8,
		// which decodes 500 pixels wide.
		while ((options.outWidth / scale / 2) >= width) {
			scale *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);
		return bm;
	}

	public void put(String key, View view) {
		mCache.put(key, new SoftReference<View>(view));
	}

	public View get(String key) {
		View view = null;

		SoftReference<View> ref = mCache.get(key);
		if (ref != null) {
			view = ref.get();
		}

		return view;
	}

	private void setTextChangedListener(EditText etValue, DispatchDetailAction child, int groupPosition,
			int childPosition) {
		etValue.setText(child.value);
		// Signature name fields are kept to a single line.
		if ("NameOfSig".equals(child.dbfield)) {
			etValue.setLines(1);
			etValue.setSingleLine();
		}
		etValue.addTextChangedListener(new DispatchTextWatcher(groupPosition, childPosition) {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Each watcher writes the edited text back to the row at its captured position and
				// saves it at once.
				listGroupChildren.get(this.groupPosition).get(this.childPosition).value = s.toString();
				saveChangesToMap(this.groupPosition, this.childPosition);
			}
		});
	}

	private void setOnCheckedChangeListener(CheckBox checkBox, DispatchDetailAction child, int groupPosition,
			int childPosition) {
		// Only the exact value "1" checks the box. Any other value leaves it unchecked.
		if (child.value.compareTo("1") == 0) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		checkBox.setOnCheckedChangeListener(new CheckboxOnCheckedChangeListener(groupPosition, childPosition) {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String checkId = isChecked ? "1" : "0";
				Log.d("FO", "In OnCheckChangedListener and checkId = " + checkId);
				listGroupChildren.get(this.groupPosition).get(this.childPosition).value = checkId;
				saveChangesToMap(this.groupPosition, this.childPosition);
			}
		});
	}

	private void setOnNumberChangedListener(HorizontalNumberPicker numberPicker, DispatchDetailAction child,
			final int groupPosition, final int childPosition) {
		numberPicker.setFormat(NumberPickerFormat.DECIMAL);
		numberPicker.setMaximum(10000);
		// A null or empty value shows 0. A value that does not parse leaves the picker's value
		// unchanged. The picker accepts at most 10000.
		if (child.value != null && !child.value.equals("")) {
			try {
				double distance = Double.parseDouble(child.value);
				numberPicker.setValue(distance);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			numberPicker.setValue(0.0);
		}
		numberPicker.setOnNumberChangeListener(new OnNumberChangeListener() {
			@Override
			public void onNumberChanged(double number) {
				listGroupChildren.get(groupPosition).get(childPosition).value = String.valueOf(number);
				saveChangesToMap(groupPosition, childPosition);
			}
		});
	}

	private class AddImageClickListener implements View.OnClickListener {
		AlertDialog dialog = null;

		@Override
		public void onClick(View v) {
			if (Util.isExternalStorageAvailable()) {
				// The selector dialog is built on the first click and reused after that.
				if (dialog == null) {
					SelectorDialogItem[] selectorItems = new SelectorDialogItem[] {
							new SelectorDialogItem(android.R.drawable.ic_menu_camera,
									R.string.dialog_capture_from_camera),
							new SelectorDialogItem(android.R.drawable.ic_menu_gallery, R.string.dialog_choose_file),
							new SelectorDialogItem(android.R.drawable.ic_menu_search, R.string.dialog_explore_sdcard) };
					SelectorDialogAdapter adapter = new SelectorDialogAdapter(DispatchDetailActivity.this,
							android.R.layout.select_dialog_item, android.R.id.text1, selectorItems);
					AlertDialog.Builder builder = new AlertDialog.Builder(DispatchDetailActivity.this)
							.setTitle(R.string.schedule_attach_file)
							.setAdapter(adapter, new AttachImageSelectorListener());
					dialog = builder.create();
				}
				dialog.show();
			} else {
				Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_access_external_storage,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * This method will return default item position from given adapter.
	 * 
	 * @param av
	 * @param key
	 * @return the position of the item with the given key, or -1 if there is none
	 */
	private int getDefaultFromAdapter(ArrayAdapter<KeyVal> av, int key) {
		// Returns the first position whose key matches, or -1 when none does.
		int matchItemPosition = -1;
		for (int i = 0; i < av.getCount(); i++) {
			KeyVal kv = av.getItem(i);
			if (kv.getKey() == key) {
				matchItemPosition = i;
				break;
			}
		}

		return matchItemPosition;
	}

	/**
	 * Returns -1 when none of the three lookups finds a row.
	 */
	public int getDefaultWarehouseID() {
		int returnint = -1;

		// 1. Find the active warehouse for this employee
		// - if none found, 2.
		// 2. If feature for EmployeeLocation is present, use the warehouse of the employee's location.
		// - if none found, 3.
		// 3. Return the company's main warehouse.

		Cursor warecursor = db.query("INVWarehouse", new String[] { "_id" }, " TechID = ? AND IsActive = ?",
				new String[] { String.valueOf(Config.getEmployeeId()), "1" }, null, null, null);

		if (warecursor.moveToFirst()) {
			returnint = warecursor.getInt(0);
			warecursor.close();
		} else {

			if (CompatibilityManager.isFeaturePresent("EmployeeLocation")) {
				warecursor.close();
				warecursor = db
						.rawQuery(
								"SELECT EMPLocation.WarehouseID FROM EMPLocation INNER JOIN EMPEmployeeCF ON EMPEmployeeCF.Location = EMPLocation._id WHERE EMPEmployeeCF._id = ? AND EMPLocation.WarehouseID IS NOT NULL",
								new String[] { String.valueOf(Config.getEmployeeId()) });

				if (warecursor.moveToFirst()) {
					returnint = warecursor.getInt(0);
					warecursor.close();
					return returnint;
				}
			}
			warecursor.close();

			// Only the first company preference row is read.
			warecursor = db.query("MICCompanyPref", new String[] { "InvMainWarehouseID" }, null, null, null, null,
					null, "1");

			if (warecursor.moveToFirst()) {
				returnint = warecursor.getInt(0);
			}
			warecursor.close();
		}
		return returnint;
	}

	private void displayToastErrorMessage(String message) {
		Toast.makeText(DispatchDetailActivity.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each changed row is saved separately through saveChangesToMap, and the status row itself is
	 * saved last, after any time or tech list rows.
	 */
	protected void updatedStatus(final Integer status, final Integer groupPosition, final Integer childPosition) {
		String currentVal=listGroupChildren.get(groupPosition).get(childPosition).value;
		listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(status);
		Log.d("FO", "In OnItemSelected - keyval key = " + status + " and and groupPostion = " + groupPosition
				+ " and childPosition = " + childPosition);
		long currentTimestamp = new Date().getTime();
		try {
			// Rows in this group follow a fixed order: status at childPosition, sub-status at +1,
			// start at +2, end at +3 and tech list at +4.
			Date dStartTime = sdf_system.parse(listGroupChildren.get(groupPosition).get(childPosition + 2).value);
			Date dEndTime = sdf_system.parse(listGroupChildren.get(groupPosition).get(childPosition + 3).value);
			switch (status) {
			case 1:
				listGroupChildren.get(groupPosition).get(childPosition + 4).value = "0";
				// Status 1 clears the assigned technician list to "0".
				techList = "0";
				saveChangesToMap(groupPosition, childPosition + 4);
				break;
			// Moves the schedule to start now and keeps its length. A 09:00 to 11:00 slot changed
			// at 14:00 becomes 14:00 to 16:00.
			case 3:
				listGroupChildren.get(groupPosition).get(childPosition + 2).value = sdf_system
						.format(currentTimestamp);
				long diffTime = dEndTime.getTime() - dStartTime.getTime();
				listGroupChildren.get(groupPosition).get(childPosition + 3).value = sdf_system
						.format(currentTimestamp + diffTime);
				saveChangesToMap(groupPosition, childPosition + 2);
				saveChangesToMap(groupPosition, childPosition + 3);
				break;
			case 4:
				// Completion sets the end to now only when now is after the start. Otherwise the
				// old status is restored and nothing is saved, including the sub-status.
				if (currentTimestamp > dStartTime.getTime()) {
					listGroupChildren.get(groupPosition).get(childPosition + 3).value = sdf_system
							.format(currentTimestamp);
					saveChangesToMap(groupPosition, childPosition + 3);
				} else {
					listGroupChildren.get(groupPosition).get(childPosition).value = currentVal;
					Toast.makeText(
							getApplicationContext(),
							"NOTICE: Your change has not been saved. The schedule's start time is after the current time.  Please adjust this before marking this job as completed. ",
							Toast.LENGTH_LONG).show();
					return; // Do not save the changes!
				}
				break;
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		statusId = status;
		saveChangesToMap(groupPosition, childPosition);
		
		// If the current sub-status does not belong to the new status,
		// reset it to the default sub-status of the new status.
		if( !com.jalriza.model.Status.isSubStatusFromStatus( 
				Integer.parseInt( listGroupChildren.get(groupPosition).get(childPosition + 1).value), 
				status) ){
			
			com.jalriza.model.Status subStatus = com.jalriza.model.Status.defaultSubStatusForStatus( status );
			if (subStatus != null) {
				listGroupChildren.get(groupPosition).get(childPosition + 1).value = Integer.toString(subStatus.id);
				saveChangesToMap(groupPosition, childPosition + 1);
			} else {
				listGroupChildren.get(groupPosition).get(childPosition + 1).value = "0";
				saveChangesToMap(groupPosition, childPosition + 1);
			}
			
		}
		
	}

	private class AddMaterial extends AsyncTask<Intent, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing a dialog on an activity that has already finished would fail, so the dialog
			// is skipped then. Dismissal is guarded the same way.
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "", "Saving changes. Please wait...");
			}
		}

		private Exception	exception;
		
		@Override
		protected Void doInBackground(Intent... params) {
			Intent intent = params[0];
			Bundle extras = intent.getExtras();

			long itemId = extras.getLong("id");
			String description = extras.getString("description");
			float quantity = extras.getFloat("quantity");
			int unitMeasureID = extras.getInt("unitID");
			int warehouseID = extras.getInt("warehouseID");
			int techID = extras.getInt("techID");
			String entryDate = extras.getString("entryDate");
			int groupPosition = extras.getInt("groupPosition");
			int unitCount = extras.getInt("unitCount");

			Log.d("FO", "Back from selecting item for materials with id = " + itemId);

			long negative_id = -1;
			try {
				// Locally created rows get negative ids below any existing one, so they stay apart
				// from the positive ids the server returns. If the smallest is -3, the new row
				// gets -4. With no negative row yet, the query throws SQLiteDoneException and the
				// id stays -1.
				negative_id = db.compileStatement("SELECT _id FROM ESvcOrderTrans WHERE _id < 0 ORDER BY _id ASC LIMIT 1").simpleQueryForLong() - 1;
			} catch (SQLiteDoneException sqlde) {
				// No data, first negative save.
			}

			Log.d("FO", "Materials negative id = " + negative_id);

			ContentValues row = new ContentValues();
			row.put("_id", negative_id);
			row.put("ScheduleID", _id);
			row.put("SvcOrderID", svcOrderID);
			row.put("TransType", "1");
			row.put("PartID", itemId);
			row.put("TempQty", quantity);
			row.put("EntryDate", entryDate);
			row.put("TechID", techID);
			row.put("CustEquipID", custEquipID);
			// A zero agreement or resident id is stored as NULL rather than 0.
			row.put("AgrmntID", agrmntID == 0 ? null : agrmntID);
			row.put("ResidentID", residentID == 0 ? null : residentID);
			row.put("InvoiceDesc", description);
			row.put("UnitMeasureID", unitMeasureID);
			row.put("WarehouseID", warehouseID);

			for (int i = 1; i <= 5; i++) {
				String key = "CF" + i;
				String value = extras.getString(key);
				if (value != null) {
					row.put(key, value);
				}
			}

			// Quantity holds the total in base units while TempQty keeps the entered amount. For
			// example, 2.5 entered with unitCount 4 stores 10.0.
			row.put("Quantity", quantity * unitCount);

			long insert_id = db.insert("ESvcOrderTrans", null, row);

			Cursor cursor = db.query("ESvcOrderTrans", null, "_id = ?", new String[] { "" + negative_id }, null, null,
					null);

			CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");

			String odata_xml = DataService.buildXMLData(db, cursorWrapper, "ESvcOrderTrans", false);

			int responseID = 0;
			
			// if we can connect to the server then save the new material on the server
			if (Util.checkInternetConnection(getApplicationContext())) {
				try {
					responseID = DataService.postToServer(odata_xml, "ESvcOrderTrans");
				} catch (ServerException e) {
					Log.e("FO", "Error adding material", e);
					// The error is kept for onPostExecute because a toast can only be shown from
					// the UI thread.
					exception = e;//store, will display error after executing activity.
					// Save new material for synch with server later
					DataService.recordInsert(db, "ESvcOrderTrans", insert_id);
				}
			}

			// responseID stays 0 when there is no connection or the post throws, so only a
			// positive server id counts as success.
			if (responseID > 0) {
				// materials have been added successfully.
				ContentValues cv = new ContentValues();
				// The local negative id is replaced by the id the server assigned, so later
				// lookups must use responseID.
				cv.put("_id", responseID);

				int rows = db.update("ESvcOrderTrans", cv, "_id = ?", new String[] { "" + negative_id });
				Log.d("FO", "MATERIALS: post success! Updates rows = " + rows);
				DataService.refreshMaterialAfterPost(db, responseID);
			} else {
				// Save new material for synch with server later
				Log.d("FO", "SaveChangeMapToDB: push to server failed.");
				DataService.recordInsert(db, "ESvcOrderTrans", negative_id);
			}

			cursor.close();

			// Reload the materials group
			listGroupChildren.set(groupPosition, fetchDispatchMaterials());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
			if (exception != null) {
				FlurryAgent.onError("Material adding", exception.getMessage(), getClass().toString());
				displayToastErrorMessage(getString(R.string.error_adding_material, exception.getMessage()));
			}				
		}
	}
}
