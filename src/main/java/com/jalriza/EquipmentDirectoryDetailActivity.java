/*
 * Shows a single equipment record, chosen by the "id" extra, as a column of label/value rows. One
 * joined query fetches the record with its manufacturer, customer, site and five custom-field
 * columns. The fixed fields and any visible, non-empty custom fields are collected as
 * DirectoryDetailAction items, then each item is inflated into listViewActions. The customer and
 * job-site rows open their own detail screens using ids saved in fields, which lets the cursor be
 * closed at the end of onCreate.
 */
package com.jalriza;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.customfields.CustomField;
import com.jalriza.serverdata.DataService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class EquipmentDirectoryDetailActivity extends BaseActivity {

	private LayoutInflater mInflater;
	
	/**
	 * Both fields are filled in onCreate before any click can happen, and the customer and
	 * job-site listeners read them later.
	 */
	private long jobSiteID;
	private long customerID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_detail);
        mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        Bundle bundle = getIntent().getExtras();
        // This is the ARCustEquip _id sent by EquipmentDirectoryActivity.
        long _id = bundle.getLong("id");
        
		SQLiteDatabase db = DataService.getReadableDatabase();

		String sql = "SELECT ce._id, ce.CustID, ce.CustSiteID,  PartID, ManufactureID, ModelNum, SerialNum, EquipTag, m.ManufactureName, cu.CustName, cus.SiteName, ce.CF1, ce.CF2, ce.CF3, ce.CF4, ce.CF5 FROM ARCustEquip ce "
				+ "LEFT JOIN INVManufacturer m ON m._id = ce.ManufactureID "
				+ "LEFT JOIN ARCustomer cu ON cu._id = ce.CustID "
				+ "LEFT JOIN ARCustSite cus ON cus._id = ce.CustSiteID "
				+ "WHERE ce._id = ? ORDER BY PartID ASC ";
		// The id is bound as a string argument to the single ? in the query.
		Cursor cursor = db.rawQuery(sql, new String[] { _id + "" });
    	// The column reads that follow assume the id matched a row.
    	cursor.moveToFirst();
    	
    	// These columns are read with getInt and widened into the long fields.
    	jobSiteID = cursor.getInt(cursor.getColumnIndex("CustSiteID"));
    	customerID = cursor.getInt(cursor.getColumnIndex("CustID"));
    	
    	// Writes every column's value to the debug log under the "FO" tag.
    	for (String col:cursor.getColumnNames()) {
    		Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
    	}
    	
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		LinearLayout listViewActions = (LinearLayout) findViewById(R.id.listViewActions);
		
		/** TITLE **/
		tvTitle.setText(Util.getCleanedStringFromCursor(cursor, "PartID"));
		
		/** ACTIONS **/
    	ArrayList<DirectoryDetailAction> actions = new ArrayList<DirectoryDetailAction>();
    	DirectoryDetailAction action;
    	
    	/** Equipment Name **/
    	action = new DirectoryDetailAction();
    	action.label = "Equipment Name";
    	action.value = Util.getCleanedStringFromCursor(cursor, "PartID");
    	actions.add(action);

    	/** Manufacturer Name **/
    	action = new DirectoryDetailAction();
    	action.label = "Manufacturer Name";
    	action.value = Util.getCleanedStringFromCursor(cursor, "ManufactureName");
    	actions.add(action);

    	/** Model Number **/
    	action = new DirectoryDetailAction();
    	action.label = "Model Number";
    	action.value = Util.getCleanedStringFromCursor(cursor, "ModelNum");
    	actions.add(action);

    	/** Serial Number **/
    	action = new DirectoryDetailAction();
    	action.label = "Serial Number";
    	action.value = Util.getCleanedStringFromCursor(cursor, "SerialNum");
    	actions.add(action);

    	/** Equipment Tag **/
    	action = new DirectoryDetailAction();
    	action.label = "Tag";
    	action.value = Util.getCleanedStringFromCursor(cursor, "EquipTag");
    	actions.add(action);
    	
    	/** Customer Name **/
    	action = new DirectoryDetailAction();
    	action.label = "Customer Name";
    	action.value = Util.getCleanedStringFromCursor(cursor, "CustName");
    	// Giving a row a listener makes the loop below show its arrow and make it clickable.
    	action.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FO","In the onClickListener ... ");
                Intent i = new Intent(EquipmentDirectoryDetailActivity.this, CustomerDirectoryDetailActivity.class);
                i.putExtra("id", customerID);
                startActivityForResult(i, 0);
            }
        };
    	actions.add(action);
    	
    	/** Job Site Name **/
    	action = new DirectoryDetailAction();
    	action.label = "Job Site";
    	action.value = Util.getCleanedStringFromCursor(cursor, "SiteName");
    	action.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.d("FO","In the onClickListener ... ");
            	Intent i = new Intent(EquipmentDirectoryDetailActivity.this, JobSiteDirectoryDetailActivity.class);
                i.putExtra("id", jobSiteID);
                startActivityForResult(i, 0);
            }
        };
    	actions.add(action);
    	
    	// Checks custom columns CF1 through CF5. A column is skipped when it is missing from the
    	// cursor, when no field definition named "tblCustEquipCF" plus its number exists, or when
    	// that definition is not visible.
    	for (int i = 1; i <= 5; i++) {
    		int cfColIndex = cursor.getColumnIndex("CF" + i);
    		if (cfColIndex >= 0) {
    			CustomField cField = CustomField.getFieldByName("tblCustEquipCF" + i);
	    		if (cField != null && cField.isVisible()) {
	    			action = new DirectoryDetailAction();
	    			action.label = cField.getCaption();
	    			String type = cField.getType();
					// Currency values get two decimals using the default locale; in a US locale,
					// "1234.5" becomes "$ 1,234.50". If parsing throws, including when the value
					// is null, the raw cleaned text is shown instead.
					if ("currency".equalsIgnoreCase(type)) {
						try {
							NumberFormat nf = new DecimalFormat();
							nf.setMinimumFractionDigits(2);
							nf.setMaximumFractionDigits(2);
			    			double amt = Double.parseDouble(cursor.getString(cfColIndex));
			    			action.value = "$ " + nf.format(amt);
						} catch (Exception ex) {
			    			action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
						}
					} else {
		    			action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
					}
	    			// Empty custom values are dropped, while the fixed fields above are added even
	    			// when blank.
	    			if (action.value.length() > 0) {
	    				actions.add(action);
	    			}
	    		}
    		}
    	}

        View.OnClickListener detailListener = new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                Log.d("FO","In the onClick of the Listener ... ");

                if (v.getTag() != null) {
                	String url = (String) v.getTag();
					if (url.length() != 0) {
	                	Uri uri = Uri.parse(url);
	            		Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            		startActivity(it);
					}
                }

            }
        };
    	
        View v;
        TextView tvLabel;
        TextView tvValue;
        TextView tvActionLabel;
        RelativeLayout rlBoxRight;
        ImageView arrow;
        for (DirectoryDetailAction dda : actions) {
            v = mInflater.inflate(R.layout.directory_action_row, null);
            tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            tvValue = (TextView) v.findViewById(R.id.tvValue);
            tvActionLabel = (TextView) v.findViewById(R.id.tvActionLabel);
            rlBoxRight = (RelativeLayout) v.findViewById(R.id.boxRight);
            // The right-hand box is hidden on every row.
            rlBoxRight.setVisibility(View.GONE);
            tvLabel.setText(dda.label);
            tvValue.setText(dda.value);
            tvActionLabel.setText(dda.action);
            // Only the customer and job-site rows have listeners, so only they show the arrow and
            // respond to taps.
            if (dda.listener != null) {
                arrow = (ImageView) v.findViewById(R.id.arrow);
                arrow.setVisibility(View.VISIBLE);
                v.setClickable(true);
                v.setOnClickListener(dda.listener);
            }
            listViewActions.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }        
    	
    	
    	// Every value has already been copied into views or fields, so the cursor is no longer
    	// needed.
    	cursor.close();
	}



}
