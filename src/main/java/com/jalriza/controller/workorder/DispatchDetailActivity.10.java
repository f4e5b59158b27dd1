package com.jalriza.controller.workorder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.DataService;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DispatchDetailActivity extends BaseExpandableListActivity
		implements DateTimeDialogListener, DispatchTechListDialogListener,
        MaterialsDialogListener {

	protected SQLiteDatabase db;
	private long _id;
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	protected Map<String, Object> scheduleChangeMap;
	private ProgressDialog pDialog;
	private boolean isActivityFinished = false;
	/**
	 * This is the index in listGroupChildren of the materials group that RemoveMaterials
	 * refreshes. SaveMaterials takes its index as a parameter instead.
	 */
	private int materialGroupPosition = 3;

	protected MyExpandableListAdapter mAdapter;

	private class RemoveMaterials extends AsyncTask<Integer, Void, Void> {
		private ServerException serverException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown and dismissed only while the activity is still running.
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "",
						"Saving changes. Please wait...");
			}
		}

		@Override
		protected Void doInBackground(Integer... materialsToDelete) {
			// Each id is deleted locally first, and only if a row was actually removed does any
			// server or sync step follow. A duplicate id in the arguments therefore finds no row
			// the second time and is skipped.
			for (int id : materialsToDelete) {
				// Delete material from the database
				if (db.delete("ESvcOrderTrans", "_id=?", new String[] { ""
						+ id }) > 0) {
					// Ids of zero or below are removed locally only. Nothing is sent to the server
					// or recorded in db_changes for them.
					if (id > 0) {
						try {
							boolean isNetworkAvailable = Util
									.checkInternetConnection(getApplicationContext());

							// Attempt to delete the material from server
							// (push to server) if network is available
							if (isNetworkAvailable
									&& DataService.deleteToServer(
											"ESvcOrderTrans", id)) {
								// Delete the row from db_changes table
								int rowsDeletedFromUpdatesTable = db.delete(
										"db_changes", "table_name = ? AND record_id = ?",
										new String[] { "ESvcOrderTrans",
												"" + id });
								// This clears every pending change for the record, whatever its
								// change_type, because the server copy is already gone.
								Log.d("FO",
										"onSaveClickMaterials: push success! Deletions from db_changes table = "
												+ rowsDeletedFromUpdatesTable);
							} else {
								// Otherwise, record the deletion for a later sync
								Log.d("FO",
										"onSaveClickMaterials: push to server failed.");
								DataService.recordDelete(db, "ESvcOrderTrans",
										id);
							}
						} catch (ServerException e) {
							Log.e("FO", e.getMessage());
							// Only the last failure is kept, so several failed ids produce a
							// single error toast.
							serverException = e;
							// If the server no longer has the record, its queued updates are
							// dropped and no delete is queued. Any other server error queues the
							// delete for a later sync.
							if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
								//clear pending updates of the record from db_changes
								db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
										new String[]{"ESvcOrderTrans", "update", String.valueOf(id)});

							}else{
								DataService.recordDelete(db, "ESvcOrderTrans",
										id);
							}
						}
					}
				}

			}
			// refresh material list
			listGroupChildren
					.set(materialGroupPosition, fetchDispatchMaterials());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
			if(serverException != null){
                FlurryAgent.onError("Material removing", serverException.getMessage(), getClass().toString());
                displayToastErrorMessage(getString(R.string.error_removing_material, serverException.getMessage()));
			}

			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * This writes scheduleChangeMap into the ESchedBoard row _id, pushes that row and then clears
	 * the map. The no-argument form runs silently, with no dialog and no follow-up activity.
	 */
	private class SaveChangeMapToDB extends AsyncTask<Void, Void, Void> {
        private ServerException serverException;
		private boolean isSilent;
		private Intent resultIntent;
		
		public SaveChangeMapToDB(boolean silentMode, Intent resultIntent){
			this.isSilent = silentMode;
			this.resultIntent = resultIntent;
		}
		
		public SaveChangeMapToDB(){
			this.isSilent = true;
			this.resultIntent = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isSilent) {
				if (!isActivityFinished) {
					pDialog = ProgressDialog.show(DispatchDetailActivity.this,
							"", getString(R.string.schedule_saving_changes));
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
            if(serverException != null){
                displayToastErrorMessage(getString(R.string.error_saving_schedule, serverException.getMessage()));
            }else if(resultIntent != null){
				// The follow-up activity starts only when the save raised no server error.
				startActivity(resultIntent);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("FO", "In saveChangeMapToDB with count = "
					+ scheduleChangeMap.size());
			// update database with changes made and store in db and build xml
			// data to push to server
			if (!scheduleChangeMap.isEmpty()) {
				// An empty map writes nothing, pushes nothing and records nothing.
				ContentValues cv = new ContentValues();
				// put all values from scheduleChangeMap into cv
				for (String key : scheduleChangeMap.keySet()) {					
					try {
						Log.d("FO","key="  + key + " = " + scheduleChangeMap.get(key));
                        // CustSignature is stored as bytes only when the SignatureService feature
                        // is absent. Every other value must be a String.
                        if(!CompatibilityManager.isFeaturePresent("SignatureService") && "CustSignature".equals(key)){
                            cv.put(key, (byte[])scheduleChangeMap.get(key));
                        } else {
                            cv.put(key, (String)scheduleChangeMap.get(key));
                        }
					} catch (ClassCastException ce) {
						// A value of the wrong type is logged and its key skipped, while the rest
						// are still saved.
						ce.printStackTrace();
					}
				}
				Log.d("FO", "_id" + _id);

				// The local update must come before the query, so the pushed XML reflects the
				// merged row.
				db.update("ESchedBoard", cv, "_id=?",
						new String[] { String.valueOf(_id) });

				// get data from db to build xml data to push to server
				Cursor cursor = db.query("ESchedBoard", null, "_id = ?",
						new String[] { "" + _id }, null, null, null);
				CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db,
						cursor, "ESchedBoard");

				try {
					String odata_xml = DataService.buildXMLData(db,
							cursorWrapper, "ESchedBoard", true);

					boolean isNetworkAvailable = Util
							.checkInternetConnection(getApplicationContext());
					// Attempt to push to server if network is available
					if (isNetworkAvailable
							&& DataService.putToServer(odata_xml,
									"ESchedBoard", (int) _id)) {

						// Delete the row from db_changes table
						int rowsDeletedFromUpdatesTable = db.delete(
								"db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
								new String[] { "ESchedBoard", "update",
										"" + _id });
						Log.d("FO",
								"SaveChangeMapToDB: push success! Deletions from db_updates table = "
										+ rowsDeletedFromUpdatesTable);
					} else {
						// Otherwise, update db_changes table
						Log.d("FO",
								"SaveChangeMapToDB: push to server failed.");
						DataService.recordUpdate(db, "ESchedBoard", _id);
					}
				} catch (ServerException e) {
					Log.e("FO", e.getMessage());
                    serverException = e;
                    // Any server error queues the update, so the change is retried at the next
                    // sync.
                    DataService.recordUpdate(db, "ESchedBoard", _id);
				}

				cursor.close();
				// The map is cleared even when the push failed, because the change is already in
				// the local table and queued in db_changes.
				scheduleChangeMap.clear();
			}

			return null;
		}
	}

	/**
	 * params[0] is the ESvcOrderTrans row id and params[1] is the group index to refresh, so at
	 * least two values are required.
	 */
	private class SaveMaterials extends AsyncTask<Integer, Void, Void> {
        Exception exception;
		int esotID;
		int groupPosition;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "",
						getString(R.string.schedule_saving_changes));
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			esotID = params[0];
			groupPosition = params[1];
			// get data from db to build xml data to push to server
			Cursor cursor = db.query("ESvcOrderTrans", null, "_id = ?",
					new String[] { "" + esotID }, null, null, null);
			CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db,
					cursor, "ESvcOrderTrans");

			try {
				String odata_xml = DataService.buildXMLData(db, cursorWrapper,
						"ESvcOrderTrans", true);

				boolean isNetworkAvailable = Util
						.checkInternetConnection(getApplicationContext());
				// Attempt to push to server if network is available
				if (isNetworkAvailable
						&& DataService.putToServer(odata_xml,
								"ESvcOrderTrans", esotID)) {
					// Delete the row from db_changes table
					int rowsDeletedFromUpdatesTable = db.delete("db_changes",
							"table_name = ? AND change_type = ? AND record_id = ?",
							new String[] { "ESvcOrderTrans", "update",
									"" + esotID });
					Log.d("FO",
							"onSaveClickMaterials: push success! Deletions from db_updates table = "
									+ rowsDeletedFromUpdatesTable);
				} else {
					// Otherwise, update db_changes table
					Log.d("FO",
							"onSaveClickMaterials: push to server failed; no internet connection");
					// Negative ids are never queued as updates.
					if (esotID < 0) {
						Log.d("FO",
								"Record is not syncronized yet, skipping update");
					} else {
						DataService.recordUpdate(db, "ESvcOrderTrans", esotID);
					}
				}

			} catch (ServerException e) {
                Log.e("FO", "Error savign material", e);
                exception = e;
                // If the server lacks the record, both its queued updates and the local row are
                // deleted.
                if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())){
                    db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                              new String[]{"ESvcOrderTrans", "update", "" + esotID});
                    db.delete("ESvcOrderTrans", "_id = ?",
                              new String[] { String.valueOf(esotID) });

                } else if (esotID < 0) {
                    Log.d("FO",
                            "Record is not syncronized yet, skipping update");
                } else {
                    DataService.recordUpdate(db, "ESvcOrderTrans",
                            esotID);
                }
			}

			cursor.close();
			// after process query again for refreshData
			DataService.refreshMaterialAfterPost(db, esotID);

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
                FlurryAgent.onError("Materials saving", exception.getMessage(), getClass().toString());
                displayToastErrorMessage(getString(R.string.error_saving_material, exception.getMessage()));
            }
		}
	}

}
