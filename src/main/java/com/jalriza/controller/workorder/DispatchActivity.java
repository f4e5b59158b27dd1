/*
 * Shows one day's schedule slots from the local ESchedBoard table, filtered by a date, a set of
 * statuses and a set of techs, and keeps that table in step with the server. onCreate loads the
 * tech roster into techKeyVals, restores the status picks, binds executeQueryForDate's cursor to
 * DispatchAdapter, then loadTechList fills techIDs. Any change of date or filter requeries locally
 * and starts RunRefresh, which pushes local changes, pulls the day and requeries again on the UI
 * thread. Slot edits go through SaveChangeMapToDB or SaveSchedule, which write the local row, push
 * it and record a pending update when the push fails. cdate, statusSelections and techIDs are read
 * by the query, the refresh and the filter dialogs alike.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseRoboActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.DBUtil;
import com.jalriza.FieldOneApplication;
import com.jalriza.R;
import com.jalriza.TechKeyVal;
import com.jalriza.Util;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.AppData;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.serverdata.DataUpdate;
import com.jalriza.service.IUpdaterService;
import com.jalriza.service.IUpdaterServiceCallback;
import com.jalriza.service.UpdaterService;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.util.RoboAsyncTask;

/**
 * The tech filter dialog built in onCreate calls onSaveClickTechList directly, so the listener
 * interface is served from inside this class as well.
 */
public class DispatchActivity extends BaseRoboActivity implements DispatchTechListDialogListener {

	/**
	 * Opened readable in onCreate and reopened by executeQueryForDate if closed; RunRefresh and
	 * both save tasks also pass it to update and delete calls.
	 */
	protected SQLiteDatabase db;
	/**
	 * Active techs flagged for the schedule, ordered by EmpCallName. Index i here is row i of the
	 * tech dialog and techsSelections[i]; bindView and hasAccessToTech also search it by key.
	 */
	TechKeyVal[] techKeyVals;
	/**
	 * Message code posted to mHandler when the updater service reports completion.
	 */
	private static final int UPDATE_DONE = 1;
	protected TextView dateView;
	/**
	 * The cursor the adapter currently shows; each requery replaces it.
	 */
	private Cursor maincursor;
	private DispatchAdapter dispatchAdapter;
	/**
	 * Ids for showDialog and onCreateDialog; TECH_DIALOG_ID builds nothing, as the tech dialog is
	 * created directly in its click handler.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int STATUS_DIALOG_ID = 1;
	static final int TECH_DIALOG_ID = 2;
	
	// Activity destinations
	static final int DISPATCH_DETAIL_ACTIVITY = 0;
	/**
	 * Request codes matched in onActivityResult; both new-screen codes lead to a plain refresh.
	 */
	static final int NEW_SCHEDULE_ACTIVITY = 1;
	static final int NEW_WORK_ORDER_ACTIVITY = 2;
	
	/**
	 * The day on view. Only its date part reaches the local query, while RunRefresh sends the full
	 * time to the server call.
	 */
	private Calendar cdate = Calendar.getInstance();
	/**
	 * Header text for dateView, set in onCreate and again on every query.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
	/**
	 * Parses the StartTime column in bindView; the result is shown through sdf_time.
	 */
	static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-mm-dd'T'HH:mm:ss");
	/**
	 * Gives the date prefix that executeQueryForDate matches with LIKE, so a row is found only if
	 * its StartTime text begins with that yyyy-MM-dd form.
	 */
	static final SimpleDateFormat sdf_notime = new SimpleDateFormat("yyyy-MM-dd");
	static final SimpleDateFormat sdf_time = new SimpleDateFormat("h:mm a");
	protected ListView listView;
	/**
	 * Set in onPause only when the activity is finishing; the tasks check it before showing or
	 * dismissing their progress dialogs.
	 */
	private boolean isActivityFinished = false;
	
	// Status Filter Selection
	protected TextView tvStatusFilters;
	/**
	 * Parallel to statusIds: position i in statusOptions, statusSelections and statusIds is the
	 * same status. Posted maps to id 7, not 6. executeQueryForDate repeats this mapping by index.
	 */
	protected CharSequence[] statusOptions = { "Unassigned", "Assigned", "In-Progress", "Completed", "Canceled", "Posted"};
	/**
	 * RunRefresh sends these ids, joined by ";", for each ticked position.
	 */
	protected int[] statusIds = { 1, 2, 3, 4, 5, 7 };
	// *IMPORTANT* - statusSelections initialized based on length of statusOptions...
	protected boolean[] statusSelections  = new boolean[statusOptions.length];
	// The selections as the status dialog was opened with, put back by its Cancel.
	private boolean[] shownStatusSelections;
	
	// Tech Filter Selection
	protected TextView tvTechFilters;
	/**
	 * Rebuilt each time the tech dialog opens, one entry per techKeyVals element, so Cancel leaves
	 * nothing behind.
	 */
	protected boolean[] techsSelections;
	
	// Filter - Selection loading and saving list.
    public static final String PREFS_NAME = "FoPrefsFile";
    /**
     * Opened under Config.getPrefsName(), not PREFS_NAME. Holds "statusSelections" as comma-joined
     * booleans and "techList" as JSON, both written in onStop.
     */
    private SharedPreferences preferences;
	
    /**
     * Filled by the quick status dialog's listener and emptied by SaveChangeMapToDB; "_id" holds a
     * Long, every other entry a String.
     */
    protected Map<String, Object> scheduleChangeMap;
	
	// Delcare gson variable for saving and retrieving tech list from prefs
	Gson gson = new Gson();
	
	/**
	 * Status id to label, used by bindView for the status text.
	 */
	protected Map<Integer, String> statusMap = com.jalriza.model.Status.getAllStatuses();
	/**
	 * The selected techs, id to name. Saved as JSON in onStop; stays null when nothing was saved
	 * and the user is not a tech.
	 */
	public Map<Integer, String> techList = null;
	/**
	 * The keys of techList in the order refreshTechList read them; they drive both the local query
	 * and the server refresh, and only refreshTechList replaces them.
	 */
	private List<Integer> techIDs = new ArrayList<Integer>();
	
	/**
	 * The date arrows act only while this is null.
	 */
	private Thread thread;
	/**
	 * Progress dialog shared by both save tasks; each task's onPostExecute dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Set once the updater service connects; onDestroy checks it before unregistering.
	 */
	private IUpdaterService mService = null;
	private boolean hasOwnScheduleAccess = false;
	/**
	 * bindView shows the tech names line only when this is true; refreshTechList turns it on.
	 */
	private boolean showTechNames = false;
	
	private static final String IS_WAITING_FOR_RESULTS = "isWaitingForResults";
	/**
	 * True while a started child activity has not returned. It is saved across recreation so
	 * onCreate skips its refresh, which onActivityResult then does instead.
	 */
	private boolean isWaitingForResults = false;

