/*
 * Shows one contact's details as a column of tappable rows. It reads the contact's _id from the
 * "id" extra, loads that row from ARContactCF, and turns the address, phone numbers, email,
 * website and visible custom fields into label, value and action entries. Phone, email, website
 * and custom-field entries with an empty value are skipped. Each entry becomes an inflated row
 * whose tag holds a URI, and tapping it opens that URI with ACTION_VIEW. The cursor is read
 * completely while the entries are built and is closed at the end.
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
import com.jalriza.customfields.CustomFieldManager;
import com.jalriza.serverdata.DataService;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ContactDirectoryDetailActivity extends BaseActivity {

	private LayoutInflater mInflater;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_detail);
		
		mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		DirectoryDetailAction dda;
		
		Bundle bundle = getIntent().getExtras();
		// getLong yields 0 if the extra is absent.
		long _id = bundle.getLong("id");
		
		SQLiteDatabase db;
		Cursor cursor;
		
		db = DataService.getReadableDatabase();
		cursor = db.query(
				"ARContactCF", 
				null, 
				"_id" + " = ?", 
				new String[] { _id+"" }, 
				null, null, null);
		// Positions on the single matching row; all later reads come from it.
		cursor.moveToFirst();
		
		for (String col: cursor.getColumnNames()) {
			Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
		}
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		LinearLayout listViewActions = (LinearLayout) findViewById(R.id.listViewActions);
		tvTitle.setText(Util.getCleanedStringFromCursor(cursor, "ContactName"));
		
		ArrayList<DirectoryDetailAction> actions = new ArrayList<DirectoryDetailAction>();
		
		// display action
		dda = new DirectoryDetailAction();
		// The first row has no label; its value is a multi-line postal address, and it is always
		// added even when every part is empty.
		dda.label = "";
		dda.value = Util.getCleanedStringFromCursor(cursor, "FirstName")
		+ Util.getCleanedStringFromCursor(cursor, "LastName", " ") + "\n";
		dda.value += Util.getCleanedStringFromCursor(cursor, "Address2", "", "\n");
		dda.value += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
		dda.value += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
		dda.value += Util.getCleanedStringFromCursor(cursor, "Zip", " ", "");
		
		dda.action = "Directions";

		//build "address" key
		String address = "";
		// The Directions query joins address, city, state and zip with the contact name in
		// parentheses, then URL-encodes it into a geo:0,0?q= URI for a map app.
		address += Util.getCleanedStringFromCursor(cursor, "Address2", "", ",");
		address += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
		address += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
		address += Util.getCleanedStringFromCursor(cursor, "Zip", " ", "");
		address += "(" + Util.getCleanedStringFromCursor(cursor, "ContactName") + ")";
		address = URLEncoder.encode(address);
		dda.actionURL = "geo:0,0?q=" + address;

		// add the action so it's displayed too
		actions.add(dda);
		
		// add main phone number action
		dda = new DirectoryDetailAction();
		dda.label = "MAIN PHONE";
		dda.value = Util.getCleanedStringFromCursor(cursor, "Phone");
		dda.action = "Call Main";
		dda.actionURL = "tel:" + dda.value;
		// Phone, mobile, alt phone, email and website rows are added only when the cleaned value
		// is non-empty.
		if (dda.value.length() > 0)
			actions.add(dda);
		
		// add mobile phone number action
		dda = new DirectoryDetailAction();
		dda.label = "MOBILE PHONE";
		dda.value = Util.getCleanedStringFromCursor(cursor, "Mobile");
		dda.action = "Call Mobile";
		dda.actionURL = "tel:" + dda.value;
		if (dda.value.length() > 0)
			actions.add(dda);
		
		// add alt phone number action
		dda = new DirectoryDetailAction();
		dda.label = "ALT PHONE";
		dda.value = Util.getCleanedStringFromCursor(cursor, "AltPhone");
		dda.action = "Call Alt";
		dda.actionURL = "tel:" + dda.value;
		if (dda.value.length() > 0)
			actions.add(dda);
		
		// add email action
		dda = new DirectoryDetailAction();
		dda.label = "EMAIL";
		dda.value = Util.getCleanedStringFromCursor(cursor, "Email");
		dda.action = "Send Email";
		dda.actionURL = "mailto:" + dda.value;
		if (dda.value.length() > 0)
			actions.add(dda);
		
		// add website action
		dda = new DirectoryDetailAction();
		dda.label = "WEBSITE";
		dda.value = Util.getCleanedStringFromCursor(cursor, "WebSite");
		dda.action = "Go to Site";
		// The website value is used as the URI exactly as stored, with no scheme added.
		dda.actionURL = dda.value;
		if (dda.value.length() > 0)
			actions.add(dda);
		
		// Checks columns CF1 to CF5; a column missing from the table, or a field that is unknown
		// or not visible, is skipped.
		for (int i = 1; i <= 5; i++) {
			int cfColIndex = cursor.getColumnIndex("CF" + i);
			if (cfColIndex >= 0) {
				// Column CFn is described by the custom-field definition named tblContactCFn.
				CustomField cField = CustomFieldManager.getField("tblContactCF" + i);
				if (cField != null && cField.isVisible()) {
					dda = new DirectoryDetailAction();
					dda.label = cField.getCaption();
					String type = cField.getType();
					if ("currency".equalsIgnoreCase(type)) {
						try {
							// Currency values get exactly two decimals and a "$ " prefix, e.g.
							// 1234.5 becomes "$ 1,234.50" where the locale groups with commas; a
							// value that fails to parse, including null, falls back to the cleaned
							// raw string.
							NumberFormat nf = new DecimalFormat();
							nf.setMinimumFractionDigits(2);
							nf.setMaximumFractionDigits(2);
							double amt = Double.parseDouble(cursor.getString(cfColIndex));
							dda.value = "$ " + nf.format(amt);
						} catch (Exception e) {
							dda.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
						}
					} else {
						dda.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
					}
					if (dda.value.length() > 0)
						actions.add(dda);
				}
			}
		}
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("FO", "In the onClick of the Listener ... ");
				// The tag holds the action URI set in the binding loop; a null or empty tag does
				// nothing.
				if (v.getTag() != null) {
					final String url = (String)v.getTag();
					if (url.length()!=0){
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						try{
							// If no installed app handles the URI, a short toast is shown instead
							// of the activity crashing.
							startActivity(it);
							}
						catch (ActivityNotFoundException anfe){
							Toast.makeText(ContactDirectoryDetailActivity.this, R.string.No_application_assigned, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
		
		// bind the data to the views
		View v;
		TextView tvLabel;
		TextView tvValue;
		TextView tvActionLabel;
		
		for (DirectoryDetailAction action: actions) {
			// Each action gets its own row view, whose tag carries its URI for the shared click
			// listener.
			v = mInflater.inflate(R.layout.directory_action_row, null);
			tvLabel = (TextView) v.findViewById(R.id.tvLabel);
			tvValue = (TextView) v.findViewById(R.id.tvValue);
			tvActionLabel = (TextView) v.findViewById(R.id.tvActionLabel);
			
			tvLabel.setText(action.label);
			tvValue.setText(action.value);
			tvActionLabel.setText(action.action);
			v.setTag(action.actionURL);
			v.setClickable(true);
			v.setOnClickListener(clickListener);
			// add to positive actions
			listViewActions.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// close cursor
		cursor.close();
		
	}
}
