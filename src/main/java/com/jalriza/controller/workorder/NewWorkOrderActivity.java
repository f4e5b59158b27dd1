/*
 * Provides an Android screen that builds a new work order from local SQLite lookups and sends it
 * to the server. Customer, job site, resident and equipment are each picked in a directory
 * activity started for a result, and `onActivityResult` routes the reply to a setter. The setters
 * cascade: a new customer clears the job site, and a new job site clears the resident and
 * equipment. Save runs `validateWorkOrder`, checks connectivity, then starts
 * `WorkOrderCreateTask`. That task copies view values into fields on the UI thread, calls
 * `DataService.createWorkOrder` in the background, and closes the screen on success.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseRoboActivity;
import com.jalriza.CustomerDirectoryActivity;
import com.jalriza.DateTimeDialog;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.EquipmentDirectoryActivity;
import com.jalriza.JobSiteDirectoryActivity;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.ResidentDirectoryActivity;
import com.jalriza.TechKeyVal;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

public class NewWorkOrderActivity extends BaseRoboActivity {

	public static final String  EXTRA_CUSTOMER_ID = "customerId";
	public static final String  EXTRA_CUSTOMER_INFO = "customerInfo";
	public static final String  EXTRA_JOB_SITE_ID = "jobSiteId";
	public static final String  EXTRA_JOB_SITE_INFO = "jobSiteInfo";
	public static final String  EXTRA_RESIDENT_ID = "residentId";
	public static final String  EXTRA_RESIDENT_INFO = "residentInfo";
	public static final String  EXTRA_EQUIPMENT_ID = "equipmentId";
	public static final String  EXTRA_EQUIPMENT_RESIDENT_ID = "equipmentResidentId";
	public static final String  EXTRA_EQUIPMENT_INFO = "equipmentInfo";
	
	/**
	 * Sent as the tech list by `getTechIds` when scheduling is on but no tech was chosen.
	 */
	private static final String UNASSIGNED_TECHLIST_VALUE = "0";
	/**
	 * Finds the default order type for projects through the company preference's JobTypeID; the
	 * non-project query below uses SvcOrdTypeID instead. `getDefaultWOType` reads only the first
	 * row.
	 */
	private static final String DEFAULT_WO_TYPE_QUERY_IS_PROJECT = "SELECT EOrderType._id, Description "
			+ "FROM EOrderType INNER JOIN MICCompanyPref ON EOrderType._id = MICCompanyPref.JobTypeID "
			+ "WHERE isActive = 1";
	private static final String DEFAULT_WO_TYPE_QUERY_NOT_PROJECT = "SELECT EOrderType._id, Description "
			+ "FROM EOrderType INNER JOIN MICCompanyPref ON EOrderType._id = MICCompanyPref.SvcOrdTypeID "
			+ "WHERE isActive = 1";
	
	private static final String TABLE_RESIDENT = "ARCustSiteResident";

	/**
	 * Request codes that `onActivityResult` uses to tell which directory replied.
	 */
	private static final int CUSTOMER_DIRECTORY_ACTIVITY = 0;
	private static final int JOB_SITE_DIRECTORY_ACTIVITY = 1;
	private static final int RESIDENT_DIRECTORY_ACTIVITY = 2;
	private static final int EQUIPMENT_DIRECTORY_ACTIVITY = 3;
	
	@InjectView(R.id.callSummaryValue) EditText callSummary;
	@InjectView(R.id.woTypeValue) Spinner woType;
	@InjectView(R.id.instructionsValue) EditText instructions;
	@InjectView(R.id.customerPOValue) EditText customerPO;
	@InjectView(R.id.problemCodeValue) Spinner problemCode;
	@InjectView(R.id.problemDescValue) EditText problemDesc;
	@InjectView(R.id.agreementValue) EditText agreement;
	@InjectView(R.id.customerValue) TextView customer;
	@InjectView(R.id.jobSiteValue) TextView jobSite;
	@InjectView(R.id.residentValue) TextView resident;
	@InjectView(R.id.equipmentValue) TextView equipment;
	@InjectView(R.id.isProjectValue) CheckBox isProject;
	@InjectView(R.id.createSchedValue) CheckBox createSched;
	@InjectView(R.id.techListValue) TextView techList;
	@InjectView(R.id.startTimeValue) TextView startTime;
	@InjectView(R.id.endTimeValue) TextView endTime;
	@InjectView(R.id.slotMessageValue) EditText slotMessage;
	

	/**
	 * Zero means nothing chosen yet; the click handlers and `validateWorkOrder` test for that.
	 */
	private long customerId = 0;
	private long jobSiteId = 0;
	private long residentId = 0;
	private long equipmentId = 0;
	/**
	 * Set only inside `validateWorkOrder`, and reset to 0 when the agreement field is blank.
	 */
	private int agreementId = 0;
	/**
	 * Taken from the selected spinner row during validation, then read by the create task.
	 */
	private int woTypeId = 0;
	/**
	 * One flag per row of the tech dialog. It is rebuilt on each `techListClick` and updated live
	 * by `TechSelectionClickHandler`.
	 */
	protected boolean[] dialogSelections;
	/**
	 * Employee id to call name. Insertion order keeps the dialog rows in the query's EmpCallName
	 * order.
	 */
	protected Map<Integer, String> techsMap;
	/**
	 * Committed selection of employee ids. Because it is a `HashSet`, the order of ids and names
	 * built from it need not match the dialog order.
	 */
	protected Set<Integer> techsSelection;
	/**
	 * Maps a dialog row index back to its employee id.
	 */
	protected Map<Integer,Integer> techsSelectionIndexes; 
	
	private KeyVal[] woTypeKeyVals;
	/**
	 * Every active order type's id paired with its ProblemRequired flag, whatever the project
	 * filter.
	 */
	private KeyVal[] probReqKeyVals;
	TechKeyVal[] techKeyVals;
	
	/**
	 * Formats times sent to the server. Locale.US keeps the AM/PM markers fixed, while the display
	 * format uses the device locale.
	 */
	private final SimpleDateFormat sdf_system = new SimpleDateFormat(Config.getDateFormat() + " h:mm aa", Locale.US);
	private final SimpleDateFormat sdf_display = new SimpleDateFormat("MMM d, yyyy h:mm aa");
	
	/**
	 * Snapshot of the form, filled in `onPreExecute` on the UI thread so that the background
	 * `call` reads only fields, not views.
	 */
	private String shortDesc;
	private String instructionsStr;
	private long problemId;
	private String problemDescStr;
	private String custPo;
	
	private String startTimeStr;
	private String endTimeStr;
	private String scheduleMessage;
	private String techs;
	private boolean isProjectVal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_work_order);
		// Both loaders fill injected spinners, and `refreshOrderTypes` reads the isProject
		// checkbox, so they run after `setContentView`.
		loadProblemCodes();
		refreshOrderTypes();
		SQLiteDatabase db = DataService.getReadableDatabase();
		
		//Get list of techs
		techsMap = new LinkedHashMap<Integer, String>();
		techsSelection = new HashSet<Integer>();
		// Only active technicians flagged for the schedule are listed, sorted by call name.
		Cursor techCursor = db.query("EMPEmployeeCF", new String[] { "_id", "EmpCallName", "IsCrewLeader"}, " IsActive = ?  AND IsTech = ? AND ShowInSched = ?", new String[] { "1", "1", "1" }, null, null, "EmpCallName");
		techKeyVals  = Util.makeTechKeyValsFromCursor(techCursor,"_id", "EmpCallName", "IsCrewLeader", true);
		try {
		for(int j = 0; j < techKeyVals.length; j++) {
		int id = techKeyVals[j].getKey();
		String techName = techKeyVals[j].get();
		techsMap.put(id,  techName);
		}
		}finally {
			// The cursor is no longer needed once its rows have been copied into `techKeyVals` and
			// `techsMap`.
			techCursor.close();
		}
	
	}
	

	/**
	 * The chosen customer comes back in `onActivityResult` under `CUSTOMER_DIRECTORY_ACTIVITY`.
	 */
	public void customerClick(View v) {
		Intent i = new Intent(this, CustomerDirectoryActivity.class);
		i.putExtra("mode", 1);
		startActivityForResult(i, CUSTOMER_DIRECTORY_ACTIVITY);
	}

	/**
	 * A job site can only be picked after a customer, whose id goes to the directory as an extra.
	 */
	public void jobSiteClick(View v) {
		if (customerId == 0) {
			Toast.makeText(this, R.string.work_order_specify_customer, Toast.LENGTH_SHORT).show();
		}else {
			Intent i = new Intent(this, JobSiteDirectoryActivity.class);
			i.putExtra("mode", 1);
			i.putExtra(EXTRA_CUSTOMER_ID, customerId);
			startActivityForResult(i, JOB_SITE_DIRECTORY_ACTIVITY);
		}
	}
	
	/**
	 * The resident picker needs only the job site and passes no mode extra.
	 */
	public void residentClick(View v) {
		if (jobSiteId == 0) {
			Toast.makeText(this, R.string.work_order_specify_job_site, Toast.LENGTH_SHORT).show();
		}else {
			Intent i = new Intent(this, ResidentDirectoryActivity.class);
			i.putExtra(EXTRA_JOB_SITE_ID, jobSiteId);
			startActivityForResult(i, RESIDENT_DIRECTORY_ACTIVITY);
		}
	}

	/**
	 * Equipment needs both a customer and a job site; the customer is checked first, so only one
	 * toast shows.
	 */
	public void equipmentClick(View v) {
		if (customerId == 0) {
			Toast.makeText(this, R.string.work_order_specify_customer, Toast.LENGTH_SHORT).show();
		}else if (jobSiteId == 0) {
			Toast.makeText(this, R.string.work_order_specify_job_site, Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent(this, EquipmentDirectoryActivity.class);
			i.putExtra("mode", 1);
			i.putExtra(EXTRA_CUSTOMER_ID, customerId);
			i.putExtra(EXTRA_JOB_SITE_ID, jobSiteId);
			startActivityForResult(i, EQUIPMENT_DIRECTORY_ACTIVITY);
		}
	}

	/**
	 * Seeds the dialog with the stored start, or the current time if none is set. Any stored end
	 * time is passed as the dialog's upper limit.
	 */
	public void startTimeClick(View v) {
		Calendar startDateCal = Calendar.getInstance();
		Calendar startLimitCal = null;
		Date startDate = (Date)startTime.getTag(R.id.start_time_value);
		if(startDate != null) {
			startDateCal.setTime(startDate);
		}
		if(endTime.getTag(R.id.end_time_value) != null) {
			startLimitCal = Calendar.getInstance();
			startLimitCal.setTime((Date)endTime.getTag(R.id.end_time_value));
		}
		DateTimeDialog startDateDialog = new DateTimeDialog(this, new StartTimeDialogListener(), startDateCal);
		startDateDialog.setTitle(R.string.schedule_set_start_time);
		startDateDialog.setUpperLimitCal(startLimitCal);
		startDateDialog.show();
	}
	
	/**
	 * Mirror of `startTimeClick`: any stored start time becomes the end dialog's lower limit.
	 */
	public void endTimeClick(View v) {
		Calendar endCal = Calendar.getInstance();
		Calendar endLimitCal = null;
		Date endDate = (Date)endTime.getTag(R.id.end_time_value);
		if(endDate != null) {
			endCal.setTime(endDate);
		}
		if(startTime.getTag(R.id.start_time_value) != null) {
			endLimitCal = Calendar.getInstance();
			endLimitCal.setTime((Date)startTime.getTag(R.id.start_time_value));
		}
		DateTimeDialog endDateDialog = new DateTimeDialog(this, new EndTimeDialogListener(), endCal);
		endDateDialog.setTitle(R.string.schedule_set_end_time);
		endDateDialog.setLowerLimitCal(endLimitCal);
		endDateDialog.show();
	}
	
	/**
	 * Rebuilds the rows from `techsMap` on every open. The checked state is copied from the
	 * committed selection, so a cancelled edit is discarded.
	 */
	public void techListClick(View v) {
		techsSelectionIndexes = new HashMap<Integer, Integer>();
		CharSequence[] items = new CharSequence[techsMap.size()];
        dialogSelections = new boolean[techsMap.size()];
        int index = 0;
        for(Integer key: techsMap.keySet()) {
        	items[index] = techsMap.get(key);
        	dialogSelections[index] = techsSelection.contains(key);
        	techsSelectionIndexes.put(index, key);
        	index++;
        }
        TechButtonClickHandler clickHandler = new TechButtonClickHandler();
        new AlertDialog.Builder(this)
        .setTitle(R.string.schedule_select_techs)
        .setMultiChoiceItems(items, dialogSelections, new TechSelectionClickHandler())
        .setPositiveButton(R.string.save, clickHandler)
        .setNegativeButton(R.string.cancel, clickHandler)
        .create().show();
	}
	
	/**
	 * Creation is online only. Validation runs first, so its toasts appear even without a
	 * connection.
	 */
	public void saveClick(View v) {
		if(validateWorkOrder()) {
			if(Util.checkInternetConnection(this)) {
				new WorkOrderCreateTask().execute();
			} else {
				Toast.makeText(this, R.string.warning_online_only, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void cancelClick(View v) {
		finish();
	}
	/**
	 * Toggling the project box reloads the order types, which resets the type selection to the
	 * configured default.
	 */
	public void isProjectClick (View v) {
		this.refreshOrderTypes();
	}
	
	/**
	 * Picking a customer clears the job site, which in turn clears the resident and equipment.
	 */
	private void setCustomer(long id, String info) {
		customerId = id;
		customer.setText(info);
		setJobSite(0, "");
	}
	
	private void setJobSite(long id, String info) {
		jobSiteId = id;
		jobSite.setText(info);
		// The resident and equipment belong to the previous site, so both are cleared.
		// `setEquipment` with resident 0 skips the database lookup.
		setResident(0, "");
		setEquipment(0, 0, "");
	}
	
	private void setResident(long id, String info) {
		residentId = id;
		resident.setText(info);
	}
	
	/**
	 * Updates the equipment and, where it belongs to a different resident, switches the resident
	 * too. If that resident is inactive or missing, the current resident stays.
	 */
	private void setEquipment(long id, long eqResidentId, String info) {
		equipmentId =  id;
		equipment.setText(info);
		//If the equipment belongs to another resident, select that resident
		if(eqResidentId != residentId && eqResidentId != 0) {
			SQLiteDatabase db = DataService.getReadableDatabase();
			Cursor resCursor = db.query(TABLE_RESIDENT, new String[] {"ResidentName"}, "IsActive = ? AND _id = ?", new String[] {"1", String.valueOf(eqResidentId)}, null, null, null);
			if(resCursor.moveToFirst()) {
				String residentInfo = Util.getCleanedStringFromCursor(resCursor, "ResidentName");
				setResident(eqResidentId, residentInfo);
			}
			resCursor.close();
		}
		
	}
	/**
	 * Sets the end time text and stores the date in the end time view's tag;
	 * null clears both.
	 * @param value end time or null
	 */
	private void setEndTime(Date value) {
		if(value == null) {
			endTime.setText("");
		} else {
			endTime.setText(sdf_display.format(value));
			// The display text is formatted from the full value first; the tag then holds the
			// result of `Util.clearDate`.
			value = Util.clearDate(value);
		}
		endTime.setTag(R.id.end_time_value, value);
	}
	
	private void setStartTime(Date value) {
		if(value == null) {
			startTime.setText("");
		} else {
			startTime.setText(sdf_display.format(value));
			value = Util.clearDate(value);
		}
		startTime.setTag(R.id.start_time_value, value);
	}
	
	/**
	 * Linear scan in which the last match wins. It returns 0 when no row has the id, so an id of
	 * -1 selects the first row.
	 */
	private int getWOSpinnerPositionById(int id) {
		int index = 0;
		for(int i = 0; i < woTypeKeyVals.length; i++){
			if (woTypeKeyVals[i].key == id)
				index = i;
		}
		return index;
	}
	
	/**
	 * Searches `probReqKeyVals`, not the problem spinner, and returns 0 when the id is absent.
	 */
	private int getProblemSpinnerPositionById(int id) {
		int index = 0;
		for(int i = 0; i < probReqKeyVals.length; i++){
			if (probReqKeyVals[i].key == id)
				index = i;
		}
		return index;
	}
	
	/**
	 * Returns -1 when the preference join yields no active row. Otherwise it returns the first
	 * row's `_id`, and with several rows that order is left to SQLite.
	 */
	private int getDefaultWOType(boolean isProject) {
		int defaultWOTypeID = -1;
		Cursor cursor = null;
		SQLiteDatabase db = DataService.getReadableDatabase();
		try
		{
			if (isProject) {
				cursor = db.rawQuery(DEFAULT_WO_TYPE_QUERY_IS_PROJECT, null);
				if (cursor.moveToFirst()) {
					 defaultWOTypeID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					
				}
			}
			else {
				cursor = db.rawQuery(DEFAULT_WO_TYPE_QUERY_NOT_PROJECT, null);							 
				if (cursor.moveToFirst()){
					defaultWOTypeID = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				}
					
			}
		} finally {
			cursor.close();
		}
		return defaultWOTypeID;
	}
	
	private void refreshOrderTypes() {
		Cursor cursor = null;
		SQLiteDatabase db = DataService.getReadableDatabase();
		String dbTable = "EOrderType";
		int defaultWOTypeID;
		try {
			//Call only for get ProblemRequired column 
			cursor = db.query(dbTable, new String [] {"_id", "ProblemRequired"}, "IsActive = ? ", new String[]{"1"}, null, null, null);
			probReqKeyVals = Util.makeKeyValsFromCursor(cursor, "_id", "ProblemRequired");
			
			// Project orders list IsInstall=1 types; other orders list IsInstall=0 types, sorted
			// by description.
			if (isProject.isChecked()) {
				cursor = db.query(dbTable, new String[] { "_id", "Description",  "ProblemRequired"}, "IsActive = ? AND IsInstall = ? ",
						new String[] { "1", "1" }, null, null, "Description");
			}
			else {
				cursor = db.query(dbTable, new String[] { "_id", "Description", "ProblemRequired"}, "IsActive = ? AND IsInstall = ? ",
						new String[] { "1", "0" }, null, null, "Description");
			}
			defaultWOTypeID = getDefaultWOType(isProject.isChecked());
			
			//defaultWOTypeID > 0 means a default work order type is configured
			if(defaultWOTypeID > 0 ) {
				woTypeKeyVals  = Util.makeKeyValsFromCursor(cursor, "_id", "Description");
			}
			else {
				// Without a configured default, the overload receives an empty string.
				// `validateWorkOrder` rejects any selected row whose value is empty.
				woTypeKeyVals  = Util.makeKeyValsFromCursor(cursor, "_id", "Description", "");
			}
				
		} finally {
			cursor.close();
		}
		ArrayAdapter<KeyVal> adapter = new ArrayAdapter<KeyVal>(this, R.layout.spinner_item, woTypeKeyVals);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		woType.setAdapter(adapter);
		//Load default work order type
		woType.setSelection( this.getWOSpinnerPositionById(defaultWOTypeID) );
		//If we don't have any work order type do not allow to change Order Type
		woType.setEnabled( (adapter.getCount() != 0) ? true : false);
		// Problem codes apply only to non-project orders. Validation likewise skips the
		// problem-required check for projects.
		problemCode.setEnabled(!isProject.isChecked() ? true : false);
	}
	
	private void loadProblemCodes() {
		String table = "SVCProblemCode";
		SQLiteDatabase db = DataService.getReadableDatabase();
		Cursor cursor = db.query(table,new String [] {"_id","ProblemCode"}, "IsActive = ?",new String [] {"1"}, null, null,"ProblemCode");
		// The empty-row label is added to the list; validation treats position 0 as no problem
		// code chosen.
		KeyVal[] problemCodes = Util.makeKeyValsFromCursor(cursor, "_id", "ProblemCode", getString(R.string.spinner_empty_row));
		ArrayAdapter<KeyVal> problemCodeAdapter = new ArrayAdapter  <KeyVal>(this, R.layout.spinner_item,problemCodes);
		problemCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		problemCode.setAdapter(problemCodeAdapter);
	}
	
	/**
	 * Checks the date tags, not the visible text, and reports only the first missing time.
	 */
	private boolean validateSchedule() {
		boolean result = false;
		if(startTime.getTag(R.id.start_time_value) == null) {
			Toast.makeText(this, R.string.schedule_provide_start_time, Toast.LENGTH_LONG).show();
		} else if(endTime.getTag(R.id.end_time_value) == null) {
			Toast.makeText(this, R.string.schedule_provide_end_time, Toast.LENGTH_LONG).show();
		} else {
			Log.d("FO", "Schedule validation success");
			result = true;
		}
		return result;
	}
	
	/**
	 * Checks run in order and the first failure shows a toast and returns false. As side effects
	 * it sets `woTypeId` and `agreementId`, which the create task reads afterwards.
	 */
	private boolean validateWorkOrder() {
		boolean result = false;
		if(customerId == 0) {
			Toast.makeText(this, R.string.work_order_specify_customer, Toast.LENGTH_SHORT).show();
			result = false;
		} else if(jobSiteId == 0) {
			Toast.makeText(this, R.string.work_order_specify_job_site, Toast.LENGTH_SHORT).show();
			result = false;
		} else if(woType.getSelectedItem() == null){
			Toast.makeText(this, R.string.work_order_specify_type, Toast.LENGTH_SHORT).show();
			result = false;
		} else if(woTypeKeyVals[woType.getSelectedItemPosition()].value.equals("")){
			Toast.makeText(this, R.string.work_order_specify_type, Toast.LENGTH_SHORT).show();
			result = false;
		}else{
			woTypeId = woTypeKeyVals[woType.getSelectedItemPosition()].key;
			// Looks up the chosen type's ProblemRequired flag by id. If the id is absent, position
			// 0 is used, so the first type's flag applies.
			String probReq = probReqKeyVals[ getProblemSpinnerPositionById(woTypeId)].value;
	
		     
			if(probReq != null && probReq.equals("1") && !isProject.isChecked() ) {
				// Position 0 is the row added by `loadProblemCodes`.
				if(problemCode.getSelectedItemPosition() == 0){
					Toast.makeText(this, R.string.work_order_specify_problem_code, Toast.LENGTH_SHORT).show();
					result = false;
					
					return result;
				}
			}
						
			//If we have selected createSchedule checkbox we must validate schedule fields
			if(createSched.isChecked()) {
				if(!this.validateSchedule()){
					result = false;
					return result;
				}
			} 		
			
			//Try find agreement with input ID
			if(!agreement.getText().toString().equals("")) {
				try {
				agreementId = Integer.parseInt(agreement.getText().toString());
					// This server check runs synchronously from the save click.
					boolean agrValid = DataService.validateAgreement(agreementId, customerId, jobSiteId, equipmentId);
					if(!agrValid) {
						Toast.makeText(this, R.string.work_order_specify_agreement, Toast.LENGTH_LONG).show();
						result = false;
						return result;
					}
				} catch (NumberFormatException e) {
					Toast.makeText(this, R.string.work_order_specify_agreement, Toast.LENGTH_LONG).show();
					e.printStackTrace();
					result = false;
					return result;
				} catch (ServerException e) {
					Toast.makeText(this, R.string.error_connection_try_again, Toast.LENGTH_LONG).show();
					e.printStackTrace();
					result = false;
					return result;
				}
			} else {
				agreementId = 0;
			}
			Log.d("FO", "Work order validation success");
			result = true;
					
		}
		
		return result;
	}
	
	/**
	 * Joins the ids with commas in set order: selecting ids 7 and 12 gives "7,12" or "12,7", and
	 * an empty selection gives "0".
	 */
	private String getTechIds() {
		String ids = "";
		if(!techsSelection.isEmpty()) {
			Iterator<Integer> iterator = techsSelection.iterator();
			while(iterator.hasNext()) {
				Integer key = iterator.next();
				ids += key.toString() + (iterator.hasNext() ? "," : "");
			}
			return ids;
		} else {
			return UNASSIGNED_TECHLIST_VALUE;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CUSTOMER_DIRECTORY_ACTIVITY :
			if(resultCode == RESULT_OK) {
				long id = data.getLongExtra(EXTRA_CUSTOMER_ID, 0);
				String info = data.getStringExtra(EXTRA_CUSTOMER_INFO);	
				setCustomer(id, info);
			}
			break;
		case JOB_SITE_DIRECTORY_ACTIVITY :
			if(resultCode == RESULT_OK) {
				long id = data.getLongExtra(EXTRA_JOB_SITE_ID, 0);
				String info = data.getStringExtra(EXTRA_JOB_SITE_INFO);	
				setJobSite(id, info);
			}
			break;
		case RESIDENT_DIRECTORY_ACTIVITY :
			if(resultCode == RESULT_OK) {
				long id = data.getLongExtra(EXTRA_RESIDENT_ID, 0);
				String info = data.getStringExtra(EXTRA_RESIDENT_INFO);	
				setResident(id, info);
			}
			break;
		case EQUIPMENT_DIRECTORY_ACTIVITY :
			if(resultCode == RESULT_OK) {
				long id = data.getLongExtra(EXTRA_EQUIPMENT_ID, 0);
				long eqResidentId = data.getLongExtra(EXTRA_EQUIPMENT_RESIDENT_ID, 0);
				String info = data.getStringExtra(EXTRA_EQUIPMENT_INFO);	
				// The equipment's resident id lets `setEquipment` switch the resident when they
				// differ.
				setEquipment(id, eqResidentId, info);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the chosen end time; cancelling changes nothing.
	 */
	private class EndTimeDialogListener implements DateTimeDialogListener {
		@Override
		public void onDateTimeSet(Calendar calendar) {
			Date value = calendar.getTime();
			setEndTime(value);
		}
		@Override
		public void onCancelClick() {
			
		}
	}
	
	/**
	 * Stores the chosen start time; cancelling changes nothing.
	 */
	private class StartTimeDialogListener implements DateTimeDialogListener {
		@Override
		public void onDateTimeSet(Calendar calendar) {
			Date value = calendar.getTime();
			setStartTime(value);
		}
		@Override
		public void onCancelClick() {
			
		}
	}
	
	/**
	 * Only the positive button commits the ticked rows. Cancel falls through to default and leaves
	 * `techsSelection` and the label as they were.
	 */
	private class TechButtonClickHandler implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				techsSelection.clear();
				for(int i = 0; i < dialogSelections.length; i++) {
					if(dialogSelections[i]) {
						techsSelection.add(techsSelectionIndexes.get(i));
					}
				}

				//Now we must extract names of selected techs
				String techNames = "";
				Iterator<Integer> iterator = techsSelection.iterator();
				while(iterator.hasNext()) {
					Integer key = iterator.next();
					// Names are joined with ", " in the set's iteration order.
					techNames += techsMap.get(key) + (iterator.hasNext() ? ", " : "");
				}
				techList.setText(techNames);
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Records each toggle in `dialogSelections`, which only becomes the selection when Save is
	 * pressed.
	 */
	private class TechSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			dialogSelections[which] = isChecked;
		}
		
	}
	
	/**
	 * Creates the order on the server and reports the new id.
	 */
	private class WorkOrderCreateTask extends RoboAsyncTask<Long> {

		@Inject private ProgressDialog dialog;

		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			// A fresh dialog replaces the injected one, because it must be bound to this activity.
			dialog = new ProgressDialog(NewWorkOrderActivity.this);
			dialog.setMessage(getString(R.string.work_order_saving));
			dialog.show();
			shortDesc = callSummary.getText().toString();
			instructionsStr = instructions.getText().toString();
			custPo = customerPO.getText().toString();
			KeyVal problemCodeItem = (KeyVal)problemCode.getSelectedItem();
			if(problemCodeItem != null) {
				problemId = problemCodeItem.getKey();
			}else {
				problemId = 0;
			}
			problemDescStr = problemDesc.getText().toString();			
			// When scheduling is on, `validateWorkOrder` has already required both time tags. When
			// it is off, every schedule value is sent as an empty string.
			if(createSched.isChecked()) {
				techs = getTechIds();
				startTimeStr = sdf_system.format((Date)startTime.getTag(R.id.start_time_value));
				endTimeStr = sdf_system.format((Date)endTime.getTag(R.id.end_time_value));
				scheduleMessage = slotMessage.getText().toString();
			} else {
				techs = "";
				startTimeStr = "";
				endTimeStr = "";			
				scheduleMessage = "";
				
			}
			isProjectVal = isProject.isChecked();
		}

		/**
		 * Runs off the UI thread, using the snapshot fields plus the ids and type set during
		 * validation.
		 */
		@Override
		public Long call() throws Exception {
			// CreateWorkOrder
			long newWorkOrderId = DataService.createWorkOrder(customerId, jobSiteId, residentId, equipmentId, agreementId, shortDesc, instructionsStr, custPo, problemId, problemDescStr, techs, startTimeStr, endTimeStr, scheduleMessage, woTypeId ,isProjectVal);
			return newWorkOrderId;
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Runs after either success or failure, so the progress dialog closes in both cases.
			super.onFinally();
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onSuccess(Long result) throws Exception {
			super.onSuccess(result);
			// The returned work order id is formatted into the message before the screen closes.
			String message = String.format(getString(R.string.work_order_created), result);
			Toast.makeText(NewWorkOrderActivity.this, message, Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			// A ServerException shows its message; any other failure shows a generic error and the
			// form stays open.
			if (e instanceof ServerException) {
				Toast.makeText(NewWorkOrderActivity.this, getString(R.string.error_saving_work_order_msg, e.getMessage()),  Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(NewWorkOrderActivity.this, R.string.error_saving_work_order,  Toast.LENGTH_LONG).show();
			}
		}

	}
		
}
