package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.model.EFileLink;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener,  DispatchTechListDialogListener, MaterialsDialogListener {
	
	private int svcOrderID;
	private long _id;
	
	private ProgressDialog pDialog;
	protected SQLiteDatabase db;
	
	private boolean hasWriteAccess = false;

	
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	
	protected MyExpandableListAdapter mAdapter;
	
	final static SimpleDateFormat sdf_attachments = new SimpleDateFormat("yyyy-MM-dd_HHmmss");	
	
	private Uri mCapturedImageURI;
	
	private boolean isActivityFinished = false;
	
	private boolean createNewSoftRef = false;
	
	protected CharSequence[] materialsOptions = null;	
	protected int[] materialsOptionsArray = null;
	private Dialog dialog;
	
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
	    public void onClick( DialogInterface dialog, int clicked, boolean selected)
	    {
	        Log.i("FO", clicked + " selected: " + selected);
	        
	        if (selected) {
	        	// Choosing a material made by another user needs full access to
	        	// "SvcModifyPartsFromOtherUsers". Without it, the row's creator must match the
	        	// signed-in user, ignoring case. Clearing a choice is never checked.
	        	boolean canModifyMaterials = ACL.canOpenRight("SvcModifyPartsFromOtherUsers", ACL.ACLAccessRight.ACLFullAccess);
	    		
	        	if (!canModifyMaterials) {
	        		
	        		// materialsOptionsArray holds ESvcOrderTrans _id values in the same order as
	        		// materialsOptions, so the list index picks the row's id.
	        		Cursor cursor = db.query("ESvcOrderTrans", new String[] {"UserCreated"}, "_id = ?", 
	        				new String[] { String.valueOf(materialsOptionsArray[clicked]) }, null, null, null);
					// If no row matches the id, the choice is kept.
					if (cursor.moveToFirst()) {
						
						String userCreated = cursor.getString(cursor.getColumnIndex("UserCreated"));
						
						// A null creator counts as someone else's material, so it is refused.
						boolean permited = userCreated != null && Config.getUserName().equalsIgnoreCase(userCreated);
						if (!permited) {
							Toast.makeText(DispatchDetailActivity.this, 
									getString(R.string.schedule_no_material_delete_acces), 
									Toast.LENGTH_SHORT).show();
							((AlertDialog) dialog).getListView().setItemChecked(clicked, false);
						}
					}
	        	}
	        }
	    }
	}	
	
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        public void onClick( DialogInterface dialog, int clicked )
        {
            switch( clicked )
            {
                case DialogInterface.BUTTON_POSITIVE:
                	AlertDialog alert = (AlertDialog) dialog;
        	    	SparseBooleanArray sba = alert.getListView().getCheckedItemPositions();        
        	    	
        	    	List<Integer> materialsToDelete = new ArrayList<Integer>();
        	    	// The checked positions are matched against materialsOptionsArray by index.
        	    	// Unchecked or never-touched positions read as false.
        	    	for(int i=0;materialsOptions.length> i; i++)
        	    	{
        	    		if(sba.get(i))
        	    		{
        	    			materialsToDelete.add(materialsOptionsArray[i]);
        	    		}
        	    	}
        	    	// This also runs when nothing is checked, with an empty array.
        	    	new RemoveMaterials().execute(materialsToDelete.toArray(new Integer[materialsToDelete.size()]));        	    	
                    break;
            }
        }
    }    	

	private class LoadSingleAttahcment extends AsyncTask<Long, Void, Exception> {
		boolean internetEnabled = false;
		EFileLink attachment = null;
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished)
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, null, getString(R.string.dialog_loading_file));
		}

		@Override
		protected Exception doInBackground(Long... params) {			
			Exception error = null;
			long attachmentId = params[0];
			try {
				internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
				// When online, a file already in the attachments folder is reused, and it is only
				// downloaded when missing.
				if (internetEnabled && attachmentId > 0) {
					attachment = EFileLink.findOne(EFileLink.class, "_id = ?", new String[] { String.valueOf(attachmentId) }, null, null, null);
					File file = new File(Config.getAttachmentsDir(String.valueOf(attachmentId)), FileUtil.getNameFromPath(attachment.getFilePath()));
					if (!file.exists()) {
						file = DataService.loadAttachmentFile(svcOrderID, _id, attachmentId, FileUtil.getNameFromPath(attachment.getFilePath()));
					}
					attachment.setFile(file);
				}
				else {
					// When offline or the id is not above 0, the local path is set even if the
					// file is missing. It is an error only when offline and the file is absent.
					attachment = EFileLink.findOne(EFileLink.class, "_id = ?", new String[] { String.valueOf(attachmentId) }, null, null, null);
					File file = new File(Config.getAttachmentsDir(String.valueOf(attachmentId)), FileUtil.getNameFromPath(attachment.getFilePath()));
					
					attachment.setFile(file);
					if (!file.exists() && !internetEnabled) {
						throw new Exception("No internet connection");
					}
				}
			} catch (Exception ex) {
				error = ex;
			} catch (OutOfMemoryError oom) {
				error = new Exception (getString(R.string.error_too_big_file));
			} 

			return error;
		}
		protected void onPostExecute(Exception result) {
			// Once the activity is finished, its progress dialog is left alone.
			if (!isActivityFinished)
				Util.safeDismissDialog(pDialog);
			if (result != null) {
				Log.e("FO", "Error loading attachment", result);
				// When offline, every error shows the network message instead of the exception
				// text.
				if (internetEnabled) {
					displayToastErrorMessage(getString(R.string.error_loading_attachment, result.getMessage()));
				} else {
					displayToastErrorMessage(getString(R.string.Please_check_your_network_connection));
				}
			} else {
				AttachmentPreviewDialog dialog = new AttachmentPreviewDialog(DispatchDetailActivity.this, attachment, new AttachmentSaveListenerImpl(), hasWriteAccess);
				dialog.setForceUpdate(true);
				dialog.show();
			}
			super.onPostExecute(result);
		}
	}	




	private class AttachmentSaveListenerImpl implements AttachmentSaveListener {

		@Override
		public void onSave() {
			new RefreshAttachments().execute(_id);			
		}

	}

	
	private class AttachmentRemoveListenerImpl implements AttachmentRemoveListenter {

		@Override
		public void onAttachmentsRemove(List<Integer> toRemoveList) {
			// A null or empty list causes no refresh.
			if (toRemoveList != null && !toRemoveList.isEmpty()) 				
				new RefreshAttachments(toRemoveList).execute(_id);
		}

	}	
	

	private class AttachImageSelectorListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch  (which) {
			case 0:
				//capture picture
				String fileName = sdf_attachments.format(new Date()) + ".jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				
				try {
					// The target URI is kept in a field because the camera writes the image to it,
					// not into the result intent.
					mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					// The request codes 3, 4 and 5 tell the camera, gallery and file chooser
					// results apart.
					startActivityForResult(cameraIntent, 3);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_start_camera, Toast.LENGTH_LONG).show();
				}
				catch (UnsupportedOperationException e) {
					Log.e("FO", "Unsupported operation", e);
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_access_external_storage, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				Intent intentBrowseGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				try {
					startActivityForResult(intentBrowseGallery, 4);
				} catch (ActivityNotFoundException e) {
					Log.e("FO", "No gallery application found", e);
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_open_gallery, Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				Intent intentBrowseFiles = new Intent(DispatchDetailActivity.this, FileChooserActivity.class);
				startActivityForResult(intentBrowseFiles, 5);
				break;
			}
		}

	}


	abstract class CheckboxOnCheckedChangeListener extends GenericOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener{
		public CheckboxOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		};
	}
	
	public abstract class GenericOnCheckedChangedListener {
		protected int groupPosition;
		protected int childPosition;
		public GenericOnCheckedChangedListener(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
	}
	
	/**
	 * All three callbacks do nothing by default, so subclasses override only the ones they need.
	 * The positions are fixed when the watcher is made.
	 */
	abstract class DispatchTextWatcher implements TextWatcher {
		protected int groupPosition;
		protected int childPosition;
		public DispatchTextWatcher(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
		@Override
		public void afterTextChanged(Editable arg0) {
			// no-op
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// no-op
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// no-op
		}
	}
	
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private boolean loadSignature = true;
		private Context mContext;
		public MyExpandableListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		
		/**
		 * The flag stays as set until this is called again. The plain notifyDataSetChanged leaves
		 * it unchanged.
		 */
		public void notifyDataSetChanged(boolean loadSignature) {
			super.notifyDataSetChanged();
			this.loadSignature = loadSignature;
		}
		
		@Override
		public DispatchDetailAction getChild(int groupPosition, int childPosition) {
			return listGroupChildren.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is only unique within a group and changes when rows move.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return listGroupChildren.get(groupPosition).size();
		}

		
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(DispatchDetailActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}
		
	}

	private class LoadSignature extends AsyncTask<Void, Void, Exception> {
		boolean internetEnabled = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished)
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, null, getString(R.string.dialog_loading_file));
		}

		@Override
		protected Exception doInBackground(Void... params) {			
			Exception error = null;
			try {
				internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
				File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
				// When online, the signature is always downloaded again, even if a local copy
				// exists. When offline, the task fails only if there is no local file.
				if (internetEnabled) {
					DataService.loadSignatureFile(_id, svcOrderID);
				}
				else if (!file.exists() && !internetEnabled) {
					throw new Exception("No internet connection");
				}
			} catch (Exception ex) {
				error = ex;
			} catch (OutOfMemoryError oom) {
				error = new Exception (getString(R.string.error_too_big_file));
			} 

			return error;
		}
		protected void onPostExecute(Exception result) {
			if (!isActivityFinished)
				Util.safeDismissDialog(pDialog);
			if (result != null) {
				Log.e("FO", "Error loading signature", result);
				if (internetEnabled) {
					displayToastErrorMessage(getString(R.string.error_loading_signature, result.getMessage()));
				} else {
					displayToastErrorMessage(getString(R.string.Please_check_your_network_connection));
				}
			} else {
				if (mAdapter != null) {
					// This is set before the redraw, so rows rebuilt by the notify call see it.
					createNewSoftRef = true;
					mAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	
}
