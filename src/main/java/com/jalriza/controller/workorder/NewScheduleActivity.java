/*
 * Android screen that creates a schedule slot, either from scratch for a typed work order number
 * or by copying an existing slot or adding a follow-up to it. onCreate loads the active
 * schedulable techs into techsMap and builds the status and sub-status adapters. In copy and
 * follow-up mode it also fills in times, techs, status and texts from the source slot. The chosen
 * start and end Dates live as view tags on the two time TextViews, the sub-status id lives as a
 * tag on its button, and techsSelection holds the chosen tech ids. Dialogs and listeners update
 * this shared state, and updateStatus keeps status, times, techs and sub status in step. saveClick
 * validates, builds ESchedBoard models from the state and syncs them, then closes the screen.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseRoboActivity;
import com.jalriza.DateTimeDialog;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.TechKeyVal;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.model.ESchedBoard;
import com.jalriza.model.ModelObject;
import com.jalriza.model.ModelSynchronizeTask;
import com.jalriza.model.Status;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.DataService;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class NewScheduleActivity extends BaseRoboActivity {
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_SCHEDULE_ID = "schedule_id";
	public static final int MODE_NEW_SCHEDULE = 0;
	public static final int MODE_COPY_SCHEDULE = 1;
	public static final int MODE_FOLLOWUP_SCHEDULE = 2;
	
	/**
	 * Format used for the start and end strings stored on ESchedBoard, both when parsing the
	 * source slot and when writing new ones.
	 */
	static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Human-readable format used only for the text shown in the start and end time views; the Date
	 * itself is kept in the view tag.
	 */
	static final SimpleDateFormat sdf_display = new SimpleDateFormat("MMM d, yyyy h:mm aa");
	/**
	 * Captures the digits after the first '-' in a stored tech list; onCreate uses that number as
	 * the tech lead id.
	 */
	static final Pattern pattern = Pattern.compile("-([0-9]*)");
	private static final int SLOT_OPTIONS_DATE_NOT_EQUALS = 2;
	private static final int SLOT_OPTIONS_DATE_EQUALS = 6;
	/**
	 * Tech-list value written when no tech is chosen, and recognised in onCreate as meaning that
	 * no techs need resolving.
	 */
	private static final String UNASSIGNED_TECHLIST_VALUE = "0";
	
	static final int DATE_DIALOG_ID = 0;

	@Inject ESchedBoard sourceSchedule;
	
	private SQLiteDatabase db;
	private int mode;
	private long sourceScheduleId;
	private Date sourceStartTime;
	private Date sourceEndTime;
	
	private boolean hasSlotTimeAccess;
	private boolean canReactivateSvcCall;
	
	@InjectView(R.id.endTimeValue) View endTimeView;
	@InjectView(R.id.endTimeValue) TextView endTime;
	@InjectView(R.id.slotTimeValue) Spinner slotTime;
	@InjectView(R.id.startTimeValue) TextView startTime;
	@InjectView(R.id.startTime) View startTimeView;
	@InjectView(R.id.workOrderValue) EditText workOrder;
	@InjectView(R.id.techNoteValue) EditText techNote;
	@InjectView(R.id.workOrder) View workOrderView;
	@InjectView(R.id.techListValue) TextView techList;
	@InjectView(R.id.slotTime) View slotTimeView;
	@InjectView(R.id.statusValue) Spinner status;
	@InjectView(R.id.subStatusValue) Button subStatus;
	@InjectView(R.id.slotMessageValue) EditText slotMessage;
	@InjectView(R.id.splitValue) CheckBox split;

	/**
	 * One flag per row of the tech dialog, in the same order as techsMap; the multi-choice handler
	 * flips entries and the Save button reads them.
	 */
	protected boolean[] dialogSelections;
	/**
	 * Maps a dialog row index to the tech id shown on that row, so Save can turn checked rows back
	 * into ids.
	 */
	protected Map<Integer, Integer> techsSelectionIndexes;
	
	/**
	 * Stays 0 unless onCreate finds a '-' number in the source slot's tech list; a tech whose id
	 * matches gets a '*' after its name.
	 */
	private int techLeadID = 0;
	/**
	 * Filled only by validateData from the work order check, and read by createScheduleModel in
	 * new mode, so validation must run before the model is built.
	 */
	private int custSiteId = 0;
	
	/**
	 * Tech id to call name, kept in insertion order, which follows the query's ordering by
	 * EmpCallName; that order drives the rows of the tech dialog.
	 */
	protected Map<Integer, String> techsMap;
	protected Set<Integer> techsSelection;
	TechKeyVal[] techKeyVals;
	protected ArrayAdapter<KeyVal> statusAdapter;
	protected ArrayAdapter<KeyVal> subStatusAdapter;
	
	/**
	 * Both arrays are built when the activity object is constructed, before onCreate. The
	 * CompleteOrCancelSlot right is passed to the Status helpers to shape which entries are
	 * offered.
	 */
	private KeyVal[] statusCodeArray = Status.getStatuses( ACL.canOpenRight("CompleteOrCancelSlot", ACL.ACLAccessRight.ACLFullAccess) );
	private KeyVal[] subStatusCodeArray = Status.getActiveSubStatuses( ACL.canOpenRight("CompleteOrCancelSlot", ACL.ACLAccessRight.ACLFullAccess) );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_schedule);

		// The same database handle is used for the tech query and is handed to sourceSchedule.
		db = DataService.getReadableDatabase();
		Intent i = getIntent();
		mode = i.getIntExtra(EXTRA_MODE, MODE_NEW_SCHEDULE);
		techsMap = new LinkedHashMap<Integer, String>();
		techsSelection = new HashSet<Integer>();

		// Tech codes
		Cursor techCursor = db.query("EMPEmployeeCF",
				new String[] { "_id", "EmpCallName", "IsCrewLeader" },
				" IsActive = ?  AND IsTech = ? AND ShowInSched = ?",
				new String[] { "1", "1", "1" }, null, null, "EmpCallName");
		techKeyVals = Util.makeTechKeyValsFromCursor(techCursor, "_id", "EmpCallName",
				"IsCrewLeader", true);
		// The cursor is closed in finally, so it is released even if filling techsMap throws.
		try {
			for (int j = 0; j < techKeyVals.length; j++) {
				int id = techKeyVals[j].getKey();
				String techName = techKeyVals[j].get();
				techsMap.put(id, techName);
			}			
		} finally {
			techCursor.close();
		}
		// Status codes
		statusAdapter = new ArrayAdapter<KeyVal>(this, R.layout.spinner_item, statusCodeArray);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		status.setAdapter(statusAdapter);
		
		// subStatus adapter
		subStatusAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, subStatusCodeArray);
		subStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sourceSchedule.setDb(db);
		
		// Copy and follow-up both take times, techs, status and texts from the source slot. Only
		// follow-up later records the source id on the new slot.
		if(mode == MODE_FOLLOWUP_SCHEDULE || mode == MODE_COPY_SCHEDULE) {

			// only users having the FULL ACCESS right can modify the slot time
			// of an existing slot
			if( ACL.getAccessRight("TechChangeSlotTime") == ACL.ACLAccessRight.ACLFullAccess) {
				hasSlotTimeAccess = true;
			}

			// -1 is used when the intent carries no id; findOne then queries for _id -1.
			sourceScheduleId = i.getLongExtra(EXTRA_SCHEDULE_ID, -1);
			sourceSchedule = ModelObject.<ESchedBoard>findOne(ESchedBoard.class, "_id = ?",	new String[] { String.valueOf(sourceScheduleId) }, null, null, null);

			ArrayAdapter<CharSequence> slotTimeAdapter = ArrayAdapter.createFromResource(this,	R.array.schedule_slot_time, R.layout.spinner_item);
			slotTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			slotTime.setAdapter(slotTimeAdapter);
			
			// Shows the source slot's status. If that status key is not in the adapter,
			// getPositionFromAdapter falls back to the first entry.
			status.setSelection(getPositionFromAdapter(statusAdapter, sourceSchedule.getStatus()), false);

			// set sub status
			if (sourceSchedule.getSchedSubStatusId() != null) {
				updateSubStatus(sourceSchedule.getSchedSubStatusId());
			}
			// Without the full TechChangeSlotTime right, the user cannot pick a different
			// slot-time preset, and the time dialogs also refuse to open unless the user is an
			// admin.
			if( !hasSlotTimeAccess )
				slotTime.setEnabled(false);
			
			

			try {
				// Only after configuring the adapter that we need to hook up
				// the listener
				slotTime.setOnItemSelectedListener( new SlotTimeSelectedListener() );

				// local schedule start and end times
				sourceStartTime = sdf_system.parse(sourceSchedule.getStartTime());
				setStartTime(sourceStartTime);
				sourceEndTime = sdf_system.parse(sourceSchedule.getEndTime());
				setEndTime(sourceEndTime);

				// extract the tech lead id: the number following a '-'
				String techIds = sourceSchedule.getTechList();
				Matcher m = pattern.matcher(techIds);
				if (m.find()) {
					 techLeadID = Integer.parseInt(m.group(1));
				}

				StringTokenizer st;
				int intToken;
				String techNames = "";
				// Each comma-separated id is resolved through techsMap and added to
				// techsSelection, so saving without touching the dialog keeps the same techs. For
				// "5,8" with a lead id of 8, the text becomes the name for 5, a comma, then the
				// name for 8 followed by '*'.
				if (!techIds.equals(UNASSIGNED_TECHLIST_VALUE)) {

					// Splitting the techlist by commas to resolve the techs 
					st = new StringTokenizer(techIds, ",");
					while (st.hasMoreTokens()) {
						intToken = Integer.parseInt(st.nextToken());
						techNames = techNames + techsMap.get(intToken)
								+ (intToken == techLeadID ? "*" : "")
								+ (st.hasMoreTokens() ? ", " : "");
						techsSelection.add(intToken);
					}
				}

				techList.setText(techNames);

				slotMessage.setText( sourceSchedule.getSlotMessage() );
				techNote.setText( sourceSchedule.getTechNote() );

			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			// New mode always allows setting times, shows the work order field and hides the
			// slot-time presets. It starts on the status with key 2 and that status's default sub
			// status, or on no sub status when none is defined.
			hasSlotTimeAccess = true;
			workOrderView.setVisibility(View.VISIBLE);
			slotTimeView.setVisibility(View.GONE);
			status.setSelection(getPositionFromAdapter(statusAdapter, 2), false);
			// update subStatus if available
			
			Status newSubStatus = Status.defaultSubStatusForStatus(2);
			if (newSubStatus != null) {
				updateSubStatus(newSubStatus.id);
			}
			else {
				updateSubStatus(null);
			}
		}
		
		// The status listener is attached only after the first status has been chosen here.
		status.setOnItemSelectedListener(new SlotStatusSelectedListener());
		
		// Read by validateData to decide whether a closed work order may get a new slot.
		this.canReactivateSvcCall = ACL.canOpenRight("ReactivateSvcCall", ACL.ACLAccessRight.ACLFullAccess);
	}
	
	private void setEndTime( Date value ) {
		
		if( value == null ) {
			endTime.setText("");
		} else {
			endTime.setText( sdf_display.format(value) );
		}
		
		// The tag, not the text, is what validation, the dialogs and createScheduleModel read; a
		// null value marks the time as unset.
		endTime.setTag(R.id.end_time_value, value );
	}

	private void setStartTime( Date value ) {
		
		if( value == null ) {
			startTime.setText("");
		} else {
			startTime.setText( sdf_display.format(value) );
		}
		
		startTime.setTag(R.id.start_time_value, value );
	}

	/**
	 * Find the position of a {@code KeyVal} in an ArrayAdapter, by looking through
	 * the underlying key value of the {@code KeyVal}. Returns 0 when not found.
	 */
	private int getPositionFromAdapter(ArrayAdapter<KeyVal> av, int key) {
		
		KeyVal kv;
		for(int i=0; i < av.getCount(); i++) {
			kv = av.getItem(i);
			if(kv.getKey() == key) {
				return (i);
			}
		}
		
		return (0);
	}

	/**
	 * Joins the selected ids with commas in the set's iteration order. For example {4, 9} gives
	 * "4,9" or "9,4", and an empty selection gives the unassigned value "0".
	 */
	private String getTechIds() {

		String ids = "";
		Integer key = null;
		if(!techsSelection.isEmpty()){
			
			for(Iterator<Integer> i = techsSelection.iterator(); i.hasNext(); ) {
				key = i.next();
				ids = ids + key.toString() + (i.hasNext() ? "," : "");
			}
		} else {
			ids = UNASSIGNED_TECHLIST_VALUE;
		}
		return ids;
	}

	/**
	 * Opens the picker at the current start time, or at now if none is set. The current end time,
	 * when set, is passed as the upper limit for the picker.
	 */
	public void startTimeClick (View view) throws ParseException{
		
		if( ! ( ACL.isAdmin() || hasSlotTimeAccess) ) {
			Toast.makeText(this, R.string.schedule_no_time_access, Toast.LENGTH_LONG).show();
			return;
		}
		
		Calendar dateCal = Calendar.getInstance();
		Calendar upperDateCal = null;
		
		Date d = (Date) startTime.getTag(R.id.start_time_value);
		if( d != null ) {
			dateCal.setTime(d);
		}
		
		d = (Date) endTime.getTag(R.id.end_time_value);
		if( d != null ) {
			upperDateCal = Calendar.getInstance();
			upperDateCal.setTime(d);
		}
		
		DateTimeDialog dialog = new DateTimeDialog(this, new StartTimeDialogListener(), dateCal);
		dialog.setTitle(R.string.schedule_set_start_time);
		dialog.setUpperLimitCal(upperDateCal);
		dialog.show();
	}
	
	/**
	 * Mirror of startTimeClick: opens at the current end time or now, and uses the start time as
	 * the lower limit when one is set.
	 */
	public void endTimeClick (View view){
		
		if( ! ( ACL.isAdmin() || hasSlotTimeAccess) ) {
			Toast.makeText(this, R.string.schedule_no_time_access, Toast.LENGTH_LONG).show();
			return;
		}
		
		Calendar dateCal = Calendar.getInstance();
		Calendar lowerDateCal = null;
		
		Date d = (Date) endTime.getTag(R.id.end_time_value);
		if( d != null ) {
			dateCal.setTime(d);
		}
		
		d = (Date) startTime.getTag(R.id.start_time_value);
		if( d != null ) {
			lowerDateCal = Calendar.getInstance();
			lowerDateCal.setTime(d);
		}
		
		DateTimeDialog dialog = new DateTimeDialog(this, new EndTimeDialogListener(), dateCal);
		dialog.setTitle(R.string.schedule_set_end_time);
		dialog.setLowerLimitCal(lowerDateCal);
		dialog.show();
	}
	
	/**
	 * The dialog arrays are rebuilt on every open from techsMap and the current selection. With
	 * techsMap {3: name A, 7: name B} and techsSelection {7}, row 0 maps to 3 and is unchecked,
	 * and row 1 maps to 7 and is checked.
	 */
	public void techListClick(View view){
		techsSelectionIndexes = new HashMap<Integer, Integer>();
		CharSequence[] items = new CharSequence[techsMap.size()];
		dialogSelections = new boolean[techsMap.size()];
		
		int index = 0;
		for(Integer key : techsMap.keySet()){
			items[index] = techsMap.get(key);
			dialogSelections[index] = techsSelection.contains(key);
			techsSelectionIndexes.put(index, key);
			index++;
		}
		
		TechButtonClickHandler clickHandler = new TechButtonClickHandler();
		new AlertDialog.Builder(this).setTitle(R.string.schedule_select_techs)
			.setMultiChoiceItems(items,	dialogSelections, new TechSelectionClickHandler())
			.setPositiveButton(R.string.save, clickHandler)
			.setNegativeButton(R.string.cancel, clickHandler).create().show();
	}

	private class TechSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			dialogSelections[which] = isChecked;		
		}
	}
	
	private class TechButtonClickHandler implements DialogInterface.OnClickListener{
		/**
		 * Only Save is handled; Cancel leaves techsSelection and the shown names untouched,
		 * because the edits were made only to dialogSelections.
		 */
		public void onClick(DialogInterface dialog, int which) {
			String techNames = "";
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				techsSelection.clear();
				for (int i = 0; i<dialogSelections.length; i++){
					if (dialogSelections[i])
						techsSelection.add(techsSelectionIndexes.get(i));
				}
								
				Integer key = null;

				for(Iterator<Integer> i = techsSelection.iterator(); i.hasNext(); ) {
					key = i.next();
					techNames += techsMap.get(key) + (key.intValue() == techLeadID ? "*" : "") +
						(i.hasNext() ? ", " : "");
				}
				
				techList.setText(techNames);
				
				// Clearing every tech moves the status to the first position, which clears the
				// techs again and resets the sub status. Picking techs while on the first position
				// moves the status to the second.
				if( techsSelection.isEmpty() ) {
					status.setSelection(0);
					updateStatus(0, true);
				} else if( status.getSelectedItemPosition() == 0 ){
					status.setSelection(1);
					updateStatus(1, true);
				}
				break;
			}
		}
	}

	public void saveClick(View view) {

		// validating the form
		if( ! validateData() ) {
			return;
		}

		// insert the new schedule
		if (split.isChecked() && !techsSelection.isEmpty()) {
			List<ESchedBoard> scheduleList = new ArrayList<ESchedBoard>();
			
			for (Integer id : techsSelection) {
				ESchedBoard schedule = createScheduleModel(id.toString());
				scheduleList.add(schedule);
			}
			
			new ModelSynchronizeTask(this, scheduleList) {
				
				@Override
				protected void onSuccess(Boolean result) throws Exception {
					// In both cases the screen closes; on failure a toast with the error message
					// is shown first.
					finish();
				}
				
				@Override
				protected void onException(Exception e) throws RuntimeException {
					Toast.makeText(NewScheduleActivity.this,
					getString(R.string.error_saving_schedules,e.getMessage()),
					Toast.LENGTH_SHORT).show();
					finish();
				};
				
			}.execute();
		} else {
			ESchedBoard newSchedule = createScheduleModel(getTechIds());
			
			new ModelSynchronizeTask(this, newSchedule) {
				
				@Override
				protected void onSuccess(Boolean result) throws Exception {
					finish();
				}
				
				@Override
				protected void onException(Exception e) throws RuntimeException {
					Toast.makeText(NewScheduleActivity.this,
						getString(R.string.error_saving_schedule,e.getMessage()),
						Toast.LENGTH_SHORT).show();
					finish();
				};
				
			}.execute();
			
		}
	}	
	
	private ESchedBoard createScheduleModel(String techIds) {
		ESchedBoard newSchedule = ESchedBoard.createSchedBoard();
		
		Date s = (Date) startTime.getTag(R.id.start_time_value);
		Date e = (Date) endTime.getTag(R.id.end_time_value);
		
		// The new slot is built from these cleaned copies of the tag Dates. The later same-day
		// test also uses these copies.
		Date startTime = Util.clearDate(s);
				
		Date endTime = Util.clearDate(e);
		
		newSchedule.startEdit();
		
		newSchedule.setStartTime( sdf_system.format( startTime ) );
		newSchedule.setEndTime( sdf_system.format( endTime ) );
		
		newSchedule.setStatus( ( (KeyVal) status.getSelectedItem() ).getKey() );
		newSchedule.setSchedSubStatusId( (Integer) subStatus.getTag(R.id.sub_status_id) );
		
		newSchedule.setTechList( techIds );
		newSchedule.setSlotMessage( slotMessage.getText().toString() );
		newSchedule.setTechNote( techNote.getText().toString() );

		// These fields are always reset on the new slot, even when copying, so follow-up,
		// recurrence, invoicing and priority values are never carried over from the source slot.
		newSchedule.setFollowUpRequired("0");
		newSchedule.setInRecurrence("0");
		newSchedule.setSlotRecurrenceIndex( -1 );
		newSchedule.setToBeInvoiced("0");
		newSchedule.setPriority( null );

		// Copy and follow-up take the customer, site, address, service order and repair details
		// from the source slot; only follow-up also links back to the source id.
		if( mode == MODE_FOLLOWUP_SCHEDULE || mode == MODE_COPY_SCHEDULE ) {
		
			if( mode == MODE_FOLLOWUP_SCHEDULE ) {
				newSchedule.setFollowUpSchedId(sourceScheduleId);
			}
			newSchedule.setAddress2		( sourceSchedule.getAddress2() );
			newSchedule.setBranchId		( sourceSchedule.getBranchId() );
			newSchedule.setChargeCrewTechType(sourceSchedule.getChargeCrewTechType() );
			newSchedule.setCustId		( sourceSchedule.getCustId() );
			newSchedule.setCustName		( sourceSchedule.getCustName() );
			newSchedule.setCustSiteId	( sourceSchedule.getCustSiteId() );
			newSchedule.setDefaultValuesSet( sourceSchedule.getDefaultValuesSet() );
			newSchedule.setIsInstall	( sourceSchedule.getIsInstall() );
			newSchedule.setPost			( sourceSchedule.getPost() );
			newSchedule.setRateTableId	( sourceSchedule.getRateTableId() );
			newSchedule.setSalesTax		( sourceSchedule.getSalesTax() );
			newSchedule.setShowInvCrewTechType( sourceSchedule.getShowInvCrewTechType() );
			newSchedule.setSiteName		( sourceSchedule.getSiteName() );
			newSchedule.setSlotOptions	( sourceSchedule.getSlotOptions() );
			newSchedule.setSvcOrderId	( sourceSchedule.getSvcOrderId() );
			newSchedule.setSvcStatus	( sourceSchedule.getSvcStatus());
			newSchedule.setSvcTypeId	( sourceSchedule.getSvcTypeId() );
			newSchedule.setCity			( sourceSchedule.getCity() );
			newSchedule.setState		( sourceSchedule.getState() );
			newSchedule.setZip			( sourceSchedule.getZip() );
			newSchedule.setPhone		( sourceSchedule.getPhone() );
			newSchedule.setResidentName	( sourceSchedule.getResidentName() );
			newSchedule.setCustEquipID	( sourceSchedule.getCustEquipID() );
			newSchedule.setRepairCodeID	( sourceSchedule.getRepairCodeID() );
			newSchedule.setRepairDesc	( sourceSchedule.getRepairDesc() );
			newSchedule.setInvoiceDesc	( sourceSchedule.getInvoiceDesc() );
			newSchedule.setFollowUpRepairCodeID( sourceSchedule.getFollowUpRepairCodeID() );
			newSchedule.setFollowUpMsg	( sourceSchedule.getFollowUpMsg() );
			newSchedule.setShortDesc	( sourceSchedule.getShortDesc() );
			newSchedule.setResidentID	( sourceSchedule.getResidentID() );
		} else if (mode == MODE_NEW_SCHEDULE) {
			// New mode reads the work order number from the field and uses the site id that
			// validateData stored.
			newSchedule.setSvcOrderId( Integer.valueOf(workOrder.getText().toString()).intValue() );
			newSchedule.setCustSiteId(custSiteId);
		}
		
		// Compares the day of the month, the month and the year, so only the calendar day matters.
		// For example, 23:00 on day 3 to 01:00 on day 4 gets option 2, while 08:00 to 17:00 on the
		// same day gets option 6. This overrides the slot options copied from the source.
		if( startTime.getDate() == endTime.getDate() && 
				startTime.getMonth() == endTime.getMonth() &&
					startTime.getYear() == endTime.getYear() ) {
			newSchedule.setSlotOptions( SLOT_OPTIONS_DATE_EQUALS );
		}
		else {
			newSchedule.setSlotOptions( SLOT_OPTIONS_DATE_NOT_EQUALS );
		}
		return newSchedule;
	}

	public void cancelClick(View view) {
		finish();
	}

	public void subStatusClick(View v) {
		  AlertDialog.Builder dialogBuilder = 
			  new AlertDialog.Builder(this).setTitle(R.string.schedule_select_sub_status)
			    .setAdapter(subStatusAdapter, new SubStatusClickListener());

		  dialogBuilder.create().show();
	}
	
	/**
	 * Picking a sub status also moves the status spinner to the status that owns it. The
	 * one-argument updateStatus is used there, so the sub status just chosen is not replaced by a
	 * default.
	 */
	private class SubStatusClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Integer currentSubStatus = (Integer) subStatus.getTag(R.id.sub_status_id);
			Status newSubStatus = Status.subStatusBySubStatusId(subStatusAdapter.getItem(which).getKey());
			
			if( currentSubStatus == null || currentSubStatus != newSubStatus.id ) {
				updateSubStatus( newSubStatus.id );
			
				// switch the slot status to the one the sub status belongs to
				int currentStatus = ((KeyVal)status.getSelectedItem()).getKey();
				if(currentStatus != newSubStatus.schedStatusID) {
					int newStatusIndex = getPositionFromAdapter(statusAdapter, newSubStatus.schedStatusID);
					status.setSelection( newStatusIndex );
					updateStatus(newStatusIndex);
				}
			}
		}
	}

	/**
	 * The do-while(false) acts as a block that can be left early: the first failing check shows
	 * its toast and breaks out, leaving valid false.
	 */
	private boolean validateData() {
		boolean valid = false;
		do {
			if( ! Util.checkInternetConnection(this) ) {
				Toast.makeText(this, R.string.Please_check_your_network_connection, Toast.LENGTH_SHORT).show();
				break;
			}
			
			if( startTime.getTag(R.id.start_time_value) == null ) {
				Toast.makeText(this, R.string.schedule_provide_start_time, Toast.LENGTH_LONG).show();
				break;
			}
			
			if( endTime.getTag(R.id.end_time_value) == null ) {
				Toast.makeText(this, R.string.schedule_provide_end_time, Toast.LENGTH_LONG).show();
				break;
			}
			
			if( techsSelection.isEmpty() ) {
				Toast.makeText(this, R.string.schedule_assign_tech, Toast.LENGTH_LONG).show();
				break;
			}
			if( mode == MODE_NEW_SCHEDULE ) {
				
				// * check that the work order has been specified
				if( workOrder.getText().length() == 0 ) {
					Toast.makeText(this, R.string.schedule_specify_work_order, Toast.LENGTH_LONG).show();
					break;
				}
				
				// * check that a valid work order has been specified
				// * check if we have internet access
				if( Util.checkInternetConnection(this) ) {

					int workOrderId = 0;
					try {
						workOrderId = Integer.parseInt( workOrder.getText().toString() );
					} catch (NumberFormatException e) {
						Toast.makeText(this, R.string.schedule_specify_work_order, Toast.LENGTH_LONG).show();
						e.printStackTrace();
						break;
					}

					try {

						WorkOrderValidationHolder woValidationHolder = DataService.validateWorkOrder( workOrderId );

						if( ! woValidationHolder.isValid ) {
							Toast.makeText(this, R.string.schedule_work_order_not_exits, Toast.LENGTH_LONG).show();
							break;
						}

						// * check that the user has access to work with closed work orders
						if( ! canReactivateSvcCall && ! woValidationHolder.isInstall
								&& woValidationHolder.svcStatus == 2 ) {
							Toast.makeText(this, R.string.schedule_no_closed_work_order_access, Toast.LENGTH_LONG).show();
							break;
						}

						custSiteId = woValidationHolder.siteId;

					} catch (ServerException e) {
						Toast.makeText(this, getString(R.string.error_wo_validation, e.getMessage() ), Toast.LENGTH_SHORT ).show();
						e.printStackTrace();
						// a server error does not block saving
					}
				} else {
					// offline: warn that the work order has to be validated
					// from the main work order screen
					Toast.makeText(this, R.string.schedule_offline_warning, Toast.LENGTH_LONG).show();
				}
			}
			
			valid = true;
		} while(false);
		
		return valid;
	}

	/**
	 * When the adapter has no entries at all, the button is disabled and the tag is left as it
	 * was.
	 */
	private void updateSubStatus(Integer subStatusId) {
		// without any sub status the button is disabled
		if(subStatusAdapter.getCount() != 0) {
			
			if(subStatusId != null) {
				int subStatusIndex = getPositionFromAdapter(subStatusAdapter, subStatusId);
				// An id not found in the adapter shows the first entry's text, because the
				// position lookup falls back to 0, while the tag still stores the given id.
				subStatus.setText( subStatusAdapter.getItem(subStatusIndex).value );
			} else {
				subStatus.setText(R.string.spinnerPrompt);
			}

			subStatus.setTag(R.id.sub_status_id, subStatusId);
			
		} else {
			subStatus.setEnabled(false);
		}
	}

	/**
	 * statusIndex is a spinner position, not a status key: the cases below act on positions 0, 2
	 * and 3. Only the sub-status step at the end turns the position into a key through the
	 * adapter.
	 */
	private void updateStatus(int statusIndex, boolean updateSubStatus) {
		
		Date startDate = (Date) startTime.getTag(R.id.start_time_value);
		Date endDate = (Date) endTime.getTag(R.id.end_time_value);
		long nowTime = new Date().getTime();

		switch (statusIndex) {

		// The first position means unassigned, so the techs are cleared.
		case 0:
			techsSelection.clear();
			techList.setText("");
			break;

		// With both times set, the slot is moved to start now and keep its length. For example
		// 09:00 to 11:00 chosen at 14:00 becomes 14:00 to 16:00. With only an end time that has
		// already passed, a warning is shown and the spinner is moved to the status with key 2.
		case 2: // In Progress
			if (startDate != null && endDate != null) {
				long diff = endDate.getTime() - startDate.getTime();
				startDate = Calendar.getInstance().getTime();
				endDate.setTime(nowTime + diff);
				setStartTime(startDate);
				setEndTime(endDate);
			} else if (endDate == null) {
				startDate = new Date();
				setStartTime(startDate);
			} else if (startDate == null) {
				if (endDate.getTime() < nowTime) {
					Toast.makeText(
							this,
							R.string.schedule_inprogress_status_warning,
							Toast.LENGTH_LONG).show();
					status.setSelection( getPositionFromAdapter(statusAdapter, 2 ), false);
				} else {
					startDate = new Date();
					setStartTime(startDate);
				}
			}
			break;

		// A start time in the future cannot be completed, so the spinner goes back to the status
		// with key 2. Otherwise the end time is set to now.
		case 3: // Completed
			if (startDate != null && startDate.getTime() > nowTime) { // in
																		// future
				Toast.makeText(this,
						R.string.schedule_completed_status_warning,
						Toast.LENGTH_LONG).show();
				status.setSelection( getPositionFromAdapter(statusAdapter, 2 ), false);
			} else {
				endDate = new Date();
				setEndTime(endDate);
			}
			break;
		}

		// we have to update the subStatus if it is not related to the new
		// status
		if (updateSubStatus) {
			Integer subStatusId = (Integer) subStatus.getTag(R.id.sub_status_id);
			int statusId = statusAdapter.getItem(statusIndex).key;
			// Replaces the sub status only when none is set or when it does not belong to the new
			// status. The replacement is that status's default, or none.
			if(subStatusId == null || ! Status.isSubStatusFromStatus(subStatusId, statusId) ) {
				Status newSubStatus = Status.defaultSubStatusForStatus( statusId );
				if (newSubStatus != null) {
					updateSubStatus(newSubStatus.id);
				}
				else {
					updateSubStatus(null);
				}
			}
		}
	}
	
	/**
	 * Used when a sub status has just been chosen by the user, so it must not be swapped for a
	 * default.
	 */
	private void updateStatus( int statusIndex ) {
		updateStatus(statusIndex, false);
	}

	private class SlotStatusSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
				View view, int position, long id) {
	
			updateStatus(position, true);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	private class SlotTimeSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
				View view, int position, long id) {

			// Each preset is rebuilt from the source times, not the times currently shown, so
			// picking "plus 1 day" twice still gives one day after the source. For example 10:00
			// to 12:00 on day 5 becomes 10:00 to 12:00 on day 6. Presets 2 and 3 clear one of the
			// times, which validateData then reports as missing.
			switch (position) {
			case 0: // Original
				setStartTime(sourceStartTime);
				setEndTime(sourceEndTime);
				break;

			case 1: // Plus 1 day
				Calendar c1 = Calendar.getInstance();
				c1.setTime(sourceStartTime);
				c1.add(Calendar.DAY_OF_MONTH, 1);
				setStartTime(c1.getTime());

				Calendar c2 = Calendar.getInstance();
				c2.setTime(sourceEndTime);
				c2.add(Calendar.DAY_OF_MONTH, 1);
				setEndTime(c2.getTime());
				break;

			case 2: // Start time only
				setStartTime(sourceStartTime);
				setEndTime(null);
				break;

			case 3: // End time only
				setStartTime(null);
				setEndTime(sourceEndTime);
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	private class StartTimeDialogListener implements DateTimeDialogListener {
		
		@Override
		public void onCancelClick() {
		}

		@Override
		public void onDateTimeSet( Calendar calendar ) {
			// Only the chosen value is stored; whether it respects the other time's limit is left
			// to the dialog.
			Date value = calendar.getTime();
			setStartTime(value);
		}
	}

	private class EndTimeDialogListener implements DateTimeDialogListener {
		
		@Override
		public void onCancelClick() {
		}
		
		@Override
		public void onDateTimeSet( Calendar calendar ) {
			final Date value = calendar.getTime();
			setEndTime(value);
		}
		
	}

}
