/*
 * Lists active inventory parts from the local SQLite database in pages of 75 rows, filtered by
 * search text, a search column picked in the spinner, and category and subcategory checkboxes. A
 * search runs SearchTask, which resets the paging state and calls buildQuery for the first page.
 * Scrolling to the end of a full page runs PageLoaderTask, which queries the next offset and
 * stacks the rows onto mainCursor with a MergeCursor. Both tasks share filterArg, queryCategory,
 * offset, pageLoading and progressDialog with the activity. Tapping a row opens a detail screen
 * or, when launched for materials, opens MaterialsDialog and returns the entered details as this
 * activity's result.
 */
package com.jalriza.controller.item;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.method.ScrollingMovementMethod;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseActivity;
import com.jalriza.CustomerNewContactActivity;
import com.jalriza.DBUtil;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.controller.workorder.MaterialsDialog;
import com.jalriza.controller.workorder.MaterialsDialogListener;
import com.jalriza.serverdata.DataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemDirectoryActivity extends BaseActivity implements MaterialsDialogListener, AbsListView.OnScrollListener {

	/**
	 * Id passed to showDialog so that onCreateDialog builds the category filter dialog.
	 */
	static final int							CAT_DIALOG_ID		= 0;
	
	/**
	 * Rows per query. onScroll treats an adapter count that is a nonzero multiple of this as proof
	 * the last page was full; for example, 150 rows means two full pages and a next offset of 150.
	 */
	private static final int 					PAGE_SIZE = 75;

	/**
	 * Request code for starting ItemEditActivity in add mode; onActivityResult is empty, so the
	 * result is ignored.
	 */
	static final byte							ITEM_ADD_DIALOG		= 2;

	protected SQLiteDatabase					db;

	/**
	 * Flat list in which each active category is followed by its active subcategories; the dialog
	 * names and catSelections use the same indexes.
	 */
	protected List<Cat>							catList;

	/**
	 * Checkbox state parallel to catList, written by CatSelectionClickHandler and read by
	 * buildQuery and printSelectedCats. All false means no category filter.
	 */
	protected boolean							catSelections[];

	private TextView							tvFilters;

	private EditText							editQuery;
	private Spinner								spinnerQuery;
	private ListView							listView;
	/**
	 * Holds every loaded page. After paging it becomes a MergeCursor of the earlier rows and the
	 * new page.
	 */
	private Cursor								mainCursor;

	/**
	 * The most recent single page returned by buildQuery.
	 */
	private Cursor 								lastPageCursor;
	private boolean 							forMaterials;
	private int 								groupPosition;
	/**
	 * Row id of the last tapped row, returned to the caller in the materials result.
	 */
	private long itemID;
	private MaterialsDialog mDialog;
	private ProgressDialog progressDialog;
	private DirectoryAdapter directoryAdapter;
	private int defaultWarehouseID;

	/**
	 * Captured on the UI thread in SearchTask.onPreExecute and reused by PageLoaderTask, so later
	 * pages keep the original filter even if the user edits the text box.
	 */
	private String queryCategory;

	private String filterArg;
	
	/**
	 * Row offset for the next buildQuery call. It is set to 0 on each new search and to the
	 * adapter count in onScroll.
	 */
	private int offset = 0;
	/**
	 * SQLite LIMIT clause in "offset,count" form; for example, the second page is "75,75".
	 */
	String limit = "";
	private boolean pageLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_directory);

		// get database, depending on implementation
		db = DataService.getReadableDatabase();
		
		Bundle extras = getIntent().getExtras();
		// Without extras the screen behaves as a plain item browser: no materials mode, group 0,
		// warehouse 0.
		forMaterials = (extras == null) ? false : extras.getBoolean("forMaterials");
		groupPosition=(extras==null) ? 0 : extras.getInt("groupPosition",0);
		defaultWarehouseID=(extras == null) ? 0 : extras.getInt("defaultWarehouseID");
		
		// Keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		catList = getCatArray();
		// Sized from catList so each index matches a dialog row; every entry starts false.
		catSelections = new boolean[catList.size()];

		FrameLayout btnFilter = (FrameLayout) findViewById(R.id.catFilterButton);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(CAT_DIALOG_ID);
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

		editQuery = (EditText) findViewById(R.id.editQuery);
		spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
		final ImageButton btnQuery = (ImageButton) findViewById(R.id.btnQuery);

		listView = (ListView) findViewById(R.id.listView);

		tvFilters = (TextView) findViewById(R.id.tvFilters);
		tvFilters.setMovementMethod(new ScrollingMovementMethod());
		
		// mainCursor is still null here, so the list stays empty until the first search swaps in a
		// cursor.
		this.directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor, new String[] {"PartNumber"}, new int[]{R.id.tvLine1});
		
		listView.setAdapter(directoryAdapter);
		listView.setOnScrollListener(this);
		
		tvTitle.setText("Item Lookup");

		// buildQuery compares the selected label against these exact strings to choose the LIKE
		// column, so the two must stay in step.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] { "Item Name", "Sales Description" });

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerQuery.setAdapter(adapter);

		editQuery.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				// Only the Enter key release starts a search; other keys return false so normal
				// typing still reaches the text box.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					btnQuery.performClick();
				} else {
					handled = false;
				}
				return handled;
			}
		});

		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the keyboard so it does not cover the results.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);
				new SearchTask().execute(); 
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (forMaterials) 
				{
					// Points mainCursor at the tapped row, so the reads below come from that row.
					mainCursor.moveToPosition(position);
					Log.d("FO", "Cursor moved to position "+position);
					itemID=id;
					
					mDialog= new MaterialsDialog(db, ItemDirectoryActivity.this, ItemDirectoryActivity.this);
					mDialog.setTitle("Please provide materials details:");
					mDialog.setDescription(Util.getCleanedStringFromCursor(mainCursor, "SalesDesc"));
					// Reads the clicked row from mainCursor using a column index looked up on
					// lastPageCursor. This works because both share the projection built in buildQuery.
					int DBUnitOfMeasure = mainCursor.getInt(lastPageCursor.getColumnIndex("UnitMeasureID"));
					// Passes the part's unit of measure only if that unit exists and is active;
					// otherwise it passes 0.
					int unitOfMeasure = isActiveUnitMeasure(DBUnitOfMeasure) ? DBUnitOfMeasure : 0;
					mDialog.setUnitOfMeasure(unitOfMeasure);
					Log.d("defaultWarehouseID", defaultWarehouseID+"");
					mDialog.setWarehouseID(defaultWarehouseID);
					mDialog.setPartNumber(Util.getCleanedStringFromCursor(mainCursor, "PartNumber"));
					mDialog.show();
				} 
				else
				{
					// In browse mode, opens the detail screen for the tapped part by its row id.
					Intent i = new Intent(getApplicationContext(), ItemDirectoryDetailActivity.class);
					i.putExtra("id", id);
					startActivityForResult(i, 0);
				}
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

			case CAT_DIALOG_ID:
				// The checkbox state comes from catSelections, and CatSelectionClickHandler writes
				// changes straight back into that array.
				dialog = (new AlertDialog.Builder(this)).setTitle("Filter by Category")
						.setMultiChoiceItems(getCatNameArray(), catSelections, new CatSelectionClickHandler())
						.setPositiveButton("Filter", new CatButtonClickHandler())
						.setNegativeButton("Cancel", new CatButtonClickHandler()).create();
				break;
		}
		return dialog;
	}

	/**
	 * Builds the filter label as comma-separated names of the selected entries in catList order,
	 * or "All" when nothing is selected. Selecting "Tools" and then its subcategory "Drills" gives
	 * "Tools, Drills".
	 */
	protected void printSelectedCats() {
		String catFilterText = "All";
		boolean isfirst = true;
		for (int i = 0; i < catList.size(); i++) {
			if (catSelections[i]) {
				Log.i("FO", catList.get(i).getValue() + " selected: " + catSelections[i]);
				if (isfirst) {
					catFilterText = catList.get(i).getValue();
				} else {
					catFilterText += ", " + catList.get(i).getValue();
				}
				isfirst = false;
			}
		}
		tvFilters.setText(catFilterText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection

		switch (item.getItemId()) {
			case 1: {
				Intent i = new Intent(getApplicationContext(), CustomerNewContactActivity.class);
				startActivityForResult(i, 0);
				break;
			}
			case 4:
				finish();
				break;
			// Starts ItemEditActivity in add mode; every branch then falls through to return
			// false.
			case R.id.addItem: {
				Intent i = new Intent(getApplicationContext(), ItemEditActivity.class);
				i.putExtra("mode", ItemEditActivity.ADD);
				this.startActivityForResult(i, ITEM_ADD_DIALOG);
				break;
			}
		}
		return false;
	}

	/**
	 * Filter relabels the filters and reruns the search from offset 0. Cancel does nothing, but
	 * checkbox changes made in the dialog stay in catSelections, because the selection handler
	 * writes to it directly.
	 */
	public class CatButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					printSelectedCats();
					new SearchTask().execute(); 
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	}

	public class CatSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.i("FO", clicked + " selected: " + selected);
			// clicked indexes catList directly, because getCatNameArray builds the dialog names in
			// the same order.
			catSelections[clicked] = selected;
		}
	}

	/**
	 * Reads active categories ordered by description and, right after each one, its active
	 * subcategories, which gives the flat, indented list the dialog shows. If the category query
	 * throws, the method shows a toast, finishes the activity and returns an empty list.
	 */
	private List<Cat> getCatArray() {
		List<Cat> catList = new ArrayList<Cat>();

		Cursor catCur;
		try {
			catCur = db.query("INVPartCatagory", new String[] { "_id", "Description" }, "IsActive = ?",
					new String[] { "1" }, null, null, "Description");
		} catch (SQLiteException e) {
			Toast.makeText(this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
			finish();
			return catList;
		}

		catCur.moveToFirst();
		while (!catCur.isAfterLast()) {
			// A subcategory id of 0 marks a top-level category. buildQuery and toString both rely
			// on this.
			Cat cat = new Cat(catCur.getInt(0), 0, catCur.getString(1));
			catList.add(cat);

			// Runs one subcategory query per category, using the parent's _id and requiring
			// IsActive = 1.
			Cursor subCur = db.query("INVPartSubCatagory", new String[] { "_id", "Description" },
					"CategoryID = ? AND IsActive = ?", new String[] { "" + catCur.getInt(0), "1" }, null, null,
					"Description");

			subCur.moveToFirst();
			while (!subCur.isAfterLast()) {
				cat = new Cat(catCur.getInt(0), subCur.getInt(0), subCur.getString(1));
				catList.add(cat);
				subCur.moveToNext();
			}
			subCur.close();

			catCur.moveToNext();
		}
		catCur.close();

		return catList;
	}

	private CharSequence[] getCatNameArray() {
		CharSequence[] names = new CharSequence[catList.size()];
		int i = 0;
		for (Cat cat : catList) {
			names[i] = cat.toString();
			i++;
		}
		return names;
	}

	class Cat {
		public int cid;
		public int sid;
		public String value;

		public Cat(int catId, int subCatId, String value) {
			cid = catId;
			sid = subCatId;
			this.value = value;
		}

		@Override
		public String toString() {
			String string;
			// Subcategories are indented with a tab and dash so they appear under their parent in
			// the dialog.
			if (sid == 0) {
				string = value;
			} else {
				string = "\t - " + value;
			}

			return string;
		}

		/**
		 * Produces ids such as "3:0" for category 3 or "3:7" for its subcategory 7.
		 */
		public String getKey() {
			return cid + ":" + sid;
		}

		public int getCatID() {
			return cid;
		}

		public int getSubCatID() {
			return sid;
		}

		public String getValue() {
			return value;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onCancelClick() {
	}

	@Override
	public void onSaveClickMaterials(String description, float quantity, int unitID, int unitCount, int warehouseID,
			int techID, Calendar entryDate, HashMap<String, String> fields, float unitSaleAmt, float discountAmt,
			float discountPct, float cost, int taxable, int printable) {
	}
	
	/**
	 * Packs the dialog values, the tapped row id and groupPosition into the result Intent, then
	 * closes. The entry date is formatted as local time without a zone. Extra fields are copied
	 * under their own keys, so a key equal to a fixed one replaces that value.
	 */
	@Override
	public void onSaveClickMaterials(String description, float quantity, int unitID, int unitCount, int warehouseID,
			int techID, Calendar entryDate, HashMap<String, String> fields) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Intent i=new Intent();
		i.putExtra("groupPosition", groupPosition);
		i.putExtra("id", itemID);
		i.putExtra("description", description);
		i.putExtra("quantity", quantity);
		i.putExtra("unitID", unitID);
		i.putExtra("unitCount", unitCount);
		i.putExtra("warehouseID", warehouseID);
		i.putExtra("techID", techID); //technician ID
		i.putExtra("entryDate",sdf.format(entryDate.getTime()));
	
		for(Map.Entry<String, String> entry : fields.entrySet()) {
			i.putExtra(entry.getKey(), entry.getValue());
		}
		setResult(RESULT_OK, i);    
		finish();
	}
	
	/**
	 * Turns catSelections into CategoryID and SubCategoryID lists, builds a placeholder WHERE
	 * clause, and queries one page at the current offset. The page is also stored in
	 * lastPageCursor.
	 */
	private Cursor buildQuery(final String filterArg, final String queryCategory) {
		List<String> selectedCats = new ArrayList<String>();
		List<String> selectedSubCats = new ArrayList<String>();
		for (int i = 0; i < catList.size(); i++) {
			if (catSelections[i]) {
				// Selected subcategories filter by SubCategoryID; selected top-level categories
				// filter by CategoryID.
				if (catList.get(i).getSubCatID() > 0) {
					selectedSubCats.add(catList.get(i).getSubCatID() + "");
				} else {
					selectedCats.add(catList.get(i).getCatID() + "");
				}
			}
		}

		// Order by is by PartNumber, default.

		//Filter by serialized flag for materials
		String selection = " IsActive = ? ", selectionArgs[];
		
		boolean hasDimensionType = CompatibilityManager.isFeaturePresent("DimensionsType");
		// The argument slots are [0] IsActive, [1] search text, [2] Serialized and [3]
		// DimensionsType. A materials search with the DimensionsType feature needs 4 slots; a
		// plain browse needs 2.
		int argsCount = forMaterials ? (hasDimensionType ? 4 : 3) : 2;
		selectionArgs = new String[argsCount];
		selectionArgs[0] = "1";
		if (queryCategory.equals("Item Name")) {
			selection += " AND PartNumber LIKE ? ";
			// Wraps the text in % so LIKE matches anywhere; "bolt" becomes "%bolt%", and empty
			// text matches every active part.
			selectionArgs[1] = '%' + filterArg + '%';
		} else if (queryCategory.equals("Sales Description")) {
			selection += " AND SalesDesc LIKE ? ";
			selectionArgs[1] = '%' + filterArg + '%';
		}
		
		// Materials picks exclude serialized parts and, where the column exists, any part whose
		// DimensionsType is neither 0 nor null.
		if(forMaterials){
			selection += " AND Serialized = ? ";
			selectionArgs[2]="0";

			if(hasDimensionType){
				selection += " AND (DimensionsType = ? OR  DimensionsType IS NULL)";
				selectionArgs[3]="0";
			}
		}

		// The conditions are ORed, so a part matches if its category or its subcategory is
		// selected. Categories 2 and 5 with subcategory 9 give "AND ( CategoryID IN (2,5) OR
		// SubCategoryID IN (9) )". The integer ids go straight into the SQL text.
		if (!selectedCats.isEmpty() || !selectedSubCats.isEmpty()) {
			selection += " AND ( ";
			if (!selectedCats.isEmpty()) {
				selection += " CategoryID IN (" + Util.implode(selectedCats, ",") + " ) ";
			}
			if (!selectedSubCats.isEmpty()) {
				if (!selectedCats.isEmpty()) {
					selection += " OR ";
				}
				selection += " SubCategoryID IN ( " + Util.implode(selectedSubCats, ",") + " ) ";
			}
			selection += " ) ";
		}

		long startMillis=Calendar.getInstance().getTimeInMillis();		
		// At offset 150 this gives "150,75", which skips 150 rows and returns up to 75, ordered by
		// PartNumber.
		limit = offset + "," + PAGE_SIZE;
		// The same projection is used for every page, so column indexes from lastPageCursor also
		// apply to mainCursor and to the merged cursor.
		lastPageCursor = db.query("INVPartsCF", new String[] { "_id", "PartNumber", "SalesDesc", "PurchaseDesc", "UnitMeasureID" },
				selection, selectionArgs, null, null, "PartNumber", limit);
		long endMillis=Calendar.getInstance().getTimeInMillis();
		long spentMillis=(endMillis-startMillis);
		Log.d("FO", "Items found: "+lastPageCursor.getCount());
		Log.d("FO", "Time spent: "+spentMillis);
		return  lastPageCursor;
		
	}
	
	/**
	 * Returns true only when a unit with this id exists and its IsActive is 1. A missing row
	 * returns false, and the finally block closes the cursor on every path.
	 */
	private boolean isActiveUnitMeasure(int unitMeasureID) {
		SQLiteDatabase db = DataService.getReadableDatabase();
		Cursor myCursor = null;
		try {
			myCursor = db.query("INVUnitMeasure",
					new String[] {"_id","isActive"}, "_id = ?",
					new String[] {unitMeasureID+""}, null, null, null);
			
			if(myCursor.moveToFirst()){
				if(myCursor.getInt(myCursor.getColumnIndexOrThrow("IsActive")) != 1)
					return false;	
			}
			else {
				return false;
			}
		} finally {
			DBUtil.safeCloseCursor(myCursor);
		}

		return true;
	}	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		if (directoryAdapter != null) {			
			// Paging only happens when the count is a nonzero multiple of PAGE_SIZE, which means
			// the last page was full. At 140 rows the last page was short, so no further load
			// starts.
			if(directoryAdapter.getCount() >= PAGE_SIZE && (directoryAdapter.getCount() % PAGE_SIZE == 0)){
				offset = directoryAdapter.getCount();
				// Loads only when the last row is on screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount && !pageLoading) {
					// This stops a fast scroll from starting several loads for the same offset. It
					// is cleared only when a page returns rows, so an empty page leaves further
					// loading off until a new search.
					pageLoading = true;					
					new PageLoaderTask().execute();
				}
			}
		}
		
	}
	
	private class SearchTask extends AsyncTask <Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field that PageLoaderTask also uses, so only the latest dialog
			// can be dismissed.
			progressDialog = ProgressDialog.show(ItemDirectoryActivity.this, null,
				getString(R.string.dialog_search_loading));
			filterArg = editQuery.getText().toString();
			queryCategory = spinnerQuery.getSelectedItem().toString();
			// Clears the list and resets paging on the UI thread before the background query runs.
			directoryAdapter.changeCursor(null);
			listView.setSelection(0);
			offset = 0;
			pageLoading = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs the first-page query off the UI thread. A SQLiteException returns false,
				// which leads to a toast and finish in onPostExecute.
				mainCursor = buildQuery(filterArg, queryCategory);
				if (mainCursor != null) {
					mainCursor.moveToFirst();
				}			
			} catch (SQLiteException e) {
				return false;
			} 
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// An empty result shows an alert, but the empty cursor is still swapped in,
				// clearing any old rows.
				if (mainCursor != null && mainCursor.getCount()==0) {
					new AlertDialog.Builder(ItemDirectoryActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Nothing Found")
							.setMessage("Nothing was found matching your search.  Please try again.")
							.setPositiveButton("OK", null).show();
				}
				directoryAdapter.swapCursor(mainCursor);
				listView.setSelection(0);
				Util.safeDismissDialog(progressDialog);
			} else {
				Util.safeDismissDialog(progressDialog);
				Toast.makeText(ItemDirectoryActivity.this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
				finish();
			}
			if (mainCursor != null)
				Log.d("FO", "Items found "+mainCursor.getCount());
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Fetches the page at the offset set by onScroll, using the filter captured by the last
	 * SearchTask.
	 */
	private class PageLoaderTask extends AsyncTask <Void, Void, Void> {
		private Cursor newCursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ItemDirectoryActivity.this, null,
				getString(R.string.dialog_search_loading));
		}

		@Override
		protected Void doInBackground(Void... params) {
			newCursor =  buildQuery(filterArg, queryCategory);
			if (newCursor.getCount() > 0) {
				// Stacks the new page under the existing rows. An empty page leaves mainCursor
				// untouched.
				mainCursor = new MergeCursor(new Cursor[] {mainCursor, newCursor});
				mainCursor.moveToFirst();
			}
			return null;
		} 
		@Override
		protected void onPostExecute(Void result) {
			if(mainCursor != null) {
				mainCursor.moveToFirst();
			}
			newCursor.moveToFirst();
			// The adapter and pageLoading are updated only when rows came back, so an empty page
			// stops paging until the next search.
			if(newCursor.getCount() > 0) {
				directoryAdapter.swapCursor(mainCursor);
				listView.requestLayout();
				pageLoading = false;
			}
			Util.safeDismissDialog(progressDialog);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Although a from/to mapping is given, bindView is overridden and fills both text lines
	 * itself.
	 */
	private class DirectoryAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;

		public DirectoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Caches both TextViews in a ViewHolder tag so bindView avoids repeated findViewById calls
		 * on recycled rows.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.directory_row, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
			holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
			view.setTag(holder);
			return view;
		}

		public void bindView(View v, Context context, Cursor c) {
			final int _id = c.getInt(c.getColumnIndex("_id"));
			// Sets the row view's id to the part's _id.
			v.setId(_id);
			String partNumber = Util.getCleanedStringFromCursor(c, "PartNumber");
			String salesDesc = Util.getCleanedStringFromCursor(c, "SalesDesc", "", "\t");

			ViewHolder holder = (ViewHolder) v.getTag();
			holder.tvLine1.setText(partNumber);
			holder.tvLine2.setText(salesDesc);

		}
	}

	private class ViewHolder {
		TextView								tvLine1;
		TextView								tvLine2;
	}	
}
