/*
 * Runs in the background to save model objects locally and push them to the server, showing a
 * progress dialog the user cannot cancel. call walks the list and sends each model to update or
 * insert. insert writes a new row under a temporary negative key, posts the row as XML and swaps
 * in the id the server returns, while update writes only the changed columns and puts them. When
 * the server cannot be reached or refuses, the change is recorded through DataService for a later
 * send, and the last server error is rethrown only after every model has been handled.
 */
package com.jalriza.model;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;

import com.jalriza.CustomCursorWrapper;
import com.jalriza.FieldOneApplication;
import com.jalriza.FileUtil;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class ModelSynchronizeTask extends RoboAsyncTask<Boolean> {

	protected ProgressDialog dialog;
	protected Context context;
	protected String loadingLabel;
	/**
	 * When true, every model takes the update path and failed pushes are not recorded for retry.
	 */
	private boolean updateLocalFlag = false;
	protected List<? extends ModelObject> modelList;
	/**
	 * Last error seen by insert or update; call rethrows it after the loop.
	 */
	private Exception serverException;

	public ModelSynchronizeTask(Context context, ModelObject model) {
		super();

		List<ModelObject> modelList = new ArrayList<ModelObject>();
		modelList.add(model);

		this.modelList = modelList;

		this.context = context;

		loadingLabel = context.getResources().getString(R.string.Save_on_server);

		dialog = new ProgressDialog(context);
	}

	public ModelSynchronizeTask(Context context,
			List<? extends ModelObject> modelList) {
		super();

		this.modelList = modelList;

		this.context = context;

		loadingLabel = context.getResources().getString(R.string.Save_on_server);

		dialog = new ProgressDialog(context);
	}

	public ModelSynchronizeTask(Context context, ModelObject model,
			boolean updateLocal) {
		this(context, model);
		updateLocalFlag = updateLocal;
	}
	
	public ModelSynchronizeTask(Context context,
			List<? extends ModelObject> modelList, boolean updateLocal) {
		this(context, modelList);
		updateLocalFlag = updateLocal;
	}

	@Override
	public Boolean call() throws Exception {

		Boolean globalResult = true;

		for (ModelObject model : modelList) {

			Boolean currentResult = false;

			// A positive id means the row already exists locally, so only its changes are sent;
			// models with id 0 or below are inserted.
			if (updateLocalFlag || model.getId() > 0) {
				currentResult = update(model);
			} else {
				currentResult = insert(model);
			}

			// Once a model fails, globalResult stays false: results true, false, true give false.
			if (globalResult)
				globalResult = currentResult;
		}

		if (serverException != null) {
			throw serverException;
		}

		return globalResult;
	}

	protected boolean insert(ModelObject model) {
		boolean result = true;
		ContentValues cv;

		cv = model.contentValues();

		// contentValues omits zero and null fields, so an object with one set value or none is not
		// inserted, and the method returns true.
		if (cv.size() > 1) {

			// *********************************
			// Insert in local database
			// *********************************

			// save on model object
			// get new id
			// use this id to push data to the server
			// save result id from server_DB in model_object

			long negative_id = -1;
			try {

				String query = String.format(
						"SELECT %s FROM %s WHERE %s < 0 ORDER BY %s ASC LIMIT 1",
						model.primaryKey(), model.getTableName(),
						model.primaryKey(), model.primaryKey());
				// Takes the smallest negative key in the table and goes one lower, so with -3 as
				// the smallest the new row gets -4; with no negative key the query finds no row,
				// SQLiteDoneException is thrown and -1 is used.
				negative_id = model.getDB().compileStatement(query)
						.simpleQueryForLong();
				negative_id--;
			} catch (SQLiteDoneException e) {

			}

			cv.put(model.primaryKey(), negative_id);
			// model.insert stores the returned row id, and getCursorToCurrentObject rereads the
			// row by that id to build the XML.
			model.insert(cv);
			
			// Send to server code

			Cursor cursor = model.getCursorToCurrentObject();

			if (cursor != null) {

				CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(
						model.getDB(), cursor, model.getTableName());

				String odata_xml = DataService.buildXMLData(model.getDB(),
						cursorWrapper, model.getTableName(), false);

				try {

					if (Util.checkInternetConnection(context)) {
						int responseID = DataService.postToServer(odata_xml,
								model.getTableName());

						if (responseID > 0) {
							// update old model object

							ContentValues serverIdValues = new ContentValues();
							// A positive server id replaces the temporary negative key in both the
							// row and the model; the value goes into the literal _id column.
							serverIdValues.put("_id", responseID);

							model.getDB().update(
									model.getTableName(),
									serverIdValues,
									model.primaryKey() + " = ?",
									new String[] { negative_id + "" });

							model.setId(responseID);

							Ln.d("Sync data with server successed.");

						} else {
							throw new Exception("Error while saving on server");
						}
					} else {
						// Offline, the negative key is recorded so the row can be posted later.
						DataService.recordInsert(model.getDB(),
								model.getTableName(), negative_id);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					result = false;
					serverException = e;
					// A duplication error removes the local row instead of recording it, so it is
					// not queued for another post.
					if (e.getType().equals(
							ServerExceptionType.DATA_DUPLICATION)) {
						// Remove data from local database
						model.deleteLocal();
					} else {
						DataService.recordInsert(model.getDB(),
								model.getTableName(), negative_id);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
					serverException = e;
					// A post that gave no server id is recorded for retry as well.
					DataService.recordInsert(model.getDB(),
							model.getTableName(), negative_id);
				}
				cursor.close();

			}

		}

		return result;
	}

	protected boolean update(ModelObject model) {
		boolean result = true;
		ContentValues cv;

		cv = model.getChangedContentValues();

		// Null or empty means nothing was edited, so nothing is written or sent and the result
		// stays true.
		if (cv != null && cv.size() > 0) {

			// *********************************
			// Update local database
			// *********************************

			model.update(cv);

			// *********************************
			// Send to server code.
			// Если на сервере не получилось обновить данные, то записываем их
			// для последующей отправки.
			// *********************************

			Cursor cursor = model.getCursorToCurrentObject();

			if (cursor != null) {

				CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(
						model.getDB(), cursor, model.getTableName());

				String odata_xml = DataService.buildXMLData(model.getDB(),
						cursorWrapper, model.getTableName(), true);

				try {
					// The put runs only when a connection is present; a missing connection and a
					// false result from putToServer both count as failure.
					if (!Util.checkInternetConnection(context)
							|| !DataService.putToServer(odata_xml,
									model.getTableName(), (int) model.getId())) {

						if (!updateLocalFlag) {

							Ln.d("SaveChangeMapToDB: push to server failed.");
							DataService.recordUpdate(model.getDB(),
									model.getTableName(), model.getId());

						}
					} else {
						// On success, pending update entries for this record are removed from
						// db_changes so they are not sent again.
						int i = model.getDB().delete(
								"db_changes",
								"table_name = ? AND change_type = ? AND record_id = ?",
								new String[] { model.getTableName(), "update",
										"" + model.getId() });
						Ln.d("Push success! Deletions from db_updates table = %d",
								i);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					result = false;
					serverException = e;
					// If the server no longer has the record, its pending updates, its local row
					// and, for file links, the attachment folder named after its id are all
					// removed.
					if (e.getType().equals(
							ServerExceptionType.RECORD_NOT_EXIST)) {
						// Remove data from local database
						SQLiteDatabase db = model.getDB();
						db.delete(
								"db_changes",
								"table_name = ? AND change_type = ? AND record_id = ?",
								new String[] { model.getTableName(), "update",
										String.valueOf(model.getId()) });

						model.deleteLocal();
						if (model instanceof EFileLink) {
							// Remove the attachment files of the file link
							File dir = Config.getAttachmentsDir(String
									.valueOf(model.getId()));
							FileUtil.removeDir(dir);
						}
					} else {
						// Other server errors are recorded for retry unless updateLocalFlag is
						// set; exceptions that are not ServerException are not caught here and
						// leave call.
						if (!updateLocalFlag)
							DataService.recordUpdate(model.getDB(),
									model.getTableName(), model.getId());
					}
				}
				cursor.close();
			}

		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		// Runs before call; setCancelable(false) keeps the user from dismissing the dialog.
		dialog.setMessage(loadingLabel);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onFinally() {
		// Dismisses the dialog after both success and failure.
		if (dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void execute() {
		// If starting the task throws, the error is wrapped with a localized message, passed to
		// onException and logged instead of reaching the caller.
		try {
			super.execute();
		} catch (Exception e) {
			Ln.e(e);
			String msg = context
					.getString(R.string.error_could_not_run_saver_task);
			Exception ex = new Exception(msg, e);
			onException(ex);
			FieldOneApplication.logException(ex, "Could not run saver task");
		}
	}

}
