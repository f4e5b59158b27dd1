/*
 * Lets the user search the local INVVendor table and browse matches in a paged list. Pressing the
 * query button, or Enter in the text box, starts a SearchTask that reads the keyword and category,
 * resets paging and runs buildQuery for the first PAGE_SIZE active rows ordered by VendorName.
 * Scrolling to the end of a full page starts a PageLoaderTask, which reruns the same query at the
 * next offset and merges the rows onto the shared mainCursor. Tapping a row opens
 * VendorDirectoryDetailActivity with that row's _id.
 */
package com.jalriza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.serverdata.DataService;

public class VendorDirectoryActivity extends BaseActivity implements AbsListView.OnScrollListener {
	/**
	 * Rows per query; onScroll treats a row count that is an exact multiple of this as a sign that
	 * more pages may exist.
	 */
	private static final int PAGE_SIZE = 75;
	
    TextView tvTitle;
    EditText editQuery;
    Spinner spinnerQuery;
    ImageButton btnQuery;
    ListView listView;
    /**
     * Shared by both tasks: SearchTask replaces it with a fresh first page, and PageLoaderTask
     * wraps it together with each new page in a MergeCursor.
     */
    private Cursor mainCursor;
	private ProgressDialog progressDialog;
    private String filterArg;
    private String queryCategory;
	private DirectoryAdapter directoryAdapter;
	/**
	 * Row position the next query starts from; SearchTask sets it to 0 and onScroll sets it to the
	 * adapter's row count before a page load.
	 */
	private int offset = 0;
	/**
	 * Written by buildQuery as "offset,count", the form SQLiteDatabase.query passes through as SQL
	 * LIMIT, so 150 gives "150,75".
	 */
	String limit = "";
	/**
	 * Keeps onScroll from starting a second PageLoaderTask while one is still running.
	 */
	private boolean pageLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.editQuery = (EditText) findViewById(R.id.editQuery);
		this.spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
		this.btnQuery = (ImageButton) findViewById(R.id.btnQuery);
		this.listView = (ListView) findViewById(R.id.listView);
		// mainCursor is still null here, so the list stays empty until the first search swaps a
		// cursor in.
		this.directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor, 
				new String[]{"VendorName"}, new int[]{R.id.tvLine1});
		this.listView.setAdapter(directoryAdapter);
		this.listView.setOnScrollListener(this);
		this.tvTitle.setText("Vendor Lookup");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
                new String[]{"Vendor Name", "Vendor ID", "Address", "City", "State"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinnerQuery.setAdapter(adapter);
		this.editQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the box still holds the placeholder text, selecting it all lets the first
				// keystroke replace it.
				if(editQuery.getText().toString().equalsIgnoreCase("Enter Keywords")) {
					editQuery.selectAll();
				}
			}
		});
		this.editQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_UP is handled, so one Enter press starts one search instead of two
				// for the down and up events; other keys return false and reach the EditText.
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					btnQuery.performClick();
					return true;
				} else {
					return false;
				}
			}
		});
		this.btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
				new SearchTask().execute();
			}
		});
		
		this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), VendorDirectoryDetailActivity.class);
				// For a cursor adapter the item id is the row's _id column, so the detail screen
				// can look up the same vendor by that key.
				i.putExtra("id", id);
				startActivityForResult(i, 0);
			}
		});
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 opens CustomerNewContactActivity and item id 4 closes this screen; false is
        // returned in every case.
        switch(item.getItemId()) {
        case 1: {
        	Intent i = new Intent(getApplicationContext(), CustomerNewContactActivity.class);
        	startActivityForResult(i, 0);
        	break;
        }
        case 4: {
        	finish(); break;
        }
        }
        return false;
    }
    
    /**
     * Caches a row's two TextViews in its tag so bindView doesn't search the view tree each time a
     * row is reused.
     */
    private class ViewHolder {
    	TextView tvLine1;
    	TextView tvLine2;
    }
    
    private class DirectoryAdapter extends SimpleCursorAdapter {
    	private LayoutInflater mInflater;

    	public DirectoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        mInflater = LayoutInflater.from(context);
	    }
    	
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	// Inflate the row layout
	        View v = mInflater.inflate(R.layout.directory_row, parent, false);
	        // Setup the view holder
	        ViewHolder holder = new ViewHolder();
	        holder.tvLine1 = (TextView) v.findViewById(R.id.tvLine1);
	        holder.tvLine2 = (TextView) v.findViewById(R.id.tvLine2);
        	// Set the view holder
	        v.setTag(holder);
	        return v;
        }
        
        @Override
        public void bindView(View v, Context context, Cursor c) {
        	// The row view's id is set to the vendor's _id.
        	int _id = c.getInt(c.getColumnIndex("_id"));
	    	v.setId(_id);
	    	String vendorName = Util.getCleanedStringFromCursor(c, "VendorName");
	    	String address = "";
	    	// The second line is built from Address1, City and State, with tab strings passed to
	    	// the helper as extra arguments.
	    	address += Util.getCleanedStringFromCursor(c, "Address1", "", "\t");
	    	address += Util.getCleanedStringFromCursor(c, "City", "", "\t");
	    	address += Util.getCleanedStringFromCursor(c, "State");
	    	ViewHolder holder = (ViewHolder) v.getTag();
	        holder.tvLine1.setText(vendorName);
	        holder.tvLine2.setText(address);
        }
    }
    
    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
    	@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the keyword and category are read
			// from the widgets here and the background query only uses the copied fields.
			progressDialog = ProgressDialog.show(VendorDirectoryActivity.this, null, getString(R.string.dialog_search_loading));
			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();
			// changeCursor closes the previous cursor, unlike swapCursor; offset is reset so
			// buildQuery fetches rows 0 to 74 of the new search.
			directoryAdapter.changeCursor(null);
			listView.setSelection(0);
			offset = 0;
			pageLoading = false;
		}

		@Override
    	protected Boolean doInBackground(Void... params) {
			try {
				// moveToFirst here makes the cursor run its query on the worker thread rather than
				// when the list first reads it.
				mainCursor = buildQuery(filterArg, queryCategory);
		    	if(mainCursor != null)
		    		mainCursor.moveToFirst();
			} catch(SQLiteException e) {
				// Any SQLiteException ends in the error toast and finish() in onPostExecute.
				return false;
			}
    		return true;
    	}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// An empty result still gets swapped in, so the list is cleared while the alert is
				// shown.
				if(mainCursor != null && mainCursor.getCount() == 0) {
					new AlertDialog.Builder(VendorDirectoryActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Nothing Found")
						.setMessage("Nothing was found matching your search.  Please try again.")
						.setPositiveButton("OK", null)
						.show();
				}
				directoryAdapter.swapCursor(mainCursor);
				listView.setSelection(0);
				Util.safeDismissDialog(progressDialog);
			} else {
				Util.safeDismissDialog(progressDialog);
				Toast.makeText(VendorDirectoryActivity.this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
				finish();
			}
			if(mainCursor != null)
				Log.d("FO", "Items found " +mainCursor.getCount());
			super.onPostExecute(result);
		}
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: a first page of 75 rows gives 75 % 75 == 0, so offset becomes 75; a final page
		// of 40 leaves 115 rows, which isn't a multiple, so paging stops.
		if(directoryAdapter != null && directoryAdapter.getCount() >= PAGE_SIZE && directoryAdapter.getCount()%PAGE_SIZE == 0) {
			offset = directoryAdapter.getCount();
			// A load starts only when the last row is on screen and none is already running.
			if(firstVisibleItem + visibleItemCount == totalItemCount && !pageLoading) {
				pageLoading = true;
				new PageLoaderTask().execute();
			}
		}
	}

    private class PageLoaderTask extends AsyncTask<Void, Void, Void> {
    	private Cursor newCursor;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		progressDialog = ProgressDialog.show(VendorDirectoryActivity.this, null, getString(R.string.dialog_search_loading));
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// buildQuery reads the offset field that onScroll set just before this task began, so
			// it returns the next page under the same filter.
			newCursor = buildQuery(filterArg, queryCategory);
			if(newCursor.getCount() > 0){
				// MergeCursor lists mainCursor's rows and then newCursor's, keeping the VendorName
				// order across pages.
				mainCursor = new MergeCursor(new Cursor[] {mainCursor, newCursor});
				mainCursor.moveToFirst();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// swapCursor, unlike changeCursor, doesn't close the replaced cursor, which stays
			// inside the MergeCursor being shown.
			if(mainCursor != null) mainCursor.moveToFirst();
        	newCursor.moveToFirst();
        	if(newCursor.getCount() > 0){
        		directoryAdapter.swapCursor(mainCursor);
        		listView.requestLayout();
        		// Left set after an empty page, so no later scroll starts another load until a new search.
        		pageLoading = false;
        	}
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The result has to be set before super, which finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
    /**
     * Always limits results to IsActive = 1 rows; any category not matched below adds no further
     * condition.
     */
    private Cursor buildQuery(String filterArg, String queryCategory) {
    	SQLiteDatabase db = DataService.getReadableDatabase();
    	String selection = "IsActive = 1";
    	String[] selectionArgs = null;
    	if(queryCategory.equals("Vendor Name")) {
    		selection += " AND VendorName LIKE ?";
    		// The keyword is passed as a bound argument wrapped in % wildcards, so "smi" matches
    		// any VendorName containing it.
    		selectionArgs = new String[] {"%" + filterArg + "%"};
    	} else if(queryCategory.equals("Vendor ID")) {
    		selection += " AND _id = ?";
    		// Vendor ID is an exact match on _id, not a LIKE search.
    		selectionArgs = new String[] {filterArg};
    	} else if(queryCategory.equals("Address")) {
    		selection += " AND Address1 LIKE ?";
    		selectionArgs = new String[] {"%" + filterArg + "%"};
    	} else if(queryCategory.equals("City")) {
    		selection += " AND City LIKE ?";
    		selectionArgs = new String[] {"%" + filterArg + "%"};
    	} else if(queryCategory.equals("State")) {
    		selection += " AND State LIKE ?";
    		selectionArgs = new String[] {"%" + filterArg + "%"};
    	}
    	limit = offset + "," + PAGE_SIZE;
    	// Sorting by VendorName keeps the row order the same between queries, so each offset
    	// window continues where the last page ended.
    	Cursor c = db.query("INVVendor", 
    			new String[] {"_id", "VendorName", "Address1", "Address2", "Address3", "City", 
    			"State", "PostalCode", "Phone", "Email"},
    			selection, selectionArgs, null, null, "VendorName",limit);
		return c;
	}
}
