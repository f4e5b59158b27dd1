/*
 * Shows one customer record from the local database as an expandable list with up to three groups:
 * contact details, active job sites and accounts-receivable aging. onCreate reads the customer row
 * and builds listGroups and listGroupChildren in parallel, so index i of one names the group whose
 * rows sit at index i of the other. CustomerExpandableListAdapter then renders each group with its
 * own row layout. Tapping a contact row opens its URL, tapping a job site opens
 * JobSiteDirectoryDetailActivity, and clicks on group headers 1 and 2 are gated by ACL rights. If
 * the customer row is missing, the activity shows an error and finishes.
 */
package com.jalriza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.customfields.CustomField;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.DataService;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CustomerDirectoryDetailActivity extends BaseExpandableListActivity {
	/**
	 * Assigned only after the customer row is found; it stays null when the activity finishes
	 * early.
	 */
	protected ExpandableListView expListView;
	// to hold the groups
	protected List<String> listGroups;
	// to hold the children for the list
	protected List<ArrayList<DirectoryDetail> > listGroupChildren;
	// expandable list adapter
	protected CustomerExpandableListAdapter mAdapter;
	// layout inflater instance for generating views
	private android.view.LayoutInflater mInflater;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.directory_detail_el);
    		
        // Fetched before any query because the adapter's child and group views are all inflated
        // through it.
        mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// Get the Id of the Object to View
		int _id = (int) this.getIntent().getExtras().getLong("id");
		
		// The "id" extra above is read as a long and narrowed to int, and the intent must carry
		// extras or getExtras() yields null. A failed insert passes -1, which matches no row and
		// leads to the else branch at the end.
		SQLiteDatabase db = DataService.getReadableDatabase();
		
		// populate the Customer Detail
		Cursor cursor = db.query("ARCustomer",null,"_id = ?",new String[] {_id + ""},null,null,null);
		// With no matching row the else branch shows an error and finishes, so every step inside
		// this branch may assume the customer exists.
		if (cursor.moveToFirst()){
			
            // Debug aid: logs every column name and value of the row under the tag "FO".
            String[] columnNames = cursor.getColumnNames();
            for (String columnName : columnNames){
            	Log.d("FO",columnName+": "+cursor.getString(cursor.getColumnIndex(columnName)));
            }
            
            ArrayList<DirectoryDetail> children;
            DirectoryDetail action;
            String value;
 
            children = new ArrayList<DirectoryDetail>();
            
            // Populate the list of groups
            listGroupChildren = new ArrayList<ArrayList<DirectoryDetail> >();
            listGroups = new ArrayList<String>();
            // First contact row: the shown text is the name plus the multi-line bill address. The
            // Directions URL is built separately from Addr2, Addr3, city, state, postal code and
            // company name, leaving out FirstName, LastName and Addr1.
            action = new DirectoryDetail();
            action.label = "";
            action.value = Util.getCleanedStringFromCursor(cursor,"FirstName") + Util.getCleanedStringFromCursor(cursor,"LastName"," ") + "\n";
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_Addr1","","\n");
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_Addr2","","\n");
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_Addr3","","\n");
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_City","",",");
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_State"," ","");
            action.value += Util.getCleanedStringFromCursor(cursor,"BillAddress_PostalCode"," ","");
            action.action = "Directions";
            value = Util.getCleanedStringFromCursor(cursor,"BillAddress_Addr2","",",");
            // Addr3 joins the map query only when its column is not NULL.
            value += cursor.isNull(cursor.getColumnIndex("BillAddress_Addr3"))? "" : Util.getCleanedStringFromCursor(cursor,"BillAddress_Addr3","",",");
            value += Util.getCleanedStringFromCursor(cursor,"BillAddress_City","",",");
            value += Util.getCleanedStringFromCursor(cursor,"BillAddress_State"," ","");
            value += Util.getCleanedStringFromCursor(cursor,"BillAddress_PostalCode"," ","");
            value += "(" + Util.getCleanedStringFromCursor(cursor,"CompanyName") + ")";
            // geo:0,0?q= asks a maps app to search for the encoded text rather than open fixed
            // coordinates.
            action.actionURL = "geo:0,0?q="+URLEncoder.encode(value);
            children.add(action);
            
            action = new DirectoryDetail();
            action.label = "MAIN PHONE";
            action.value = Util.getCleanedStringFromCursor(cursor,"Phone");
            action.action = "Call Main";
            // The tel: URL uses the phone text exactly as stored, with no reformatting.
            action.actionURL = "tel:"+action.value;
            // The address row is always added. Phone, email and website rows appear only when
            // their value is non-empty, so group 0 has between 1 and 11 children.
            if (action.value.length()>0)
            	children.add(action);

            action = new DirectoryDetail();
            action.label = "MOBILE PHONE";
            action.value = Util.getCleanedStringFromCursor(cursor,"Mobile");
            action.action = "Call Mobile";
            action.actionURL = "tel:"+action.value;
            if (action.value.length()>0)
            	children.add(action);
                
            action = new DirectoryDetail();
            action.label = "ALT PHONE";
            action.value = Util.getCleanedStringFromCursor(cursor,"AltPhone");
            action.action = "Call Alt";
            action.actionURL = "tel:"+action.value;
            if (action.value.length()>0)
            	children.add(action);
                
            action = new DirectoryDetail();
            action.label = "EMAIL";
            action.value = Util.getCleanedStringFromCursor(cursor,"Email");
            action.action = "Send Email";
            // A mailto: URL lets ACTION_VIEW open a mail app addressed to this value.
            action.actionURL = "mailto:" + action.value;
            if (action.value.length()>0)
                children.add(action);
                
    		action = new DirectoryDetail();
            action.label = "WEBSITE";
            action.value = Util.getCleanedStringFromCursor(cursor,"WebSite");
            action.action = "Go to Site";
            value = action.value;
            if (!value.startsWith("http://") && !value.startsWith("https://"))
               value = "http://" + value;
            action.actionURL = value;
            if (action.value.length()>0)
                children.add(action);
            
            // Loop through the Custom Fields to see if there are any that need to be added
    		for (int i=1;i<=5;i++){
    			// Custom fields CF1 to CF5 are checked in order. A column missing from the table
    			// gives index -1 and is skipped. A present column is shown only when its
    			// tblCustomerCF definition exists and is visible.
    			int cfColIndex = cursor.getColumnIndex("CF"+i);
    			if (cfColIndex >= 0) { // then load this value ONLY if the CustomField for this CF# is visible
    				CustomField cField = CustomField.getFieldByName("tblCustomerCF"+i);
    				if (cField != null && cField.isVisible()) {
	    				action = new DirectoryDetail();
	    				action.label = cField.getCaption();
	    				action.type = cField.getType();
	    				// Currency fields are parsed as a double and shown with exactly two
	    				// decimals; for example, "1234.5" becomes "$ 1,234.50" under a default
	    				// locale that groups with commas. A NULL or non-numeric value makes
	    				// parsing throw, and the catch falls back to the cleaned raw text.
	    				if ("currency".equalsIgnoreCase(action.type)) {
	    					try {
	    						NumberFormat nf = new DecimalFormat();
	    						nf.setMinimumFractionDigits(2);
	    						nf.setMaximumFractionDigits(2);
	    				        double amt = Double.parseDouble(cursor.getString(cfColIndex));
								action.value = "$ " + nf.format(amt);
	    					} catch (Exception e) {
	    						action.value = Util.getCleanedStringFromCursor(cursor,"CF"+i);
	    					}
	    				} else {
	    					action.value = Util.getCleanedStringFromCursor(cursor,"CF"+i);
	    				}
	    				// Empty custom values are left out, just like empty phone or email rows.
	    				if (action.value.length()>0)
	    					children.add(action);
    				}
    			}
    		}
                
            // Group 0 takes its header from CustName. It must be added first, because getChildView
            // and the group click listener treat position 0 as the contact group.
            listGroups.add(Util.getCleanedStringFromCursor(cursor,"CustName"));
            listGroupChildren.add(children);
            
            // The customer cursor is closed here because the variable is reused for the job-site
            // query.
            cursor.close();
            
            // Now do the Job Sites
            children = new ArrayList<DirectoryDetail>();

            // Job sites reach the customer through ARCustSiteLink. Only sites whose IsActive
            // equals 1 are returned, sorted by SiteName.
            String sql = "SELECT s._id, s.SiteName, s.Address1, s.Address2, s.Address3, s.City, s.State, s.PostalCode " + 
            			" FROM ARCustSite s JOIN ARCustSiteLink l ON l.CustSiteID = s._id " +
            			" WHERE l.CustID = ? AND s.IsActive = ? " +
            			" ORDER BY s.SiteName "
            			;
            cursor = db.rawQuery(sql,new String[] {_id+"","1"});
    		// With no active sites, children stays empty but the group is still added, so job
    		// sites always sit at position 1.
    		if (cursor.moveToFirst()){
    			do {
	                action = new DirectoryDetail();
	                action.label = Util.getCleanedStringFromCursor(cursor,"SiteName");
    				// Job-site rows carry only a label and the site _id. The id later becomes the
    				// view tag that jobsiteClickListener turns into the detail intent.
    				action.id = cursor.getInt(cursor.getColumnIndex("_id"));
	                action.action = "Go to Site";
	                children.add(action);
    			} while (cursor.moveToNext());
    		}
                
            listGroups.add("Customer Job Sites");
            listGroupChildren.add(children);
            
            cursor.close();
            
            // Now show the AR Aging
            Hashtable<String, Double> retAging = DataService.getARAgingForCustomer(_id);
            
            // Each aging bucket is looked up by key ("91", "90", "60", "30", "Cur", "Total") and
            // defaults to 0.00 when the key is absent. This always builds six rows in this fixed
            // order, oldest bucket first.
            children = new ArrayList<DirectoryDetail>();
        	DirectoryDetail agingRow = new DirectoryDetail();
        	agingRow.label = "Over 90 days";
        	agingRow.amount = retAging.get("91") != null? retAging.get("91") : 0.00;
        	children.add(agingRow);

        	agingRow = new DirectoryDetail();
        	agingRow.label = "61 - 90 days";
        	agingRow.amount = retAging.get("90") != null? retAging.get("90") : 0.00;
        	children.add(agingRow);
        	
        	agingRow = new DirectoryDetail();
        	agingRow.label = "31 - 60 days";
        	agingRow.amount = retAging.get("60") != null? retAging.get("60") : 0.00;
        	children.add(agingRow);
        	
        	agingRow = new DirectoryDetail();
        	agingRow.label = "1 - 30 days";
        	agingRow.amount = retAging.get("30") != null? retAging.get("30") : 0.00;
        	children.add(agingRow);
        	
        	agingRow = new DirectoryDetail();
        	agingRow.label = "Current Total";
        	agingRow.amount = retAging.get("Cur") != null? retAging.get("Cur") : 0.00;
        	children.add(agingRow);
        	
        	agingRow = new DirectoryDetail();
        	agingRow.label = "Grand Total";	
        	agingRow.amount = retAging.get("Total") != null? retAging.get("Total") : 0.00;
        	children.add(agingRow);
        	
            // The aging group is added only when the connection check passes. Without it the list
            // has two groups, position 2 never exists, and the CustAR check below is never
            // reached.
            if (Util.checkInternetConnection(this)){
	            listGroups.add("Accounts Receivable");
	            listGroupChildren.add(children);
            }
                
            // Create the expandable list
            mAdapter = new CustomerExpandableListAdapter();
            // The adapter reads listGroups and listGroupChildren directly, so both must be
            // complete before it is set.
            setListAdapter(mAdapter);
            expListView = getExpandableListView();
            // Set up our adapter in single choice mode
            expListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            expListView.setFocusable(false);
            
            // Set up the click listener for the parent list items so we can check the permission if the action needs triggering.
            expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
				// Returning true consumes the click so the group does not expand; returning false
				// lets the list expand or collapse it normally. Group 0 is never gated.
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// If we are wanting Job Sites then check against the CustSite ACL rights.
					if (groupPosition == 1){
						if (!ACL.canOpenRight("CustSite")){
							Toast.makeText(CustomerDirectoryDetailActivity.this, "You do not have access to view Customer Job Sites.", Toast.LENGTH_SHORT).show();
							return true;
						}
					// If we are wanting AR Aging then check that we have rights to CustAR
					} else if (groupPosition == 2){
						// Check if we have access to open the AR Aging
						if (!ACL.canOpenRight("CustAR")){
							Toast.makeText(CustomerDirectoryDetailActivity.this, "You do not have access to view Accounts Receivable.", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					return false;
				}
			});
            
            // Change the expanded indicator
            Drawable groupIndicator = getResources().getDrawable(R.drawable.expandable_icon);
            expListView.setGroupIndicator(groupIndicator);
            
			// Expand the General Section
			getExpandableListView().expandGroup(0);
            
            this.registerForContextMenu(getExpandableListView());
            
		} else {
			// Reached when no ARCustomer row has this _id; finish() closes the screen right after
			// the toast.
			Toast.makeText(this,R.string.error_cannot_open_customer,Toast.LENGTH_SHORT).show();
			this.finish();
		}
    }
	
	//********************************************
	// Expandable list adapter
	//********************************************
	
	protected class CustomerExpandableListAdapter extends BaseExpandableListAdapter {
	
		/**
		 * One listener shared by all contact rows. The view's tag holds the URL set in
		 * getChildView, and it is opened with ACTION_VIEW. An empty tag string does nothing, and a
		 * missing handler for the scheme shows a toast instead of an uncaught exception.
		 */
		View.OnClickListener actionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.d("FO","In the onClick of the action Listener ... ");
				if (v.getTag() != null) {
					// A tag has been assigned so we should trigger the associated intent
					String url = (String) v.getTag();
					if (url.length() != 0){
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW,uri);
						
						try {
							CustomerDirectoryDetailActivity.this.startActivity(it);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(CustomerDirectoryDetailActivity.this,R.string.No_application_assigned,Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};

		/**
		 * The tag is the Long set on job-site rows. An id of 0 is ignored; otherwise the site id
		 * is passed as the "id" extra.
		 */
		View.OnClickListener jobsiteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.d("FO","In the onClick of the JobSite Listener ... ");
				if (v.getTag() != null) {
					// A tag has been assigned so we should trigger to view this job site
					long id = (Long) v.getTag();
					if (id != 0){
						Intent i = new Intent(getApplicationContext(),JobSiteDirectoryDetailActivity.class);
				    	i.putExtra("id", id);
				    	CustomerDirectoryDetailActivity.this.startActivityForResult(i,0);
					}
				}
			}
		};
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return listGroupChildren.get(groupPosition).get(childPosition);
		}

		/**
		 * Child ids are positions within their group, so they repeat across groups. The lists are
		 * built once in onCreate and not changed afterwards, so positions stay fixed for
		 * hasStableIds.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return listGroupChildren.get(groupPosition).size();
		}

		/**
		 * Layout and binding are chosen by group position: 0 for contact actions, 1 for job sites,
		 * 2 for aging amounts. A new view is inflated on every call, so a recycled view from
		 * another group's layout is never bound here.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			DirectoryDetail child = (DirectoryDetail) getChild(groupPosition,childPosition);
	    	
			switch(groupPosition){
    			case 0:
	    	    	convertView = mInflater.inflate(R.layout.directory_action_row,null);
	    	        TextView tvLabel = (TextView)convertView.findViewById(R.id.tvLabel);
	    	        tvLabel.setText(child.label);
	    	        TextView tvValue = (TextView)convertView.findViewById(R.id.tvValue);
	    	        tvValue.setText(child.value);
	    	        // A row without an action hides the right-hand action box and gets no click
	    	        // listener.
	    	        if (child.action == null)
	    	        	((RelativeLayout)convertView.findViewById(R.id.boxRight)).setVisibility(View.GONE);
	    	        else {
		    	        TextView tvActionLabel = (TextView)convertView.findViewById(R.id.tvActionLabel);
		    	        tvActionLabel.setText(child.action);
		    	        // The action URL reaches actionClickListener only through this tag.
		    	        convertView.setTag(child.actionURL);
		    	        convertView.setClickable(true);
		    	        convertView.setOnClickListener(actionClickListener);
	    	        }
	    	        break;
    			case 1:
    	    		convertView = mInflater.inflate(R.layout.directory_detail_row2,null);
    				// The id is boxed as a Long because jobsiteClickListener casts the tag back to
    				// Long.
    				convertView.setTag(Long.valueOf(child.id));
    	    	    TextView jslabel = (TextView)convertView.findViewById(R.id.tvLabel);
    	    	    jslabel.setText(child.label);
	    	        convertView.setClickable(true);
	    	        convertView.setOnClickListener(jobsiteClickListener);
    	    		break;
	    		case 2:
			    	convertView = mInflater.inflate(R.layout.directory_detail_row,null);

			    	TextView arLabel = (TextView)convertView.findViewById(R.id.tvLabel);
			    	TextView arValue = (TextView)convertView.findViewById(R.id.tvValue);
			    	arLabel.setText(child.label);
			    	// Amounts use the device's default currency format; for example, 1500.0 shows
			    	// as "$1,500.00" in a US locale.
			    	arValue.setText(NumberFormat.getCurrencyInstance().format(child.amount));
			    	
			    	// Now check if this is Grand Total so we can bold the label and value
			    	if (child.label.equals("Grand Total")){
			    		// A StyleSpan covering the whole text bolds both the label and the
			    		// formatted amount.
			    		SpannableString content = new SpannableString(arLabel.getText());
			    		content.setSpan(new StyleSpan(Typeface.BOLD),0,content.length(),0);
			    		arLabel.setText(content);
			    		content = new SpannableString(arValue.getText());
			    		content.setSpan(new StyleSpan(Typeface.BOLD),0,content.length(),0);
			    		arValue.setText(content);
			    	}
	    	        break;
    	        
	    	}
	    	
	        return convertView;
		}

		@Override
		public String getGroup(int groupPosition) {
			return listGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return listGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group headers all share one layout, so a recycled convertView can be reused here.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dispatch_detail_group_row,parent, false);
			}
			
		    TextView tvGroupName = (TextView)convertView.findViewById(R.id.tvGroupName);
		    tvGroupName.setText(getGroup(groupPosition));
		    tvGroupName.setTypeface(Typeface.DEFAULT_BOLD);
		    
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}


}