	/**
	 * loadTechList runs on every start, so a screen coming back from the background takes its tech
	 * filter from preferences again, without a server refresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		loadTechList();
	}

	/**
	 * Restores the tech filter. Saved JSON is read first and techs the user may not read are
	 * removed; with nothing saved, the logged-in employee alone is used if flagged IsTech.
	 * allowRefresh is false, so techIDs is replaced without starting RunRefresh.
	 */
	private void loadTechList() {
		
		// With the key absent getString returns null, and Gson returns null for null input, which
		// leads to the else branch. A saved "null" string also parses to null. The TypeToken makes
		// Gson build Integer keys.
		techList = gson.fromJson(preferences.getString("techList", null), new TypeToken<Map<Integer, String>>(){}.getType());
		if (techList != null) {
		    // The keys are copied first because removing from techList while iterating its own
		    // keySet would throw ConcurrentModificationException.
		    HashSet<Integer> techIdSet = new HashSet<Integer>(techList.keySet());
		    for(Integer i : techIdSet) {
		        int techId = i.intValue();
		        // A tech missing from techKeyVals (inactive, not a tech, or hidden from the
		        // schedule) counts as no access and is dropped too.
		        if (!hasAccessToTech(techId)) {
		            techList.remove(techId);
		        }
		    }
			refreshTechList(techList, false);
		} else {
			// Fallback when nothing was saved: one row for Config's employee id, and only if that
			// employee is a tech.
			Cursor empcurs = db.query("EMPEmployeeCF", 
					new String[] {"_id", "EmpName", "EmpCallName", "IsTech", "IsCrewLeader"}, 
					"_id = ? AND IsTech = 1",
					new String[] { String.valueOf(Config.getEmployeeId()) }, null, null, null);
			if (empcurs.moveToFirst()) {
				Integer empId = empcurs.getInt(empcurs.getColumnIndex("_id"));
				String empName = Util.getCleanedStringFromCursor(empcurs, "EmpCallName");
				
				techList = new HashMap<Integer, String>();
				techList.put(empId, empName);
				refreshTechList(techList, false);
			} else {
			    // No techs at all: only the label changes; techIDs keeps whatever it held.
			    tvTechFilters.setText("None");
			}
			empcurs.close();
		}
		if (techList != null) {
			for (int i=1; i<techList.size(); i++) {
				Log.d("FO", "techKeyVals techList: " + i + " " + techList.get(i));	
			}
		}
	}

	/**
	 * Check if the user has an access right to the tech with the given id.
	 * @param techId The tech's id.
	 * @return True iff the user has an access right to the tech.
	 */
    private boolean hasAccessToTech(int techId) {
        boolean hasAccess = false;
        for (TechKeyVal tech : techKeyVals) {
            if (tech.getKey() == techId) {
                hasAccess = tech.hasReadAccess();
                break;
            }
        }
        return hasAccess;
	}

