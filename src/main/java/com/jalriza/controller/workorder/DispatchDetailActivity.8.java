package com.jalriza.controller.workorder;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.DBUtil;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchDetailActivity extends BaseExpandableListActivity
		implements DateTimeDialogListener, DispatchTechListDialogListener,
		MaterialsDialogListener {

	protected MyExpandableListAdapter mAdapter;
	protected List<String> listGroups;
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	/**
	 * Fixed indexes into listGroups and listGroupChildren. Both lists must hold at least eight
	 * groups, or set() throws.
	 */
	private int attachmentsGroupPosition = 4;
	private int historyGroupPosition = 7;
	

	protected SQLiteDatabase db;
	private boolean isActivityFinished = false;


	/**
	 * Holds the group and child position so a widget callback knows which row it belongs to.
	 */
	public abstract class GenericOnCheckedChangedListener {
		protected int groupPosition;
		protected int childPosition;

		public GenericOnCheckedChangedListener(int groupPosition, int childPosition) {

			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
	}

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;

		public String getGroup(int groupPosition) {
			return listGroups.get(groupPosition);
		}

		public int getGroupCount() {
			return listGroups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, final ViewGroup parent) {

			Log.d("FO", "getGroupView " + groupPosition + " isExpanded "
					+ isExpanded);

			// Reuses recycled row views and inflates only when none is given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dispatch_detail_group_row,
						parent, false);
			}

			TextView tvGroupName = (TextView) convertView
					.findViewById(R.id.tvGroupName);

			tvGroupName.setText(getGroup(groupPosition));
			tvGroupName.setTypeface(Typeface.DEFAULT_BOLD);

			return convertView;

		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			// Ids are the positions themselves, stable while the group list is unchanged.
			return true;
		}

	}

	abstract class RadioOnCheckedChangeListener extends
			GenericOnCheckedChangedListener implements
			RadioGroup.OnCheckedChangeListener {

		public RadioOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		}
	}

	private class RefreshAttachments extends AsyncTask<Long, Void, Exception> {

		private ProgressDialog progressDialog;
		private List<Integer> attachmentsToRemove;

		public RefreshAttachments(List<Integer> attachmentsToRemove) {
			this.attachmentsToRemove = attachmentsToRemove;
		}

		public RefreshAttachments() {
			super();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// A single "loading" child shows in the attachments group until doInBackground swaps
			// in the real list.
			ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
			DispatchDetailAction action = new DispatchDetailAction();
			action.action = "loading";
			children.add(action);
			listGroupChildren.set(attachmentsGroupPosition, children);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Exception doInBackground(Long... params) {

			// params[0] is required and must be the schedule id. A value <= 0 skips all server
			// work.
			long scheduleId = params[0];

			if (this.attachmentsToRemove != null) {
				for (int id : this.attachmentsToRemove) {
					File dir = Config
							.getAttachmentsDir(String.valueOf(id));
					FileUtil.removeDir(dir);

					// Continues to the server or queue step when a local row was actually removed
					// or the id is positive. A non-positive id with no local row is only cleaned
					// from disk.
					if (db.delete("EFileLink", "_id = ?",
							new String[] { String.valueOf(id) }) > 0
							|| id > 0) {
						try {
							if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
								// The else binds to the inner deleteToServer check. A rejected
								// server delete is recorded for later, and nothing is recorded
								// when scheduleId is not positive.
								if (scheduleId > 0)
									if (DataService.deleteToServer(
											"EFileLink", id))
										db.delete("db_changes",
												"table_name = ? AND record_id = ?",
												new String[] { "EFileLink",
														String.valueOf(id) });
									else
										DataService.recordDelete(db,
												"EFileLink", id);
							} else {
								// Without a connection, the delete is recorded so a later online
								// refresh can replay it from db_changes.
								if (scheduleId > 0)
									DataService.recordDelete(db,
											"EFileLink", id);
							}
						} catch (ServerException e) {
							Log.e("FO",
									"Error while deleting attachment", e);
							// A server error leaves the delete recorded instead of lost.
							DataService.recordDelete(db, "EFileLink", id);
						}
					}
				}
			}

			try {
				if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
					if (scheduleId > 0) {
						Cursor cursor_db_changes = null;
						CustomCursorWrapper cursorWrapper = null;
						ArrayList<Integer> list_to_update = new ArrayList<Integer>();
						ArrayList<Integer> list_to_delete = new ArrayList<Integer>();

						try {
							// All pending EFileLink changes are read into lists before any are
							// processed. Change types other than "update" and "delete" are
							// ignored.
							cursor_db_changes = db.query("db_changes",
									new String[] { "record_id",
											"change_type" },
									"table_name = ?",
									new String[] { "EFileLink" }, null,
									null, null);
							if (cursor_db_changes.moveToFirst()) {
								Log.d("FO",
										"PostDataToServer: cursor_db_changes.getCount() "
												+ cursor_db_changes
														.getCount());
								for (int i = 0; i < cursor_db_changes
										.getCount(); i++) { // get all
															// record_id
															// from db_changes
									int id = cursor_db_changes
											.getInt(cursor_db_changes
													.getColumnIndexOrThrow("record_id"));
									String change_type = cursor_db_changes
											.getString(cursor_db_changes
													.getColumnIndexOrThrow("change_type"));
									if (change_type.equals("update")) {
										list_to_update.add(id);
									}
									if (change_type.equals("delete")) {
										list_to_delete.add(id);
									}
									cursor_db_changes.moveToNext();
								}
							}
						} finally {
							DBUtil.safeCloseCursor(cursor_db_changes);
						}

						// process pending deletes
						if (list_to_delete != null)
							for (int id : list_to_delete) {
								File dir = Config
										.getAttachmentsDir(String
												.valueOf(id));
								FileUtil.removeDir(dir);

								if (db.delete("EFileLink",
										"_id = ?",
										new String[] { String
												.valueOf(id) }) > 0
										|| id > 0) {
									try {
										if (Util
												.checkInternetConnection(DispatchDetailActivity.this)) {
											if (scheduleId > 0)
												if (DataService
														.deleteToServer(
																"EFileLink",
																id))
													db.delete("db_changes",
															"table_name = ? AND record_id = ?",
															new String[] {
																	"EFileLink",
																	String.valueOf(id) });
												else
													DataService
															.recordDelete(
																	db,
																	"EFileLink",
																	id);
										} else {
											if (scheduleId > 0)
												DataService
														.recordDelete(
																db,
																"EFileLink",
																id);
										}
									} catch (ServerException e) {
										Log.e("FO",
												"Error while deleting attachment",
												e);
										DataService.recordDelete(db,
												"EFileLink", id);
									}
								}
							}

						Cursor cursor = null;
						// send pending updates of rows with _id = record_id to the server
						if (list_to_update != null
								&& !list_to_update.isEmpty()) {
							Log.d("FO",
									"PostDataToServer: list_to_update != null ");
							try {
								for (int id : list_to_update) {
									cursor = db.query("EFileLink",
											null, "_id = ? ",
											new String[] { String
													.valueOf(id) },
											null, null, null, null);

									if (cursor.moveToFirst()) {
										cursorWrapper = new CustomCursorWrapper(
												db, cursor,
												"EFileLink");

										String odata_xml = DataService
												.buildXMLData(db,
														cursorWrapper,
														"EFileLink",
														false);
										boolean responseID = false;
										try {
											responseID = DataService
													.putToServer(
															odata_xml,
															"EFileLink",
															id);

										} catch (ServerException e) {
											e.printStackTrace();
											Log.d("FO",
													"PostDataToServer: error inserting materials ");

										}
										// The pending change is cleared only after the server
										// accepts the put. Otherwise it stays for the next
										// refresh.
										if (responseID) {
											db.delete(
													"db_changes",
													"table_name = ? AND record_id = ?",
													new String[] {
															"EFileLink",
															String.valueOf(id) });
										}
									}
								}
							} finally {

								DBUtil.safeCloseCursor(cursor);
								DBUtil.safeCloseCursor(cursorWrapper);

							}
						}

						// Step 1: fetch attachments from the server
						JSONArray results = DataService
								.refreshDispatchAttachments(scheduleId);

						// Step 2: collect the ids of attachments stored locally
						List<Long> oldIdList = new ArrayList<Long>();
						cursor = null;
						// Only positive ids are collected, matching the rows deleted below; these
						// are the candidates for file cleanup.
						try {
							cursor = db.query("EFileLink", new String[] {
									"_id" }, "TransID=? AND TransType = ? "
									+ "AND _id > 0", new String[] {
									String.valueOf(scheduleId),
									"tblSvcOrderSched" }, null, null, null);

							while (cursor.moveToNext()) {
								oldIdList.add(cursor.getLong(cursor
										.getColumnIndex("_id")));
							}
						} finally {
							DBUtil.safeCloseCursor(cursor);
						}

						// remove old references first
						db.delete("EFileLink", "TransID=? AND TransType = ? "
								+ "AND _id > 0", new String[] {
								String.valueOf(scheduleId),
								"tblSvcOrderSched" });

						// Step 3: save refreshed attachments
						for (int i = 0; i < results.length(); i++) {
							JSONObject o = results.getJSONObject(i);
							ContentValues contentValues = Util
									.jsonToContentValues(o, "LinkID");

							// getAsLong returns a Long, so this removes by value, not by index.
							// With oldIdList [5, 9] and a result whose _id is 9, the list becomes
							// [5].
							oldIdList.remove(contentValues
									.getAsLong("_id"));
							// replace returns -1 on failure; an update by _id is then tried as a
							// fallback.
							if (db.replace("EFileLink", null, contentValues) == -1) {
								int affectedrows = db
										.update("EFileLink",
												contentValues,
												"_id=?",
												new String[] { contentValues
														.getAsString("_id") });
								if (affectedrows == 0) {
									Log.d("FO",
											"Unable to update attachment: "
													+ contentValues
															.toString());
								}
							}
						}

						// Step 4: remove files of attachments no longer on the server
						for (Long id : oldIdList) {
							FileUtil.removeDir(Config
									.getAttachmentsDir(String.valueOf(id)));
						}
					}

					// without internet the attachments are not refreshed
				}
			} catch (Exception e) {
				// Any failure, including JSON errors, goes to onPostExecute for a toast instead of
				// crashing the task.
				return e;
			} finally {
				// Runs even when an exception is returned, so the "loading" placeholder is always
				// replaced by what the database now holds.
				listGroupChildren.set(attachmentsGroupPosition, fetchAttachments());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// The toast and dialog dismissal are skipped once the activity has finished, since its
			// window may be gone.
			if (result != null && !isActivityFinished)
				displayToastErrorMessage(getString(
						R.string.error_loading_attachments,
						result.getMessage()));

			if (!isActivityFinished)
				Util.safeDismissDialog(this.progressDialog);

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	private class RefreshHistory extends AsyncTask<String, Void, Void> {

		Exception exception;

		@Override
		protected Void doInBackground(String... args) {

			// Local history is shown first; the server is queried only when the local table gives
			// no rows.
			listGroupChildren.set(historyGroupPosition, fetchDispatchHistory());

			String dbTable = "RSvcOrderHistory";

			// if running with no data
			if (listGroupChildren.get(historyGroupPosition).size() == 0) {
				try {
					JSONArray results = DataService.refreshDispatchHistory(
							Long.parseLong(args[0]));

					if (results.length() == 0)
						Log.d("FO", "In refreshDispatchHistory - " + dbTable
								+ " : UP TO DATE");
					else {
						Log.d("FO", "In refreshDispatchHistory - " + dbTable
								+ " : NEEDS UPDATE");
						for (int i = 0; i < results.length(); i++) {
							JSONObject o = results.getJSONObject(i);

							ContentValues contentValues = Util
									.jsonToContentValues(o,
											"SvcHistoryID");

							// Same replace-then-update fallback as for attachments, keyed by
							// SvcHistoryID mapped to _id.
							if (db.replace(dbTable, null, contentValues) == -1) {
								// perform UPDATE operation
								int affectedrows = db
										.update(dbTable,
												contentValues,
												"_id=?",
												new String[] { contentValues
														.getAsString("_id") });
								if (affectedrows == 0) {
									// update failed, log the error
									Log.d("FO",
											"In refreshDispatchHistory - Unable to update="
													+ contentValues
															.toString());
								}
							}
						}
						// Reloads from the database so the group reflects what was actually
						// stored.
						listGroupChildren.set(historyGroupPosition,
							fetchDispatchHistory());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					// Only server errors are surfaced to the user; JSON errors are just printed.
					exception = e;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			if (exception != null && !isActivityFinished) {
				Toast.makeText(
					DispatchDetailActivity.this,
					"ERROR: " + exception.getMessage(),
					Toast.LENGTH_LONG
				).show();
			}
		}
	}
}
