/*
 * Keeps a local SQLite database in step with a remote OData/JSON server in both directions. The
 * push path, `updateServer`, first uploads pending signature files. It then drains the
 * `db_changes` queue in three ordered passes (updates, inserts, deletes), removing each queue row
 * once the server accepts it. The pull path, `updateDB`, rebuilds or extends table structures from
 * the server's entity schemas when the stored version differs or a table is missing, then
 * downloads lookup rows in 500-row pages. Both paths share session and version state through
 * `Config`, and report percentage progress to an optional `Handler` as `PROGRESS_UPDATE` messages
 * whose first argument is the percent.
 */
package com.jalriza.serverdata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.jalriza.CustomCursorWrapper;
import com.jalriza.FieldOneApplication;
import com.jalriza.FileUtil;
import com.jalriza.HomeActivity;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.common.SessionAuthenticationBehavior;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.compatibility.ServerFeature;
import com.sun.jersey.api.client.ClientHandlerException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.behaviors.OClientBehavior;
import org.odata4j.jersey.consumer.ODataJerseyConsumer;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.repack.org.apache.commons.codec.binary.Base64;

/**
 * All members are static, so callers use the class without an instance; the passes share no fields
 * apart from the two constants below.
 */
public class DataUpdate extends BaseExample {
	/**
	 * Log tag used only by the signature-file error path; the other log calls use the literal tags
	 * "FO" and "File".
	 */
	private static final String TAG = DataUpdate.class.getSimpleName();
	/**
	 * Number of attempts `executeGetRequest` makes before a timeout becomes a
	 * `CONNECTION_TIMED_OUT` error; with 4, tries 0 to 2 retry and try 3 throws.
	 */
	private static final int UPDATE_REQUEST_RETRY_COUNT = 4;
	
	/**
	 * Convenience overload that pushes local changes without sending any progress messages.
	 */
	public static void updateServer(SQLiteDatabase db) throws ServerException{
		updateServer(db, null);
	}
	
	/**
	 * Uploads each non-empty signature file in the temp directory. A successful upload copies the
	 * file to its permanent signature path and removes the temp copy; a failed upload leaves the
	 * file in place for the next sync.
	 */
	private static void updateSignatures(SQLiteDatabase db){
		File dirInternalStorage = new File(Config.getSignaturesTempDirPath());
        File[] files = dirInternalStorage.listFiles();		
		
		// A missing directory gives `listFiles()` null, and an empty one gives length 0; both
		// cases return without work.
		if ((files != null) && (dirInternalStorage.exists()) && (files.length>0)) {
			for (int i = 0; i< files.length; i++){
				String fileName = files[i].getName();
				try {
					// Files marked "_empty" are handled by `updateEmptySignatures`. Meeting one
					// here returns immediately, so any files listed after it are not uploaded in
					// this call.
					boolean isEmptyFile = fileName.contains("_empty");
					if (!isEmptyFile) {
						// File names must have the form scheduleID_workOrderID.ext, for example
						// "1200_45.png", which yields scheduleID 1200 and workOrderID 45. A name
						// without a dot or an underscore throws here and falls to the generic
						// catch below.
						int pointIndex = fileName.indexOf(".");
						String substr = fileName.substring(0, pointIndex);
						int separatorIndex = substr.indexOf("_");
						long scheduleID = Long.parseLong(substr.substring(0, separatorIndex));
						int workOrderID = Integer.parseInt(substr.substring(separatorIndex+1));
						
					  Log.d("File", "fileName " + fileName);
					  Log.d("File", "substr " + substr);
					  Log.d("File", "scheduleId " + scheduleID);
					  Log.d("File", "workOrderId " + workOrderID);
					  
					  // The final argument false marks a real signature; `updateEmptySignatures`
					  // passes true for the same call.
					  if (DataService.uploadSignatureFile(workOrderID, scheduleID, files[i], false)) {
						  File destFile = new File(Config.getSignaturesFilePath(scheduleID, workOrderID));
						  // The copy is made before the delete, so a copy failure throws
						  // `IOException` and the temp file survives for a retry.
						  FileUtil.copyFile(files[i], destFile);
						  files[i].delete();
					  }
				  } else {
					return;
				}				  
				} catch (ServerException e) {
					e.printStackTrace();
					Log.e("FO", "Error uploading file", e);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("FO", "Error uploading file", e);
				} catch (Exception e) {
					String message = String.format("Error while processing signature temp file '%s': %s", fileName, e.getMessage());
					Log.e(TAG, message, e);
					FieldOneApplication.logException(e, message);
				}
			}
		} else {
			return;
		}
	}
	
