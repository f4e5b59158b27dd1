/*
 * Searches the local INVManufacturer table for active manufacturers and shows them in a list that
 * loads one page at a time; tapping a row opens the detail screen for that row's id. Pressing
 * Enter or the search button starts SearchTask, which saves the typed text and the chosen spinner
 * category, resets the offset and queries the first page in the background through buildQuery.
 * onScroll notices when the user reaches the bottom of a full page, sets offset to the number of
 * rows already loaded and starts PageLoaderTask. That task runs the same saved query for the next
 * page and merges the result behind the current cursor. The fields mainCursor, offset, filterArg,
 * queryCategory and pageLoading are shared between the UI thread and the tasks' background work.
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

public class ManufacturerDirectoryActivity extends BaseActivity implements AbsListView.OnScrollListener{

	/**
	 * The cursor the adapter shows. It is null until the first search, replaced by each new
	 * search, and wrapped in a MergeCursor each time a page brings rows.
	 */
	private Cursor mainCursor;
	EditText editQuery;
	Spinner spinnerQuery;
	ImageButton btnQuery;
	TextView tvTitle;
	ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Both values are copied from the widgets when a search starts, so later page loads repeat
	 * that same query even if the user has since edited the box.
	 */
	private String queryCategory;
	private String filterArg;
	
		
	/**
	 * Rows fetched per query. onScroll also uses it to tell whether the last load filled a whole
	 * page.
	 */
	private static final int PAGE_SIZE = 75;
	
	private DirectoryAdapter directoryAdapter;
	/**
	 * Number of rows buildQuery skips. A new search sets it to 0, and onScroll sets it to the
	 * adapter's row count before a page load.
	 */
	private int offset = 0;
	/**
	 * SQLite limit clause in "offset,count" form, written by buildQuery; "150,75" skips 150 rows
	 * and returns the next 75.
	 */
	String limit = "";
	private boolean pageLoading = false;
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);		
		setContentView(R.layout.directory);
		// Keeps the keyboard closed when the screen opens, so the empty list is not covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.editQuery = (EditText) findViewById(R.id.editQuery);
		this.spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
		this.btnQuery = (ImageButton) findViewById(R.id.btnQuery);
		this.listView = (ListView) findViewById(R.id.listView);
	
		
		// mainCursor is still null here, so the list stays empty until the first search swaps in a
		// cursor.
		directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor, new String[] { "ManufactureName" }, new int[] { R.id.tvLine1});
		listView.setAdapter(directoryAdapter); 
		listView.setOnScrollListener(this);
		tvTitle.setText("Manufacturer Lookup");

		// buildQuery compares against these exact labels; a label with no matching branch there
		// filters on IsActive only.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] {"Manufacturer Name","Manufacturer ID","Address", "City", "State" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuery.setAdapter(adapter);
		
		//Event Handlers
		editQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// When the box still holds the "Enter Keywords" text (in any case), selecting it
				// all lets the first keystroke replace it.
				if(editQuery.getText().toString().equalsIgnoreCase("Enter Keywords"))
					editQuery.selectAll();
			}
		});
		
		editQuery.setOnKeyListener(new EditText.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-up event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_UP) &&
		            (keyCode == KeyEvent.KEYCODE_ENTER)) {
		          // Perform action on key press
		        	btnQuery.performClick();
		          return true;
		        }
		        return false;
		    }
		});


		btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard before searching so the results are not hidden behind it.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
				new SearchTask().execute();			
			}
		});
		
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					
				Intent i = new Intent(getApplicationContext(), ManufacturerDirectoryDetailActivity.class);
				// For a cursor adapter the row id is the _id column, so this passes the
				// manufacturer's key, which the detail screen reads with getLong("id").
				i.putExtra("id", id);
				startActivityForResult(i, 0);
			}
		});
		
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Menu item 1 opens the new-contact screen and item 4 closes this screen; any other id is
	 * ignored, and false is returned in every case.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 1:
			Intent i = new Intent(getApplicationContext(), CustomerNewContactActivity.class);
			startActivityForResult(i, 0);
			break;
		case 4:
			finish();
			break;
		}
		return false;
	}
	
	/**
	 * Left empty; paging is driven from onScroll instead.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	/**
	 * Runs on a task's background thread. The WHERE clause always keeps IsActive = 1 and adds one
	 * filter for the chosen category. Text categories wrap the input in % for LIKE, so "ill"
	 * matches "Mill Works", while Manufacturer ID needs an exact _id. Empty input gives "%%",
	 * which matches any non-null value. With offset 75 the limit is "75,75", so the query returns
	 * rows 76 to 150 in name order.
	 */
	private Cursor buildQuery(String filterArg, String queryCategory)
	{
		
		SQLiteDatabase db = DataService.getReadableDatabase();
		
		String selection = "IsActive = 1"; // Always put this in our selection query
		String[] selectionArgs = null;
		
		if(queryCategory.equals("Manufacturer Name") ){
			selection += " AND ManufactureName LIKE ?";
			// The input is bound as a ? argument rather than pasted into the SQL, so quotes in the
			// search text do not change the statement.
			selectionArgs = new String[] {"%" + filterArg + "%"};
		}
		else if (queryCategory.equals("Manufacturer ID"))
		{
  		    selection += " AND _id = ?";
		    selectionArgs = new String[] { filterArg };
		}
		else if (queryCategory.equals("Address"))
		{
  		    selection += " AND Address2 LIKE ?";
		    selectionArgs = new String[] {"%" + filterArg + "%" };
		}
		else if (queryCategory.equals("City"))
		{
  		    selection += " AND City LIKE ?";
		    selectionArgs = new String[] {"%" + filterArg + "%" };
		}
		else if (queryCategory.equals("State"))
		{
  		    selection += " AND State LIKE ?";
		    selectionArgs = new String[] {"%" + filterArg + "%" };
		}
		
		//Build limit
		limit = offset + "," + PAGE_SIZE;
		
		
		// Sorting by ManufactureName gives every page the same ordering, so each offset continues
		// the sequence that earlier pages started.
		Cursor cursor = db.query("INVManufacturer", new String[] {"_id", "ManufactureName", "ContactName",	"Address2", 
				"City", "State", "PostalCode", "Phone1", "Phone2", "Fax", "Email", "Website"}, 
				selection, selectionArgs, null, null, "ManufactureName",limit);
		
		return cursor;
	}
	
	

	/**
	 * Starts a fresh search. It clears the list, resets the paging state and loads the first page.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Boolean> 
	{

		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The dialog is kept in the shared field so onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(ManufacturerDirectoryActivity.this, null, getString(R.string.dialog_search_loading));
			
			// The widgets are read here on the UI thread, because doInBackground must not touch
			// views.
			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();
			
			//reset the adapter
			directoryAdapter.changeCursor(null);
			
			listView.setSelection(0);
			//reset offset
			offset = 0;
			pageLoading = false;
		}
		
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{						
				// Moving to the first row makes the query actually run here, off the UI thread, so
				// a database error surfaces inside this try block.
				mainCursor = buildQuery(filterArg, queryCategory);
				
				if(mainCursor != null)
					mainCursor.moveToFirst();
					
				
			} 
			catch (SQLiteException e){
				// A false result makes onPostExecute show the corrupted-database message and close
				// the screen.
				return false;
			}	

			return true;
		}
		

		
		protected void onPostExecute(Boolean result) 
		{
			if(result)
			{
				// An empty result shows an alert, but the empty cursor is still swapped in below.
				if(mainCursor != null && mainCursor.getCount() == 0)
				{
					new AlertDialog.Builder(ManufacturerDirectoryActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Nothing Found")
					.setMessage("Nothing was found matching your search.  Please try again.")
					.setPositiveButton("OK", null)
					.show();	
				}

				// swapCursor leaves the old cursor open; that is fine here because onPreExecute
				// already set the adapter's cursor to null.
				directoryAdapter.swapCursor(mainCursor);
				listView.setSelection(0);
			
				
				Util.safeDismissDialog(progressDialog);
			}
			else{
				Util.safeDismissDialog(progressDialog);
				Toast.makeText(ManufacturerDirectoryActivity.this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
				finish();
			}
			
			if(mainCursor != null)
				Log.d("FO", "Items found " + mainCursor.getCount());
			
			super.onPostExecute(result);
		}
	}	
	
	
	
	/**
	 * Loads the next page at the offset onScroll set and appends it to the list.
	 */
	private class PageLoaderTask extends AsyncTask<Void, Void, Void> 
	{
		private Cursor newCursor;
		
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ManufacturerDirectoryActivity.this, null, getString(R.string.dialog_search_loading));
		}
		
		protected Void doInBackground(Void... params) 
		{
			newCursor = buildQuery(filterArg, queryCategory);
			
			// Only a page with rows is merged. For example, 75 rows followed by a 40-row page give
			// a merged cursor of 115 rows, and since 115 % 75 != 0, onScroll stops asking for more
			// pages. Each merge nests the previous mainCursor inside the new one.
			if(newCursor.getCount() > 0){
				mainCursor = new MergeCursor(new Cursor[] { mainCursor, newCursor });
				mainCursor.moveToFirst();
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) 
		{
				if(mainCursor != null)
					mainCursor.moveToFirst();
				
				newCursor.moveToFirst();
				
				if(newCursor.getCount() > 0)
				{
					// swapCursor, unlike changeCursor, leaves the old cursor open, which matters
					// because that cursor is now part of the merged one. requestLayout makes the
					// list measure the added rows.
					directoryAdapter.swapCursor(mainCursor);
					listView.requestLayout();
					pageLoading = false;
				}
			
				
			// The dialog is dismissed whether or not the page brought rows.
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}
	}	
	
	
	/**
	 * Holds a row's two text views so bindView does not search the layout on every bind.
	 */
	private class ViewHolder {
		TextView tvLine1;
		TextView tvLine2;
	}
	
	
	
	
	/**
	 * Builds rows itself: the manufacturer name on the first line, and address, city and state
	 * joined on the second.
	 */
	private class DirectoryAdapter extends SimpleCursorAdapter {

		
	    private LayoutInflater mInflater;
	    
	    public DirectoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) 
	    {
	        super(context, layout, c, from, to);
	        mInflater = LayoutInflater.from(context);
	    }
		
	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) 
	    {
	    	// Inflating against the parent with attachToRoot false gives the correct layout params
	    	// and leaves attaching the view to the ListView.
	    	View view = mInflater.inflate(R.layout.directory_row, parent, false);
	    	ViewHolder holder = new ViewHolder();
	    	
	    	holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1); 
	    	holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
	    	
	    	view.setTag(holder);
	    	
	    	return view;
	    }
		
	    @Override 
		public void bindView(View v, Context context, Cursor c) 
		{
	    	int _id = c.getInt(c.getColumnIndex("_id"));
	    	// The row view's id is set to the manufacturer's _id.
	    	v.setId(_id);
	    	
	    	String manufacturerName = Util.getCleanedStringFromCursor(c, "ManufactureName");
	    	String address = Util.getCleanedStringFromCursor(c, "Address2", "", "\t") + Util.getCleanedStringFromCursor(c, "City", "", "\t") + Util.getCleanedStringFromCursor(c, "State");
	    	
	    	ViewHolder holder = (ViewHolder)v.getTag();
	    	
	    	holder.tvLine1.setText(manufacturerName);
	    	holder.tvLine2.setText(address);
	    	
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		if(directoryAdapter != null){
			
			// Only page when the loaded rows fill complete pages
			if(directoryAdapter.getCount() < PAGE_SIZE || directoryAdapter.getCount() % PAGE_SIZE != 0)
				return;
			
			// The offset is refreshed on every scroll event that passes the page check; for
			// example, with 150 rows loaded the next query uses "150,75".
			offset = directoryAdapter.getCount();
			
			// Scroll events keep firing while the bottom row is visible, so pageLoading lets only
			// one PageLoaderTask start. It is cleared only when a page brings new rows; after an
			// empty page no further loads happen until the next search resets it.
			if(firstVisibleItem + visibleItemCount == totalItemCount && !pageLoading){ 
				pageLoading = true;
 				new PageLoaderTask().execute();					
			}
		}
	
	}
}
