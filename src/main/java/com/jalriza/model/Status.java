package com.jalriza.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalriza.KeyVal;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.DataService;

import java.util.Collection;
import java.util.HashMap;

/**
 * A sub status row from SVCSchedSubStatus, tied to one of the fixed system statuses.
 */
public class Status {

	/**
	 * Constants for system statuses
	 */
	private static final String UNASSIGNED_STATUS = "1";
	private static final String ASSIGNED_STATUS = "2";
	private static final String IN_PROGRESS_STATUS = "3";
	private static final String COMPLETED_STATUS = "4";
	private static final String CANCELED_STATUS = "5";
	/**
	 * There is no status 6. Posted is 7.
	 */
	private static final String POSTED_STATUS = "7";



	/**
	 * Id of sub status
	 */
	public Integer id;

	/**
	 * Id of status for this sub status
	 */
	public Integer schedStatusID;

	/**
	 * Description of status
	 */
	public String description;

	/**
	 * Flag that indicate is this status default of not.
	 */
	protected boolean isDefault;
	/**
	 * Flag that indicate is this status active of not.
	 */
	protected boolean isActive;

	public Status(Integer id, Integer schedStatusID, String description,
			boolean isDefault, boolean isActive) {
	
		super(); 
	
		this.id = id;
		this.schedStatusID = schedStatusID;
		this.description = description;
		this.isDefault = isDefault;
		this.isActive = isActive;
	}


	/**
	 * Flags are given as strings; "1" or "true" (any case) mean true.
	 */
	public Status(Integer id, Integer schedStatusID, String description,
			String isDefault, String isActive) {
	
		super();
	
		this.id = id;
		this.schedStatusID = schedStatusID;
		this.description = description;
		this.setDefault(isDefault);
		this.setActive(isActive);
	}


	/**
	 * return description
	 */
	public String toString() {

		return this.description;

	}

	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
	
