/*
 * Shows a read-only detail screen for one row of the INVPartsCF table, picked by the "id" long in
 * the launching intent's extras. onCreate queries that row and logs every column under the "FO"
 * tag. It then builds label/value DirectoryDetailAction entries: item type, part number, both
 * descriptions and up to five visible custom fields. Each entry is inflated into a
 * directory_action_row view and appended to listViewActions. One shared click listener opens a
 * row's tag as a URL when a tag is set.
 */
package com.jalriza.controller.item;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalriza.BaseActivity;
import com.jalriza.DirectoryDetailAction;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.customfields.CustomField;
import com.jalriza.serverdata.DataService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ItemDirectoryDetailActivity extends BaseActivity {

	private LayoutInflater mInflater;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_detail);
        
        mInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bundle bundle = this.getIntent().getExtras();
		long _id = bundle.getLong("id");		
		
		SQLiteDatabase db = DataService.getReadableDatabase();
		// The id is bound as a selection argument, so id 42 is passed as the string "42"; one
		// matching row is expected and read through moveToFirst.
		Cursor cursor = db.query("INVPartsCF", null, "_id = ?", new String[] { "" + _id }, null, null, null);
		cursor.moveToFirst();
		
		String[] listCols = cursor.getColumnNames();
		for (String col : listCols) {
			Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
		}
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		LinearLayout listViewActions = (LinearLayout) findViewById(R.id.listViewActions);
		
		tvTitle.setText(Util.getCleanedStringFromCursor(cursor, "PartNumber"));
		tvTitle.setTypeface(null, Typeface.BOLD);
		
		ArrayList<DirectoryDetailAction> actions = new ArrayList<DirectoryDetailAction>();
		
		DirectoryDetailAction action = new DirectoryDetailAction();
		action.label = "Item Type";
		// Only the exact string "1" shows "Stock"; any other value, including an empty one, shows
		// "Non-Stock".
		action.value = "1".equals(Util.getCleanedStringFromCursor(cursor, "ItemType")) ? "Stock" : "Non-Stock";
		actions.add(action);
		
		action = new DirectoryDetailAction();
		action.label = "Part Number";
		action.value = Util.getCleanedStringFromCursor(cursor, "PartNumber");
		actions.add(action);
		
		action = new DirectoryDetailAction();
		action.label = "Sales Description";
		action.value = Util.getCleanedStringFromCursor(cursor, "SalesDesc");
		actions.add(action);
		
		action = new DirectoryDetailAction();
		action.label = "Purchase Description";
		action.value = Util.getCleanedStringFromCursor(cursor, "PurchaseDesc");
		actions.add(action);
		
		// Columns CF1 to CF5 are looked up by name, and a column the table lacks gives index -1
		// and is skipped. Each column's definition is the custom field named "tblPartsCF" plus the
		// same number.
		for (int i = 1; i <= 5; i++) {
			int cfColIndex = cursor.getColumnIndex("CF" + i);
			if (cfColIndex >= 0) {
				CustomField cField = CustomField.getFieldByName("tblPartsCF" + i);
				if (cField != null && cField.isVisible()) {
					action = new DirectoryDetailAction();
					action.label = cField.getCaption();
					String type = cField.getType();
					// A currency value is parsed and shown with exactly two decimals after "$ ".
					// For example, "1234.5" becomes "$ 1,234.50" where the locale groups with
					// commas. If parsing throws, for null or non-numeric text, the cleaned raw
					// text is shown instead.
					if("currency".equalsIgnoreCase(type)) {
						try {
							NumberFormat nf = new DecimalFormat();
							nf.setMinimumFractionDigits(2);
							nf.setMaximumFractionDigits(2);
							double amt = Double.parseDouble(cursor.getString(cfColIndex));
							action.value = "$ " + nf.format(amt);
						} catch(Exception ex) {
							action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
						}
					} else {
						action.value = Util.getCleanedStringFromCursor(cursor, "CF" + i);
					}
					// A custom field with an empty value is dropped, while the four fixed rows
					// above are added even when their values are empty.
					if(action.value.length() > 0) {
						actions.add(action);
					}
				}
			}
		}
		
		// The listener reads the clicked row's tag as a URL and starts an ACTION_VIEW intent for
		// it; a null or empty tag does nothing.
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("FO", "In the onClick of the Listener ... ");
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
		
		for (DirectoryDetailAction dda : actions) {
			View v = mInflater.inflate(R.layout.directory_action_row, null);
			TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
			TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
			TextView tvActionLabel = (TextView) v.findViewById(R.id.tvActionLabel);
			RelativeLayout rlBoxRight = (RelativeLayout) v.findViewById(R.id.boxRight);
			// The right-hand box is hidden on every row, so each row shows only its label and
			// value text.
			rlBoxRight.setVisibility(View.GONE);
			tvLabel.setText(dda.label);
			tvValue.setText(dda.value);
			tvActionLabel.setText(dda.action);
			v.setTag(dda.actionURL);
			v.setClickable(true);
			v.setOnClickListener(clickListener);
			listViewActions.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// All cursor reads are done before this point because the entries hold plain strings, so
		// the built views do not depend on the cursor.
		cursor.close();		
    }
}
