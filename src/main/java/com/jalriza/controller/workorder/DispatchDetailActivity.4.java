package com.jalriza.controller.workorder;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomerDirectoryDetailActivity;
import com.jalriza.DateTimeDialog;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.JobSiteDirectoryDetailActivity;
import com.jalriza.R;
import com.jalriza.SignatureActivity;
import com.jalriza.TechKeyVal;
import com.jalriza.Util;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.model.EFileLink;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.widget.DurationPickerDialog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DispatchDetailActivity extends BaseExpandableListActivity
    implements DateTimeDialogListener, DispatchTechListDialogListener,
    MaterialsDialogListener{	

    /**
     * After an attachment is saved, the attachment list for this schedule is reloaded.
     */
    private class AttachmentSaveListenerImpl implements AttachmentSaveListener {
    	
		@Override
		public void onSave() {
			new RefreshAttachments().execute(_id);
		}
    }
	
	static final SimpleDateFormat sdf_system = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	static final SimpleDateFormat sdf_datetime_display = new SimpleDateFormat(
			"MMM d, yyyy h:mm aa");
		
	private boolean hasWriteAccess = false;
	private boolean hasSlotTimeAccess = false;
	private boolean canReactivate = true;
	
	private boolean hasSignature = false;
	private boolean createNewSoftRef = false;
	
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren = null;
	protected MyExpandableListAdapter mAdapter = null;
	
	// ChangeMap - Method of registering changes to objects, for the save method
	protected Map<String, Object> scheduleChangeMap = null;
	
	private long _id;
	private Dialog dialog;
	private long custID = 0;
	private long custSiteID = 0;
	private int svcOrderID = 0;
	private int[] priorityVals;
	private Uri mCapturedImageURI;
	
	protected SQLiteDatabase db;
	private DateTimeDialog dtDialog;
		
	private int currentGroupPosition, currentChildPosition;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("FO", "In DispatchDetailActivity:onActivityResutl");
	
		switch(requestCode)
		{
		// SIGNATURE
		case 1:
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				byte[] imgByteArray = null;
				// When SignatureService is present, the signature bytes are neither read from the
				// result nor queued in scheduleChangeMap. Only the positions returned with the
				// result are used.
				if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
					// only add it to the changeMap if we're not using the SignatureService
					imgByteArray = b.getByteArray("sigByteArray");
				}
				int sigGroupPosition = b.getInt("groupPosition");
				int sigChildPosition = b.getInt("childPosition");
				// The positions come back in the result rather than from the fields, because the
				// fields may have changed while SignatureActivity was open.
				currentGroupPosition = sigGroupPosition;
				currentChildPosition = sigChildPosition;
				DispatchDetailAction dda = listGroupChildren.get(sigGroupPosition).get(sigChildPosition);

				if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
					dda.raw = imgByteArray;
					hasSignature = (imgByteArray != null);
					scheduleChangeMap.put(dda.dbfield, dda.raw);
				}
				
				Log.d("FO","sigGroupPosition="+sigGroupPosition +" sigChildPosition=" + sigChildPosition +" dda.dbfield="+dda.dbfield);
				
				createNewSoftRef = true;
				mAdapter.notifyDataSetChanged();
				// On API 11 and 12 only, the change map is written at once if the user has write
				// access, or discarded otherwise. Other versions keep the pending changes.
				if(Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 /*honeycomb 3.0/3.1*/) {
					if (hasWriteAccess)
						new SaveChangeMapToDB().execute();
					else
						scheduleChangeMap.clear();
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK)
				new AddMaterial().execute(data);
			break;
		case 3:
			if(resultCode==RESULT_OK){  
				
				Cursor cursor = null;
				try {
					ContentResolver cr = getContentResolver();
					String[] projection = new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
					};
					
					cursor = cr.query(mCapturedImageURI, projection, null, null, null);
					if(cursor != null && cursor.moveToFirst()) {
						String filePath = cursor.getString(cursor.getColumnIndex(projection[1]));
						File capturedFile = new File(FileUtil.getPathByUri(this, mCapturedImageURI));
						File destDir = Config.getAttachmentsDir("temp");
						destDir.mkdirs();
						File destFile = fileInDir(destDir, FileUtil.getNameFromPath(filePath));
						FileUtil.copyFile(capturedFile, destFile);
								
						long imageId = cursor.getLong(cursor.getColumnIndex(projection[0]));
						// The MediaStore row is deleted only after the copy into the temp
						// attachments dir succeeds. If copyFile throws, the delete is skipped and
						// the captured image stays in the gallery.
						cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "= ?",
								new String[] { String.valueOf(imageId) });
						
						openAttachmentPreview(destFile, FileUtil.getNameFromPath(filePath), true, true);
					}

				} catch (IOException e) {
					Log.e("FO", "Error tacking picture", e);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Log.e("FO", "Out of memory: picture is too big", e);
					Toast.makeText(this, R.string.error_too_big_file, Toast.LENGTH_LONG).show();
				} finally {
					if(cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
			break;
		case 4:
		case 5:
			if(resultCode==RESULT_OK && data != null){
				Uri selectedImage = data.getData();
				
				try {
					String filePath = FileUtil.getPathByUri(this, selectedImage);
								
					
					File destDir = Config.getAttachmentsDir("temp");
					destDir.mkdirs();
					
					File destFile;
					String fileName;
					// With no file path, the content is streamed through the ContentResolver
					// instead. If zero bytes are copied, the empty file is removed, and the break
					// leaves the whole switch without opening a preview.
					if(filePath == null){
						fileName = FileUtil.getFileNameByUri(this, selectedImage);
						destFile = fileInDir(destDir, fileName);
						FileOutputStream outputStream = new FileOutputStream(destFile);
						
						int bytes = FileUtil.copyStream(getContentResolver().openInputStream(selectedImage), outputStream);
						if(bytes == 0) {
							destFile.delete();
							Toast.makeText(this, R.string.error_could_not_get_gallery_image, Toast.LENGTH_LONG).show();
							break;
						}
					}
					else	{
						File capturedFile = new File(filePath);
						fileName = FileUtil.getNameFromPath(filePath);
						destFile = fileInDir(destDir, fileName);
						FileUtil.copyFile(capturedFile, destFile);
					}
					
					openAttachmentPreview(destFile, fileName, true, true);
					
				} catch (FileNotFoundException e) {
					Log.e("FO", "File not found", e);
					Toast.makeText(this, R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
				} catch (OutOfMemoryError e) {
					Log.e("FO", "Out of memory: picture is too big", e);
					Toast.makeText(this, R.string.error_too_big_file, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("FO", "Error picking file", e);
				} 
			}
			break;
		default:
			break;
		}
	}
	
	private void openAttachmentPreview(File attachment, String name, boolean uploadFile, boolean temporaryFile) {
		openAttachmentPreview(attachment, name, uploadFile, temporaryFile, false);
	}
	
	/**
	 * Resolves name inside dir and rejects any name whose canonical path leaves dir, such as
	 * "../x" or an absolute path. The rejection is thrown as FileNotFoundException, so the
	 * callers' existing catch blocks handle it as an unopenable file.
	 */
	private static File fileInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		// The trailing separator matters: without it "/data/temp2/x" would pass a prefix check
		// against "/data/temp". A name that resolves to dir itself, such as ".", also fails,
		// because its canonical path has no trailing separator.
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath))
			throw new FileNotFoundException(name);
		return file;
	}
	
	/**
	 * Every previewed file is linked to this schedule as transaction type "tblSvcOrderSched".
	 * Write access is passed through to the dialog. A null file shows an error instead.
	 */
	private void openAttachmentPreview(File attachment, String name, boolean uploadFile, boolean temporaryFile, boolean forceUpdateMode) {
		if(attachment != null) {
			EFileLink fileModel = EFileLink.createInstance_2();
			fileModel.setFile(attachment);
			fileModel.setFilePath(name);
			fileModel.setTransID(_id);
			fileModel.setTransType("tblSvcOrderSched");
			
			AttachmentPreviewDialog dialog = new AttachmentPreviewDialog(this, fileModel,
					new AttachmentSaveListenerImpl(), hasWriteAccess, uploadFile, temporaryFile);
			dialog.setForceUpdate(forceUpdateMode);
			dialog.show();
		}
		else {
			Toast.makeText(this, R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onSaveClickMaterials(String desc, float qty, int unitMeasureId,
			int temp, int warehouseId, int techId, Calendar cal,
			HashMap<String, String> customFields) {
		Log.d("FO","MaterialsDialog DispatchDetailActivity  in onSaveClickMaterials");
		
	}
		
	@Override 
	public void onSaveClickMaterials(String desc, float qty,
			int unitMeasureId, int temp, int warehouseId, int techId,
			Calendar cal, HashMap<String, String> customFields, float unitSaleAmt, float discountAmt,
			float discountPct, float unitCost, int taxable, int printable) 
	{
		// esotID comes from the row stored by onChildClick, so the current positions must still
		// point at the edited material when this callback fires.
		Log.d("FO","UnitCost = "+unitCost);
		int esotID = listGroupChildren.get(currentGroupPosition).get(currentChildPosition).id;
		ContentValues initialValues = new ContentValues();
		initialValues.put("SvcOrderID", svcOrderID);
		initialValues.put("InvoiceDesc", desc);
		initialValues.put("TempQty", qty);
		initialValues.put("UnitMeasureID", unitMeasureId);
		initialValues.put("WarehouseID", warehouseId);
		initialValues.put("TechID", techId);
		initialValues.put("EntryDate", sdf_system.format(cal.getTime()));
		initialValues.put("UnitSaleAmt",unitSaleAmt);
		initialValues.put("DiscountAmt",discountAmt);
		initialValues.put("DiscountPct",discountPct);
		initialValues.put("UnitCost",unitCost);
		initialValues.put("Taxable",taxable);
		initialValues.put("Printable",printable);
		
		// Custom fields are written after the standard columns, so a custom key with the same name
		// as a standard column replaces its value.
		for(Map.Entry<String, String> e : customFields.entrySet()) {
			initialValues.put(e.getKey(), e.getValue());
		}
		
		// Quantity is put last, so no custom field can override it. Quantity is qty times temp;
		// for example, qty 2.5 and temp 4 store 10.0.
		initialValues.put("Quantity", qty*(float)temp);
				
		db.update("ESvcOrderTrans", initialValues, "_id = ?", new String[]{""+esotID});
		new SaveMaterials().execute(esotID, currentGroupPosition);
	}

	// onChildClickListener
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		// This childPosition is some kind of identifier, probably related to the collapsing
		//  of the group in the listview.  Has nothing to do with the SQL/DB id's
		
		this.currentGroupPosition = groupPosition;
		// The positions are kept in fields because dialog callbacks, such as the material save,
		// the time and tech pickers, and the signature result, read them later.
		this.currentChildPosition = childPosition;
		
		DispatchDetailAction dda = listGroupChildren.get(groupPosition).get(childPosition);
		
		Log.d("FO","The Child onClick listener was fired. action = " + dda.action);
		
		Intent i;
		Resources res;
		switch (dda.onclick){
		
			// launch web page
			case 1:
				// A missing or empty URL tag returns false without calling super.
				if (v.getTag() == null)
					return false;
				String url = (String)v.getTag();
				if (url.length() == 0)
					return false;
				Uri uri = Uri.parse(url);
			    Intent it = new Intent(Intent.ACTION_VIEW,uri);
			    startActivity(it);
				break;
				
			// time dialog
			case 2:
				if((ACL.isAdmin() == true) || hasSlotTimeAccess == true)
				{				
					Calendar				cal	= Calendar.getInstance();
					Calendar				limitcal	= Calendar.getInstance();
					TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
					
					DispatchDetailAction dda2 = null;
					
					try {
						Log.d("Materials", "childPosition "+ childPosition +"currentChildPosition "+currentChildPosition);
						Date d2 = sdf_datetime_display.parse(tvValue
								.getText().toString());
						cal.setTime(d2);		

						// dtDialog is an overall class variable (same as dialog)
						dtDialog = new DateTimeDialog(this, this, cal);
						dtDialog.setTitle("SET " + dda.label);							
							
						// Start and end time must be adjacent children in the same group. The
						// start time is capped by the next row's stored value, and the end time is
						// floored by the previous row's value. Stored values use sdf_system, while
						// the tapped row's text uses the display format.
						if (dda.label.equalsIgnoreCase("start time")) {								
							dda2 = listGroupChildren.get(groupPosition).get(childPosition+1);
							if (dda2.value != null) {
								limitcal.setTime(sdf_system.parse(dda2.value));							
								dtDialog.setUpperLimitCal(limitcal);
							}								
						}
						else if (dda.label.equalsIgnoreCase("end time")) {
							dda2 = listGroupChildren.get(currentGroupPosition).get(currentChildPosition-1);
							if (dda2.value != null) {
								limitcal.setTime(sdf_system.parse(dda2.value));									
								dtDialog.setLowerLimitCal(limitcal);
							}
						}							
						dtDialog.show();
				
						
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
				else
				{					
					Toast.makeText( getApplicationContext(), R.string.schedule_no_time_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// tech dialog
			case 5:
				String currentIds = listGroupChildren.get(currentGroupPosition).get(currentChildPosition).value;

				Cursor cursor = db.query("EMPEmployeeCF", 
						new String[]{ "_id", "EmpCallName", "IsCrewLeader"}, 
						" IsActive = ?  AND IsTech = ? AND ShowInSched = ?",
						new String[]{"1","1","1"}, null, null, "EmpCallName");
				
				TechKeyVal[] techKeyVals = Util.makeTechKeyValsFromCursor(cursor, "_id",
						"EmpCallName", "IsCrewLeader", true);
				cursor.close();

				ArrayAdapter<TechKeyVal> techArrayAdapter = new ArrayAdapter<TechKeyVal>(
						this, android.R.layout.simple_list_item_multiple_choice,
						techKeyVals);
				
				// A stored value of "0" means no techs are assigned, so it is passed to the dialog
				// as an empty selection.
				if ("0".equals(currentIds))currentIds="";
				dialog = new DispatchTechListDialog(techArrayAdapter, this, this, currentIds);
				dialog.setTitle("SELECT TECHS");
				dialog.show();					
				break;
					
				
			// signature
			case 6:
				if(hasWriteAccess == true)
				{		
					i = new Intent(getApplicationContext(), SignatureActivity.class);

					if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
						// only add it to the intent if we're not using the SignatureService
						i.putExtra("sigByteArray", dda.raw);
					}
					
					i.putExtra("workOrderID", svcOrderID);
					i.putExtra("scheduleID", _id);
					
					i.putExtra("groupPosition", groupPosition);
					i.putExtra("childPosition", childPosition);
					startActivityForResult(i, 1);
				}
				else
				{
					Toast.makeText( getApplicationContext(), R.string.schedule_no_write_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// customer detail
			case 7:
				if(ACL.canOpenRight("Cust", ACL.ACLAccessRight.ACLFullAccess))
				{
					if(custID != 0)
					{
						i = new Intent(getApplicationContext(), CustomerDirectoryDetailActivity.class);
						i.putExtra("id", custID);
						startActivity(i);
					}
				}
				else
				{
					res = getApplicationContext().getResources();
					Toast.makeText( getApplicationContext(), res.getString(R.string.You_do_not_have_permissions_to_view, res.getString(R.string.Customers)), Toast.LENGTH_SHORT ).show();
				}
				break;
				
			// job site detail
			case 8:
				if(ACL.canOpenRight("CustSite", ACL.ACLAccessRight.ACLFullAccess))
				{
					if(custSiteID != 0)
					{
						i = new Intent(getApplicationContext(), JobSiteDirectoryDetailActivity.class);
						i.putExtra("id", custSiteID);
						startActivity(i);
					}
				}
				else
				{
					res = getApplicationContext().getResources();
					Toast.makeText( getApplicationContext(), res.getString(R.string.You_do_not_have_permissions_to_view, res.getString(R.string.Job_Site)), Toast.LENGTH_SHORT ).show();
				}
				break;
				
			// edit material
			case 10:
				if (hasWriteAccess && this.canReactivate)
				{	
					MaterialsDialog mDialog = new MaterialsDialog(db, this, this, dda.id);
					mDialog.setTitle("Edit Material");
					mDialog.show();				
				}
				else
				{
					Toast.makeText( getApplicationContext(), R.string.materials_no_write_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// edit travel duration
			case 11:
				double previousDuration = 0;
				try {
					// A null or empty value starts the picker at 0. A non-numeric value throws
					// before the picker is shown.
					if(dda.value != null && !"".equals(dda.value)) {
						previousDuration = Double.parseDouble(dda.value);
					}
				
					DurationPickerDialog.getDurationFromDialog(this, getString(R.string.dialog_set_travel_duration),
							previousDuration, new DurationPickerDialog.DurationPickedListener() {
						
						@Override
						public void onSet(double duration) {
							dda.value = String.valueOf(duration);
							mAdapter.notifyDataSetChanged();
							// save the outgoing travel duration
							scheduleChangeMap.put(dda.dbfield, dda.value);
						}
						
						@Override
						public void onCancel() {
						}
					});
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				break;
			// load attachment
			case 12:
				// Attachment files need external storage, so nothing is loaded without it.
				if(Util.isExternalStorageAvailable()) {
					new LoadSingleAttahcment().execute(Long.valueOf(dda.id));
				}
				else {
					Toast.makeText(this, R.string.error_cannot_access_external_storage, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}

		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	private Cursor fetchAllPriorities() {

		String where = "IsActive = ?";
		String[] whereArgs = { "1" };

		Cursor cursor = null;
		cursor = db.query("SVCPriority", new String[] { "_id",
				"Description", "PriorityColor" }, where, whereArgs, null, null, "_id");
			
		// priorityVals runs parallel to the cursor rows in _id order. For example, active ids 1,
		// 3, 4 give {1, 3, 4}. An empty result gives a zero-length array.
		priorityVals = new int[cursor.getCount()];
		if(cursor.moveToFirst()){
			for(int i = 0; i < cursor.getCount(); i++){
				priorityVals[i] = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
			// The cursor is rewound so the caller starts reading at the first row.
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	private Cursor fetchAllRepairCodes() {

		String where = "IsActive = ?";
		String[] whereArgs = { "1" };

		Cursor cursor = null;

		cursor = db.query("SVCRepairCode", new String[] { "_id",
				"RepairCode", "Description" }, where, whereArgs, null, null, "RepairCode");
		
		return cursor;
	}

	private Cursor fetchTechsFromIDs(String techIDs) {
		// Null or empty input returns null rather than a cursor, so callers must check for it.
		if (techIDs == null || techIDs.equals(""))
			return null;
		
		String delim = ",";
		StringTokenizer st = new StringTokenizer(techIDs,delim);
		String sql = " SELECT _id, EmpName, EmpCallName, IsTech, IsCrewLeader FROM EMPEmployeeCF Where IsActive = 1 AND ( ";
		// ids are bound as query arguments
		ArrayList<String> args = new ArrayList<String>();
		
		// Builds one bound placeholder per comma-separated id. For example, "3,7" gives "_id = ?
		// OR _id = ?" with args ["3", "7"]. StringTokenizer skips empty tokens, so "3,,7" also
		// yields two ids.
		while (st.hasMoreTokens()) {	
			args.add(st.nextToken());
			sql += " _id = ?" + (st.hasMoreTokens() ? " OR " : " ");
		}
		
		sql+= " )";
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		
		return cursor;
	}
	
	
	private Cursor fetchAttachmentsCursor() {
		// Attachments are matched on TransID only, ordered by _id.
		return db.query("EFileLink", 
				new String[] { "_id","FilePath" ,"Subject"},
				"TransID = ?", new String[]{String.valueOf(_id)},  
				null, null, "_id");
	}

}
