/*
 * Deletes old schedules from a SQLite database together with the rows that depend on them.
 * cleanUpSchedules reads the ids of schedules whose EndTime falls before a cutoff five days back
 * and joins them into one comma-separated list. It reuses that list to find material rows, the
 * pending-change rows in db_changes and, when the ScheduleAttachments feature is present,
 * attachment rows and their directories on disk. The two safeClose helpers close a cursor or
 * database only when it is not null, so finally blocks can call them even when a query threw
 * before assigning.
 */
package com.jalriza;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBUtil {

	private static final String TAG = "DBUtil";
	/**
	 * Rows in this table are matched by table_name plus record_id, so each delete below removes
	 * only the pending entries of one table.
	 */
	private static final String DB_CHANGES_TABLE = "db_changes";
	private static final String SCHEDULES_TABLE = "ESchedBoard";
	private static final String MATERIALS_TABLE = "ESvcOrderTrans";
	private static final String ATTACHMENTS_TABLE = "EFileLink";
	
	public static void safeCloseCursor(Cursor c) {
		if(c != null) {
			c.close();
		}
	}
	
	public static void safeCloseDataBase(SQLiteDatabase db) {
		if(db != null) {
			db.close();
		}
	}
	
	/**
	 * Removes schedules that ended more than five days ago, together with their
	 * materials, attachments and pending changes.
	 */
	public static void cleanUpSchedules(SQLiteDatabase db) {
		Calendar cal = Calendar.getInstance();
		// The cutoff is the date five days before now, formatted as yyyy-MM-dd with no time part.
		cal.add(Calendar.DATE, -5);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		Cursor c = null;
		int deletedRecords = 0;
		
		String whereIds = "";
		try {
			c = db.query(SCHEDULES_TABLE, new String[]{ "_id" }, "EndTime < ?", 
					new String[] {sdf.format(cal.getTime())}, null, null, null);
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("_id"));
				
				// A comma follows every id except the last row's, so ids 3, 7 and 9 become "3,7,9"
				// for the IN clauses below.
				whereIds += id;
				if (!c.isLast()) {
					whereIds += ",";
				}
			}
		} finally {
			DBUtil.safeCloseCursor(c);
		}
		
		// Pending changes are cleared before the schedule rows go, and the same id list is reused
		// by every later step.
		deletedRecords = db.delete(DB_CHANGES_TABLE, "table_name = '" + SCHEDULES_TABLE 
				+ "' AND record_id IN (" + whereIds + ")", null); 
		
		Log.d(TAG, "DB Cleanup - removed pending changes for schedules: " + deletedRecords);

		c = null;
		String materialsToDelete = "";
		try {
			// Materials are found through their ScheduleID, and their ids are collected so that
			// their own pending changes can be dropped before the material rows.
			c = db.query(MATERIALS_TABLE, new String [] { "_id" }, "ScheduleID IN (" + whereIds + ")", 
						null, null, null, null);
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("_id"));
				
				materialsToDelete += id;
				if (!c.isLast()) {
					materialsToDelete += ",";
				}
			}
		} finally {
			DBUtil.safeCloseCursor(c);
		}
		
		deletedRecords = db.delete(DB_CHANGES_TABLE, "table_name = '" + MATERIALS_TABLE + "' AND "
						+ "record_id IN (" + materialsToDelete + ")", null);
		Log.d(TAG, "DB Cleanup - removed pending changes for materials: " + deletedRecords);
		
		deletedRecords = db.delete(MATERIALS_TABLE, "_id IN (" + materialsToDelete + ")", null);
		Log.d(TAG, "DB Cleanup - removed materials: " + deletedRecords);
		
		deletedRecords = db.delete(SCHEDULES_TABLE, "_id IN (" + whereIds + ")", null);
		Log.d(TAG, "DB Cleanup - removed schedules: " + deletedRecords);
			
		// Attachment cleanup runs only when the compatibility manager reports the
		// ScheduleAttachments feature.
		if (CompatibilityManager.isFeaturePresent("ScheduleAttachments")) {
			c = null;
			String attachmentsIdsList = "";
			try {
				c = db.query(ATTACHMENTS_TABLE, new String[]{ "_id" }, "TransID IN (" 
							+ whereIds + ") AND TransType = ?", 
							new String[]{"tblSvcOrderSched"}, null, null, null);
				while (c.moveToNext()) {
					String id = c.getString(c.getColumnIndex("_id"));
					
					// Each attachment's directory is removed from disk as its row is read, before
					// any attachment row is deleted.
					File dir = Config.getAttachmentsDir(id);
					FileUtil.removeDir(dir);
					
					attachmentsIdsList += id; 
					if (!c.isLast()) {
						attachmentsIdsList += ",";
					}
				}
			} finally {
				DBUtil.safeCloseCursor(c);
			}
			
			deletedRecords = db.delete(DB_CHANGES_TABLE, "table_name = '" + ATTACHMENTS_TABLE + "' AND "
							+ "record_id IN (" + attachmentsIdsList + ")", null);
			Log.d(TAG, "DB Cleanup - removed pending changes for attachments: " + deletedRecords);
			
			// Deletes the schedules' attachments read above, with the same TransType filter.
			deletedRecords = db.delete(ATTACHMENTS_TABLE, "TransId IN (" + whereIds + ") AND TransType = ?",
							new String[]{"tblSvcOrderSched"});
			Log.d(TAG, "DB Cleanup - removed attachments: " + deletedRecords);
		}
	}
}
