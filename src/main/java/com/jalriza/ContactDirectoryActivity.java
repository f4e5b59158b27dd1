/*
 * Searches active contacts in the local ARContactCF table and shows them in a paged list. The
 * search button, or Enter in the query box, runs SearchTask, which resets paging and loads the
 * first 75 rows matching the chosen spinner category. Scrolling to the bottom of a full page runs
 * PageLoaderTask, which fetches the next 75 rows and chains them behind the current ones. Both
 * tasks share the filter, category, offset, cursor and progress-dialog fields and both call
 * buildQuery, so offset must be set before each runs. Tapping a row opens the detail screen with
 * that row's _id.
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

public class ContactDirectoryActivity extends BaseActivity implements AbsListView.OnScrollListener {

	TextView tvTitle;
	EditText editQuery;
	Spinner spinnerQuery;
	ImageButton btnQuery;
	ListView listView;

	/**
	 * Rows shown by the list; replaced by each SearchTask and, for each further page, chained with
	 * the new rows in a MergeCursor by PageLoaderTask.
	 */
	private Cursor mainCursor;
	private ProgressDialog progressDialog;

	/**
	 * Category and text captured from the spinner and query box when a search starts; page loads
	 * reuse them so later pages match the first.
	 */
	private String queryCategory;
	private String filterArg;
	/**
	 * Rows per query; onScroll also uses it to test whether the last page came back full.
	 */
	private static final int PAGE_SIZE = 75;
	/**
	 * Number of rows to skip in the next query: 0 for a new search, then the number of rows
	 * already shown.
	 */
	private int offset = 0;
	String limit = "";
	private DirectoryAdapter directoryAdapter;
	/**
	 * Set when a page load starts so repeated scroll callbacks don't start a second one; cleared
	 * when new rows arrive or a new search starts.
	 */
	private boolean pageLoading = false;

	
	// ========================================================================
	// Lifecycle/Navigation-related
	// ========================================================================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory);
		// Keeps the soft keyboard closed when the screen opens, until the user taps the query box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		editQuery = (EditText) findViewById(R.id.editQuery);
		spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
		btnQuery = (ImageButton) findViewById(R.id.btnQuery);
		listView = (ListView) findViewById(R.id.listView);

		// mainCursor is still null here, so the list starts empty until the first search swaps a
		// cursor in.
		directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor,
				new String[] { "CompanyName" }, new int[] { R.id.tvLine1 });
		listView.setAdapter(directoryAdapter);
		listView.setOnScrollListener(this);
		
		//title setup
		tvTitle.setText("Contact Lookup");

		//spinner setup
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				new String[] { "Contact Name", "Contact ID", 
						"Address", "City", "State"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuery.setAdapter(adapter);

		//edittext select-all on focus
		editQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Selects the default "Enter Keywords" text so the first keystroke replaces it;
				// any other text is left unselected on focus.
				if (editQuery.getText().toString().equalsIgnoreCase("Enter Keywords"))
					editQuery.selectAll();
			}
		});

		//edittext runs the query on ENTER key release
		editQuery.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean rc = false;

				//If this is an up action after pressing the ENTER KEY, fire off your query button click event
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// Only the key release triggers the search, so one Enter press runs it once
					// rather than on both down and up; returning true consumes the event.
					btnQuery.performClick();

					rc = true;
				}

				return rc;
			}
		});

		//command click
		btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//Hide keypads
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);

				// Each click runs a fresh search task, which reads the query text and category
				// itself in onPreExecute.
				SearchTask task = new SearchTask();
				task.execute();
			}
		});

		//main list item click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), ContactDirectoryDetailActivity.class);
				// The id is the row's _id column, which CursorAdapter reports as the item id; the
				// detail screen reads it back as a long under "id".
				i.putExtra("id", id);
				ContactDirectoryActivity.this.startActivityForResult(i, 0);
			}
		});
	}

	//============================================
	// Lifecycle/Navigation-related
	//============================================	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		// Item 1 opens the new-contact screen and item 4 closes this one; every path returns
		// false.
		switch (item.getItemId()) {
		case 1:
			i = new Intent(getApplicationContext(), CustomerNewContactActivity.class);
			startActivityForResult(i, 0);
			break;
		case 4:
			finish();
			break;
		}

		return false;
	}

	// ========================================================================
	// Database/Data-related
	// ========================================================================
	private Cursor buildQuery(String filterArg, String queryCategory) {
		SQLiteDatabase db;
		Cursor c;
		String selection = null;
		// Slot 0 holds the category filter and slot 1 the active flag, matching the two ?
		// placeholders in order.
		String[] selectionArgs = new String[2];

		db = DataService.getReadableDatabase();

		// Text categories get % on both sides for a substring LIKE match, e.g. "main" matches "12
		// Main St"; Contact ID is an exact match on _id.
		if (queryCategory.equals("Contact Name")) {
			selection = "ContactName" + " LIKE ?";
			selectionArgs[0] = "%" + filterArg + "%";
		} else if (queryCategory.equals("Contact ID")) {
			selection = "_id" + " = ?";
			selectionArgs[0] = filterArg;
		} else if (queryCategory.equals("Address")) {
			selection = "Address2" + " LIKE ?";
			selectionArgs[0] = "%" + filterArg + "%";
		} else if (queryCategory.equals("City")) {
			selection = "City" + " LIKE ?";
			selectionArgs[0] = "%" + filterArg + "%";
		} else if (queryCategory.equals("State")) {
			selection = "State" + " LIKE ?";
			selectionArgs[0] = "%" + filterArg + "%";
		}
		
		// Every search is limited to rows whose IsActive is 1.
		selection += " AND " + "IsActive" + " = ? ";
		selectionArgs[1] = "1";

		// add limit
		limit = offset + "," + PAGE_SIZE;
		// The limit string is SQLite's "skip,count" form: with offset 150 it reads "150,75",
		// giving rows 151 to 225 in ContactName order.
		c = db.query("ARContactCF", new String[] { "_id", "ContactName",
			"FirstName", "LastName", "CompanyName", "Address2",
			"City", "State", "Zip", "Phone", "Email" },
			selection, selectionArgs, null, null, "ContactName", limit);

		// return directly
		return c;
	}

	/**
	 * Required by OnScrollListener; scroll-state changes play no part in paging.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A page load is considered only when the row count is a nonzero multiple of 75, meaning
		// every page so far came back full: 150 rows qualifies, while 160 means the last page was
		// short and nothing more is fetched.
		if (directoryAdapter != null && directoryAdapter.getCount() >= PAGE_SIZE
				&& directoryAdapter.getCount() % PAGE_SIZE == 0) {
			// The next query starts after the rows already shown, e.g. offset 150 after two full
			// pages.
			offset = directoryAdapter.getCount();
			// Fires only when the last row is on screen.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
				// download more data
				if (pageLoading == false) {
					// If a page comes back empty, pageLoading stays true, so no further page loads
					// run until the next search resets it.
					pageLoading = true;
					new PageLoaderTask().execute();
				}
			}
		}
	}
	
	// ========================================================================
	// Cursor Adapter Classes
	// ========================================================================
	private class DirectoryAdapter extends SimpleCursorAdapter {
		
		private LayoutInflater mInflater;

		public DirectoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Builds a row and caches its two TextViews in a ViewHolder tag, so bindView can reach
		 * them on recycled rows without looking them up again.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// get view
			final View view = mInflater.inflate(R.layout.directory_row, parent, false);
			// set ViewHolder
			final ViewHolder holder = new ViewHolder();
			holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
			holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {

			// get _ids
			int _id = c.getInt(c.getColumnIndex("_id"));
			// The row view's id is set to the contact's _id.
			v.setId(_id);
			
			String contactName = "";
			String address = "";

			contactName = Util.getCleanedStringFromCursor(c, "ContactName");
			// The second line joins Address2, City and State, passing a tab to the Util helper
			// after the first two fields.
			address = Util.getCleanedStringFromCursor(c, "Address2", "", "\t")
				+ Util.getCleanedStringFromCursor(c, "City", "", "\t")
				+ Util.getCleanedStringFromCursor(c, "State");

			
			final ViewHolder holder = (ViewHolder) v.getTag();
						
			holder.tvLine1.setText(contactName);
			holder.tvLine2.setText(address);
		}

	}

	// ========================================================================
	// Utility Classes
	// ========================================================================
	private class ViewHolder {
		TextView tvLine1;
		TextView tvLine2;
	}
	

	// ========================================================================
	// Thread/Task Classes
	// ========================================================================
	private class SearchTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the filter and category are captured
			// before the query reads them.
			progressDialog = ProgressDialog.show(ContactDirectoryActivity.this, null,
					getString(R.string.dialog_search_loading));
			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();
			// changeCursor closes the previous cursor, including any MergeCursor built from
			// earlier pages and its parts, and empties the list while the search runs.
			directoryAdapter.changeCursor(null);
			// Resets the list position; the lines below restart paging, offset 0 giving the first
			// page and a cleared pageLoading letting later pages load.
			listView.setSelection(0);
			// set offset to 0, the start offset.
			offset = 0;
			pageLoading = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A SQLiteException here makes the task return false, which onPostExecute turns
				// into an error toast and closes the screen.
				mainCursor = buildQuery(filterArg, queryCategory);
				if (mainCursor != null)
					mainCursor.moveToFirst();
			} catch (SQLiteException sqle) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success an empty cursor triggers the no-results alert, but that cursor is still
			// swapped into the adapter.
			if (result) {
				// if no result, show warning dialog, otherwise update list
				if (mainCursor != null && mainCursor.getCount() == 0)
					new AlertDialog.Builder(ContactDirectoryActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Nothing Found")
							.setMessage("Nothing was found matching your search.  Please try again.")
							.setPositiveButton("OK", null).show();

				directoryAdapter.swapCursor(mainCursor);
				// move to the begining of the list
				listView.setSelection(0);
				// dismiss dialog
				Util.safeDismissDialog(progressDialog);
			} else {
				Util.safeDismissDialog(progressDialog);
				Toast.makeText(ContactDirectoryActivity.this, R.string.error_corrupted_database, Toast.LENGTH_LONG)
						.show();
				finish();
			}
			if (mainCursor != null)
				Log.d("FO", "Items found " + mainCursor.getCount());
			super.onPostExecute(result);
		}
	}

	private class PageLoaderTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The page just fetched, kept as a field so onPostExecute can check its row count.
		 */
		private Cursor newCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = getString(R.string.dialog_search_loading);
			progressDialog = ProgressDialog.show(ContactDirectoryActivity.this, null, message);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the offset set in onScroll and the filter and category from the last search.
			newCursor = buildQuery(filterArg, queryCategory);
			if (newCursor.getCount() > 0) {
				// The current rows and the new page are chained into one MergeCursor, so the
				// adapter sees e.g. 75 + 75 = 150 rows; an empty page leaves mainCursor unchanged.
				mainCursor = new MergeCursor(new Cursor[] { mainCursor, newCursor });
				mainCursor.moveToFirst();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mainCursor != null)
				mainCursor.moveToFirst();
			newCursor.moveToFirst();
			// swapCursor, unlike changeCursor, does not close the old cursor, which is needed
			// because that cursor now sits inside the MergeCursor; pageLoading is only cleared
			// when the page had rows.
			if (newCursor.getCount() > 0) {
				directoryAdapter.swapCursor(mainCursor);
				listView.requestLayout();
				// the new data arrives
				pageLoading = false;
			}
			// dismiss dialog
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}
	}
}
