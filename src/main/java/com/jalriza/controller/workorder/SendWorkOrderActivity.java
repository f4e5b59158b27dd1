/*
 * Lets the user pick which email addresses receive a signed work order, then sends the order to
 * them. Addresses are read from the local database: the customer record, the job site record, and
 * the active contacts of either. They are de-duplicated into one `emails` list. That list backs
 * the on-screen adapter, so checkbox changes and deletions made in the rows change what
 * `getEmails` later joins. Sending runs in `SendEmailsTask` off the UI thread. The work order and
 * schedule ids come from the launching intent.
 */
package com.jalriza.controller.workorder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalriza.BaseRoboListActivity;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.serverdata.DataService;
import com.ruswizards.android.validators.BaseValidator;
import com.ruswizards.android.validators.EditTextValidator;
import com.ruswizards.android.validators.RegexpChecker;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

public class SendWorkOrderActivity extends BaseRoboListActivity {
	private final static String CUSTOMER_TABLE = "ARCustomer";
	private final static String JOB_SITE_TABLE = "ARCustSite";
	private final static String CONTACTS_EMAILS_QUERY = "SELECT ARContactCF.Email"+
														" FROM ARContactCF"+
														" LEFT OUTER JOIN ARContact arc ON arc._id = ARContactCF._id"+
														" WHERE arc.IsActive = '1' AND"+
														" ((arc.TransType = 'tblCustomer' AND arc.TransID = ?) OR (arc.TransType = 'tblCustomerSite' AND arc.TransID = ?))";

    public final static String EXTRA_CUSTOMER_ID = "customerId";
    public final static String EXTRA_JOB_SITE_ID = "jobSiteId";
    public final static String EXTRA_WO_ID = "woId";
    public final static String EXTRA_SCHED_ID = "schedId";

    SQLiteDatabase db;
    
    private long customerId;
    private long jobSiteId;
    private long workOrderId;
    private long scheduleId;

    @InjectView(R.id.customEmailText) EditText customEmailText;
    private EditTextValidator emailValidator;

    ArrayList<Email> emails = null;
    
