/*
 * Shows one job site from the local SQLite database as an expandable list with up to three groups:
 * site details (address, phones, visible custom fields), active customers linked to the site, and
 * receivable aging totals. onCreate reads the site row named by the "id" extra and fills the
 * parallel lists listGroups and listGroupChildren. It then hands them to the inner adapter, which
 * picks a row layout by group position. The adapter and the group click listener both assume
 * position 0 is the site, 1 the customers and 2 the aging totals. Tapping a site row opens its URL
 * through an ACTION_VIEW intent; tapping a customer row opens CustomerDirectoryDetailActivity for
 * that customer.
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

public class JobSiteDirectoryDetailActivity extends BaseExpandableListActivity {

	/**
	 * Group titles, index-aligned with listGroupChildren; both are created only when the site row
	 * is found.
	 */
	protected List<String> listGroups;

	/**
	 * One child list per group, in the same order as listGroups.
	 */
	protected List<ArrayList<DirectoryDetail>> listGroupChildren;

	protected CustomerExpandableListAdapter mAdapter;

	protected ExpandableListView expListView;

	/**
	 * Shared with the adapter; it is set in onCreate before the adapter is built.
	 */
	private LayoutInflater mInflater;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.directory_detail_el);
		
		SQLiteDatabase db = DataService.getReadableDatabase();
		mInflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		Cursor cursor = null;
		
		// The extra is read as a long and narrowed to int; the same _id is used again for the
		// customer link query and the aging lookup.
		int _id = (int)getIntent().getExtras().getLong("id");
		cursor = db.query("ARCustSite", null, "_id = ?", new String[]{String.valueOf(_id)}, null, null, null);
		if (cursor.moveToFirst()) {
			// Logs every column of the site row.
			for(String col : cursor.getColumnNames()) {
				Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
			}
			// Read before the cursor is closed at the end of group 0; afterwards it is only
			// logged.
			int custID = cursor.getInt(cursor.getColumnIndex("CustID"));
			ArrayList<DirectoryDetail> children;
			
			// Group 0: Address, Main Phone, Alt Phone, custom fields
			children = new ArrayList<DirectoryDetail>();
			listGroupChildren = new ArrayList<ArrayList<DirectoryDetail>>();
			listGroups = new ArrayList<String>();
			
			DirectoryDetail action;

			// Address row: empty label; the value stacks Address1–3, City, State and PostalCode,
			// passing "\n", "," or a leading space as the extra arguments so the pieces come out
			// separated.
			action = new DirectoryDetail();
			action.label = "";
			action.value = Util.getCleanedStringFromCursor(cursor, "Address1", "", "\n");
			action.value += Util.getCleanedStringFromCursor(cursor, "Address2", "", "\n");
			action.value += Util.getCleanedStringFromCursor(cursor, "Address3", "", "\n");
			action.value += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
			action.value += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
			action.value += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
			action.action = "Directions";
			// The map query starts at Address2 and leaves out Address1; the site name goes in
			// parentheses at the end, and geo:0,0?q= lets a map app search by that text.
			String q = Util.getCleanedStringFromCursor(cursor, "Address2", "",	",");
			// Address3 is checked for SQL NULL before it is appended.
			q += cursor.isNull(cursor.getColumnIndex("Address3")) ? "" : Util.getCleanedStringFromCursor(cursor, "Address3", "",	",");
			q += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
			q += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
			q += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
			q += "(" + Util.getCleanedStringFromCursor(cursor, "SiteName") + ")";
			action.actionURL = "geo:0,0?q=" + URLEncoder.encode(q);
			children.add(action);

			action = new DirectoryDetail();
			action.label = "MAIN PHONE";
			action.value = Util.getCleanedStringFromCursor(cursor, "Phone");
			action.action = "Call Main";
			action.actionURL = "tel:" + action.value;
			// Phone rows are kept only when the cleaned number is non-empty, so no bare "tel:" URL
			// reaches the list.
			if(action.value.length() > 0)
				children.add(action);
			
			action = new DirectoryDetail();
			action.label = "ALT PHONE";
			action.value = Util.getCleanedStringFromCursor(cursor, "AltPhone");
			action.action = "Call Alt";
			action.actionURL = "tel:" + action.value;
			if(action.value.length() > 0)
				children.add(action);
			
			int cfColIndex;
	    	// Checks CF1 to CF5. A slot is skipped when the column is missing from the cursor
	    	// (index -1), when it has no field definition, or when the field is not visible.
	    	for (int i=1;i<=5;i++) {
	    		cfColIndex = cursor.getColumnIndex("CF" + i);
	    		if (cfColIndex < 0) continue;
	    	  CustomField cField = CustomField.getFieldByName("tblCustomerSiteCF" + i);
	      	  if (cField != null && cField.isVisible()) {
	      	    action = new DirectoryDetail();
	        	action.label = cField.getCaption();
	        	action.type = cField.getType();
	        	// Currency values are parsed and formatted with exactly two decimals. For example,
	        	// "1234.5" becomes "$ 1,234.50" in a locale that groups with commas. A null or
	        	// non-numeric value throws, and the raw cleaned string is shown instead.
	        	if ("currency".equalsIgnoreCase(action.type)) {
	            	try {
	        			NumberFormat nf = new DecimalFormat();
	        			nf.setMinimumFractionDigits(2);
	        			nf.setMaximumFractionDigits(2);
	        			double amt = Double.parseDouble(cursor.getString(cfColIndex));
	            		action.value = "$ " + nf.format(amt);
	            	} catch (Exception e) {
	            		action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
	            	}
	        	} else {
	        		action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
	        	}
	        	// Empty values are dropped, so hidden-by-emptiness fields leave no blank rows.
	        	if (action.value.length() > 0) children.add(action);
	      	  }
	    	}
			
	    	// Group 0's title is the site name.
	    	listGroups.add(Util.getCleanedStringFromCursor(cursor, "SiteName"));
			listGroupChildren.add(children);
			
			// Closed here because the same variable is reused for the customer query.
			cursor.close();
			
			// Group 1: Job Site customer
			ArrayList<DirectoryDetail> customerChildren = new ArrayList<DirectoryDetail>();
			
			Log.d( "FO", " In JobSiteDirectoryDetail with CustID = " + custID );
			
			// Active customers linked to this job site
			String sql;
			String[] selectionArgs;
			// Joins through ARCustSiteLink to find customers linked to this site, keeps only those
			// with IsActive "1", and sorts them by name.
			sql = "SELECT c._id, c.CustName  FROM ARCustomer c JOIN ARCustSiteLink l ON l.CustID = c._id " +
			" WHERE l.CustSiteID = ? AND c.IsActive = ? ORDER BY c.CustName ";
			selectionArgs = new String[]{ "" + _id, "1" };
			
			cursor = db.rawQuery( sql, selectionArgs );
			if (cursor.moveToFirst()) {
				do {
					Log.d( "FO", " In ARCustomer loop: CustName = " + cursor.getString( cursor.getColumnIndex( "CustName" ) ));
					
					action = new DirectoryDetail();
					action.label = Util.getCleanedStringFromCursor(cursor, "CustName");
					// The customer _id is kept so the adapter can tag the row with it for
					// customerClickListener.
					action.id = cursor.getInt(cursor.getColumnIndex("_id"));
					action.action = "Go to Site";
					customerChildren.add(action);
					
				} while (cursor.moveToNext());
			}
			
			// Group 1 is added even when no customer matched. This keeps the aging group at
			// position 2, where the adapter and the click listener expect it.
			listGroups.add("Job Site Customer");
			listGroupChildren.add(customerChildren);
			
			cursor.close();
			
			// Group 2: Ageing
			Hashtable<String, Double> retAging = DataService.getARAgingForJobSite(_id);
			ArrayList<DirectoryDetail> agingChildren = new ArrayList<DirectoryDetail>();
			DirectoryDetail detailOver90 = new DirectoryDetail();
			detailOver90.label = "Over 90 days";
			detailOver90.amount = retAging.get("91") != null ? retAging.get("91") : 0;
			agingChildren.add(detailOver90);
			DirectoryDetail detail61To90 = new DirectoryDetail();
			detail61To90.label = "61 - 90 days";
			detail61To90.amount = retAging.get("90") != null ? retAging.get("90") : 0;
			agingChildren.add(detail61To90);
			DirectoryDetail detail31To60 = new DirectoryDetail();
			detail31To60.label = "31 - 60 days";
			detail31To60.amount = retAging.get("60") != null ? retAging.get("60") : 0;
			agingChildren.add(detail31To60);
			DirectoryDetail detail1To30 = new DirectoryDetail();
			detail1To30.label = "1 - 30 days";
			detail1To30.amount = retAging.get("30") != null ? retAging.get("30") : 0;
			agingChildren.add(detail1To30);
			DirectoryDetail detailCurrent = new DirectoryDetail();
			detailCurrent.label = "Current Total";
			detailCurrent.amount = retAging.get("Cur") != null ? retAging.get("Cur") : 0;
			agingChildren.add(detailCurrent);
			DirectoryDetail detailGrandTotal = new DirectoryDetail();
			detailGrandTotal.label = "Grand Total";
			detailGrandTotal.amount = retAging.get("Total") != null ? retAging.get("Total") : 0;
			agingChildren.add(detailGrandTotal);
			
			// The aging group is shown only when the connection check passes; otherwise only two
			// groups exist and the adapter's case 2 is never reached.
			if (Util.checkInternetConnection(JobSiteDirectoryDetailActivity.this)) {
				listGroups.add("Accounts Receivable");
				listGroupChildren.add(agingChildren);
			}

			mAdapter = new CustomerExpandableListAdapter();

			this.setListAdapter(mAdapter);

			expListView = getExpandableListView();
			expListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			expListView.setFocusable(false);
			// Returning true consumes the click, so a group the user lacks the "Cust" or "CustAR"
			// right for never expands. Returning false lets the list toggle the group as usual.
			expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					if ( groupPosition == 1 ) {
						if (!ACL.canOpenRight("Cust")) {
							Toast.makeText(JobSiteDirectoryDetailActivity.this,
									"You do not have access to view Job Site Customer.", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					else if ( groupPosition == 2 ) {
						if (!ACL.canOpenRight("CustAR")) {
							Toast.makeText(JobSiteDirectoryDetailActivity.this,
									"You do not have access to view Accounts Receivable.", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					return false;
				}
			});
			
			Drawable groupIndicator = getResources().getDrawable(R.drawable.expandable_icon);
			expListView.setGroupIndicator(groupIndicator);
			
			// Group 0 starts expanded; it has no access check, so it can open without a click.
			getExpandableListView().expandGroup(0);
			
			// we want to use a context menu
			registerForContextMenu(this.getExpandableListView());
		} else {
			// No site row for this id: the lists stay null and the activity closes.
			Toast.makeText(this, R.string.error_cannot_open_job_site, Toast.LENGTH_SHORT).show();
			finish();
		}
    }
	
	protected class CustomerExpandableListAdapter extends BaseExpandableListAdapter {
		
		/**
		 * The row's tag holds the actionURL set in getChildView. A null or empty tag is ignored,
		 * and a missing handler app produces a toast instead of a crash.
		 */
		View.OnClickListener actionClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("FO", "In the onClick of the action Listener ... ");
				if (v.getTag() == null)	{
					return;
				} 
				String url = (String) v.getTag();
				if (url.length() == 0) {
					return;
				}
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException anf) {
					Toast.makeText(JobSiteDirectoryDetailActivity.this, R.string.No_application_assigned,
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		/**
		 * The tag is the Long customer _id set for group 1 rows; id 0 is ignored.
		 */
		View.OnClickListener customerClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("FO", "In the onClick of the JobSite Listener ... ");
				if (v.getTag() == null)	{
					return;
				} 
				long id = (Long) v.getTag();
				if (id == 0) {
					return;
				}
				Intent i = new Intent(getApplicationContext(), CustomerDirectoryDetailActivity.class);
				
				i.putExtra("id", id);
				// Starts the customer screen with request code 0.
				JobSiteDirectoryDetailActivity.this.startActivityForResult(i, 0);
			}
		};

		public Object getChild(int groupPosition, int childPosition) {
			return listGroupChildren.get(groupPosition).get(childPosition);
		}

		/**
		 * The child position doubles as its id.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return listGroupChildren.get(groupPosition).size();
		}

		/**
		 * A fresh row is inflated on every call, ignoring convertView, because the three groups
		 * use different layouts. A recycled view from another group therefore never ends up in the
		 * wrong shape.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		    
			DirectoryDetail child = (DirectoryDetail) getChild(groupPosition, childPosition);
		    TextView tvLabel, tvValue, tvActionLabel;
			RelativeLayout layout;
			
		    switch (groupPosition) {
		    case 0: // site details with actions
		    	convertView = mInflater.inflate(R.layout.directory_action_row, null);
				tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
				tvLabel.setText(child.label);
				tvValue = (TextView) convertView.findViewById(R.id.tvValue);
				tvValue.setText(child.value);

				// Every group 0 row built in onCreate sets action, so this branch only hides the
				// action box for rows without one.
				if (child.action == null) {
					layout = (RelativeLayout)convertView.findViewById(R.id.boxRight);
					layout.setVisibility(View.GONE);
					break;
				}
				tvActionLabel = (TextView) convertView.findViewById(R.id.tvActionLabel);
				tvActionLabel.setText(child.action);
				// The URL travels on the view tag to actionClickListener.
				convertView.setTag(child.actionURL );
				convertView.setClickable(true);
				convertView.setOnClickListener(actionClickListener);
				
		    	break;
		    case 1: // job site customers
				convertView = mInflater.inflate(R.layout.directory_detail_row2, null);
				convertView.setTag(Long.valueOf(child.id));
				
		    	tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
				tvLabel.setText(child.label);
				convertView.setClickable(true);
				convertView.setOnClickListener(customerClickListener);
				
		    	break;
		    case 2: // accounts receivable aging
		    	convertView = mInflater.inflate(R.layout.directory_detail_row, null);
		    	
		    	tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
		    	tvValue = (TextView) convertView.findViewById(R.id.tvValue);
				
		   		tvLabel.setText(child.label);
				// Uses the default locale's currency format, e.g. 1500.0 becomes "$1,500.00" in a
				// US locale.
				tvValue.setText(NumberFormat.getCurrencyInstance().format(child.amount));
				
				// The Grand Total row is found by its label text, so this string must match the
				// label set in onCreate.
				if (child.label.equals("Grand Total")) {
					SpannableString content = new SpannableString(tvLabel.getText());
					content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
					tvLabel.setText(content);
					
					content = new SpannableString(tvValue.getText());
					content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
					tvValue.setText(content);
				}
		    	break;
		    default:
		    }
		    return convertView;
		}

		public String getGroup(int groupPosition) {
			return listGroups.get(groupPosition);
		}

		public int getGroupCount() {
			return listGroups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// load group template
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.dispatch_detail_group_row, parent, false);
			
			TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
			tvGroupName.setText(getGroup(groupPosition));
			tvGroupName.setTypeface(Typeface.DEFAULT_BOLD);
			
			return convertView;
		}

		/**
		 * Children must be selectable for their click listeners to receive taps.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
	}
}