	/**
	 * Sends at most one "_empty" signature marker per call. It also deletes the stored signature
	 * for that schedule/work order once the server accepts the marker.
	 */
	private static void updateEmptySignatures(SQLiteDatabase db) {
		File dirInternalStorage = new File(Config.getSignaturesTempDirPath());
        File[] files = dirInternalStorage.listFiles();		
		
		if ((files != null) && (dirInternalStorage.exists()) && (files.length>0)) {
			for (int i = 0; i< files.length; i++){
				// Removes the marker before parsing, so "1200_45_empty.png" becomes "1200_45.png"
				// and parses as schedule 1200, work order 45.
				String fileName = files[i].getName().replaceAll("_empty", "");
				int pointIndex = fileName.indexOf(".");
				// Parsing runs for every listed file before the empty check, so each name in the
				// directory must follow the scheduleID_workOrderID.ext pattern; parse exceptions
				// are not caught in this method.
				String substr = fileName.substring(0, pointIndex);
				int separatorIndex = substr.indexOf("_");
				long scheduleID = Long.parseLong(substr.substring(0, separatorIndex));
				int workOrderID = Integer.parseInt(substr.substring(separatorIndex+1));
				boolean isEmptyFile = files[i].getName().contains("_empty");
				// Path of the previously saved real signature for the same schedule and work
				// order, deleted together with the marker after a successful upload.
				File oldFile = new File(Config.getSignaturesFilePath(scheduleID, workOrderID));
				if (isEmptyFile) {
					// The first empty signature found is uploaded, then processing stops
					try {
						if (DataService.uploadSignatureFile(workOrderID, scheduleID, files[i], true)) {
							files[i].delete();
							oldFile.delete();
						}
						// Returns whether or not the upload succeeded. An unaccepted marker stays
						// on disk and is tried again on the next call.
						return;
					} catch (ServerException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				}
				Log.d("File", "fileName " + fileName);
				Log.d("File", "substr " + substr);
				Log.d("File", "scheduleId " + scheduleID);
				Log.d("File", "workOrderId " + workOrderID);
			}
		}
		else {
			return;
		}
	}	
	
	/**
	 * Pushes queued local changes in a fixed order: updates, then inserts, then deletes, each pass
	 * ordered by `date_added`. Progress is reported at 7, 15 and 23 percent after the respective
	 * passes. A `ServerException` other than the handled types propagates out, leaving the
	 * remaining queue rows for a later run.
	 */
	public static void updateServer(SQLiteDatabase db, Handler pHandler) throws ServerException{
		
		// Signature uploads run only when the server advertises the signature service. The
		// non-empty pass goes first, so an "_empty" marker that stopped that pass is sent
		// afterwards.
		if (CompatibilityManager.isFeaturePresent(ServerFeature.SIGNATURE_SERVICE)) {
			updateSignatures(db);
			updateEmptySignatures(db);
		}
		
		String tableName="";
		int record_id=0;
		int responseID=0;
		
		// Each `db_changes` row points at a record by table name and local `_id`; the row is
		// removed only after the server confirms the change.
		Cursor cursor = db.query("db_changes", new String[]{"_id", "table_name", "record_id"}, 
				" change_type = ? ", new String[]{ "update" }, null, null, "date_added");
		Log.d("FO", "In update server with number of updates = " + cursor.getCount());
		
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				tableName = Util.getCleanedStringFromCursor(cursor, "table_name"); 
				record_id = cursor.getInt(cursor.getColumnIndex("record_id"));
				Cursor uCursor = db.query(tableName, null, "_id = ?", 
						new String[]{ String.valueOf(record_id) }, null, null, null);
				// If the referenced record no longer exists locally, nothing is sent and its queue
				// row is kept.
				if (uCursor.moveToFirst()) {
					CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, uCursor, tableName);
					String odata_xml = DataService.buildXMLData(db, cursorWrapper, tableName, true);
					cursorWrapper.close();
					// Starts as true so that a `RECORD_NOT_EXIST` error, after its local cleanup,
					// still falls through and clears the queue row.
					boolean putResult = true;
					try {
						putResult = DataService.putToServer(odata_xml, tableName, record_id);
					} catch(ServerException e) {
						// The server no longer has this record, so the local copy is dropped too;
						// for `EFileLink` its attachment directory is removed as well.
						if(ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
							report("Trying to update nonexistent recrod: " + record_id);
							db.delete(tableName, "_id = ?", new String[]{
									String.valueOf(record_id)});
							if (tableName.equals("EFileLink")) {
								FileUtil.removeDir(Config.getAttachmentsDir(String.valueOf(record_id)));
							}
							
						} else {
							throw e;
						}
					}
					// A false result from `putToServer` keeps the queue row, so the update is
					// retried on the next sync.
					if(putResult) {
						int rows = db.delete("db_changes", "_id = ?", 
								new String[]{ "" + cursor.getInt(cursor.getColumnIndex("_id")) } );
						Log.d("FO", "Delete from db_changes with " + rows + " affected");
					} 
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (pHandler != null) {
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, 7, HomeActivity.PROGRESS_MESSAGE_SENDING_LOCAL_CHANGES));
		}
		//NOW post any inserts
		cursor = db.query("db_changes", new String[]{"_id", "table_name", "record_id"}, 
				" change_type = ? ", new String[]{ "insert" }, null, null, "date_added");

