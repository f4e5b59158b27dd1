/*
 * Searches active rows of the ARCustomer table on one chosen field and shows them page by page in
 * a list. Tapping a row either opens a detail screen or returns the picked customer to the caller,
 * depending on the mode extra. A search runs SearchTask, which resets offset and pageLoading and
 * loads the first page of PAGE_SIZE rows. onScroll then starts PageLoaderTask when the last row is
 * visible and the list holds a full multiple of PAGE_SIZE, and that task merges the next page onto
 * mainCursor. Both tasks share filterArg, queryCategory, offset, mainCursor and progressDialog,
 * and buildQuery reads offset to build its LIMIT clause.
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

public class CustomerDirectoryActivity extends BaseActivity implements AbsListView.OnScrollListener
{
	public static final int MODE_VIEW_CUSTOMER = 0;
	public static final String EXTRA_MODE = "mode";
	public static final int MODE_SELECT_CUSTOMER = 1;
	
	ImageButton btnQuery;
	EditText editQuery;
	Spinner spinnerQuery;
	ListView listView;
	TextView tvTitle;

	private int mode;
	private ProgressDialog progressDialog;
	private DirectoryAdapter directoryAdapter;
	private String filterArg;
	private String queryCategory;
	private static final int PAGE_SIZE = 75;
	private int offset = 0;
	String limit = "";
	private Cursor mainCursor;
	private boolean pageLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.directory);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		// A missing extra means view mode; any value other than the two MODE_ constants makes item
		// clicks do nothing.
		mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW_CUSTOMER);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		editQuery = (EditText)findViewById(R.id.editQuery);
		spinnerQuery = (Spinner)findViewById(R.id.spinnerQuery);
		btnQuery = (ImageButton)findViewById(R.id.btnQuery);
		listView = (ListView)findViewById(R.id.listView);
		// mainCursor is still null here, so the list starts empty until the first search swaps a
		// cursor in; bindView below fills both row lines itself.
		directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor, new String[] {"CompanyName"}, new int[] {R.id.tvLine1});
		listView.setAdapter(directoryAdapter);
		listView.setOnScrollListener(this);
		
		tvTitle.setText("Customer Lookup");
		
		// Spinner
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] {"Customer Name", "Address", "City", "State"});
		// These labels are the exact strings buildQuery compares against to pick a column, so
		// renaming one here needs the same change there.
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuery.setAdapter(spinnerAdapter);
		
		// Query EditText.
		editQuery.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the release of Enter triggers the search, so one key press runs it once;
				// other keys return false and reach the EditText as usual.
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					if(keyCode == KeyEvent.KEYCODE_ENTER)
					{
						btnQuery.performClick();
						return true;
					}
				}
				
				return false;
			}
		});
		
		// Query button.
		btnQuery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
				// Each click starts a new search, which drops any pages already loaded.
				new SearchTask().execute();
			}
				
		});	
		
		// Setup the ListView click listeners.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In view mode the row id, the customer's _id, is handed to the detail screen; in
				// select mode the same id and the text bindView stored on the row go back to the
				// caller.
				if(mode == MODE_VIEW_CUSTOMER)
				{
					Intent intent = new Intent(getApplicationContext(), CustomerDirectoryDetailActivity.class);
					intent.putExtra("id", id);
					startActivityForResult(intent, 0);
				}
				else if(mode == MODE_SELECT_CUSTOMER)
				{
					// Reuses the launching intent as the result, so the caller gets its own extras
					// back plus customerId and customerInfo.
					Intent intent = getIntent();
					String customerInfo = (String)view.getTag(R.id.customer_info);
					intent.putExtra("customerId", id);
					intent.putExtra("customerInfo", customerInfo);
					setResult(RESULT_OK, intent);	
					finish();
				}
			}
			
		});	
	}

	@Override
    public void onBackPressed()
    {
		// Marks the result cancelled so a caller in select mode can tell that no customer was
		// picked.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
    }


	// Build query and load cursor with customers
	private Cursor buildQuery(String filterArg, String queryCategory) {	
		// Always requires IsActive = 1 and adds one LIKE filter on the column matching the spinner
		// label, with the text wrapped in % so it matches anywhere; for example City with "port"
		// gives BillAddress_City LIKE '%port%'. Rows are sorted by CustName.
		SQLiteDatabase db = DataService.getReadableDatabase();
		String query = " IsActive = ? ";
		String[] queryArgs;
		
		if(queryCategory.equals("Customer Name"))
		{
			query = query + " AND CustName LIKE ?";
			queryArgs = new String[] {"1", "%" + filterArg + "%"};
		}
		else if(queryCategory.equals("Address"))
		{
			query = query + " AND BillAddress_Addr2 LIKE ?";
			queryArgs = new String[] {"1", "%" + filterArg + "%"};
		}
		else if(queryCategory.equals("City"))
		{
			query = query + " AND BillAddress_City LIKE ?";
			queryArgs = new String[] {"1", "%" + filterArg + "%"};
		}
		else if(queryCategory.equals("State"))
		{
			query = query + " AND BillAddress_State LIKE ?";
			queryArgs = new String[] {"1", "%" + filterArg + "%"};
		}
		else
		{
			queryArgs = new String[] {"1", null};
		}
		
		// Add Limit for pagination.
		limit = offset + "," + PAGE_SIZE;
		// limit uses SQLite's skip,count form, so offset 150 gives "150,75" and returns rows 151
		// to 225 of the sorted result.
		Cursor c = db.query("ARCustomer", new String[] {"_id", "CustName", "FirstName", "LastName", "CompanyName", "BillAddress_Addr2", "BillAddress_Addr3", "BillAddress_City", "BillAddress_State", "BillAddress_PostalCode", "Phone"}, query, queryArgs, null, null, "CustName", limit);
		if(c != null && c.getCount() > 0)
		{
			Log.d("FO", "Found " + c.getCount() + " customers");
		}
		return c;
	}
	
	/**
	 * Keeps a ViewHolder in each row's plain tag and stores the full multi-line customer text
	 * under R.id.customer_info for the select-mode click.
	 */
	private class DirectoryAdapter extends SimpleCursorAdapter
	{
		private LayoutInflater mInflater;

		public DirectoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Caches the two TextViews once per inflated row so bindView does not look them up on
			// every recycle.
			View v = mInflater.inflate(R.layout.directory_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.tvLine1 = (TextView)v.findViewById(R.id.tvLine1);
			holder.tvLine2 = (TextView)v.findViewById(R.id.tvLine2);
			v.setTag(holder);
			return v;
		}

		// Shows the customer name and a one-line address; the full customer info is kept in the row's tag.
		@Override
		public void bindView(View v, Context context, Cursor c)
		{
			int _id = c.getInt(c.getColumnIndex("_id"));

			// The row view's id becomes the customer's _id.
			v.setId(_id);
			
			String newline =  System.getProperty("line.separator");
			
			String line1 = Util.getCleanedStringFromCursor(c, "CustName");
			
			// line2 puts street, city, state and postal code on one line, while customerInfo below
			// breaks the address over several lines and adds the phone.
			String line2 = Util.getCleanedStringFromCursor(c, "BillAddress_Addr2", "")
							+ Util.getCleanedStringFromCursor(c, "BillAddress_City", ", ")
							+ Util.getCleanedStringFromCursor(c, "BillAddress_State", ", ")
							+ Util.getCleanedStringFromCursor(c, "BillAddress_PostalCode", " ");		
						
			String customerInfo = Util.getCleanedStringFromCursor(c, "CustName")
					+ Util.getCleanedStringFromCursor(c, "BillAddress_Addr2", newline)
					+ Util.getCleanedStringFromCursor(c, "BillAddress_Addr3", newline)
					+ Util.getCleanedStringFromCursor(c, "BillAddress_City", newline)
					+ Util.getCleanedStringFromCursor(c, "BillAddress_State", ", ")
					+ Util.getCleanedStringFromCursor(c, "BillAddress_PostalCode", " ")
					+ Util.getCleanedStringFromCursor(c, "Phone", newline);			
			// Stored under a key so it does not replace the ViewHolder held in the plain tag,
			// which bindView reads next.
			v.setTag(R.id.customer_info, customerInfo);

			ViewHolder holder = (ViewHolder)v.getTag();			
			holder.tvLine1.setText(line1);
			holder.tvLine2.setText(line2);
		}
	}
	
	private class ViewHolder
	{
		TextView tvLine1;
		TextView tvLine2;
	}
	
	/**
	 * Runs a fresh first-page search off the UI thread while a progress dialog covers the screen.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();	
			progressDialog = ProgressDialog.show(CustomerDirectoryActivity.this, null , CustomerDirectoryActivity.this.getString(R.string.dialog_search_loading));
			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();
			
			//Clear list and set to 0 since it is a new search.
			directoryAdapter.changeCursor(null);
			listView.setSelection(0);
			// Starting at zero makes buildQuery fetch the first page; pageLoading is cleared
			// because an earlier empty page can leave it set.
			offset = 0;
			pageLoading = false;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = true;
			try
			{		
				// A SQLiteException here is reported as failure, and onPostExecute then closes the
				// screen.
				mainCursor = buildQuery(filterArg, queryCategory);
				if(mainCursor != null)
				{
					mainCursor.moveToFirst();
				}
			}
			catch(SQLiteException sqle)
			{
				success = false;
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if(success)
			{
				// An empty result is still swapped in below, so the list behind the dialog stays
				// cleared.
				if(mainCursor != null  && (mainCursor.getCount() == 0))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(CustomerDirectoryActivity.this);
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.setTitle("Nothing Found");
					alert.setMessage("Nothing was found matching your search.  Please try again.");
					alert.setPositiveButton("OK", null);		
					alert.show();
				}
				directoryAdapter.swapCursor(mainCursor);
				listView.setSelection(0);
				Util.safeDismissDialog(progressDialog);
			}
			else
			{
				Util.safeDismissDialog(progressDialog);
				Toast.makeText(CustomerDirectoryActivity.this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
				finish();
			}
			if(mainCursor != null)
				Log.d("FO", "Items found " + mainCursor.getCount());
			
			super.onPostExecute(success);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if(directoryAdapter != null)
		{
			// Pages are requested only while the row count is a nonzero multiple of PAGE_SIZE;
			// with 150 rows offset becomes 150 and the next page starts there, while 160 rows
			// means the last page was short and paging stops.
			if(directoryAdapter.getCount() >= PAGE_SIZE && directoryAdapter.getCount() % PAGE_SIZE == 0 )
			{
				offset = directoryAdapter.getCount();
				// Starts only when the last row is visible; pageLoading keeps repeated scroll
				// callbacks from starting a second task before this one finishes.
				if( (firstVisibleItem + visibleItemCount) == totalItemCount && pageLoading == false)
				{
					pageLoading = true;
					new PageLoaderTask().execute();	
				}
			}	
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Fetches the page at offset and appends it by wrapping the current cursor and the new one in
	 * a MergeCursor, so rows already shown keep their positions.
	 */
	private class PageLoaderTask extends AsyncTask<Void, Void, Void>
	{
		private Cursor newCursor;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();	
			progressDialog = ProgressDialog.show(CustomerDirectoryActivity.this, null , CustomerDirectoryActivity.this.getString(R.string.dialog_search_loading));
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			newCursor = buildQuery(filterArg, queryCategory);
			if(newCursor.getCount() > 0)
			{
				// Each page nests one more MergeCursor around the previous result; an empty page
				// is not merged and mainCursor stays as it was.
				mainCursor = new MergeCursor(new Cursor[] { mainCursor, newCursor });
				mainCursor.moveToFirst();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if(mainCursor != null)
			{
				mainCursor.moveToFirst();
			}
			newCursor.moveToFirst();
			if(newCursor.getCount() >  0)
			{
				// swapCursor leaves the earlier cursor open, which the new MergeCursor needs
				// because it still reads from it.
				directoryAdapter.swapCursor(mainCursor);
				listView.requestLayout();
				// Only cleared when a page returned rows. After an empty page, no further pages
				// load until a new search.
				pageLoading = false;
			}
			
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}
	}
}
