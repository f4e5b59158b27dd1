/*
 * Shows one vendor from INVVendor as a column of labeled rows, each with an action. The row _id
 * comes from the "id" extra that VendorDirectoryActivity sends. The cursor's fields are first
 * turned into DirectoryDetailAction entries (label, shown value, action text, URL). Each entry is
 * then inflated into a row whose tag holds the URL. A single shared click listener sends that URL
 * to an ACTION_VIEW intent, and the cursor is closed only after every field has been read.
 */
package com.jalriza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.customfields.CustomField;
import com.jalriza.serverdata.DataService;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class VendorDirectoryDetailActivity extends BaseActivity {
	
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_detail);
		mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bundle bundle = getIntent().getExtras();
        // The extra is read as a long to match the long item id passed by the list screen.
        long _id = bundle.getLong("id");
        SQLiteDatabase db = DataService.getReadableDatabase();
        // A null column list fetches every column, so optional ones such as the CF columns appear
        // only if the table has them.
        final Cursor cursor = db.query("INVVendor", null, "_id = ?", new String[] {_id+""}, null, null, null);
        cursor.moveToFirst();
        
        // Log every column name and value for debugging
        for (String col : cursor.getColumnNames()) {
        	Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
        }
        
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        LinearLayout listViewActions = (LinearLayout) findViewById(R.id.listViewActions);
        tvTitle.setText(Util.getCleanedStringFromCursor(cursor, "VendorName"));
        
        String value;
        ArrayList<DirectoryDetailAction> actions = new ArrayList<DirectoryDetailAction>();
        // Add address row
        DirectoryDetailAction action = new DirectoryDetailAction();
        // The address row is always added, even when every part is blank, unlike the rows below,
        // which are skipped when their value is empty.
        action.label = "";
        action.value = Util.getCleanedStringFromCursor(cursor, "VendorName") + "\n";
        action.value += Util.getCleanedStringFromCursor(cursor, "Address1", "", "\n");
        action.value += Util.getCleanedStringFromCursor(cursor, "Address2", "", "\n");
        action.value += Util.getCleanedStringFromCursor(cursor, "Address3", "", "\n");
        action.value += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
        action.value += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
        action.value += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
        
        action.action = "Directions";
        value = Util.getCleanedStringFromCursor(cursor, "Address1", "", ",");
        value += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
        value += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
        value += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
        value += "(" + Util.getCleanedStringFromCursor(cursor, "VendorName") + ")";
        // A geo:0,0?q= URI asks a maps app to search for the text instead of showing fixed
        // coordinates; the address is URL-encoded and the vendor name is added in parentheses as
        // its label.
        action.actionURL = "geo:0,0?q=" + URLEncoder.encode(value);
        actions.add(action);

        // Now add contact name
        action = new DirectoryDetailAction();
        action.label = "CONTACT";
        action.value = Util.getCleanedStringFromCursor(cursor, "ContactName");
        action.action = "Call Contact";
        // The contact row dials the Phone column, since no separate contact number is read.
        action.actionURL = "tel:" + Util.getCleanedStringFromCursor(cursor, "Phone");
        if(action.value.length() > 0) actions.add(action);

        // Add Main phone
        action = new DirectoryDetailAction();
        action.label = "MAIN PHONE";
        action.value = Util.getCleanedStringFromCursor(cursor, "Phone");
        action.action = "Call Main";
        action.actionURL = "tel:" + action.value;
        if(action.value.length() > 0) actions.add(action);

        // Add Fax phone
        action = new DirectoryDetailAction();
        action.label = "FAX";
        action.value = Util.getCleanedStringFromCursor(cursor, "Fax");
        action.action = "Call Fax";
        action.actionURL = "tel:" + action.value;
        if(action.value.length() > 0) actions.add(action);
        
        // Add alternative phone
        action = new DirectoryDetailAction();
        action.label = "ALT PHONE";
        action.value = Util.getCleanedStringFromCursor(cursor, "AltPhone");
        action.action = "Call Alt";
        action.actionURL = "tel:" + action.value;
        if(action.value.length() > 0) actions.add(action);
        
        // Add Email address
        action = new DirectoryDetailAction();
        action.label = "EMAIL";
        action.value = Util.getCleanedStringFromCursor(cursor, "Email");
        action.action = "Send Email";
        action.actionURL = "mailto:" + action.value;
        if(action.value.length() > 0) actions.add(action);
        
        // Add Web URL
        action = new DirectoryDetailAction();
        action.label = "WEBSITE";
        action.value = Util.getCleanedStringFromCursor(cursor, "WebSite");
        action.action = "Go to Site";
        // The website value becomes the URL exactly as stored, so it opens only if it includes a
        // scheme that some app handles.
        action.actionURL = action.value;
        if(action.value.length() > 0) actions.add(action);
        
        // Looks at columns CF1 through CF5; getColumnIndex returns -1 for a column that doesn't
        // exist, and that index is skipped.
        for(int i = 1; i <= 5; i++) {
			int cfColIndex = cursor.getColumnIndex("CF"+i);
			if(cfColIndex >= 0){
				// Field i's caption, type and visibility come from the CustomField named
				// "tblVendorCF" + i; a missing or hidden field gets no row.
				final CustomField cField = CustomField.getFieldByName("tblVendorCF"+i);
				if(cField != null && cField.isVisible()){
					action = new DirectoryDetailAction();
					action.label = cField.getCaption();
					String type = cField.getType();
					if(("currency").equalsIgnoreCase(type)){
						try{
							// Currency values are shown with exactly two decimals, so in an
							// English locale "1234.5" becomes "$ 1,234.50".
							NumberFormat nf = new DecimalFormat();
							nf.setMinimumFractionDigits(2);
							nf.setMaximumFractionDigits(2);
							double amt = Double.parseDouble(cursor.getString(cfColIndex));
							action.value = "$ "+nf.format(amt);
						}catch( Exception e){
							// A null or non-numeric stored value makes parseDouble throw, and the
							// cleaned raw text is shown instead.
							action.value = Util.getCleanedStringFromCursor(cursor, "CF"+i);
						}
					}else{
						action.value = Util.getCleanedStringFromCursor(cursor, "CF"+i);
					}
					if(action.value.length() > 0) actions.add(action);
				}
			}
		}
        
        View.OnClickListener clickListener = new View.OnClickListener() {
        	@Override
        	public void onClick(View v) { 
        		Log.d("FO", "In the onClick of the Listener ... ");
        		// Each row's tag holds its action URL; a row with no tag or an empty URL does
        		// nothing when tapped.
        		if(v.getTag() != null){
        			String url = (String) v.getTag();
        			if(url.length() == 0) return;
        			Uri uri = Uri.parse(url);
        			Intent it  = new Intent(Intent.ACTION_VIEW,uri);
      			try{
      				startActivity(it);
        			}catch(ActivityNotFoundException e){
    					Toast.makeText(VendorDirectoryDetailActivity.this, R.string.No_application_assigned, Toast.LENGTH_SHORT).show();
    				}
        		}
        	}
        };

        
        for(DirectoryDetailAction dda : actions) {
        	// Inflated with no parent, so the layout parameters are supplied when the row is added
        	// below.
        	View v = mInflater.inflate(R.layout.directory_action_row, null);
        	TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
        	TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
        	TextView tvActionLabel = (TextView) v.findViewById(R.id.tvActionLabel);
        	tvLabel.setText(dda.label);
        	tvValue.setText(dda.value);
        	tvActionLabel.setText(dda.action);
        	v.setTag(dda.actionURL);
    		v.setClickable(true);
    		v.setOnClickListener(clickListener);
        	listViewActions.addView(v, new LinearLayout.LayoutParams(
        			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        
        // Closing is safe only at this point, because every value the rows need has already been
        // copied into strings.
        cursor.close();
	}

}