    /**
     * Persists both filters so the next onCreate and onStart can restore them. Six ticks are
     * stored as, for instance, "false,true,true,false,false,false"; a null techList is written as
     * the JSON text "null".
     */
    @Override
	protected void onStop() {
		super.onStop();
		
		// Save techList
		String jsonTechList = gson.toJson(techList);
		Log.d("FO", "TechList =" + jsonTechList);
		
		// Save selections into Prefs
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("statusSelections", Util.join(statusSelections, ","));
		editor.putString("techList", jsonTechList);
	
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The callback is unregistered before unbinding so the service stops calling into
		// mCallback.
		try {
			if (mService != null)
				mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {}
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, as when
			// onCreate finished early on a database error before reaching bindService.
			unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			Log.d("FO", "Service was not bound. Activity closed before binding");
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("FO", "DispatchActivity - onRestart()");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing is true only when the activity is leaving for good, not for a configuration
		// change.
		if (isFinishing()) {
			isActivityFinished = true;
		}
		Log.d("FO", "DispatchDetailActivity - onPause()");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatch);

		listView = (ListView) findViewById(R.id.listView);
		dateView = (TextView) findViewById(R.id.tvDate);
		tvStatusFilters = (TextView) findViewById(R.id.tvStatusFilters);
		tvTechFilters = (TextView) findViewById(R.id.tvTechFilters);
		db = DataService.getReadableDatabase();
		
		if(ACL.canOpenRight("SchedBoard", ACL.ACLAccessRight.ACLNoAccess)) {
			hasOwnScheduleAccess = true;
		}
		
        Cursor techCursor = null;
		// Roster query: techs who are active, flagged IsTech and ShowInSched. A SQLiteException
		// here is treated as a corrupted database: toast, finish and return before any listener or
		// service binding is set up.
		try {
			// Get list of techs
			techCursor = db.query("EMPEmployeeCF", new String[] {
						"_id", "EmpCallName",
						"IsCrewLeader" }, " IsActive = ? " +
						" AND IsTech = ? AND ShowInSched = ?",
						new String[] { "1", "1", "1" }, null, null, "EmpCallName");
			techKeyVals = Util.makeTechKeyValsFromCursor(techCursor, "_id",
							"EmpCallName", "IsCrewLeader", true);
			
			for(int i=1; i<techKeyVals.length; i++) {
				Log.d("FO", "techKeyVals: " + techKeyVals[i].getKey() + " " + techKeyVals[i].get());
			}       
		} catch (SQLiteException e1) {
            Toast.makeText(this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
            finish();
            return;
		} finally {
            // Runs on the early return too, so the roster cursor is always closed.
            DBUtil.safeCloseCursor(techCursor);
		}
		
		FrameLayout flStatusFilter = (FrameLayout) findViewById(R.id.statusFilterButton);
		FrameLayout flTechFilter = (FrameLayout) findViewById(R.id.techFilterButton);
		
		// Must be set before the status restore below and before loadTechList reads "techList".
		preferences = getSharedPreferences(Config.getPrefsName(), MODE_PRIVATE);

		// Position i of the saved comma list sets statusSelections[i], so
		// "false,true,true,false,false,false" ticks Assigned and In-Progress. Unassigned is forced
		// off when the schedule right for tech "0" is no access.
		if(preferences.contains("statusSelections")) {
			// Load user selected filters from last session
			String[] ssString = preferences.getString("statusSelections", "").split(",");
			for(int i=0; i<ssString.length; i++) {
				statusSelections[i] = "true".equals(ssString[i]);
				// don't allow the unassigned option to be selected if user doesn't have sufficient access rights
				if (i ==0 && ACL.getScheduleRight("0").equals(ACL.ACLAccessRight.ACLNoAccess)) {
					statusSelections[i] = false;
				}
			}
		} else {
			// Preset Status Filter to show assigned and in-progress work orders
			// IMPORTANT - statusSelection length based on statusOptions, if you change this code, change both...
			statusSelections[1] = true;
			statusSelections[2] = true;
		}
		
		dateView.setText(sdf.format(cdate.getTime()));
		
		printSelectedStatuses();

		// This first query runs before loadTechList, so techIDs is still empty and only rows with
		// TechList '0' or NULL match; the requery at the end of RunRefresh applies the loaded
		// techs.
		try {
			maincursor = executeQueryForDate();
		} catch (SQLiteException e1) {
            Toast.makeText(this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
            finish();
            return;
		}
		// The from/to mapping names only SvcOrderID, but bindView is overridden and fills every
		// row view itself.
		dispatchAdapter = new DispatchAdapter(
				this, R.layout.dispatch_row, 
				maincursor, 
				new String[] {"SvcOrderID"}, 
				new int[]{R.id.tvWorkOrder});
		listView.setAdapter(dispatchAdapter);
		// Long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		loadTechList();
		
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(IS_WAITING_FOR_RESULTS)) {
				isWaitingForResults = savedInstanceState.getBoolean(IS_WAITING_FOR_RESULTS);
			}
		}
		// just in case, ensure that our data is up to date
		if (!isWaitingForResults)
		    refreshAction();
		
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thread == null) {
					// The list is requeried at once from local data, then RunRefresh pulls the new
					// day from the server.
					cdate.add(Calendar.DAY_OF_MONTH, -1);
					requeryAndUpdateListView();
					refreshAction();
				}
								
			}
			
		});
		
		ImageButton btnRight = (ImageButton) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (thread == null) {
					cdate.add(Calendar.DAY_OF_MONTH, +1);
					requeryAndUpdateListView();
					refreshAction();
				}
			}
			
		});
		
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
			
		});
		
		// Tech Filter click handler
		flTechFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				TechFilterButtonClickHandler buttonClickHandler = new TechFilterButtonClickHandler();
				// A fresh array on every opening: ticks come from techList's keys, and with
				// techList null or empty every entry stays false.
				DispatchActivity.this.techsSelections = new boolean[techKeyVals.length];
				CharSequence[] items = new CharSequence[techKeyVals.length];
				for (int i=0; i<techKeyVals.length; i++) {
					
					if (techList != null && !techList.isEmpty()) {
						if (techList.containsKey(techKeyVals[i].getKey())) {
							techsSelections[i] = true;
						} else {
							techsSelections[i] = false;
						}
					}
					items[i] = techKeyVals[i].get();
				}
				new AlertDialog.Builder(DispatchActivity.this)
								.setTitle("Select Techs To Filter By ... ")
								.setMultiChoiceItems(items, techsSelections, new TechFilterSelectionClickHandler())
								.setPositiveButton(R.string.save, buttonClickHandler)
								.setNegativeButton(R.string.cancel, buttonClickHandler)
								.create().show();
			}			
		});
		
		// Status Filter click handler 
		flStatusFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog ticks statusSelections directly as the user clicks, so this copy lets
				// Cancel put the old picks back.
				shownStatusSelections = statusSelections.clone();
				showDialog(STATUS_DIALOG_ID);
			}
			
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("FO", "DispatchActivity:  In onClick method for listView. id=" + id);

				// SimpleCursorAdapter reports the row's _id column as the item id, so id is the
				// schedule slot id.
				Intent i = new Intent(DispatchActivity.this, DispatchDetailActivity.class);
				i.putExtra("id", id);
				isWaitingForResults = true;
				startActivityForResult(i, DISPATCH_DETAIL_ACTIVITY);
			}
							
		});
		
		Intent serviceIntent = new Intent(getApplicationContext(),
				UpdaterService.class);
		// BIND_AUTO_CREATE starts the service if needed; mConnection registers mCallback once
		// connected.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list gets a menu. Each item's id is its position in the dispatch_item_menu
		// array, which onContextItemSelected matches as 0, 1 and 2.
		switch (v.getId()) {
		case R.id.listView:
			menu.setHeaderTitle(R.string.Dispatch_item_menu_title);
			String[] menuItems = getResources().getStringArray(R.array.dispatch_item_menu);
			for (int i = 0; i < menuItems.length; i++)
				menu.add(Menu.NONE, i, i, menuItems[i]);
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Turns the long-pressed row position into its schedule id through the adapter's cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    long scheduleId = dispatchAdapter.getItemId(info.position);
	    Log.d("FO", "Selected Edit Status action for order "+scheduleId );
		SQLiteDatabase db = DataService.getWritableDatabase();

	    // The row is read fresh so the access checks and dialogs use its current fields.
	    Cursor cr = db.query("ESchedBoard",
                new String[] { "_id", "SvcOrderID", "StartTime", "EndTime", "Status", "SchedSubStatusID", "TechList", "SvcStatus", "IsInstall" },
                "_id = ?", new String[] { Long.toString(scheduleId) }, null, null, null);

	    // The query is by _id, so any count other than one means the slot is gone.
	    if(cr.getCount() == 1) {
	        cr.moveToFirst();
	        // check to make sure user has been assigned to editing this work order
	        
	        Boolean hasWriteAccess = false;
	        Boolean isUsersSchedule = false;
	        
	        // Admins get write access without any tech checks.
	        if(ACL.isAdmin()) {
	        	hasWriteAccess = true;
	        } else {
		        
	    		// Split the techlist and look for techs which the user has access to..
		        String[] techIdArray = Util.getCleanedStringFromCursor(cr, "TechList").split(",");
		        
		        // sort the techlist array for speed, in case it's big
		        Arrays.sort(techIdArray);

		        // look to find out if the techlist contains the user
		        if (Arrays.binarySearch(techIdArray, String.valueOf(Config.getEmployeeId())) >= 0)
		        	isUsersSchedule = true;

		        // A slot held by the user alone needs only full SchedBoard right.
		        if(isUsersSchedule && techIdArray.length == 1) {
		        	// this is the users own schedule, check only for Scheduling modify records right
		        	hasWriteAccess = (ACL.getAccessRight("SchedBoard") == ACL.ACLAccessRight.ACLFullAccess);
		        } else {
		        	// this is a multi tech schedule
			    
			        for (String tid : techIdArray) {
			        	// Empty entries (a NULL TechList), negative ids and the user's own id are
			        	// skipped. Every other id needs full schedule right, and the first one
			        	// without it ends the loop with no write access.
			        	if(tid.length() > 0 && Integer.parseInt(tid) >= 0 && !tid.equals(String.valueOf(Config.getEmployeeId()))) {
			        		// check for permission to edit schedule involving another tech...
							if(ACL.getScheduleRight(tid) != ACL.ACLAccessRight.ACLFullAccess) {
								Log.d("FO", "NO ACCESS - in techID for loop.");
								hasWriteAccess = false;
								break;
							}
							Log.d("FO", "HAS ACCESS - in techID for loop.");
							hasWriteAccess = true;
			        	}
			        }
			        
					// Making risky assumption that if isUsersSchedule but the hasWriteAccess is false, that it was because they weren't able to edit another tech on the schedule. If that's not true then this could be a bad assumption. 
			        if(isUsersSchedule && !hasWriteAccess) {
			            hasWriteAccess = (ACL.getAccessRight("ModifySlotIfOwnSched") == ACL.ACLAccessRight.ACLFullAccess);
					}
		        }
 	        }
	        
	        // Changing status through the quick dialog also needs this right, since the dialog
	        // edits the slot's times too.
	        Boolean hasTimeChangeAccess = ACL.getAccessRight("TechChangeSlotTime").equals(ACL.ACLAccessRight.ACLFullAccess);
            // Is there a case they can complete but not reactivate?
            int svcStatus = cr.getInt(cr.getColumnIndex("SvcStatus"));
            boolean isInstall = cr.getString(cr.getColumnIndex("IsInstall")).equalsIgnoreCase("true");
            boolean canReactivate = ACL.canOpenRight("ReactivateSvcCall", ACL.ACLAccessRight.ACLFullAccess) || isInstall || svcStatus != 4 /* Completed */;

	        switch(item.getItemId()) {

	        	case 0: // edit status
		        	// check if user has write access to the slot and may change its time
		        	if (hasWriteAccess && hasTimeChangeAccess) {
		        		
		                AppData appData = new AppData();
	
		                SimpleDateFormat df = new SimpleDateFormat(appData.getFullDateFormat());
		        		
		        		// The first 19 characters of the stored time, with "T" replaced by a
		        		// space, are parsed with AppData's full date format. A failed parse falls
		        		// back to now for the start and to one hour from now for the end.
		        		String stDate = cr.getString(cr.getColumnIndex("StartTime")).substring(0, 19).replace("T", " ");
		        		String enDate = cr.getString(cr.getColumnIndex("EndTime")).substring(0, 19).replace("T", " ");
						
		                Date startDate, endDate;
		                try {
		                	startDate = df.parse(stDate);
		                } catch (ParseException ex) {
				            startDate = new Date();
		                }
		                try {
		                	endDate = df.parse(enDate);
		                } catch (ParseException ex) {
		                    Calendar cl = Calendar.getInstance();
		                    cl.add(Calendar.HOUR, 1);
		                    endDate = cl.getTime();
		                }
		                // Runs when the user saves in the status dialog; it captures scheduleId
		                // and needs nothing from cr.
		                WorkOrderChangeStatusDialog.OnDataChangeListener dataListener = new WorkOrderChangeStatusDialog.OnDataChangeListener() {

							@Override
							public void onDataChanged(int status, int substatus,
									Date startTime, Date endTime) {    

							    AppData appData = new AppData();
                                SimpleDateFormat df = new SimpleDateFormat(appData.getInnerFullDateFormat());

							    // A new map on each save. Status 1 (Unassigned) also sets TechList
							    // to "0", the form the local query accepts as unassigned.
							    scheduleChangeMap = new HashMap<String, Object>();
								scheduleChangeMap.put("_id", scheduleId);
								scheduleChangeMap.put("Status", Integer.toString(status));
								if (status == 1)
							        scheduleChangeMap.put("TechList", "0");
								scheduleChangeMap.put("SchedSubStatusID", Integer.toString(substatus));
								// Times are written back in AppData's inner date format, not the
								// one used to read them.
								scheduleChangeMap.put("StartTime", df.format(startTime));
								scheduleChangeMap.put("EndTime", df.format(endTime));

		                        // Save the changed schedule
		    					new SaveChangeMapToDB().execute();
								
							}

		                };

		                // The dialog opens on the slot's current status, substatus and times.
		                WorkOrderChangeStatusDialog dialog = new WorkOrderChangeStatusDialog(this, dataListener,                 
				        		cr.getInt(cr.getColumnIndex("Status")),  
			                    cr.getInt(cr.getColumnIndex("SchedSubStatusID")), 
			                    startDate,
			                    endDate);
		                dialog.setTitle(R.string.Slot_Change_Status_Dialog_Title);
				        dialog.show();
				        
		            } else {
		        		Toast.makeText(this, R.string.You_do_not_have_permissions_to_edit_slot, Toast.LENGTH_SHORT).show();
		        	}
	
		        	break;
	        	
		        // Items 1 and 2 both open NewScheduleActivity for this slot, passing mode 1 or 2,
		        // and need write access plus the reactivate check.
		        case 1:
		        	
		            if (hasWriteAccess && canReactivate) {
		                Intent i = new Intent(this, NewScheduleActivity.class);
		                
		                i.putExtra("mode", 1);
		                i.putExtra("schedule_id", scheduleId);
		                
		                isWaitingForResults = true;
		                startActivityForResult(i, NEW_SCHEDULE_ACTIVITY);
		            } else {
		                Toast.makeText(getApplicationContext(), R.string.schedule_no_write_access, Toast.LENGTH_LONG).show();
		            }
		            break;
	
		        case 2:
		        	
		            if (hasWriteAccess && canReactivate) {
		                Intent i = new Intent(this, NewScheduleActivity.class);
		                
		                i.putExtra("mode", 2);
		                i.putExtra("schedule_id", scheduleId);
	
		                isWaitingForResults = true;
		                startActivityForResult(i, NEW_SCHEDULE_ACTIVITY);
		            } else {
		                Toast.makeText(getApplicationContext(), R.string.schedule_no_write_access, Toast.LENGTH_LONG).show();
		            }
		            break;

	        }	        
	    }
	    else
	        Toast.makeText(this, R.string.Item_was_not_founded, Toast.LENGTH_SHORT).show();
	    
	    // Closed after the switch; the dialog and intents took copies of the values they need.
	    cr.close();
		return true;
	}

	/* (non-Javadoc)
	 * @see roboguice.activity.RoboActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cleared first, so a later recreation refreshes as usual.
		isWaitingForResults = false;
		switch (requestCode) {
		case DISPATCH_DETAIL_ACTIVITY:
			// A saved detail screen returns the slot id and its changed fields; SaveSchedule
			// writes them and refreshes afterwards. A missing "id" becomes 0.
			if (resultCode == RESULT_OK && data != null) {
				long id = data.getExtras().getLong("id", 0);
				Bundle changeBundle = data.getBundleExtra("ScheduleChangeBundle");
				new SaveSchedule(changeBundle).execute(new Long[] {id});
			} else if (resultCode == RESULT_CANCELED){
				refreshAction();
			}
			break;
		case NEW_SCHEDULE_ACTIVITY:
		case NEW_WORK_ORDER_ACTIVITY:
			refreshAction();
			break;
		}
	}
	
	/**
	 * changeCursor closes the old cursor. If the query throws, the activity finishes and
	 * maincursor keeps its previous value, so the adapter keeps its cursor. Returns the new row
	 * count.
	 */
	protected int requeryAndUpdateListView() {
		Cursor oldCursor = dispatchAdapter.getCursor();

		try {
			maincursor = executeQueryForDate();
		} catch (SQLiteException e) {
            Toast.makeText(this, R.string.error_corrupted_database, Toast.LENGTH_LONG).show();
            finish();
		}
		dispatchAdapter.changeCursor(maincursor);
		stopManagingCursor(oldCursor);
		dispatchAdapter.notifyDataSetChanged();
		
		return maincursor.getCount();
	}
	
	/**
	 * Builds the SQL for the day on view from the three filters and also updates the header text.
	 */
	protected Cursor executeQueryForDate() {
		
		dateView.setText(sdf.format(cdate.getTime()));
		// The status clause is an OR chain closed by " 0 )", so every term can end in OR. Assigned
		// and In-Progress give "( Status = 2 OR Status = 3 OR 0 )"; with nothing ticked it is "( 0
		// )", which matches no row.
		String selection = " StartTime LIKE '" + sdf_notime.format(cdate.getTime()) + "%' AND ( ";
		// Unassigned needs the same schedule right for "0" that onCreate and the status dialog
		// check.
		if(statusSelections[0] && !ACL.getScheduleRight("0").equals(ACL.ACLAccessRight.ACLNoAccess)) {
			// we only show unassigned if we have priviliges (same as per-tech right) to do so
			selection += " Status = 1 OR";
		}
		if(statusSelections[1]) {
			selection += " Status = 2 OR ";
		}
		if(statusSelections[2]) {
			selection += " Status = 3 OR ";
		}
		if(statusSelections[3]) {
			selection += " Status = 4 OR ";
		}
		if(statusSelections[4]) {
			selection += " Status = 5 OR ";
		}
		if(statusSelections[5]) {
			selection += " Status = 7 OR ";
		}
		selection += " 0 ) ";
		
		// For tech 7 the four patterns match TechList "7,…", "…,7,…", "…,7" or exactly "7", so 17
		// or 70 never match. Rows with TechList '0' or NULL pass whatever techs are chosen.
		if(!techIDs.isEmpty()) {
			selection += " AND ( ";
			for (Integer tid : techIDs) {
				selection += " ( TechList LIKE '" + tid + ",%' OR "
							+ "TechList " + "LIKE '%," + tid + ",%' OR "
							+ "TechList LIKE '%," + tid + "' " + "OR "
							+ "TechList = '" + tid + "') OR ";
			}
			selection += " TechList = '0' OR TechList IS NULL) ";
		} else {
			selection += " AND (TechList = '0' OR TechList IS NULL) ";
		}

		String sql = "SELECT * FROM ESchedBoard" +
				"\tWHERE " + selection + " ORDER BY StartTime ASC";

		Log.d("FO", "SQL = "+sql);
		// The database may have been closed elsewhere, so it is reopened before the query.
		if(db == null || !db.isOpen())
			db = DataService.getReadableDatabase();
		
		return db.rawQuery(sql, null);
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dispatch, menu);
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Refresh and New Schedule run only with a network connection; otherwise a toast
            // explains why.
            case R.id.refresh:
            	if(Util.checkInternetConnection(this)) {
	            	refreshAction();
            	} else
            		Toast.makeText(this, R.string.Please_check_your_network_connection, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.newSchedule:
            	if(Util.checkInternetConnection(this)) {
	            	Intent i = new Intent(this, NewScheduleActivity.class);
	            	
	            	isWaitingForResults = true;
	            	startActivityForResult(i, NEW_SCHEDULE_ACTIVITY);
            	} else
            		Toast.makeText(this, R.string.Please_check_your_network_connection, Toast.LENGTH_SHORT).show();
            	break;
            case R.id.newWorkOrder:
                if (Util.checkInternetConnection(this)) {
                	// The new work order screen opens only after the order types have loaded;
                	// RoboAsyncTask calls onSuccess only when call returned without an exception.
                	new FetchOrderTypesTask() {
                	    @Override
						protected void onSuccess(Void t) throws Exception 
						{
                			Intent i = new Intent(DispatchActivity.this, NewWorkOrderActivity.class);
                			isWaitingForResults = true;
                			startActivityForResult(i, NEW_WORK_ORDER_ACTIVITY);
                		}
                	}.execute();
                } else {
            		Toast.makeText(this, R.string.warning_online_only, Toast.LENGTH_LONG).show();
            	}
            	break;
        }
        // Every item is reported as handled, including ids not listed.
        return true;
    }
	
	/**
	 * Each call starts a new task; calls are not merged, so several refreshes may run at once.
	 */
	private void refreshAction() {
      new RunRefresh().execute("");
    }
	
	/**
	 * Pulls the day from the server in the background, then always requeries locally in
	 * onPostExecute, even offline or after an error, so the list shows whatever the local table
	 * holds.
	 */
	private class RunRefresh extends AsyncTask<String, Void, Void> {

	    private ProgressDialog progressDialog;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is shown when the activity is finishing; onPostExecute makes the same
            // check before dismissing.
            if (!isActivityFinished) {
                progressDialog = ProgressDialog.show(DispatchActivity.this, "", "Loading. Please wait...", true);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (exception != null) {
            	// The error goes to Flurry and to a toast; the requery below still runs.
            	FlurryAgent.onError("Dispatch refreshing", exception.getMessage(), getClass().toString());
                Toast.makeText(DispatchActivity.this, getString(R.string.error_loading_dispatch_list, exception.getMessage()), Toast.LENGTH_LONG).show();
            }
            requeryAndUpdateListView();
            if (!isActivityFinished) 
            	Util.safeDismissDialog(progressDialog);
        }

        @Override
        protected Void doInBackground(String... arg0) {

            Log.d("FO", "DispatchActivity - Runnable kicked of to refresh dispatch");
            // Offline, nothing is pushed or pulled, and onPostExecute just requeries.
            if (Util.checkInternetConnection(DispatchActivity.this)) {
				try {
					// Local changes are sent before the pull starts.
					DataUpdate.updateServer(db);

					Log.d("FO", "Techs selected: " + techIDs.size());
					// With TechAndStatusFilter, ticks map to statusIds: Assigned, In-Progress and
					// Posted give "2;3;7". No tick ends the task without pulling.
					if (CompatibilityManager.isFeaturePresent("TechAndStatusFilter")) {

						// create string based on status filter
						// statusIds
						String statuses = "";
						for (int i = 0; i < statusSelections.length; i++) {
							if (statusSelections[i]) {
								if (!statuses.equals("")) {
									statuses += ";";
								}
								statuses += statusIds[i];
							}
						}
						if (statuses.equals("")) {
							return null;
						}

						// set up tech ids
						String multipleTechIds = "";
						// Tech ids start with "0" when Unassigned is ticked, then techIDs follow,
						// e.g. "0;7;12". With neither, nothing is pulled.
						if (statusSelections[0]) {
							multipleTechIds = "0";
						}
						for (Integer id : techIDs) {
							if (!multipleTechIds.equals("")) {
								multipleTechIds += ";";
							}
							multipleTechIds += String.valueOf(id);
						}
						if (!multipleTechIds.equals("")) {
							DataService.refreshDispatch(db, cdate.getTime(), multipleTechIds, statuses);
						}

					} else {
						// Without the feature, a single tech and Unassigned off pull just that
						// tech; any other case pulls the whole day.
						if (techIDs.size() == 1 && !statusSelections[0]) {
							String singleTechId = techIDs.get(0).toString();
							DataService.refreshDispatch(db, cdate.getTime(), singleTechId);
						} else {
							DataService.refreshDispatch(db, cdate.getTime());
						}
					}
				} catch (Exception e) {
					FieldOneApplication.logEvent("Refresh dispatch", null, null, e);
					e.printStackTrace();
					exception = e;
				}
            }
            return null;
        }
    }
	
    /**
     * Replaces the local EOrderType table with the server's list before the new work order screen
     * opens. JSONException and NumberFormatException are caught inside call, so they still lead to
     * onSuccess; other exceptions reach onException.
     */
    private class FetchOrderTypesTask extends RoboAsyncTask<Void> 
    {
		private String dbTable = "EOrderType";
		/**
		 * A writable handle of its own, separate from the activity's db field.
		 */
		private SQLiteDatabase db = DataService.getWritableDatabase();
    	
    	/**
    	 * Replaced in onPreExecute with a dialog tied to the activity; when finishing it stays as
    	 * injected and is not shown.
    	 */
    	@Inject protected ProgressDialog dialog;

		@Override
		protected void onPreExecute() throws Exception 
		{
			if (!isActivityFinished) {
				dialog = new ProgressDialog(DispatchActivity.this);
				dialog.setMessage(getString(R.string.work_order_loading_types));
				dialog.show();
			}
		}

		@Override
		public Void call() throws Exception {
        	try {
        		JSONArray results = DataService.refreshWorkOrderTypes(db);
    			// The table is cleared as soon as the server answers, so an empty answer leaves it
    			// empty.
    			db.delete(dbTable, null, null);
        		if(results.length() > 0) {
        			for(int i=0; i<results.length(); i ++) {
    					ContentValues contentValues = Util.jsonToContentValues(results.getJSONObject(i), "SvcTypeID");
        				// replace returns -1 on failure; the row is then updated by its _id, and
        				// an update of zero rows is only logged.
        				if (db.replace(dbTable, null, contentValues) == -1) { // insert order type into DB, if error occurs...
        					// ...use direct update method
        					int affectedrows = db.update(dbTable, contentValues, "_id=?", new String[] { contentValues.getAsString("_id") });
        					if(affectedrows==0)	{
        						Log.d("FO", "Unable to update="+contentValues.toString());
        					}
        				}
        			}
        		}
        	} catch (JSONException e) {
        		e.printStackTrace();
        	} catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
			return null;
		}
    	
    	@Override
		protected void onFinally() throws RuntimeException 
    	{
    		// onFinally runs after success or failure, so the dialog is dismissed either way.
    		if (!isActivityFinished) {
        		Util.safeDismissDialog(dialog);
	        }
		}

    	@Override
    	protected void onException(Exception e) throws RuntimeException
    	{
    		Toast.makeText(DispatchActivity.this, 
    		        getString(R.string.error_loading_wo_types,
    		                e.getMessage()), Toast.LENGTH_LONG).show();
    	}
		
	}

	/**
	 * The activity caches each built dialog by id. The status dialog shares the statusSelections
	 * array and is rebuilt only after Cancel removes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, 
								mDateSetListener,
								cdate.get(Calendar.YEAR), 
								cdate.get(Calendar.MONTH), 
								cdate.get(Calendar.DATE));
			return dialog;
		case STATUS_DIALOG_ID:
			dialog = new AlertDialog.Builder(this)
				.setTitle("Filter by Status")
				.setMultiChoiceItems(statusOptions, statusSelections, new StatusFilterSelectionClickHandler())
				.setPositiveButton(R.string.save, new StatusFilterButtonClickHandler())
				.setNegativeButton(R.string.cancel, new StatusFilterButtonClickHandler())
				.create();
			return dialog;
		case TECH_DIALOG_ID:
			return null;
		default:
			return null;
		}
	}
	
	/**
	 * monthOfYear is 0-based, as Calendar.set expects; the time of day in cdate is kept. The list
	 * is requeried, then refreshed from the server.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
            	cdate.set(year, monthOfYear, dayOfMonth);
            	requeryAndUpdateListView();
            	refreshAction();
            }
	};
	
	
    private class DispatchAdapter extends SimpleCursorAdapter {
		public DispatchAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {	            
            // The row view takes the schedule id as its view id.
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
	    	view.setId(_id);
	    	
			TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
			TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
			TextView tvWorkOrder = (TextView) view.findViewById(R.id.tvWorkOrder);
			TextView tvSlot = (TextView) view.findViewById(R.id.tvSlot);
			TextView tvTechNames = (TextView) view.findViewById(R.id.tvTechNames);			
			TextView tvLine2 = (TextView) view.findViewById(R.id.tvLine2);
			TextView tvLine3 = (TextView) view.findViewById(R.id.tvLine3);
			
			String wotext = "WO:\t" + cursor.getString(cursor.getColumnIndex("SvcOrderID"));
			String slottext = "SLOT:\t";
			// A negative _id shows the not_added text instead of a slot number.
			if(_id >= 0) {
				slottext += cursor.getString(cursor.getColumnIndex("_id")) ;
			} else {
				slottext += getString(R.string.not_added);
			}
			String customer = Util.getCleanedStringFromCursor(cursor, "CustName") + 
							  Util.getCleanedStringFromCursor(cursor, "CustPhone", "   tel.");
			String address = Util.getCleanedStringFromCursor(cursor, "Address2", "", ", ") +
			                 Util.getCleanedStringFromCursor(cursor, "City") +
							 Util.getCleanedStringFromCursor(cursor, "State", ", ") +
							 Util.getCleanedStringFromCursor(cursor, "Zip", " ");

            try {
				// If StartTime fails to parse, the time view keeps whatever a recycled row view
				// last showed.
				tvTime.setText(sdf_time.format(sdf2.parse(cursor.getString(cursor.getColumnIndex("StartTime")))));
	        } catch (ParseException pe) {
	        	pe.printStackTrace();
	        }

			if(showTechNames) {

		        // Each id in TechList is looked up in techKeyVals; ids not in the roster, such as
		        // 0, add no name.
		        StringTokenizer st = new StringTokenizer(Util.getCleanedStringFromCursor(cursor, "TechList"), ",");
		        String techNames = "";
		        while(st.hasMoreTokens()) {
			        int intToken = Integer.parseInt(st.nextToken());
		        	for(TechKeyVal tkv : techKeyVals) {
		        		if(tkv.getKey() == intToken ) {
		        			techNames += tkv.toString() + (st.hasMoreTokens() ? ", " : "" );
                        }
		        	}
		        }
		        
		        tvTechNames.setText(techNames);
		        tvTechNames.setVisibility(View.VISIBLE);
			} else {
				tvTechNames.setText("");
				tvTechNames.setVisibility(View.GONE);
			}
			
			// The label comes from statusMap by the row's Status value.
			tvStatus.setText(statusMap.get(cursor.getInt(cursor.getColumnIndex("Status"))).toString());
			tvWorkOrder.setText(wotext);
			tvSlot.setText(slottext);
			tvLine2.setText(customer);
			tvLine3.setText(address);
		}
	};
	
	/**
	 * Writes the ticked labels in statusOptions order: Assigned and In-Progress give "Assigned,
	 * In-Progress", and no tick gives "None".
	 */
	protected void printSelectedStatuses() {
		String statustext = "";
		boolean isfirst = true;
		for(int i = 0; i<statusOptions.length; i++) {
			if(statusSelections[i]) {
				Log.i("FO", statusOptions[i] + " selected: " + statusSelections[i]);
				statustext += (isfirst? "" : ", ") + statusOptions[i].toString();
				isfirst = false;
			}
		}
		if(statustext.equals("")) statustext="None";
		tvStatusFilters.setText(statustext);
	}
	
	/**
	 * Without the schedule right for "0", a tick on Unassigned is refused: the array entry and the
	 * list row are both reset, so the dialog and statusSelections agree.
	 */
	public class StatusFilterSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {

		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			Log.i("FO", clicked + " selected: " + selected);

			if(clicked == 0 && ACL.getScheduleRight("0").equals(ACL.ACLAccessRight.ACLNoAccess)) {
				Toast.makeText(DispatchActivity.this, R.string.warning_unassigned_no_access, Toast.LENGTH_LONG).show();
				statusSelections[clicked] = false;
				((AlertDialog)dialog).getListView().setItemChecked(clicked, false);
			} else {
				statusSelections[clicked] = selected;
			}
		}
	};
	
	/**
	 * Save keeps the cached dialog, which already shares the ticked array.
	 */
	public class StatusFilterButtonClickHandler implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int clicked) {
			switch(clicked) {
			case DialogInterface.BUTTON_POSITIVE:
					printSelectedStatuses();
					// With the feature the server pull depends on status, so a full refresh runs,
					// which requeries afterwards; without it the pull ignores status and a local
					// requery is enough.
					if (CompatibilityManager.isFeaturePresent("TechAndStatusFilter")) {
						refreshAction();
					} else {
					    requeryAndUpdateListView();
					}
					break;
			case DialogInterface.BUTTON_NEGATIVE:
					// The dialog ticked statusSelections itself; the next opening builds it anew. A
					// dialog restored with a recreated screen has no copy and keeps its ticks.
					if (shownStatusSelections != null)
						System.arraycopy(shownStatusSelections, 0, statusSelections, 0, statusSelections.length);
					removeDialog(STATUS_DIALOG_ID);
					break;
			}
		}		
	};
	
	/**
	 * Keeps techsSelections in step with each tick in the tech dialog.
	 */
	public class TechFilterSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			techsSelections[which] = isChecked;
		}
	};
	
	/**
	 * Save turns the ticked roster rows into an id-to-name map; Cancel does nothing, since
	 * techsSelections is rebuilt on the next opening.
	 */
	public class TechFilterButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				HashMap<Integer, String> techMap = new HashMap<Integer, String>();
				for (int i=0; i<techKeyVals.length; i++) {
					if (techsSelections[i]) {
						techMap.put(techKeyVals[i].getKey(), techKeyVals[i].get());
					}
				}
				DispatchActivity.this.onSaveClickTechList(techMap);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	
	/**
	 * allowRefresh is true, so RunRefresh starts only if the chosen ids differ from techIDs.
	 */
	public void onSaveClickTechList(HashMap<Integer, String> techList) {
		//techs in the dialog selection **should** be unique already. 
		this.techList = techList;
		refreshTechList(techList, true);
	}
	
	public void onCancelClick() {
		
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Wraps the binder in the service's interface so the callback can be registered.
			mService = IUpdaterService.Stub.asInterface(binder);
			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}

		// mService is kept as it is; onDestroy will try to unregister again and ignore a
		// RemoteException.
		public void onServiceDisconnected(ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.

			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {}
		}

	};

	/**
	 * The service calls this on a binder thread, so it only posts UPDATE_DONE to mHandler, where
	 * the views can be touched.
	 */
	private IUpdaterServiceCallback mCallback = new IUpdaterServiceCallback.Stub() {

		public boolean onUpdaterCompletion() throws RemoteException {
			Log.d("FO", "DispatchActivity - in onUpdaterComplete handler.");
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_DONE, 0, 0));
			return false;
		}

	};

	/**
	 * Created with the activity on the main thread, so its messages run on the main looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DONE:
				// After the service's update, the list is requeried; passing true refreshes from
				// the server only if the tech ids changed.
				requeryAndUpdateListView();
				refreshTechList(techList, true);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	};
	
	/**
	 * Sets the tech label and techIDs from the map, in its key order. For {7 → "A", 12 → "B"} in
	 * that order the label is "A,B" and the ids are [7, 12]; a null or empty map gives "None" and
	 * no ids.
	 */
	private void refreshTechList(Map<Integer, String> techList, Boolean allowRefresh) {
		// Turned on by every call, even with no techs chosen.
		showTechNames = true;
		List<Integer> newTechIDs = new ArrayList<Integer>();
        String techstring="";
        if (techList!=null && !techList.isEmpty()) {
        	int i=0;
            for (int id : techList.keySet()) {
                newTechIDs.add(id);
                techstring += techList.get(id) + (techList.size() - 1 > i ? "," : "");
                i++;
            }
        } else {
            techstring = "None";
        }
        tvTechFilters.setText(techstring);
        
        // refresh only if the selected techs have changed
        if (allowRefresh && !techIDs.equals(newTechIDs)) {
            techIDs = newTechIDs;
			refreshAction();
        // without refresh just take over the given techs
        } else if(!allowRefresh) {
        	techIDs = newTechIDs;
        }
        // Keeps the field equal to the map just shown, whichever caller passed it.
        this.techList = techList;
        
	}
	

	/**
	 * Background task for saving the changes made to a schedule on the server
	 * and in the local DB.
	 */
	private class SaveChangeMapToDB extends AsyncTask<Void, Void, Void> {

	    private static final String TABLE_NAME = "ESchedBoard";
	    
	    /**
	     * Set when the server push throws; onPostExecute reports it.
	     */
	    private ServerException serverException;
	    
	    /**
	     * Unlike SaveSchedule, this refreshes whether or not the push failed.
	     */
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        if (serverException != null) {
	        	FlurryAgent.onError("Schedule quick saving", serverException.getMessage(), getClass().toString());
	            Toast.makeText(DispatchActivity.this, getString(R.string.error_saving_schedule, serverException.getMessage()),
	                    Toast.LENGTH_SHORT).show();
	        }
            if (!isActivityFinished)
            	Util.safeDismissDialog(pd);
	        refreshAction();
	    }
	    
	    /**
	     * When the activity is finishing no dialog is created here, yet show is still called on
	     * pd.
	     */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (!isActivityFinished)
	        	pd = ProgressDialog.show(DispatchActivity.this, "", "Saving. Please wait...");
	        pd.show();
	    }

        @Override
        protected Void doInBackground(Void... params) {

            // The map is read on the background thread and cleared at the end, so a second run
            // with nothing new saves nothing.
            Log.d("FO", "In saveChangeMapToDB with count = " + scheduleChangeMap.size());
            if (scheduleChangeMap.isEmpty()) {
                return null;
            }
            
            final ContentValues cv = new ContentValues();
            
            FieldOneApplication.logEvent("Save schedule request from Quick Edit dialog", null, null, null);
            
            // _id is taken out so it is not written as a column value; the dialog listener stored
            // it as a Long.
            long _id = (Long)scheduleChangeMap.get("_id");
            scheduleChangeMap.remove("_id");
            
            for (String key : scheduleChangeMap.keySet()) {
                try {
                    Log.d("FO", "key=" + key + " = " + scheduleChangeMap.get(key));
                    // CustSignature is stored as bytes only without SignatureService; every other
                    // key is stored as a String. A value of another type is skipped after its
                    // ClassCastException is printed.
                    if( !CompatibilityManager.isFeaturePresent("SignatureService") && "CustSignature".equals(key)) {
                        cv.put(key, (byte[])scheduleChangeMap.get(key));
                    } else {
                        cv.put(key, (String) scheduleChangeMap.get(key));
                    }
                } catch (ClassCastException ce) {
                    ce.printStackTrace();
                }
            }

            Log.d("FO", "_id" + _id);
            // The local row is updated first, so the list shows the change even if the push fails.
            db.update(TABLE_NAME, cv, "_id=?", new String[] { String.valueOf(_id) });

            // Get new values for this schedule
            Cursor cursor = db.query(TABLE_NAME, null, "_id = ?", new String[] { "" + _id }, null, null, null);

            // The row has gone from the local table: the map is cleared and nothing is pushed.
            if (!cursor.moveToFirst()) {
                FieldOneApplication.logEvent(null, "Schedule not found: " + _id, null, null);

                scheduleChangeMap.clear();
                cursor.close();
                return null;
            }
            
            // The XML is built from the whole updated row, not only the changed fields.
            CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, cursor, TABLE_NAME);

            final String odata_xml = DataService.buildXMLData(db, cursorWrapper, TABLE_NAME, true);
            
            // Push changes to server
            try {
                // A successful push removes the row's pending update from db_changes. Offline or a
                // false result records the update in the local database instead.
                if (Util.checkInternetConnection(getApplicationContext())
                        && DataService.putToServer(odata_xml, TABLE_NAME, (int) _id)) {
                    int i = db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                            new String[] { TABLE_NAME, "update", "" + _id });
                    Log.d(
                            "FO",
                            "SaveChangeMapToDB: push success! Deletions from db_updates table = "
                                    + i);
                } else {
                    Log.d("FO", "SaveChangeMapToDB: push to server failed.");
                    DataService.recordUpdate(db, TABLE_NAME, _id);
                }
            } catch (ServerException e) {
                Log.e("FO", e.getMessage());
                this.serverException = e;
                // RECORD_NOT_EXIST drops both the pending change and the local row; any other
                // server error records the update.
                if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
                    db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                            new String[] { TABLE_NAME, "update", String.valueOf(_id) });
                    db.delete(TABLE_NAME, "_id = ?", new String[] { String.valueOf(_id) });
                } else {
                    DataService.recordUpdate(db, TABLE_NAME, _id);
                }
            }

            cursor.close();
            scheduleChangeMap.clear();
            return null;
        }

	}

	/**
	 * Background task for saving the local changes made to a schedule from the
	 * dispatch detail activity to the server and the local DB.
	 */
	private class SaveSchedule extends AsyncTask<Long, Void, Void> {
	    
	    /**
	     * Same table as SaveChangeMapToDB; this task writes the fields returned by the detail
	     * screen.
	     */
	    private static final String TABLE_NAME = "ESchedBoard";
	    
	    /**
	     * Changed fields from the detail screen's "ScheduleChangeBundle" extra.
	     */
	    private Bundle changeBundle;
	    private ServerException exception;
	    
	    public SaveSchedule(Bundle changeBundle) {
	        this.changeBundle = changeBundle;
	    }
	    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isActivityFinished)
            	pd = ProgressDialog.show(DispatchActivity.this, "", "Saving schedule changes. Please wait...");
        }

        @Override
        protected Void doInBackground(Long... params) {

            // An empty bundle saves nothing; onPostExecute still refreshes because no exception
            // was set.
            if (changeBundle.isEmpty()) {
                return null;
            }
            
            long _id = params[0];
            String details = String.format("Changes: %d; Schedule ID: %d", changeBundle.size(), _id);
            FieldOneApplication.logEvent("Save schedule request", null, details, null);
            
            ContentValues cv = new ContentValues();
            
            for (String key : changeBundle.keySet()) {
                try {
                    // Same rule as the quick save, written the other way round: bytes only for
                    // CustSignature without SignatureService, strings for the rest.
                    if( CompatibilityManager.isFeaturePresent("SignatureService") || !"CustSignature".equals(key)) {
                        cv.put(key, changeBundle.getString(key));
                    } else {
                        cv.put(key, changeBundle.getByteArray(key));
                    }
                } catch (ClassCastException ce) {
                    FieldOneApplication.logException(ce);
                    ce.printStackTrace();
                }
            }
            
            Log.d("FO", "_id" + _id);

            db.update(TABLE_NAME, cv, "_id=?", new String[] { String.valueOf(_id) });

            // Get new values for this schedule
            Cursor cursor = db.query(TABLE_NAME, null, "_id = ?", new String[] { _id + "" }, null, null, null);
            // The wrapper is made before the row check; it is used only once a row is found.
            CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, cursor, TABLE_NAME);
            
            if (!cursor.moveToFirst()) {
                Log.e("FO", "Schedule not found: " + _id);
                FieldOneApplication.logEvent(null, "Schedule not found",
                        String.format("Schedule ID: %d", _id), null);

                cursor.close();
                return null;
            }
            
            // Same push logic as SaveChangeMapToDB: success clears the pending update, offline or
            // failure records it, and RECORD_NOT_EXIST deletes the local row.
            try {
                String odata_xml = DataService.buildXMLData(db, cursorWrapper, TABLE_NAME, true);
    
                // Push changes to server
                if (Util.checkInternetConnection(getApplicationContext())
                        && DataService.putToServer(odata_xml, TABLE_NAME, (int) _id)) {
                    int i = db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                            new String[] { TABLE_NAME, "update", String.valueOf(_id) });
                    Log.d("FO", "SaveChangeMapToDB: push success! Deletions from db_updates table = " + i);
                } else {
                    Log.d("FO", "SaveChangeMapToDB: push to server failed.");
                    DataService.recordUpdate(db, TABLE_NAME, _id);
                }
            } catch (ServerException e) {
                Log.e("FO", e.getMessage(), e);
                exception = e;
                if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
                    db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                            new String[] { TABLE_NAME, "update", String.valueOf(_id) });
                    db.delete(TABLE_NAME, "_id = ?", new String[] { String.valueOf(_id) });
                } else {
                    DataService.recordUpdate(db, TABLE_NAME, _id);
                }
            } finally {
                // Runs on every path past the row check, so the cursor is closed even when the
                // push throws.
                cursor.close();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isActivityFinished) 
            	Util.safeDismissDialog(pd);
            if (exception != null) {
            	FlurryAgent.onError("Schedule saving", exception.getMessage(), getClass().toString());
                Toast.makeText(DispatchActivity.this, getString(R.string.error_saving_schedule, exception.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
            // Refreshes after a successful save or a deleted record; any other server error leaves
            // the list as it stands until the next refresh.
            if (exception == null || ServerExceptionType.RECORD_NOT_EXIST.equals(exception.getType())) {
                refreshAction();
            }
        }
	    
	}
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the waiting flag is kept; the filters are saved to preferences in onStop instead.
		outState.putBoolean(IS_WAITING_FOR_RESULTS, isWaitingForResults);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the same flag that onCreate already read.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(IS_WAITING_FOR_RESULTS)) {
				isWaitingForResults = savedInstanceState.getBoolean(IS_WAITING_FOR_RESULTS);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

}