		Log.d("FO", "In update server with number of inserts = " + cursor.getCount());
		
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				tableName = Util.getCleanedStringFromCursor(cursor, "table_name"); 
				record_id = cursor.getInt(cursor.getColumnIndex("record_id"));
				responseID=0;
				Cursor uCursor = db.query(tableName, null, "_id = ?", 
						new String[]{ String.valueOf(record_id) }, null, null, null);
				if (uCursor.moveToFirst()) {
					String odata_xml="";
					// An `EFileLink` row with a positive `record_id` is only sent as a file upload
					// of the attachment stored under that id. No OData post is made for it.
					if (tableName.equalsIgnoreCase("EFileLink") && record_id>0) {
						String filePath = uCursor.getString(uCursor.getColumnIndex("FilePath"));
						long schedId = uCursor.getLong(uCursor.getColumnIndex("TransID"));
						File file = new File(Config.getAttachmentsDir(String.valueOf(record_id)), filePath);
						// If the attachment file is absent, nothing is uploaded and the queue row
						// remains.
						if (file.exists()) {
							try {
								DataService.uploadAttachmentFile(0L, schedId, record_id, file);
								Log.d("FO", "Uploading attachments: in Data Update");
								db.delete("db_changes", "_id = ?", 
										new String[]{ String.valueOf( cursor.getInt(cursor.getColumnIndex("_id")) ) });
							} catch (ServerException e1) {
								e1.printStackTrace();
								Log.e("FO", "Error uploading file", e1);
								// On a server error the queue row stays and `recordInsert` is also
								// called for the same record.
								DataService.recordInsert(db, tableName, record_id);
							} catch (IOException e1) {
								e1.printStackTrace();
								Log.e("FO", "Error uploading file", e1);
							}
						}
					} else {
						CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, uCursor, tableName);
						// The final argument is false here and true in the update pass; it is the
						// only difference in how the payload is built for the two passes.
						odata_xml = DataService.buildXMLData(db, cursorWrapper, tableName, false);
						System.out.print(odata_xml);
						try
						{
							responseID = DataService.postToServer(odata_xml, tableName);
						} catch(ServerException e) {
							// A duplicate reported by the server removes the local record and its
							// queue row. `responseID` stays 0, so the id-remapping block below is
							// skipped.
							if(e.getType().equals(ServerExceptionType.DATA_DUPLICATION)) {
								report("Found data duplication in table %s", tableName);
								db.delete(tableName, "_id = ?", new String[]{
										String.valueOf(record_id)});
								
								db.delete("db_changes", "_id = ?", 
										new String[]{ "" + cursor.getInt(cursor.getColumnIndex("_id")) });
							} else {
								throw e;
							}
						}
						// The server returns the new permanent id. For example, record 5 posted
						// and answered with 812 has its local `_id` rewritten from 5 to 812 and
						// its queue row deleted.
						if (responseID>0) {
							Log.d("FO", "Back with post id - " + responseID);
							ContentValues contentVals = new ContentValues();
							contentVals.put("_id", responseID);
							int rows = db.update(tableName, contentVals, "_id = ?", 
									new String[]{ "" + record_id });
							Log.d("FO", "Update " + tableName + " with " + rows + " affected");
							rows = db.delete("db_changes", "_id = ?", 
									new String[]{ "" + cursor.getInt(cursor.getColumnIndex("_id")) });
							Log.d("FO", "Delete from db_changes with " + rows + " affected");
							// `ESvcOrderTrans` rows that referenced the schedule by its old local
							// id are repointed to the server id, keeping the link intact after the
							// remap.
							if (tableName.equals("ESchedBoard")) {
								ContentValues vals = new ContentValues();
								vals.put("ScheduleID", responseID);
								db.update("ESvcOrderTrans", vals, "ScheduleID = ?", 
										new String[]{String.valueOf(record_id)});
							} 
							
							// Attachment files live in a directory named after the record id.
							// After the remap they are copied into the directory for the new id,
							// the old directory is removed, and the file is uploaded under the new
							// id.
							if (tableName.equalsIgnoreCase("EFileLink")) {
								// The cursor was opened before the `_id` update, so its row still
								// carries the pre-update values such as `FilePath` and `TransID`.
								uCursor.moveToFirst(); 
								String filePath = uCursor.getString(uCursor.getColumnIndex("FilePath"));
								try {
									long schedId = uCursor.getLong(uCursor.getColumnIndex("TransID"));
									File currentDir = Config.getAttachmentsDir(String.valueOf(record_id));
									File currentFile = new File(currentDir, filePath);
									File dir = Config.getAttachmentsDir(String.valueOf(responseID));
									dir.mkdirs();
									File destFile = new File(dir, FileUtil.getNameFromPath(filePath));
									FileUtil.copyFile(currentFile, destFile);
									FileUtil.removeDir(currentDir);
									DataService.uploadAttachmentFile(0L, schedId, responseID, destFile);
								} catch (ServerException e1) {
									e1.printStackTrace();
									Log.e("FO", "Error uploading attachment file", e1);
									// On upload failure `recordInsert` is called with the new
									// server id, so the record is handled under its current id.
									DataService.recordInsert(db, tableName, responseID);
								} catch (IOException e1) {
									e1.printStackTrace();
									Log.e("FO", "Error uploading attachment file", e1);
									DataService.recordInsert(db, tableName, responseID);
								}
							}
						}
						cursorWrapper.close();
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (pHandler != null) {
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, 15, HomeActivity.PROGRESS_MESSAGE_SENDING_LOCAL_CHANGES));
		}
		//NOW post any delete changes
		cursor = db.query("db_changes", new String[]{"_id", "table_name", "record_id"}, 
				" change_type = ? ", new String[]{ "delete" }, null, null, "date_added");
		Log.d("FO", "In update server with number of deletes = " + cursor.getCount());
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				tableName = Util.getCleanedStringFromCursor(cursor, "table_name"); 
				record_id = cursor.getInt(cursor.getColumnIndex("record_id"));
				// Starts as true so that a `RECORD_NOT_EXIST` error counts as done and the queue
				// row is cleared.
				boolean deleteResult = true;
				try {
					deleteResult = DataService.deleteToServer(tableName, record_id);
				} catch(ServerException e) {
					if(ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
						report("Trying to delete nonexistent recrod: " + record_id);
					} else {
						throw e;
					}
				}
				if(deleteResult) {
					Log.d("FO", "Back with delete from server successful.");
					int rows = db.delete("db_changes", "_id = ?", 
							new String[]{ "" + cursor.getInt(cursor.getColumnIndex("_id")) });
					Log.d("FO", "Delete from db_changes with " + rows + " affected");
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		if (pHandler != null) {
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, 23, HomeActivity.PROGRESS_MESSAGE_SENDING_LOCAL_CHANGES));
		}
	}
	
	/**
	 * Convenience overload: an incremental pull with no progress messages.
	 */
	public static void updateDB(SQLiteDatabase db) throws ClientHandlerException, ServerException {
		updateDB(db, null);
	}
	
	/**
	 * Pulls server data into the local database. When `fullSync` is true, indexes are created and
	 * every lookup table is re-downloaded from `RecordID` 0. The local file version is updated
	 * only after both steps finish without an exception.
	 */
	public static void updateDB(SQLiteDatabase db, Handler pHandler, boolean fullSync) throws ClientHandlerException, ServerException {		
		if (fullSync) {
			DataService.tryCreateIndexes(db);
		}

		// Progress budget: 76 percent remains, so the data pull starts at 24. A schema refresh
		// takes 12 of it, moving the pull start to 36. The pull always ends at 98.
		int progressLeft = 76;
		int progressFrom = 100 - progressLeft;
		
		// Schemas are refreshed when the stored local version differs from the last used version,
		// or when any expected table is missing.
		if (!Config.getLocalFileVersion().equalsIgnoreCase(
				Config.getLastUsedVersion()) || !isAllTablesExists(db)) {
			Log.d("FO", "Updating schemes");
			int schemasLocalProgress = 12;
			progressLeft = progressLeft - schemasLocalProgress;
			progressFrom = 100 - progressLeft;
			updateSchemes(db, pHandler, schemasLocalProgress);
		}
		
		ArrayList<String> limitTo= new ArrayList<String>();
		limitTo.clear();
		Collections.addAll(limitTo, DataService.LOOKUP_ITEMS);
		int progressTo = 98;
		updateFromUrl(db, limitTo, DataService.LOOKUP_URL_PREFIX, true, fullSync, pHandler, progressFrom, progressTo);

		Config.setLocalFileVersion(Config.getLastUsedVersion());
		
	}
	
	/**
	 * Downloads each listed table's rows newer than the local maximum `RecordID`, or all rows when
	 * `fullSync` is true. The method counts first, then fetches pages of 500 and upserts each row.
	 * Progress is mapped into the start-to-end range and is only sent when it increases.
	 */
	private static void updateFromUrl(
			SQLiteDatabase db, 
			ArrayList<String> limitTo, 
			String currentPrefix, 
			boolean includeData, 
			boolean fullSync,
			Handler pHandler,
			int progressRangeStart,
			int progressRangeEnd) throws ServerException 
	{
		int currentUpdateProgress = 0;
		int currentEntityCnt = 0;
		int downLimit = progressRangeStart;
		// This is the width of the progress range, not an end point. For 24 to 98 it is 74, so
		// with 10 tables the third table reports round(3/10*74)+24 = 46.
		int upLimit = progressRangeEnd - progressRangeStart;
		
		String userPassword = Config.getDbFile() + "\\" + Config.getUserName() + ":" + Config.getPassword();		
		String encoded = Base64.encodeBase64String(userPassword.getBytes());
		encoded = encoded.replaceAll("\r\n?", "");
		
		// `includeData` gates all work per table; when false the loop only sends table-level
		// progress.
		for (String table: limitTo){
			currentEntityCnt++;
			
			if (pHandler != null){
				int currentGeneralProgress = (int) Math.round(((double)currentEntityCnt)/limitTo.size()*upLimit) + downLimit;
				if (currentGeneralProgress > currentUpdateProgress) {
					Log.d("FO", "General update progress = " + currentGeneralProgress);
					currentUpdateProgress = currentGeneralProgress;
					pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, currentGeneralProgress, HomeActivity.PROGRESS_MESSAGE_UPDATING_DATA));
				}
			}
			
			String pk="";
			long fromId = 0;
			
			if(includeData) {
				pk = DataService.getPrimaryKeyName(db, table);
				
				if(!fullSync){
					try {
						// Incremental sync resumes after the highest `RecordID` already stored, so
						// only newer server rows are requested.
						SQLiteStatement statement = db.compileStatement("SELECT MAX(RecordID) AS maxid FROM " + table);
						fromId = statement.simpleQueryForLong();
						statement.close();
					}catch(SQLiteDoneException e){
						fromId = 0;
					}
				} else {
					fromId = 0;
				}
			
				try
				{
					// The count request uses the same `RecordID` filter as the page requests, so
					// the total matches the pages fetched below.
					String ct_url = DataService.getUrlPrefixNoAuth() + currentPrefix + "/" + table + "/$count?$filter=RecordID%20gt%20" 
						    + fromId + "&$format=json";
					HttpGet get = new HttpGet(ct_url);
					get.addHeader("sessionid", Config.getSessionId());
					HttpResponse response = null;
					response = executeGetRequest(get);
					
					if (response != null) {
						
						// Defaults to 1, so if the count body is null one page is still fetched.
						int ct = 1;
						String ret = "";
						
						try {
							ret = Util.parseResponse(response);
						} catch(ServerException e) {
							Log.e("FO", "Error message is " + e.getMessage());
							// A session error triggers a single re-login and a retry with the new
							// session id. If the re-login fails, `ret` stays empty, the
							// `JSONObject` parse below throws `JSONException`, and this table is
							// skipped.
							if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
								Log.d("FO", "Server error - trying to re-login.");
								if(DataService.logBackIn(false)) {
									get.setHeader("sessionid", Config.getSessionId());
									ret = Util.parseResponse(executeGetRequest(get));
								}
							} else {
								throw e;
							}
						}

						if(ret != null) {
							JSONObject json = new JSONObject(ret);
							JSONArray ct_results = DataService.getJSONResultOrThrow(json);
							// The count is read from the `ColumnALL` field of the first result
							// object.
							ct = ct_results.getJSONObject(0).getInt("ColumnALL");
							Log.d("FO", "Count for " + table + " is " + ct);
						}
						else{
							Log.d("FO", "NULL ct_url = " + ct_url);
						}
							
						
						int top = 500;
						// Pages are fetched with `$skip` advancing by `$top`. For example, ct =
						// 1203 gives skips 0, 500 and 1000.
						for (int skip = 0; skip < ct; skip += top) {
						
							String url = DataService.getUrlPrefixNoAuth() + currentPrefix + "/" + table + "?$filter=RecordID%20gt%20" 
								    + fromId + "&$format=json&$skip=" + skip + "&$top=" + top;
							
							Log.d("FO", "maxid=" + fromId + " url=" + url);
		
							HttpGet pageGet = new HttpGet(url);
							pageGet.addHeader("sessionid", Config.getSessionId());
							try {
								response = executeGetRequest(pageGet); 
							} catch (ConnectTimeoutException e) {
								throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
							} catch (SocketTimeoutException e) {
								throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
							} catch (SocketException e){
								e.printStackTrace();
								throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
							} catch (UnknownHostException e){
								e.printStackTrace();
								throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
							}
							
							if (response != null) {
								
								String pageText = Util.parseResponse(response);
			
								if(pageText != null) {
									JSONArray results = DataService.getJSONResultOrThrow(new JSONObject(pageText));
									if (results.length() != 0){
										ContentValues contentValues;
										for (int i=0; i<results.length();i++){
											contentValues = null;
											JSONObject record = results.getJSONObject(i);
											contentValues = Util.jsonToContentValues(record, pk);
											// Insert the row; if it already exists, update it instead
											long rowId = db.insert(table, null, contentValues);
											if(rowId == -1){
												// The update path reopens the database when the
												// current handle is null or closed; the new handle
												// is used for the remaining rows of this call.
												if (db == null || !db.isOpen()){
													db = DataService.getWritableDatabase();
												}
												// Matches on `_id`, which `jsonToContentValues` is
												// given through `pk`. A row that neither inserts nor
												// updates is only logged.
												int updatedRows = db.update(table, contentValues, "_id=?", new String[]{contentValues.getAsString("_id")});
												if(updatedRows == 0){
													Log.d("FO", "Unable to update=" + contentValues.toString());
												}
											}
										}
									}
									if (pHandler != null){
										// The first page counts as 1 rather than 0 so it still
										// moves progress. For skip 500 of ct 1203 over 10 tables
										// with span 74, this adds 500/1203/10*74, about 3 points,
										// on top of the table-level share.
										double current = (skip==0) ? 1 : skip;
										int currentDetailedProgress = (int) Math.round(((double)currentEntityCnt)/limitTo.size()*upLimit 
												+ current/ct/limitTo.size()*upLimit) + downLimit;
										if (currentDetailedProgress > currentUpdateProgress) {
											Log.d("FO", "Detailed update progress = " + currentDetailedProgress);
											currentUpdateProgress = currentDetailedProgress;
											pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, currentUpdateProgress, HomeActivity.PROGRESS_MESSAGE_UPDATING_DATA));
										}
									}
								}
							}
						}
					}
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates or extends local tables for five endpoint groups, the misc group only when schedule
	 * attachments are supported. Progress starts at 23 and advances by fixed shares of
	 * `progressLeft`. With 12 and misc present the steps are 26, 29, 30, 31 and 34; without misc
	 * they are 26, 29, 32 and 35.
	 */
	private static void updateSchemes(SQLiteDatabase db, Handler pHandler, int progressLeft) throws ServerException {
		
		//each scheme that has no table will create a new table with the scheme name.
		ODataConsumer consumer;
		ArrayList<String> limitTo= new ArrayList<String>();
		int progressFrom = 23;
		
		if (pHandler != null){
			int progress = progressFrom;
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
			progressFrom = progress;
		}
		
		limitTo.clear();
		
		// One session-auth behavior, built from the session id at this moment, is shared by every
		// consumer in this method.
		OClientBehavior sessAuth = new SessionAuthenticationBehavior( Config.getSessionId() );
		
		consumer = ODataJerseyConsumer.newBuilder(DataService.getUrlPrefix() + DataService.LOOKUP_URL_PREFIX).setClientBehaviors(sessAuth).build();
		Collections.addAll(limitTo, DataService.LOOKUP_ITEMS);
		updateSchemesFromConsumer(db, consumer, limitTo);
		
		if (pHandler != null){
			int progress = 23 + (int)(progressLeft*0.25F);
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
			progressFrom = progress;
		}
		
		limitTo.clear();
		
		consumer = ODataJerseyConsumer.newBuilder(DataService.getUrlPrefix() + DataService.WORK_ORDER_URL_PREFIX).setClientBehaviors(sessAuth).build();
		Collections.addAll(limitTo, DataService.WORK_ORDER_ITEMS);
		updateSchemesFromConsumer(db, consumer, limitTo);
		
		if (pHandler != null){
			int progress = progressFrom + (int)(progressLeft*0.25F);
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
			progressFrom = progress;
		}
		
		float arLocalProgress = 0.25F;
		if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
			limitTo.clear();
			
			consumer = ODataJerseyConsumer.newBuilder(DataService.getUrlPrefix() + DataService.MISC_URL_PREFIX).setClientBehaviors(sessAuth).build();
			Collections.addAll(limitTo, DataService.MISC_ITEMS);
			updateSchemesFromConsumer(db, consumer, limitTo);
			
			if (pHandler != null){
				int progress = progressFrom + (int)(progressLeft*0.15F);
				pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
				progressFrom = progress;
			}
			
			// When the misc step takes its 15 percent share, the AR step's share drops from 25 to
			// 10 percent.
			arLocalProgress = 0.1F;
		}
	
		limitTo.clear();
		
		consumer = ODataJerseyConsumer.newBuilder(DataService.getUrlPrefix() + DataService.AR_URL_PREFIX).setClientBehaviors(sessAuth).build();
		Collections.addAll(limitTo, DataService.AR_ITEMS);
		updateSchemesFromConsumer(db, consumer, limitTo);
		
		if (pHandler != null){
			int progress = progressFrom + (int)(progressLeft*arLocalProgress);
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
			progressFrom = progress;
		}
		
		limitTo.clear();
		
		// This group's URL is built with `getUrlPrefixNoAuth`, unlike the other four groups, which
		// use `getUrlPrefix`.
		consumer = ODataJerseyConsumer.newBuilder(DataService.getUrlPrefixNoAuth() + DataService.INVENTORY_URL_PREFIX).setClientBehaviors(sessAuth).build();
		Collections.addAll(limitTo, DataService.INVENTORY_ITEMS);
		updateSchemesFromConsumer(db, consumer, limitTo);
		
		if (pHandler != null){
			int progress = progressFrom + (int)(progressLeft*0.25F);
			pHandler.sendMessage(pHandler.obtainMessage(HomeActivity.PROGRESS_UPDATE, progress, HomeActivity.PROGRESS_MESSAGE_UPDATING_SCHEMES));
		}
	}
	
	/**
	 * Fetches the consumer's schemas and, for each entity type whose name is in `limitTo` (or
	 * every type when `limitTo` is null), creates the table or adds missing columns.
	 */
	private static void updateSchemesFromConsumer(SQLiteDatabase db, ODataConsumer consumer, ArrayList<String> limitTo) throws ServerException {
		ArrayList<EdmSchema> schemaList = new ArrayList<EdmSchema>();
		try {
			DataService.fillSchemasList(consumer, schemaList);
		} catch(ServerException e) {
			// A session error gets one re-login and refetch. If the re-login fails, the list stays
			// empty and no tables are touched.
			if(!e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
				throw e;
			} else if(DataService.logBackIn(false)) {
				DataService.fillSchemasList(consumer, schemaList);
			}
		}
		for(EdmSchema schema : schemaList) {
			for(EdmEntityType et : schema.getEntityTypes()){
				if(limitTo==null || limitTo.contains(et.getName())){
					if(!DataService.isTableExists(et.getName(), db)){
						DataService.createTable(et, db);
					}
					else {
						syncTableStructure(et, db);
					}
				}
			}
		}
	}
	
	/**
	 * Checks the same table groups that `updateSchemes` builds, including the misc group only
	 * under the same feature check, and returns false at the first missing table.
	 */
	private static boolean isAllTablesExists(SQLiteDatabase db) {
		ArrayList<String> tables = new ArrayList<String>();
		Collections.addAll(tables, DataService.LOOKUP_ITEMS);
		Collections.addAll(tables, DataService.WORK_ORDER_ITEMS);
		Collections.addAll(tables, DataService.AR_ITEMS);
		if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
			Collections.addAll(tables, DataService.MISC_ITEMS);
		}
		Collections.addAll(tables, DataService.INVENTORY_ITEMS);
		
		for (String table : tables) {
			if (!DataService.isTableExists(table, db)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Incremental pull (`fullSync` false) with progress reported to the given handler.
	 */
	public static void updateDB(SQLiteDatabase db, Handler pHandler) throws ClientHandlerException, ServerException
	{
		updateDB(db, pHandler, false);
	}
	
	/**
	 * Runs the GET up to `UPDATE_REQUEST_RETRY_COUNT` times, retrying only on connect or socket
	 * timeouts. Socket and unknown-host errors fail at once as `CONNECTION_ERROR`, and a timeout
	 * on the last try becomes `CONNECTION_TIMED_OUT`.
	 */
	private static HttpResponse executeGetRequest(HttpGet get) throws IOException, ServerException {
		HttpResponse response = null;
		for(int i = 0; i < DataUpdate.UPDATE_REQUEST_RETRY_COUNT; i++) {
			try {
				response = DataService.getClient().execute(get);
				break;
			} catch (ConnectTimeoutException e) {
				Log.d("FO", "Connection timed out. Retrying request.");
				if(i == DataUpdate.UPDATE_REQUEST_RETRY_COUNT - 1) {
					throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
				}
			} catch (SocketTimeoutException e) {
				Log.d("FO", "Connection timed out. Retrying request.");
				if(i == DataUpdate.UPDATE_REQUEST_RETRY_COUNT - 1) {
					throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
				}
			} catch (SocketException e){
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			} catch (UnknownHostException e){
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			}
		}
		return response;
	}
	
	
	/**
	 * This method will sync the structure of a table, so that its fields match the ones
	 * sent back from the server.
	 */
	private static void syncTableStructure(EdmEntityType et, SQLiteDatabase db) {
 		/**
 		 * This is going to compare each field in the table and compare against the local field structure.
 		 * we can reliably add any field that we find that does not exist in the local structure.
 		 */
		String pk="";
		// The first key property of the entity type is stored locally under the column name `_id`,
		// matching how rows are keyed elsewhere in this class.
		if (et.getKeys().size()>0){
			pk = et.getKeys().get(0); 
		} else {
			pk = "";
		}
		
		Log.d("FO", "Syncing Structure " + et.getName());
		boolean fldExists;
		String type;
		String fld;
		
		// Maps each existing column name to its declared SQLite type, as read from `table_info`.
		HashMap<String, String> fields = getColumnNames(et.getName(), db);
		for(EdmProperty property : et.getProperties()){
			fld = "";

			if (pk.equals(property.getName())) {
				fld = "_id";
			} else {
				fld = property.getName();
			}

			fldExists = fields.containsKey(fld);
			if(!fldExists) {
				Log.d("FO", "Adding Field: " + fld);
				String alterSQL = "ALTER TABLE " + quoteIdentifier(et.getName()) +  " ";	
				alterSQL += " ADD COLUMN " + quoteIdentifier(fld);
				// Type mapping: 16/32/64-bit integers and datetime-offset become INTEGER, decimal
				// and double become REAL, binary becomes BLOB, and anything else becomes
				// case-insensitive TEXT.
				if (property.getType() == EdmSimpleType.INT16 || property.getType() == EdmSimpleType.INT32 || property.getType() == EdmSimpleType.INT64 || property.getType() == EdmSimpleType.DATETIMEOFFSET) {
					alterSQL += " INTEGER ";
				} else if (property.getType() == EdmSimpleType.DECIMAL || property.getType() == EdmSimpleType.DOUBLE) {
					alterSQL += " REAL ";
				} else if (property.getType() == EdmSimpleType.BINARY) {
					alterSQL += " BLOB ";
				} else {
					alterSQL += " TEXT collate nocase ";
				}
				db.execSQL(alterSQL);
			} else {
				/**
				 * The field exists, so compare its type. A changed type is only logged,
				 * it is not altered.
				 */
				
				type = "TEXT";
				if (property.getType() == EdmSimpleType.INT16 || property.getType() == EdmSimpleType.INT32 || property.getType() == EdmSimpleType.INT64 || property.getType() == EdmSimpleType.DATETIMEOFFSET) {
					type = "INTEGER";
				} else if (property.getType() == EdmSimpleType.DECIMAL || property.getType() == EdmSimpleType.DOUBLE) {
					type = "REAL";
				} else if (property.getType() == EdmSimpleType.BINARY) {
					type = "BLOB";
				}
				// The declared type is compared case-insensitively against the same mapping used
				// for new columns.
				if (!fields.get(fld).equalsIgnoreCase(type)) {
					Log.d("FO", "Structure Changed on " + fld + " FROM " + fields.get(fld) + " TO " + type + ". No ALTER support for this change.");
				}
			}
		}
				
	}
	
	/**
	 * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b" and can
	 * be used safely as an SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	public static HashMap<String, String> getColumnNames(String tableName, SQLiteDatabase db) {
	    HashMap<String, String> ret = null;
	    Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
	    if (!cursor.moveToFirst()) {
	        cursor.close();
	    } else {
	        ret = new HashMap<String, String>(cursor.getCount());
	        do{
		        ret.put(cursor.getString(1), cursor.getString(2));
	        }while (cursor.moveToNext());
	        cursor.close();
	    }
	    return ret;
	}
	
}
