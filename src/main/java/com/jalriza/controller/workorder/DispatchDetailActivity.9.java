package com.jalriza.controller.workorder;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.DBUtil;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.flurry.android.FlurryAgent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one dispatch, shown as an expandable list whose group children live in
 * listGroupChildren. The background tasks below replace whole groups by index and then notify
 * mAdapter.
 */
public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener, DispatchTechListDialogListener, MaterialsDialogListener {

	protected SQLiteDatabase db;
	protected MyExpandableListAdapter mAdapter;
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	private int svcOrderID;
	private long _id;
	/**
	 * Index of the materials group in listGroupChildren. RefreshMaterials writes to this slot, so
	 * it must match the order in which the groups are built.
	 */
	private int materialGroupPosition = 3;
	/**
	 * Index of the problems group in listGroupChildren. It is used the same way by
	 * RefreshProblems.
	 */
	private int problemsGroupPosition = 5;
	/**
	 * When true, the task callbacks show no error toasts.
	 */
	private boolean isActivityFinished = false;
	private boolean hasSignature = false;

	private class RemoveAttachmentClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Cursor c = fetchAttachmentsCursor();
			if (c.moveToFirst()) {
				List<KeyVal> list = new ArrayList<KeyVal>();
				do {
					long id = c.getLong(c.getColumnIndex("_id"));
					String name = c.getString(c.getColumnIndex("FilePath"));
					// The row id is narrowed to int to fit KeyVal, and that int is what comes back
					// in the removal list.
					KeyVal keyVal = new KeyVal((int) id, FileUtil.getNameFromPath(name));
					list.add(keyVal);
				} while (c.moveToNext());

				@SuppressWarnings({ "unchecked", "rawtypes" })
				ArrayAdapter<KeyVal> adapter = new ArrayAdapter(DispatchDetailActivity.this,
																android.R.layout.simple_list_item_multiple_choice, list);
				new AttachmentRemoveDialog(DispatchDetailActivity.this, adapter, new AttachmentRemoveListenerImpl())
					.show();
			} else {
				Toast.makeText(DispatchDetailActivity.this, getString(R.string.no_attachments_to_remove), Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class AttachmentRemoveListenerImpl implements AttachmentRemoveListenter {

		@Override
		public void onAttachmentsRemove(List<Integer> toRemoveList) {
			// A null or empty selection starts no task.
			if (toRemoveList != null && !toRemoveList.isEmpty()) {
				new RefreshAttachments(toRemoveList).execute(_id);
			}
		}
	}

	/**
	 * Pulls signature data for a schedule into ESchedBoard, then re-reads HasSignature for the
	 * current _id.
	 */
	private class RefreshSignatures extends AsyncTask<Long, Void, Exception> {

		private long scheduleId = 0;
		private boolean downloadFile = false;

		public RefreshSignatures() {}

		public RefreshSignatures(boolean downloadFile) {
			this.downloadFile = downloadFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cached signature file is deleted only when online, so an offline device keeps
			// the copy it already has.
			File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
			if (file.exists() && Util.checkInternetConnection(DispatchDetailActivity.this)) {
				file.delete();
			}
		}

		@Override
		protected Exception doInBackground(Long... params) {
			// params[0] is the schedule id. A value of 0 or less skips the server call, but
			// HasSignature is still read.
			scheduleId = params[0];
			Cursor myCursor = null;
			try {
				if (Util.checkInternetConnection(DispatchDetailActivity.this)
						&& scheduleId > 0) {
					JSONArray results = DataService.refreshDispatchSignatures(scheduleId);

					for (int i = 0; i < results.length(); i++) {
						JSONObject o = results.getJSONObject(i);
						Log.d("FO", "refreshDispatchSignatures JSONObject " + o.toString());
						ContentValues contentValues = Util.jsonToContentValues(o, "ScheduleID");
						Log.d("ContentValues " + i, "ContentValues " + i + " " + contentValues.toString());
						// This first targets the row for scheduleId. The update keyed by the
						// response's own _id runs only when that first call returns -1.
						if (db.update("ESchedBoard", contentValues, "_id = ?",
										new String[] { "" + scheduleId }) == -1) {
							int affectedrows = db.update("ESchedBoard", contentValues, "_id=?",
													new String[] { contentValues.getAsString("_id") });
							if (affectedrows == 0) {
								Log.d("FO", "Unable to update signature: " + contentValues.toString());
							}
						}
					}
				}
			} catch (Exception e) {
				// On any failure this returns before HasSignature is read, so hasSignature keeps
				// its previous value.
				return e;
			}
			try {
				db = DataService.getWritableDatabase();
				myCursor = db.rawQuery(
							"SELECT HasSignature FROM ESchedBoard WHERE ESchedBoard._id = ?",
										new String[] {
							String.valueOf(_id)
										});

				if (!myCursor.moveToFirst()) {
					Toast.makeText(DispatchDetailActivity.this,
									R.string.error_cannot_open_schedule, Toast.LENGTH_LONG).show();
				} else {
					hasSignature = myCursor
									.getInt(myCursor
											.getColumnIndex("HasSignature")) == 1;
				}
			} finally {
				DBUtil.safeCloseCursor(myCursor);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// After the activity has finished, an error takes the else branch, which refreshes the
			// adapter and may start LoadSignature.
			if (result != null && !isActivityFinished) {
				displayToastErrorMessage(getString(R.string.error_loading_signature, result.getMessage()));
			} else {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				// The signature file is loaded only when this task was built with downloadFile
				// true and the row reports a signature.
				if (hasSignature && downloadFile) {
					new LoadSignature().execute();
				}
			}
			super.onPostExecute(result);
		}
	}

	private class RefreshMaterials extends AsyncTask<String, Void, Void> {

		Exception exception;

		@Override
		protected void onPreExecute() {
			// Puts a single "loading" child in the materials group until doInBackground swaps in
			// the real list.
			ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
			DispatchDetailAction action = new DispatchDetailAction();
			action.action = "loading";
			children.add(action);
			listGroupChildren.set(materialGroupPosition, children);
			super.onPreExecute();
		}

		// Pushes pending local material changes recorded in db_changes to the server
		private void putDataOnServer() {
			CustomCursorWrapper cursorWrapper = null;
			ArrayList<Integer> list_to_delete = new ArrayList<Integer>();
			ArrayList<Integer> list_to_insert = new ArrayList<Integer>();
			ArrayList<Integer> list_to_update = new ArrayList<Integer>();
			Cursor cursor_db_changes = null;
			try {
				cursor_db_changes = db.query("db_changes",
												new String[] { "record_id", "change_type" }, "table_name = ?",
												new String[] { "ESvcOrderTrans" }, null, null,
												null);
				if (cursor_db_changes.moveToFirst()) {
					Log.d("FO", "PostDataToServer: cursor_db_changes.getCount() "
							+ cursor_db_changes.getCount());
					for (int i = 0; i < cursor_db_changes.getCount(); i++) {

						int id = cursor_db_changes.getInt(cursor_db_changes
								.getColumnIndexOrThrow("record_id"));
						String change_type = cursor_db_changes
								.getString(cursor_db_changes
										.getColumnIndexOrThrow("change_type"));

						if (change_type.equals("insert")) {
							list_to_insert.add(id);
						} else if (change_type.equals("delete")) {
							list_to_delete.add(id);
						} else
							list_to_update.add(id);

						cursor_db_changes.moveToNext();
					}
				}

			} finally {
				DBUtil.safeCloseCursor(cursor_db_changes);
			}

			// clear the removed items
			if (list_to_delete != null && !list_to_delete.isEmpty()) {
				Log.d("FO", "PostDataToServer: list_to_delete != null ");
				for (Integer id : list_to_delete) {
					Log.d("FO", "PostDataToServer: id " + id);
					// Ids of 0 or less are skipped, and their db_changes entry stays in place.
					if (id > 0) {
						try {
							// The local row and its change entry are removed only after the server
							// confirms the delete. Otherwise the delete is recorded again.
							if (Util.checkInternetConnection(getApplicationContext())
									&& DataService.deleteToServer("ESvcOrderTrans", id)) {
								int i = db.delete("db_changes", "table_name = ? AND record_id = ?",
															new String[] { "ESvcOrderTrans", id + "" });
								int j = db.delete("ESvcOrderTrans", "_id=?", new String[] { id + "" });
								Log.d("FO",
										"PostDataToServer: push success! Deletions from db_changes table = "
												+ i);
								Log.d("FO", "PostDataToServer: push success! Deletions from ESvcOrderTrans table = "
											+ j);
							} else {
								Log.d("FO", "PostDataToServer: push to server failed.");
								DataService.recordDelete(db, "ESvcOrderTrans", id);
							}

						} catch (ServerException e) {
							Log.e("FO", e.getMessage());
							if (ServerExceptionType.RECORD_NOT_EXIST.equals(e
									.getType())) {
								// For a record the server no longer has, only the pending "update"
								// entry is dropped. The delete entry and the local row are left as
								// they are.
								db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
											new String[] { "ESvcOrderTrans", "update", String.valueOf(id) });
							} else {
								DataService.recordDelete(db, "ESvcOrderTrans", id);
							}
						}
					}
				}
			}

			if (list_to_insert != null && !list_to_insert.isEmpty()) {
				Cursor cursor = null;
				Log.d("FO", "PostDataToServer: list_to_insert != null ");
				try {
					for (Integer id : list_to_insert) {
						cursor = db.query("ESvcOrderTrans", null, "_id = ?",
											new String[] { String.valueOf(id) }, null, null, null);
						if (cursor.moveToFirst()) {
							cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");
							String odata_xml = DataService.buildXMLData(db,
									cursorWrapper, "ESvcOrderTrans",
									false);
							int responseID = 0;
							try {
								responseID = DataService.postToServer(
										odata_xml, "ESvcOrderTrans");

							} catch (ServerException e) {
								e.printStackTrace();
								Log.d("FO",
										"PostDataToServer: error inserting materials ");
							}
							// The change entry is cleared only when the server returns a positive
							// id. This delete matches on record_id alone, across every table_name.
							if (responseID > 0) {
								db.delete("db_changes", "record_id = ?",
											new String[] { String.valueOf(id) });
							}
						}
					}
				} finally {
					DBUtil.safeCloseCursor(cursor);
					DBUtil.safeCloseCursor(cursorWrapper);
				}
			}

			if (list_to_update != null && !list_to_update.isEmpty()) {
				Cursor cursor = null;
				Log.d("FO", "PostDataToServer: list_to_insert != null ");
				try {
					for (Integer id : list_to_update) {
						cursor = db.query("ESvcOrderTrans", null, "_id = ?",
											new String[] { String.valueOf(id) }, null, null, null);
						if (cursor.moveToFirst()) {
							cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");
							String odata_xml = DataService.buildXMLData(db,
									cursorWrapper, "ESvcOrderTrans",
									false);
							// Holds the success flag from putToServer, not an id.
							boolean responseID = false;
							try {
								responseID = DataService.putToServer(
										odata_xml, "ESvcOrderTrans", id);

							} catch (ServerException e) {
								e.printStackTrace();
								Log.d("FO",
										"PostDataToServer: error inserting materials ");
							}
							if (responseID) {
								db.delete("db_changes", "record_id = ?",
											new String[] { String.valueOf(id) });
							}
						}
					}
				} finally {
					DBUtil.safeCloseCursor(cursor);
					DBUtil.safeCloseCursor(cursorWrapper);
				}
			}

		}

		@Override
		protected Void doInBackground(String... args) {

			Log.d("FO", "In RefreshMaterials - doInBackground.");

			final String dbTable = "ESvcOrderTrans";
			String scheduleIdStr = args[0];
			Long scheduleId = Long.parseLong(scheduleIdStr);

			if (Util.checkInternetConnection(DispatchDetailActivity.this) && scheduleId > 0) {
				JSONArray results;
				try {
					// Local changes are sent before the server list is fetched, so they reach the
					// server before the local rows for this schedule are wiped.
					putDataOnServer();
					results = DataService.refreshDispatchMaterials(scheduleId);
					// Local materials for the schedule are dropped and rebuilt from the response.
					// An empty response leaves none.
					db.delete(dbTable, "ScheduleID=?", new String[] { scheduleIdStr });
					if (results.length() > 0) {
						for (int i = 0; i < results.length(); i++) {
							ContentValues contentValues = Util.jsonToContentValues(
									results.getJSONObject(i), "SvcDetailID");
							Log.d("FO", "contentValues for materials "
									+ contentValues.toString());
							if (db.replace(dbTable, null, contentValues) == -1) {
								int affectedrows = db.update(dbTable, contentValues, "_id=?",
																new String[] { contentValues.getAsString("_id") });
								if (affectedrows == 0) {
									Log.d("FO", "In refreshDispatchMaterials - Unable to update=" + contentValues.toString());
								}
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}

			}
			// The group is reloaded from the local table whether or not the refresh ran, which
			// also replaces the loading placeholder.
			listGroupChildren.set(materialGroupPosition, fetchDispatchMaterials());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			if (exception != null) {
				FlurryAgent.onError("Materials refreshing",
									exception.getMessage(), getClass().toString());

				if (!isActivityFinished) {
					Toast.makeText(
							DispatchDetailActivity.this,
							getString(R.string.error_loading_materials,
										exception.getMessage()),
										Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class RefreshProblems extends AsyncTask<String, Void, Void> {

		Exception exception;

		@Override
		protected Void doInBackground(String... args) {
			// The group is filled from local data first, so it has content when offline or when
			// the server call fails.
			listGroupChildren.set(problemsGroupPosition, fetchDispatchProblems());

			if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
				final String dbTable = "RSvcOrderProblems";
				try {
					String orderId = args[0];
					// args[0] is a service order id here, while RefreshMaterials takes a schedule
					// id.
					JSONArray results = DataService.refreshDispatchProblems(Long.parseLong(orderId));
					db.delete(dbTable, "SvcOrderID=?", new String[] { orderId });
					for (int i = 0; i < results.length(); i++) {
						ContentValues contentValues = Util.jsonToContentValues(
								results.getJSONObject(i), "SvcProblemID");
						if (db.replace(dbTable, null, contentValues) == -1) {
							int affectedrows = db.update(dbTable, contentValues, "_id=?",
															new String[] { contentValues.getAsString("_id") });
							if (affectedrows == 0) {
								Log.d("FO", "In refreshDispatchProblems - Unable to update=" + contentValues.toString());
							}
						}
					}
					// Reloaded again so the group reflects the rows just replaced from the server.
					listGroupChildren.set(problemsGroupPosition, fetchDispatchProblems());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			if (exception != null) {
				FlurryAgent.onError("Problems refreshing",
									exception.getMessage(), getClass().toString());
				if (!isActivityFinished) {
					Toast.makeText(
							DispatchDetailActivity.this,
							getString(R.string.error_loading_problems,
										exception.getMessage()),
										Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