		return isDefault;
	}
	/**
	 * @param isDefault the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
	
		this.isDefault = isDefault;
	}
	/**
	 * @param isDefault the isDefault to set
	 */
	public void setDefault(String isDefault) {

		// A null argument throws NullPointerException.
		if (isDefault.equalsIgnoreCase("1") || isDefault.equalsIgnoreCase("true")) {
			setDefault(true);
		} else {
			setDefault(false);
		}

	}
	/**
	 * @return the isActive
	 */
	public boolean isActive() {
	
		return isActive;
	}
	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(boolean isActive) {
	
		this.isActive = isActive;
	}
	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(String isActive) {

		if (isActive.equalsIgnoreCase("1") || isActive.equalsIgnoreCase("true")) {
			setActive(true);
		} else {
			setActive(false);
		}

	}



	/**
	 * Return array of active sub statuses in format like array of {id, description}.
	 * Active sub statuses in DB of status 'Unassigned', 'Assigned' and 'In-Progress' are always shown,
	 * if item can be edited - sub statuses 'Completed' and 'Canceled' are also shown.
	 * @param  canEdit - true, if current schedule could be edited
	 * @return array of active sub statuses
	 */
	public static KeyVal[] getActiveSubStatuses(boolean canEdit) {

		// Gives "1,2,3", or "1,2,3,4,5" when canEdit is true. Posted is never offered.
		String statusesIds = UNASSIGNED_STATUS + "," + ASSIGNED_STATUS + "," + IN_PROGRESS_STATUS;
		if (canEdit) {
			statusesIds = statusesIds + "," + COMPLETED_STATUS + "," + CANCELED_STATUS;
		}
		return getSubStatuses(statusesIds);

	}

	/**
	 * Active sub statuses of the given comma separated status ids,
	 * described as "sub status - status".
	 */
	private static KeyVal[] getSubStatuses(String statusesIds) {

		// The ids are put into the SQL text as they are, so callers pass only the fixed status
		// constants.
		SQLiteDatabase db = DataService.getWritableDatabase();
		Cursor cr = null;

		cr = db.query(
				"SVCSchedSubStatus", new String[] {"_id", "Description", "SchedStatusID", "IsDefault"}, 
				" IsActive = ? AND SchedStatusID IN (" + statusesIds + ")",
				new String[]{"1"},
				null, null, "SchedStatusID"
				);
		try {

			// One slot per row, so the array is empty when no sub status matches.
			KeyVal[] subStatuses = new KeyVal[cr.getCount()];

			if (cr.moveToFirst()) {

				// Rows come ordered by SchedStatusID. Each is shown as "sub status - status", e.g.
				// "Waiting - Assigned". An id missing from this map gives the text "null".
				HashMap<Integer, String> statuses = getAllStatuses();

				for(int i=0; i<cr.getCount(); i++) {

					int subStatusIdCol = cr.getColumnIndex("_id");
					int subStatusId = cr.getInt(subStatusIdCol);
					int subStatusDescCol = cr.getColumnIndex("Description");
					String subStatusDesc = cr.getString(subStatusDescCol);

					int statusIdCol = cr.getColumnIndex("SchedStatusID");
					int statusId = cr.getInt(statusIdCol);

					String status = statuses.get(statusId);

					subStatuses[i] = new KeyVal(subStatusId, subStatusDesc + " - " + status);

					cr.moveToNext();
				}

			}

			return subStatuses;

		} finally {
			// The cursor is closed even when reading a row throws.
			cr.close();
		}
	}


	/**
	 * Collecting list of sub statuses of unassigned status.
	 * Return array of sub statuses with format {id, description}.
	 * @return array of sub statuses
	 */
	public static KeyVal[] getUnassignedSubStatuses() {

		return getSubStatuses(UNASSIGNED_STATUS);

	}

	/**
	 * Collecting one sub status.
	 * Format {id, SchedStatusID, description, isDefault, isActive}
	 * @param subStatusId : id of sub status
	 * @return sub status, or null if not found
	 */
	public static Status subStatusBySubStatusId(Integer subStatusId) {

		// Unboxing a null subStatusId throws before the query runs. Only the first row is used.
		SQLiteDatabase db = DataService.getWritableDatabase();
		Cursor cr = null;
		cr = db.query(
				"SVCSchedSubStatus", new String[] {"_id", "SchedStatusID", "Description", "IsDefault", "IsActive"}, 
				"_id = ?",
				new String[]{Integer.toString(subStatusId)},
				null, null, "SchedStatusID"
				);
		Status sbStatus = null;
		if (cr.getCount() > 0) {
			cr.moveToFirst();
			sbStatus = new Status(
					cr.getInt(cr.getColumnIndex("_id")),
					cr.getInt(cr.getColumnIndex("SchedStatusID")),
					cr.getString(cr.getColumnIndex("Description")), 
					cr.getString(cr.getColumnIndex("IsDefault")), 
					cr.getString(cr.getColumnIndex("IsActive")));	        	

		}
		cr.close();

		return sbStatus;

	}

	/**
	 * return true, if subStatus with id subStatusId belongs the status
	 */

	public static boolean isSubStatusFromStatus (Integer subStatusId, Integer statusId) {

		SQLiteDatabase db = DataService.getWritableDatabase();
		Cursor cr = null;
		cr = db.query(
				"SVCSchedSubStatus", new String[] {"_id"}, 
				"_id = ? AND SchedStatusID = ?",
				new String[] {
						Integer.toString(subStatusId),
						Integer.toString(statusId)
				},
				null, null, "SchedStatusID"
				);
		// True only when the sub status exists and belongs to that status.
		boolean exists = cr.getCount() > 0;
		cr.close();	

		return exists;

	}

	/**
	 * Collecting one default sub status for status.
	 * Format {id, SchedStatusID, description, isDefault, isActive}
	 * @param statusId : id of status
	 * @return default sub status, or null if not found
	 */
	public static Status defaultSubStatusForStatus(Integer statusId) {

		SQLiteDatabase db = DataService.getWritableDatabase();
		Cursor cr = null;
		// If several defaults exist for the status, only the first row is returned.
		cr = db.query(
				"SVCSchedSubStatus", new String[] {"_id", "SchedStatusID", "Description", "IsDefault", "IsActive"}, 
				"IsDefault = ? AND SchedStatusID = ?",
				new String[]{"1", Integer.toString(statusId)},
				null, null, "SchedStatusID"
				);
		Status sbStatus = null;
		if (cr.getCount() > 0) {
			cr.moveToFirst();
			sbStatus = new Status(
					cr.getInt(cr.getColumnIndex("_id")),
					cr.getInt(cr.getColumnIndex("SchedStatusID")),
					cr.getString(cr.getColumnIndex("Description")), 
					cr.getString(cr.getColumnIndex("IsDefault")), 
					cr.getString(cr.getColumnIndex("IsActive")));	        	

		}
		cr.close();

		return sbStatus;

	}

	/**
	 * Return array of static statuses in format of array {id, description}.
	 * If current schedule can be edited Completed and Canceled statuses are also included.
	 * @param canEdit - true, if current schedule can be edited
	 * @return array of statuses
	 */
	public static KeyVal[] getStatuses(boolean canEdit) {

		// "Posted" is never offered here; ids follow the status constants.
		String[] statusesNames = new String[] {
				"Unassigned", "Assigned", "In-Progress", "Completed", "Canceled", "Posted"
		};

		KeyVal[] statuses;
		if (canEdit) {
			statuses = new KeyVal[] {
					new KeyVal(1, statusesNames[0]), // Unassigned
					new KeyVal(2, statusesNames[1]), // Assigned
					new KeyVal(3, statusesNames[2]), // In-Progress
					new KeyVal(4, statusesNames[3]), // Completed
					new KeyVal(5, statusesNames[4]) // Canceled
			};
		} else {
			statuses = new KeyVal[] {
					new KeyVal(1, statusesNames[0]), // Unassigned
					new KeyVal(2, statusesNames[1]), // Assigned
					new KeyVal(3, statusesNames[2]) // In-Progress
			};
		}

		return statuses;

	}

	/**
	 * Gets all statuses
	 * @return Map of all statuses as key - Id, value - Description
	 */
	public static HashMap<Integer, String> getAllStatuses() {

		// A new map on every call, so callers may change it freely.
		HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

		statusMap.put(1, "Unassigned");
		statusMap.put(2, "Assigned");
		statusMap.put(3, "In-Progress");
		statusMap.put(4, "Completed");
		statusMap.put(5, "Canceled");
		// Key 7 matches POSTED_STATUS; there is no key 6.
		statusMap.put(7, "Posted");

		return statusMap;

	}

	/**
	 * Gets statuses available to the user; 'Unassigned' is left out
	 * when the user has no access to unassigned schedules.
	 * @return Map of available statuses as key - Id, value - Description
	 */
	public static HashMap<Integer, String> getAvailableStatuses() {

		HashMap<Integer, String> statusMap = getAllStatuses();

		// Schedule right "0" controls Unassigned; it is dropped only when the right is exactly
		// ACLNoAccess.
		ACL.ACLAccessRight rightForUnassigned = ACL.getScheduleRight("0");
		if (rightForUnassigned.equals(ACL.ACLAccessRight.ACLNoAccess)) {
			statusMap.remove(1);
		}

		return statusMap;

	}

	/**
	 * Gets statuses available to the user
	 * @return String array of available statuses
	 */
	public static String[] getAvailableStatusesArray() {
		// HashMap order, so the array is not sorted by status id.
		Collection<String> values = getAvailableStatuses().values();
		return values.toArray(new String[values.size()]);

	}

}
