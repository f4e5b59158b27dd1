/*
 * Searches the active job sites in the local SQLite table ARCustSite and lists them 75 at a time,
 * either opening a detail screen for a tapped site or returning it to the caller, depending on the
 * mode extra. The search button runs SearchTask, which resets paging and queries from offset 0.
 * Scrolling to the end of a full page runs PageLoaderTask, which queries the next offset and
 * appends those rows to mainCursor through a MergeCursor. Both tasks share filterArg,
 * queryCategory, offset, pageLoading, mainCursor and progressDialog, so every later page reuses
 * the filter and category captured by the last search.
 */
package com.jalriza;

import android.app.Activity;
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

public class JobSiteDirectoryActivity extends BaseActivity implements
		AbsListView.OnScrollListener {

	/**
	 * The three %s slots take, in order, the join clause, the customer condition and the filter
	 * condition, each left empty when unused; the fixed ORDER BY keeps rows in the same order
	 * across queries, so LIMIT/OFFSET pages line up.
	 */
	private static final String QUERY_FORMAT_STRING = "SELECT ARCustSite._id AS _id,"
			+ " ARCustSite.SiteName AS csSiteName,"
			+ " ARCustSite.Address1 AS csAddress1,"
			+ " ARCustSite.Address2 AS csAddress2,"
			+ " ARCustSite.Address3 AS csAddress3,"
			+ " ARCustSite.City AS csCity,"
			+ " ARCustSite.State AS csState,"
			+ " ARCustSite.PostalCode AS csPostalCode"
			+ " FROM ARCustSite %s"
			+ " WHERE ARCustSite.IsActive = 1 %s %s"
			+ " ORDER BY csSiteName";

	/**
	 * Serves both as the SQL LIMIT and, in onScroll, as the test for whether the last page came
	 * back full.
	 */
	private static final int PAGE_SIZE = 75;

	private static final String LIMIT_OFFSET = " LIMIT " + PAGE_SIZE
			+ " OFFSET ";

	public static final int MODE_VIEW_JOB_SITE = 0;

	public static final int MODE_SELECT_JOB_SITE = 1;

	public static final String EXTRA_MODE = "mode";
	
	public static final String EXTRA_CUSTOMER_ID = "customerId";

	/**
	 * Captured from the UI in SearchTask.onPreExecute, because doInBackground must not read views;
	 * PageLoaderTask reuses them unchanged.
	 */
	private String queryCategory;
	private String filterArg;

	private int mode = MODE_VIEW_JOB_SITE;
	long customerId;

	private ProgressDialog progressDialog;

	private Cursor mainCursor;

	private DirectoryAdapter directoryAdapter;
	/**
	 * Number of rows already loaded, used as the next OFFSET: SearchTask sets it to 0 and onScroll
	 * sets it to the adapter count.
	 */
	private int offset = 0;

	/**
	 * Stops onScroll from starting a second PageLoaderTask while one is still running.
	 */
	private boolean pageLoading = false;
	EditText editQuery;
	ImageButton btnQuery;
	ListView listView;
	Spinner spinnerQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.directory);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Without extras the screen is in view mode and customerId is 0.
		mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW_JOB_SITE);
		customerId = getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		editQuery = (EditText) findViewById(R.id.editQuery);
		spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
		btnQuery = (ImageButton) findViewById(R.id.btnQuery);
		listView = (ListView) findViewById(R.id.listView);

		// mainCursor is still null here, so the list stays empty until the first search.
		directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row,
				mainCursor, new String[] { "csSiteName" },
				new int[] { R.id.tvLine1 });

		listView.setAdapter(directoryAdapter);
		listView.setOnScrollListener(this);

		tvTitle.setText("Job Site Lookup");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] {
						"Site Name", "Address", "City", "State" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuery.setAdapter(adapter);

		editQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (editQuery.getText().toString()
						.equalsIgnoreCase("Enter Keywords")) {
					editQuery.selectAll();
				}

			}
		});

		editQuery.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean performedHandlingAction = false;
				// Only the release of Enter triggers the search, so one press runs it once; all
				// other keys return false and the EditText still handles them.
				if ((event.getAction() == KeyEvent.ACTION_UP)) {
					if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
						btnQuery.performClick();
						performedHandlingAction = true;
					}
				}
				return performedHandlingAction;
			}
		});

		btnQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hide soft keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);

				new SearchTask().execute();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// In view mode the id is the row's _id column, which the detail screen receives as
				// "id".
				if (mode == MODE_VIEW_JOB_SITE) {
					Intent i = new Intent(getApplicationContext(),
							JobSiteDirectoryDetailActivity.class);
					i.putExtra("id", id);
					startActivityForResult(i, 0);
				} else if (mode == MODE_SELECT_JOB_SITE) {
					// The launching intent is reused as the result and carries the address text
					// that bindView stored on the row, plus the site id.
					Intent i = getIntent();
					String jobSiteInfo = (String) view
							.getTag(R.id.job_site_info);
					i.putExtra("jobSiteInfo", jobSiteInfo);
					i.putExtra("jobSiteId", id);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Lets a caller in select mode tell that no site was picked.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Loads more only when the count is a nonzero multiple of PAGE_SIZE, since a short page
		// means the table is exhausted. For example, 150 rows set offset to 150 and load again
		// once the last row is visible; 160 rows give 160 % 75 = 10, so nothing more is loaded.
		if (directoryAdapter != null && directoryAdapter.getCount() >= PAGE_SIZE
				&& directoryAdapter.getCount() % PAGE_SIZE == 0) {
			offset = directoryAdapter.getCount();
			if (firstVisibleItem + visibleItemCount == totalItemCount
					&& !pageLoading) {
				pageLoading = true;
				new PageLoaderTask().execute();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Called from the background tasks; it reads mode, customerId and the current offset, so
	 * offset must be set before the call.
	 */
	private Cursor buildQuery(String filter, String category) {
		SQLiteDatabase db = DataService.getReadableDatabase();

		String joinParam = "";
		String custIdParam = "";
		String filterParam = "";
		String[] selectionArgs = null;

		// Select mode keeps only sites linked to customerId through ARCustSiteLink; customerId is
		// a long, so it is concatenated into the SQL directly.
		if (mode == MODE_SELECT_JOB_SITE) {
			//only show job sites for selected customer
			joinParam = "LEFT OUTER JOIN ARCustSiteLink ON ARCustSiteLink.CustSiteID = ARCustSite._id";
			custIdParam = "AND ARCustSiteLink.CustID = " + customerId;
		}

		// An empty filter adds no condition and lists every active site. A category that matches
		// none of the four leaves filterParam empty and selectionArgs null, so the SQL has no
		// placeholder. Example: "oak" under "Site Name" adds "AND csSiteName LIKE ?" with the
		// argument "%oak%". "Address" searches csAddress2.
		if (!filter.equals("")) {
			if (category.equals("Site Name")) {
				filterParam = " AND csSiteName LIKE ?";
			} else if (category.equals("Address")) {
				filterParam = " AND csAddress2 LIKE ?";
			} else if (category.equals("City")) {
				filterParam = " AND csCity LIKE ?";
			} else if (category.equals("State")) {
				filterParam = " AND csState LIKE  ?";
			}
			// the search text is bound as an argument, not spliced into the SQL
			if (!filterParam.equals("")) {
				selectionArgs = new String[] { "%" + filter + "%" };
			}
		}

		String query = String.format(QUERY_FORMAT_STRING, joinParam,
				custIdParam, filterParam);
		query += LIMIT_OFFSET + offset;

		Cursor cursor = db.rawQuery(query, selectionArgs);

		return cursor;

	}

	private class SearchTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(JobSiteDirectoryActivity.this,
					null, getString(R.string.dialog_search_loading));

			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();

			// changeCursor closes the previous cursor, which also releases any MergeCursor built
			// by earlier page loads.
			directoryAdapter.changeCursor(null);
			listView.setSelection(0);
			offset = 0;
			pageLoading = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mainCursor = buildQuery(filterArg, queryCategory);
				if (mainCursor != null) {
					// Moving the cursor makes it run its query here, off the UI thread, rather
					// than in the adapter.
					mainCursor.moveToFirst();
				}
			} catch (SQLiteException e) {
				// A false result makes onPostExecute show the corrupted-database toast and close
				// the screen.
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				// An empty result still replaces the adapter's cursor, so the list shows as empty
				// behind the alert.
				if (mainCursor != null && mainCursor.getCount() == 0) {
					new AlertDialog.Builder(JobSiteDirectoryActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Nothing Found")
							.setMessage(
									"Nothing was found matching your search.  Please try again.")
							.setPositiveButton("OK", null).show();
				}
				directoryAdapter.swapCursor(mainCursor);
				listView.setSelection(0);
				Util.safeDismissDialog(progressDialog);
			} else {

				Util.safeDismissDialog(progressDialog);
				Toast.makeText(JobSiteDirectoryActivity.this,
						R.string.error_corrupted_database, Toast.LENGTH_LONG)
						.show();
				finish();
			}
			super.onPostExecute(result);
		}
	}

	private class DirectoryAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;

		public DirectoryAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			// The row view's id is set to the site's _id, truncated to an int.
			int _id = c.getInt(c.getColumnIndex("_id"));
			v.setId(_id);

			String lineSeparator = System.getProperty("line.separator");

			String siteName = c.getString(c.getColumnIndex("csSiteName"));

			// Builds the second display line from Address2, Address3, city, state and postal code,
			// passing each separator to Util; Address1 is not shown here.
			String address = Util.getCleanedStringFromCursor(c, "csAddress2")
					+ Util.getCleanedStringFromCursor(c, "csAddress3", "\t")
					+ Util.getCleanedStringFromCursor(c, "csCity", ",\t")
					+ Util.getCleanedStringFromCursor(c, "csState", ", ")
					+ Util.getCleanedStringFromCursor(c, "csPostalCode", " ");

			// Builds the multi-line text returned in select mode: name, Address1, then Address2
			// and Address3 only when not NULL, then city, state and postal code on one line.
			String jobSiteInfo = Util.getCleanedStringFromCursor(c,
					"csSiteName", "", lineSeparator);

			jobSiteInfo += Util.getCleanedStringFromCursor(c, "csAddress1", "",
					lineSeparator);

			jobSiteInfo += c.isNull(c.getColumnIndex("csAddress2")) ? ""
					: Util.getCleanedStringFromCursor(c, "csAddress2", "",
							lineSeparator);

			jobSiteInfo += c.isNull(c.getColumnIndex("csAddress3")) ? "" : Util
					.getCleanedStringFromCursor(c, "csAddress3", "",
							lineSeparator);

			jobSiteInfo += Util
					.getCleanedStringFromCursor(c, "csCity", "", ", ");
			jobSiteInfo += Util.getCleanedStringFromCursor(c, "csState", " ");

			jobSiteInfo += Util
					.getCleanedStringFromCursor(c, "csPostalCode", " ");

			// Stored under its own key, so the ViewHolder that newView saved under the default tag
			// stays in place.
			v.setTag(R.id.job_site_info, jobSiteInfo);

			ViewHolder holder = (ViewHolder) v.getTag();
			holder.tvLine1.setText(siteName);
			holder.tvLine2.setText(address);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passing the parent with false applies the row layout's parameters without attaching
			// the view, which the list attaches itself.
			final View view = mInflater.inflate(R.layout.directory_row, parent,
					false);
			ViewHolder holder = new ViewHolder();
			holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
			holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);

			view.setTag(holder);
			return view;
		}
	}

	private class ViewHolder {

		TextView tvLine1;
		TextView tvLine2;

	}

	/**
	 * Appends the next page to the current results; the offset is set by onScroll before this task
	 * is started.
	 */
	private class PageLoaderTask extends AsyncTask<Void, Void, Void> {

		private Cursor newCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(JobSiteDirectoryActivity.this,
					null, getString(R.string.dialog_search_loading));
		}

		@Override
		protected Void doInBackground(Void... params) {
			newCursor = buildQuery(filterArg, queryCategory);
			// The MergeCursor keeps the earlier rows and adds the new ones after them, so the
			// adapter count grows by up to PAGE_SIZE.
			if (newCursor.getCount() > 0) {
				mainCursor = new MergeCursor(new Cursor[] { mainCursor,
						newCursor });
				mainCursor.moveToFirst();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mainCursor != null) {
				mainCursor.moveToFirst();
			}

			newCursor.moveToFirst();

			// pageLoading is cleared only when the page had rows, so after an empty page no
			// further page load starts until a new search resets it; swapCursor does not close the
			// old cursor, which stays in use inside the merge.
			if (newCursor.getCount() > 0) {
				directoryAdapter.swapCursor(mainCursor);
				listView.requestLayout();
				pageLoading = false;
			}
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}

	}
}
