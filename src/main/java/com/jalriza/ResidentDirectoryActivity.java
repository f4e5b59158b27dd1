/*
 * Searches locally stored residents of one job site and returns the chosen one to the calling
 * screen. A query keeps active rows of ARCustSiteResident for the site from EXTRA_JOB_SITE_ID and
 * filters one column, chosen in the spinner, by a LIKE match on the typed text. It sorts the rows
 * by resident name and shows them through DirectoryAdapter. Tapping a row finishes with RESULT_OK,
 * carrying the row id and resident name, while Back finishes with RESULT_CANCELED.
 */
package com.jalriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalriza.serverdata.DataService;

import roboguice.inject.InjectView;

public class ResidentDirectoryActivity extends BaseRoboActivity {

    public static final String EXTRA_JOB_SITE_ID = "jobSiteId";
    
    @InjectView(R.id.tvTitle) TextView title;
    @InjectView(R.id.spinnerQuery) Spinner spinnerQuery;
    @InjectView(R.id.editQuery) EditText editQuery;
    @InjectView(R.id.btnQuery) ImageButton btnQuery;
    @InjectView(R.id.listView) ListView listView;

    /**
     * Defaults to 0 when the extra is absent; bound to SiteID in every query.
     */
    private long jobSiteId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory);
        
        // Hide soft keyboard until user touching any view
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        title.setText(R.string.resident_lookup);
        
        jobSiteId = getIntent().getLongExtra(EXTRA_JOB_SITE_ID, 0);
        
        ArrayAdapter<CharSequence> residentFilterAdapter = ArrayAdapter.createFromResource(
                this, R.array.directory_resident_filter, android.R.layout.simple_spinner_item);
        residentFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerQuery.setAdapter(residentFilterAdapter);
        
        editQuery.setOnKeyListener(new View.OnKeyListener() {
            
            // Only the release of Enter is consumed and turned into a search; other keys return
            // false so the text field still handles them.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                
                boolean handled = true;
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    btnQuery.performClick();
                } else {
                    handled = false;
                }
                
                return handled;
            }
        });
        
        btnQuery.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
                
                // Disabled while the query runs and re-enabled at the end, which blocks repeated
                // taps during the lookup.
                btnQuery.setEnabled(false);
                
                SQLiteDatabase db = DataService.getReadableDatabase();
                String selectionFormatString = " IsActive = ? AND SiteID = ? %s";
                String selectionFilterParam = "";
                // The third argument wraps the typed text in % signs, so it matches anywhere in
                // the column; empty text gives "%%", which matches any non-null value.
                String[] selectionArgs = new String[] { 
                        "1", String.valueOf(jobSiteId), '%' + editQuery.getText().toString() + '%'
                };
                
                // Spinner positions 0 to 3 pick name, address, city or state. For example,
                // position 2 with text "Oak" gives " IsActive = ? AND SiteID = ? AND City LIKE ?"
                // with arguments "1", the site id and "%Oak%".
                switch (spinnerQuery.getSelectedItemPosition()) {
                case 0:
                    selectionFilterParam = "AND ResidentName LIKE ?";
                    break;
                case 1:
                    selectionFilterParam = "AND Address2 LIKE ?";
                    break;
                case 2:
                    selectionFilterParam = "AND City LIKE ?";
                    break;
                case 3:
                    selectionFilterParam = "AND State LIKE ?";
                    break;
                }
                
                String selection = String.format(selectionFormatString,
                        selectionFilterParam);
                
                Cursor c = db.query("ARCustSiteResident",
                        new String[] { "_id", "ResidentName", "Address2",
                                "City", "State", "Zip" },
                        selection, selectionArgs,
                        null, null, "ResidentName");
                
                Log.d("FO", "Found " + c.getCount() +  " residents");
                // A non-empty cursor is handed to the adapter; an empty one is closed here before
                // the notice dialog.
                if (c.getCount() > 0) {
                    listView.setAdapter(new DirectoryAdapter(ResidentDirectoryActivity.this, R.layout.directory_row, c, 
                            new String[] { "ResidentName" }, new int[] { R.id.tvLine1 }));
                } else {
                    c.close();
                    new AlertDialog.Builder(ResidentDirectoryActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.directory_nothing_found_title)
                            .setMessage(R.string.directory_nothing_found_message)
                            .setPositiveButton(R.string.directory_button_ok, null)
                            .show();
                }
                
                btnQuery.setEnabled(true);
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // The launching intent is reused as the result data. id is the row's _id value,
                // which the cursor adapter reports as the item id.
                Intent i = getIntent();
                // The resident name stored on the row by bindView.
                String residentInfo = (String)view.getTag(R.id.resident_info);
                i.putExtra("residentId", id);
                i.putExtra("residentInfo", residentInfo);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        
        setResult(Activity.RESULT_CANCELED);
        
        super.onBackPressed();
    }

    /**
     * Fills each row itself rather than relying on the from/to mapping, so line two can combine
     * several columns.
     */
    private class DirectoryAdapter extends SimpleCursorAdapter {
        
        public DirectoryAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
        }
        
        public void bindView(View v, Context context, Cursor c) {
            
            int _id = c.getInt(c.getColumnIndex("_id"));
            // The view id is set to the row's _id.
            v.setId(_id);
            
            String resident = Util.getCleanedStringFromCursor(c, "ResidentName");
            // Address2, City, State and Zip are each read through Util.getCleanedStringFromCursor
            // with "", ", ", ", " and " " as second arguments, then joined in that order.
            String address = Util.getCleanedStringFromCursor(c, "Address2", "") +
                Util.getCleanedStringFromCursor(c, "City", ", ") +
                Util.getCleanedStringFromCursor(c, "State", ", ") +
                Util.getCleanedStringFromCursor(c, "Zip", " ");
            
            TextView tvLine1 = (TextView)v.findViewById(R.id.tvLine1);
            TextView tvLine2 = (TextView)v.findViewById(R.id.tvLine2);
            
            tvLine1.setText(resident);
            tvLine2.setText(address);
            
            // Kept on the view so the item-click listener can return the name without querying the
            // cursor again.
            v.setTag(R.id.resident_info, resident);
        }
    }
}
