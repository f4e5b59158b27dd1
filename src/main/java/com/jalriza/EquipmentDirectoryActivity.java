/*
 * Lists equipment rows from the local SQLite database that match a text filter on a chosen column,
 * loading them 75 rows at a time. The search button, or Enter in the query box, runs SearchTask,
 * which captures the filter and category, resets paging and swaps a fresh cursor into
 * DirectoryAdapter. Scrolling to the end of a list whose row count is a multiple of 75 runs
 * PageLoaderTask, which queries the next offset and merges that page onto mainCursor. Both tasks
 * go through buildQuery, which reads the shared mode, offset, filterArg and queryCategory fields.
 * In view mode a tap opens the detail screen; in select mode it hands the row's id, text and
 * ResidentID back to the caller and finishes.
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

public class EquipmentDirectoryActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Read once in onCreate. When the extra is absent, the screen falls back to
     * MODE_VIEW_EQUIPMENT.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_VIEW_EQUIPMENT = 0;
    public static final int MODE_SELECT_EQUIPMENT = 1;

    /**
     * Both ids are read only in select mode, by buildQuery, to restrict rows to one customer and
     * site. A missing extra is read as 0.
     */
    public static final String EXTRA_CUSTOMER_ID = "customerId";
    public static final String EXTRA_JOB_SITE_ID = "jobSiteId";

    /**
     * The literal 75 has to match PAGE_SIZE. onScroll treats a row count that is an exact multiple
     * of PAGE_SIZE as a sign that more rows may exist. For example, two full pages give 150 rows,
     * so the next query uses OFFSET 150.
     */
    private static final String LIMIT_OFFSET = " LIMIT 75 OFFSET ";
    private static final int PAGE_SIZE = 75;
    /**
     * This is the first row of the next page. onScroll sets it to the adapter's row count, and
     * SearchTask resets it to 0.
     */
    private int offset = 0;

    private DirectoryAdapter directoryAdapter;
    private ProgressDialog progressDialog;

    private int mode;

    /**
     * Captured on the UI thread in SearchTask.onPreExecute, so later page loads repeat the same
     * search even if the user edits the box.
     */
    private String filterArg;
    private String queryCategory;

    TextView tvTitle;
    EditText editQuery;
    Spinner spinnerQuery;
    ImageButton btnQuery;

    ListView listView;

    /**
     * Starts null, so the list is empty until the first search. Each loaded page is merged onto
     * it.
     */
    private Cursor mainCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /** get UI references **/
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        editQuery = (EditText) findViewById(R.id.editQuery);
        spinnerQuery = (Spinner) findViewById(R.id.spinnerQuery);
        btnQuery = (ImageButton) findViewById(R.id.btnQuery);
        listView = (ListView) findViewById(R.id.listView);

        /** hook to controls **/
        directoryAdapter = new DirectoryAdapter(this, R.layout.directory_row, mainCursor, new String[]{"PartID"},
                new int[]{R.id.tvLine1});
        listView.setAdapter(directoryAdapter);
        listView.setOnScrollListener(this);


        tvTitle.setText("Equipment Lookup");
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW_EQUIPMENT);
        String[] filterObjects;
        // Select mode leaves out Customer and Job Site because buildQuery already limits rows to
        // the customer and site passed in the intent.
        if (mode == MODE_SELECT_EQUIPMENT) {
            filterObjects = new String[]{"Equipment Name", "Model Number", "Serial Number", "Tag"};
        } else {
            filterObjects = new String[]{"Equipment Name", "Model Number", "Serial Number", "Tag", "Customer", "Job Site"};
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filterObjects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerQuery.setAdapter(adapter);


        editQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    editQuery.selectAll();
            }
        });

        editQuery.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-up event triggers, so one Enter press runs one search. The key-down
                // event is left unhandled.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    btnQuery.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Hide keyboard */
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editQuery.getWindowToken(), 0);

                // Each click starts a new search from offset 0.
                new SearchTask().execute();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter, id is the row's _id column, so it identifies the
                // ARCustEquip row.
                if (mode == MODE_VIEW_EQUIPMENT) {
                    /** Show the equipment detail **/
                    Intent i = new Intent(getApplicationContext(), EquipmentDirectoryDetailActivity.class);
                    i.putExtra("id", id);
                    startActivityForResult(i, 0);
                } else if (mode == MODE_SELECT_EQUIPMENT) {
                    // The launching intent is reused as the result, so the caller gets back its
                    // own extras plus the three added here.
                    Intent i = getIntent();
                    // These tags are set in bindView. ResidentID is stored as a Long and unboxed
                    // here.
                    String eqInfo = (String) view.getTag(R.id.equipment_info);
                    long eqResidentId = (Long) view.getTag(R.id.equipment_resident_id);
                    i.putExtra("equipmentId", id);
                    i.putExtra("equipmentInfo", eqInfo);
                    i.putExtra("equipmentResidentId", eqResidentId);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, so a caller in select mode sees that no equipment was
        // chosen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // Set while a further page is being loaded
    private boolean pageLoading = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page if needed
        if (directoryAdapter != null && directoryAdapter.getCount() >= PAGE_SIZE && directoryAdapter.getCount() % PAGE_SIZE == 0) {
            offset = directoryAdapter.getCount();
            // The sum equals the total only when the last row is visible. pageLoading stops the
            // repeated onScroll calls from starting several tasks for the same page.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !pageLoading) {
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

            progressDialog = ProgressDialog.show(EquipmentDirectoryActivity.this, null,
                    getString(R.string.dialog_search_loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the offset that onScroll stored before starting this task.
            newCursor = buildQuery(filterArg, queryCategory);
            if (newCursor.getCount() > 0) {
                // Each page nests the previous cursor inside a new MergeCursor, so rows stay in
                // order: old rows first, new page appended.
                mainCursor = new MergeCursor(new Cursor[]{mainCursor, newCursor});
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
            // An empty page leaves the adapter as it is and keeps pageLoading set, so no further
            // pages load until a new search.
            if (newCursor.getCount() > 0) {
                // swapCursor is used instead of changeCursor because changeCursor would close the
                // previous cursor, which the new MergeCursor still wraps.
                directoryAdapter.swapCursor(mainCursor);
                listView.requestLayout();
                pageLoading = false;
            }

            Util.safeDismissDialog(progressDialog);

            super.onPostExecute(result);
        }
    }

    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(EquipmentDirectoryActivity.this, null,
                    getString(R.string.dialog_search_loading));

            // The UI widgets are read here, on the main thread, because doInBackground must not
            // touch views.
            filterArg = editQuery.getText().toString();
            queryCategory = spinnerQuery.getSelectedItem().toString();
            // changeCursor(null) empties the list and closes the old cursor, including any merged
            // pages.
            directoryAdapter.changeCursor(null);
            listView.setSelection(0);
            offset = 0;
            // Clearing pageLoading re-enables paging that an earlier empty page left blocked.
            pageLoading = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mainCursor = buildQuery(filterArg, queryCategory);
                if (mainCursor != null) {
                    mainCursor.moveToFirst();
                }
            } catch (SQLiteException se) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // An empty result still gets swapped in below, so the previous rows disappear
                // behind the dialog.
                if (mainCursor != null && mainCursor.getCount() == 0) {
                    new AlertDialog.Builder(EquipmentDirectoryActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert).setTitle("Nothing Found")
                            .setMessage("Nothing was found matching your search.  Please try again.")
                            .setPositiveButton("OK", null).show();
                }

                directoryAdapter.swapCursor(mainCursor);
                listView.setSelection(0);

                Util.safeDismissDialog(progressDialog);
            } else {
                Util.safeDismissDialog(progressDialog);

                Toast.makeText(EquipmentDirectoryActivity.this,
                        R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
                finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds positional arguments that must line up with the ? marks. In select mode they are
     * {"1", custId, siteId, pattern}; otherwise {"1", pattern}. For example, in view mode with
     * category "Tag" and filter "ab", the selection is "ce.IsActive = ? AND EquipTag LIKE ?" with
     * {"1", "%ab%"}. queryCategory is expected to be one of the spinner labels.
     */
    private Cursor buildQuery(String filterArg, String queryCategory) {
        // Get the database
        SQLiteDatabase db = DataService.getReadableDatabase();

        String[] selectionArgs;

        String selection = "ce.IsActive = ? AND ";

        if (mode == MODE_SELECT_EQUIPMENT) {
            selectionArgs = new String[4];
            selection += "ce.CustID = ? AND ce.CustSiteID = ? AND ";
            long custId = getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0);
            long siteId = getIntent().getLongExtra(EXTRA_JOB_SITE_ID, 0);
            selectionArgs[1] = String.valueOf(custId);
            selectionArgs[2] = String.valueOf(siteId);
            // The % wrappers give a substring match. Any % or _ the user types also acts as a LIKE
            // wildcard.
            selectionArgs[3] = "%" + filterArg + "%";
        } else {
            selectionArgs = new String[2];
            selectionArgs[1] = "%" + filterArg + "%";
        }
        selectionArgs[0] = "1";

        if (queryCategory.equals("Equipment Name")) selection += "PartID LIKE ?";
        else if (queryCategory.equals("Model Number")) selection += "ModelNum LIKE ?";
        else if (queryCategory.equals("Serial Number")) selection += "SerialNum LIKE ?";
        else if (queryCategory.equals("Tag")) selection += "EquipTag LIKE ?";
        else if (queryCategory.equals("Customer")) selection += "cu.CustName LIKE ?";
        else if (queryCategory.equals("Job Site")) selection += "cus.SiteName LIKE ?";

        // LEFT JOINs keep equipment that has no manufacturer, customer or site; those name columns
        // come back null. The fixed ORDER BY keeps pages from overlapping when they are read by
        // OFFSET.
        String sql = "SELECT ce._id, PartID, ManufactureID, ModelNum, SerialNum, EquipTag, m.ManufactureName, cu.CustName, cus.SiteName, ResidentID FROM ARCustEquip ce "
                + "LEFT JOIN INVManufacturer m ON m._id = ce.ManufactureID "
                + "LEFT JOIN ARCustomer cu ON cu._id = ce.CustID "
                + "LEFT JOIN ARCustSite cus ON cus._id = ce.CustSiteID "
                + "Where " + selection + " ORDER BY PartID ASC ";

        sql += LIMIT_OFFSET + offset;

        Cursor c = db.rawQuery(sql, selectionArgs);

        return c;
    }

    /**
     * Caches the two text views of a row, so bindView can skip repeated findViewById calls.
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

            // Inflates directory_row directly, whatever layout was passed to the constructor.
            View view = mInflater.inflate(R.layout.directory_row, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.tvLine1 = (TextView) view.findViewById(R.id.tvLine1);
            holder.tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            // The row view's id is set to the record's _id.
            int _id = c.getInt(c.getColumnIndex("_id"));
            v.setId(_id);

            String line1 = Util.getCleanedStringFromCursor(c, "PartID");
            String line2 = (c.isNull(c.getColumnIndex("ManufactureName")) ? "" : Util.getCleanedStringFromCursor(c,
                    "ManufactureName", "", "\t"))
                    + Util.getCleanedStringFromCursor(c, "ModelNum", "", "\t")
                    + Util.getCleanedStringFromCursor(c, "SerialNum", "", "\t")
                    + Util.getCleanedStringFromCursor(c, "EquipTag", "", "\t")
                    + Util.getCleanedStringFromCursor(c, "CustName", "Cust: ", "\t")
                    + Util.getCleanedStringFromCursor(c, "SiteName", "Site: ", "\t");

            ViewHolder holder = (ViewHolder) v.getTag();
            holder.tvLine1.setText(line1);
            holder.tvLine2.setText(line2);

            // These tags carry the display name and ResidentID that onItemClick returns in select
            // mode.
            v.setTag(R.id.equipment_info, line1);
            v.setTag(R.id.equipment_resident_id, c.getLong(c.getColumnIndex("ResidentID")));
        }
    }

}