    ArrayAdapter<Email> adapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatch_send_work_order);
		db = DataService.getReadableDatabase();
		
        Intent intent = getIntent();
        // Missing extras default to 0, so the queries below still run, with an id of "0".
        customerId = intent.getLongExtra(EXTRA_CUSTOMER_ID, 0);
        jobSiteId = intent.getLongExtra(EXTRA_JOB_SITE_ID, 0);
        workOrderId = intent.getLongExtra(EXTRA_WO_ID, 0);
        scheduleId = intent.getLongExtra(EXTRA_SCHED_ID, 0);
        
		emailValidator = new EditTextValidator();
		emailValidator.setViewToValidate(customEmailText, BaseValidator.ValidationMode.Manual);
		emailValidator.addConditionChecker(
			RegexpChecker.createEmailRegexpChecker(getString(R.string.error_invalid_email_address)));
		
		// The list is built only when no adapter is attached yet.
		if (getListAdapter() == null) {
			emails = new ArrayList<Email>();
	
		    String customerEmails[] = parseMultipleEmails(getCustomerEmails());
		    if (customerEmails != null) {
		    	Log.d("FO", "Customer emails count: "+customerEmails.length);
		    	for (int i=0; i<customerEmails.length; ++i) {
		    		Email email = new Email(customerEmails[i]);		    		
		    		if (!emails.contains(email))
		    			emails.add(email);
		    	}
		    }
		
		    String jobSiteEmails[] = parseMultipleEmails(getJobSiteEmails()); 
		    if (jobSiteEmails != null) {
		    	Log.d("FO", "Job site emails count: "+jobSiteEmails.length);
		    	for (int i=0; i<jobSiteEmails.length; ++i) { 
		    		Email email = new Email(jobSiteEmails[i]);		    		
		    		if (!emails.contains(email))
		    			emails.add(email);		    		
		    	} 
		    }
			    
            String contactsEmails[] = parseMultipleEmails(getContactsEmails());
			if (contactsEmails != null) {
				Log.d("FO", "Contacts emails count: "+contactsEmails.length);
				for (int i=0; i<contactsEmails.length; ++i) {
					Email email = new Email(contactsEmails[i]);					
					if (!emails.contains(email))
						emails.add(email);	
				}
			}
			
			adapter = new EmailListAdapter(this, R.layout.dispatch_send_work_order_element, R.id.email, emails);
			setListAdapter(adapter);
		}
	}	
	
    private String[] parseMultipleEmails(String text) {
    	if ((text == null) || (text.equals("")))
    		return null;

    	text = text.replaceAll("\\s", "");
    	text = text.replaceAll(";+", ";");
    	// After the collapse above there is at most one separator at each end, so removing one
    	// from each side is enough.
    	text = text.replaceAll("(^;|;$)", "");

    	if (text.equals(""))
    		return null;

    	String[] emails = text.split(";");
    	return emails;
    }
    
    /**
     * Returns the first row's Email for the customer id, or null when there is no row. The finally
     * block closes the cursor on the early-return path too.
     */
    private String getCustomerEmails() {
        Cursor cursor = null;
		try {
			String[] columns = { "Email" };
			String where = "_id = ? AND Email IS NOT NULL";
			String[] whereArgs = { String.valueOf(customerId) };
	        cursor = db.query(CUSTOMER_TABLE, columns, where, whereArgs, null, null, null);

	        if (cursor.moveToFirst()) 
	            return cursor.getString(cursor.getColumnIndex("Email"));
		} finally {
			if ((cursor != null) && !cursor.isClosed()) 
				cursor.close();
		}
		
        return null;
    }
  
    /**
     * Same lookup as `getCustomerEmails`, against the job site table keyed by `jobSiteId`.
     */
    private String getJobSiteEmails() {
        Cursor cursor = null;
		try {
			String[] columns = { "Email" };
	        String where = "_id = ? AND Email IS NOT NULL";
			String[] whereArgs = { String.valueOf(jobSiteId) };
	        cursor = db.query(JOB_SITE_TABLE, columns, where, whereArgs, null, null, null);

	        if (cursor.moveToFirst())
	            return cursor.getString(cursor.getColumnIndex("Email"));
		} finally {
			if ((cursor != null) && !cursor.isClosed()) 
				cursor.close();
		}
		
        return null;
    }
    
    private String getContactsEmails() {
    	String emails = "";
    	
    	Cursor cursor = null;
        try {
			String[] whereArgs = { String.valueOf(customerId), String.valueOf(jobSiteId) };
	        cursor = db.rawQuery(CONTACTS_EMAILS_QUERY, whereArgs);

	        while (cursor.moveToNext())      
	        	emails += ";"+Util.getCleanedStringFromCursor(cursor, "Email");       
		} finally {
			if ((cursor != null) && !cursor.isClosed()) 
				cursor.close();
		}
        
        return emails.trim();
    }
    
    /**
     * Joins only the checked entries as ";a;b", with a leading separator. It yields "" when none
     * are selected, which `sendClick` checks for.
     */
    private String getEmails() {
    	String res = "";
    	for (Email email: emails) {
    		if (email.isSelected())
    			res = res+";"+email;
    	}
    	
    	return res;
    }
    
    /**
     * Stops with a toast if nothing is selected or there is no connection, before any task is
     * started.
     */
    public void sendClick(View v) {
    	String emails = getEmails();
    	
    	if (emails.equals("")) {
    		Toast.makeText(this, R.string.no_emails_selected, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (!Util.checkInternetConnection(this)) {
    		Toast.makeText(this, R.string.warning_online_only, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	SendEmailsTask sendEmailTask = new SendEmailsTask(emails);
    	sendEmailTask.execute();
    }
    
    public void cancelClick(View v) {
    	finish();
    }
    
    /**
     * Compares the typed text to each entry with case-sensitive `equals`, unlike `Email.equals`.
     * It shows a toast on the first hit.
     */
    private boolean checkDuplicatedEmails() {
    	boolean found = false;
    	
    	for (Email email: emails) {
    		if (customEmailText.getText().toString().equals(email.getEmail())) {
    			found = true;
				Toast.makeText(this, R.string.error_dublicated_email_address, 
						Toast.LENGTH_SHORT).show();
    			break;
    		}
    	}

    	return found;
    } 
    
    /**
     * The regexp check must pass, meaning `checkConditions` returns null, before the duplicate
     * check. An accepted address is inserted at the top as a custom, selected entry, so it shows a
     * delete button. The field is cleared only when the address is added.
     */
    public void addCustomEmailClick(View v) {
    	emailValidator.performCheck();
		if (emailValidator.checkConditions() == null) {
			if (!checkDuplicatedEmails()) {
				emails.add(0, new Email(customEmailText.getText().toString(), true));
				customEmailText.setText("");				
				adapter.notifyDataSetChanged();
			}
		}
    }

    /**
     * Shows a progress dialog before `call` runs in the background and dismisses it in
     * `onFinally`, whatever the outcome.
     */
    private class SendEmailsTask extends RoboAsyncTask<Boolean> {
    	private ProgressDialog dialog;
    	private String emails;
    	
    	public SendEmailsTask(String emails) {
    		this.emails = emails;
    	}

        @Override
		protected void onPreExecute() throws Exception {
			dialog = ProgressDialog.show(SendWorkOrderActivity.this, "", 
					getString(R.string.dialog_sending));
		}

		public Boolean call() throws Exception {
	    	Boolean res = DataService.SendSignedWorkOrder(workOrderId, scheduleId, emails);

	    	return res;
	 	}

	    @Override 
	    protected void onFinally() throws RuntimeException { 
	        dialog.dismiss();
	        super.onFinally(); 
	    } 
	    
	    @Override
	    protected void onSuccess(Boolean res) throws Exception {
	    	// A null result shows no toast, but the activity still finishes. Only an exception
	    	// keeps the screen open, so the user can retry.
	    	if (res != null) {
		    	if (res)
		    		Toast.makeText(SendWorkOrderActivity.this, R.string.emails_sent_successfully,
		    				Toast.LENGTH_SHORT).show();
		    	else
		    		Toast.makeText(SendWorkOrderActivity.this, R.string.error_sending_emails_short, 
		    				Toast.LENGTH_LONG).show();
	    	}

	    	finish();
	        super.onSuccess(res);
	    }
	    
	    @Override
	    protected void onException(Exception ex) throws RuntimeException {
	    	// A `ServerException` message is inserted into the formatted error string. Any other
	    	// exception gets a generic message.
	    	if (ex instanceof ServerException) {
				String msg = getString(R.string.error_sending_emails_msg, ex.getMessage());
	    		Toast.makeText(SendWorkOrderActivity.this, msg, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(SendWorkOrderActivity.this, R.string.error_sending_emails, 
						Toast.LENGTH_LONG).show();
	    	
	        super.onException(ex);	    
	    }
    }
    
	/**
	 * One list entry. `selected` starts true, so every address gathered from the database is
	 * pre-checked. `custom` marks addresses the user typed. Equality ignores case and is used for
	 * de-duplication.
	 */
	private class Email {
		private String email;
		private boolean custom = false;
		private boolean selected = true;
		
		public Email(String email) {
			this.email = email;
		}
		
		public Email(String email, boolean custom) {
			this.email = email;
			this.custom = custom;
		}
		
		public String getEmail() {
			return email;
		}
		
		public boolean isCustom() {
			return custom;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected; 
		}
		
		public String toString() {
			return email;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Email) 
				return (((Email) o).getEmail().equalsIgnoreCase(email)); 

			return false;
		}
	}
    

	/**
	 * Row adapter over the same list object the activity holds, so edits here change what gets
	 * sent.
	 */
	private class EmailListAdapter extends ArrayAdapter<Email> {
		private final LayoutInflater mInflater;
		private final int mResourceId;
		
		private List<Email> emails;

		public EmailListAdapter(Context context,  
			int resource,  
			int textViewResourceId,  
			List<Email> objects) {

			super(context, resource, textViewResourceId, objects);
			mResourceId = resource;
			mInflater = getLayoutInflater();
			this.emails = objects;
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			// A fresh row is inflated on every call. Because of that, `setChecked` below runs
			// before any listener is attached and does not write back.
			View view = mInflater.inflate(mResourceId, parent, false);

			CheckBox emailBox = ((CheckBox)view.findViewById(R.id.email));
			Email email = emails.get(position);
			emailBox.setText(email.getEmail());
			emailBox.setChecked(email.isSelected());
			// The position is kept in the tag so the listeners can find the entry they belong to.
			emailBox.setTag(position); 
			emailBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.getTag() != null) { 
						int position = (Integer)buttonView.getTag();
						if (position >= 0) 
							emails.get(position).setSelected(isChecked);
					}
				}
			});

			ImageButton deleteButton = (ImageButton)view.findViewById(R.id.deleteCustomEmail);
			if (email.isCustom()) {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setTag(position);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (v.getTag() != null) { 
							int position = (Integer)v.getTag(); 
							if (position >= 0) {
								// Removes by the position captured when the row was bound, then
								// refreshes so the remaining rows rebind with new positions.
								emails.remove(position);
								notifyDataSetChanged();
							}
						}						
					}
				});
			} else { 
				// Only user-added addresses can be deleted; rows from database sources hide the
				// button.
				deleteButton.setVisibility(View.GONE);
			}
			 
			return view;
		}
	}
}
