/*
 * Home screen: a grid of ten icons, each of which opens a directory screen after an ACL right
 * check, runs a master sync, or logs out. onCreate opens the writable database, loads custom field
 * definitions in the background, then starts and binds UpdaterService. A remote callback passes
 * the service's completion to the main thread through mHandler. MasterSync sends local changes and
 * pulls server data, reporting progress to its dialog through pHandler, and reloads custom fields
 * on success. LogoutTask unbinds and stops the service, closes and destroys the database, logs out
 * and finishes the activity; the db field is shared by all three tasks.
 */
package com.jalriza;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.controller.workorder.DispatchActivity;
import com.jalriza.customfields.CustomFieldManager;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.serverdata.DataUpdate;
import com.jalriza.service.IUpdaterService;
import com.jalriza.service.IUpdaterServiceCallback;
import com.jalriza.service.UpdaterService;
import com.flurry.android.FlurryAgent;

public class HomeActivity extends BaseActivity {
	
	/**
	 * The application context, not the activity; it is used for toasts and resources inside the
	 * click listener.
	 */
	private Context context;
	/**
	 * Shared with the background tasks: SaveCustomFields reassigns it on every run, and MasterSync
	 * reopens it if LogoutTask or anything else has closed it.
	 */
	protected SQLiteDatabase db;
	private DataService ds;
	private ProgressDialog pd;
	
    /**
     * pHandler reads these from msg.arg2 to pick the dialog text; any other value falls back to
     * the generic sync message.
     */
    public static final int PROGRESS_MESSAGE_SENDING_LOCAL_CHANGES = 0;
    public static final int PROGRESS_MESSAGE_UPDATING_SCHEMES = 1;
    public static final int PROGRESS_MESSAGE_UPDATING_DATA = 2;
    
    /**
     * Equals PROGRESS_MESSAGE_UPDATING_DATA, but it goes in msg.what while the message constants go
     * in msg.arg2, so the two never clash.
     */
    public static final int PROGRESS_UPDATE = 2;
    
    /**
     * Stays null until onServiceConnected runs, which is why onDestroy checks it before
     * unregistering.
     */
    private IUpdaterService mService = null;
    
    private ServiceConnection mConnection = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            mService = IUpdaterService.Stub.asInterface(iservice);
            // If registration fails the service can never report completion, so mHandler never
            // gets UPDATE_DONE from it.
            try {
                mService.registerCallback(mCallback);
            } catch (RemoteException re) {
            // The service has crashed before we could register, no backup
            }
        }
        
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				// The service has crashed before we could unregister, no backup
			}
        }    
    };   
 
    // This is called by the remote service when the updater completes.
    // Note that IPC calls are dispatched through a thread
    // pool running in each process, so the code executing here will
    // NOT be running in our main thread like most other things -- so,
    // to update the UI, we need to use a Handler to hop over there.
    private IUpdaterServiceCallback mCallback = new IUpdaterServiceCallback.Stub() {
    	// Runs on a binder thread, so it only posts UPDATE_DONE and leaves all dialog work to
    	// mHandler; the return value is always false.
    	public boolean onUpdaterCompletion() throws RemoteException {
    		Log.d("FO","HERE!!!! - in onUpdaterComplete handler.");
            mHandler.sendMessage(mHandler.obtainMessage(UPDATE_DONE, 0, 0));
    		return false;
        }
    };
    
    /**
     * The only message code mHandler acts on; anything else goes to the default Handler handling.
     */
    private static final int UPDATE_DONE = 1;
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread. Clearing pd after dismissal means a repeated UPDATE_DONE finds nothing to dismiss.
     */
    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            	case UPDATE_DONE:
            		if (pd != null && pd.isShowing()) {
            			pd.dismiss();
            			pd = null;
            		}
            		break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
     
    /**
     * The order matters: the database is opened before SaveCustomFields reads from it, and the
     * grid is wired before the service is bound and the first sync starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.v("FO", "Starting FO home...");
        setContentView(R.layout.home);
        
        context = getApplicationContext();
        ds = new DataService(context);
        db = DataService.getWritableDatabase();
        
        new SaveCustomFields().execute();

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this)); 

        // The tapped position is an index into ImageAdapter's menuElements, so both lists must
        // keep the same order. For example, position 3 checks the "Contact" right and either opens
        // ContactDirectoryActivity or shows a toast built from the permission format string with
        // the Contact label.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		Intent i = null;
        		Toast toast = null;
        		Resources res = context.getResources();
        		
        		switch (position) {
        		case 0:
        			// Dispatch has no ACL check, matching the empty right name at index 0 of
        			// menuElements.
        			i = new Intent(getApplicationContext(), DispatchActivity.class);
        			break;
        		case 1:
        			if (ACL.canOpenRight("Cust")) {
        				i = new Intent(getApplicationContext(), CustomerDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, res.getString(R.string.You_do_not_have_permissions_to_view, 
        						res.getString(R.string.Customers)), Toast.LENGTH_SHORT);
        			}
        			break;
        		case 2:
        			if (ACL.canOpenRight("CustSite")) {
        				i = new Intent(getApplicationContext(), JobSiteDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, res.getString(R.string.You_do_not_have_permissions_to_view, 
        						res.getString(R.string.Job_Site)), Toast.LENGTH_SHORT);
        			}
        			break;
        		case 3:
        			if (ACL.canOpenRight("Contact")) {
        				i = new Intent(getApplicationContext(), ContactDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, res.getString(R.string.You_do_not_have_permissions_to_view, 
        						res.getString(R.string.Contact)), Toast.LENGTH_SHORT);
        			}    			
        			break;
        		case 4:
        			if (ACL.canOpenRight("Vendor")) {
        				i = new Intent(getApplicationContext(), VendorDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, res.getString(R.string.You_do_not_have_permissions_to_view,
        						res.getString(R.string.Vendor)), Toast.LENGTH_SHORT);
        			}   			
        			break;
        		case 5:
        			if (ACL.canOpenRight("Manufacturer")) {
        				i = new Intent(getApplicationContext(), ManufacturerDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, 
        						res.getString(R.string.You_do_not_have_permissions_to_view,
        								res.getString(R.string.Manufacturer)), 
        								Toast.LENGTH_SHORT);
        			}
        			break;
        		case 6:
        			if (ACL.canOpenRight("Parts")) {
        				i = new Intent(getApplicationContext(), ItemDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, 
        						res.getString(R.string.You_do_not_have_permissions_to_view, 
        								res.getString(R.string.Items)), 
        								Toast.LENGTH_SHORT);
        			}
        			break;
        		case 7:
        			if (ACL.canOpenRight("CustEquip")) {
        				i = new Intent(getApplicationContext(), EquipmentDirectoryActivity.class);
        			}
        			else {
        				toast = Toast.makeText(context, res.getString(R.string.You_do_not_have_permissions_to_view,
        						res.getString(R.string.Equipment)), Toast.LENGTH_SHORT);
        			}   			
        			break;
        		case 8:
        			// execute(false) runs the lighter sync: DataUpdate.updateDB without the
        			// app-updated flag and without the schedule clean-up.
        			if (Util.checkInternetConnection(getApplicationContext())){
        				new MasterSync().execute(false);
        			} else {
        				toast = Toast.makeText(context, R.string.The_sync_failed_because_you_do_not_have_a_network_connection, 
        						Toast.LENGTH_SHORT);
        			}
        			break;
        		case 9:
        			// Passing true makes LogoutTask open LoginActivity afterwards, unlike the back
        			// button.
        			new LogoutTask().execute(true);
        			break;
        		}

        		// Each branch sets at most one of toast or i, so a tap either explains a refusal
        		// or navigates.
        		if (toast != null) {
        			toast.show();
        		}

        		if (i != null) {
        			startActivity(i);
        		}
        	}
        });
        
        // Starting the service before binding keeps it alive after unbinding until LogoutTask
        // calls stopService; BIND_AUTO_CREATE creates it if needed.
        Intent intent = new Intent(getApplicationContext(), UpdaterService.class);
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);    
        
        // Run full sync if app has just been started
        if (!Config.isSyncedAfterStart() && Util.checkInternetConnection(getApplicationContext())) {
        	// MasterSync sets the synced-after-start flag in onPostExecute even when it fails, so
        	// activities created later skip this automatic full sync.
        	new MasterSync().execute(true);
        }
    }

	@Override
	protected void onDestroy() {
		// Destroyed without a log out (e.g. on rotation): release the callback and the binding.
		// After LogoutTask has unbound, unbindService throws IllegalArgumentException.
		try {
			if (mService != null) {
				mService.unregisterCallback(mCallback);
			}
			unbindService(mConnection);
		} catch (Exception e) {
			Log.d("FO", "Updater service was already unbound");
		}
		super.onDestroy();
	}

	  @Override
	  public void onBackPressed() {
	    // Executed with no parameter, so startLoginActivity stays false and logging out only
	    // finishes this screen.
	    new LogoutTask().execute();
	  }
	 
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.home, menu);
	    
	    if (Util.isDebuggable(this)) {
	    	// The debug group, which holds copyDB, is made visible here only for debuggable
	    	// builds.
	    	menu.setGroupVisible(R.id.debug, true);
	    }
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every item reports as handled by returning true; only copyDB does any work.
	    switch (item.getItemId()) {
	    case R.id.copyDB:
	    	ds.copyDBToSDCard(this);
	        break;
	    }
	    return true;
	}
    
    /**
     * Supplies one ImageView per entry in menuElements. An empty rightName means the icon needs no
     * ACL right.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mContext;
        
        private MenuElement[] menuElements = new MenuElement[]{
        		new MenuElement(R.drawable.icon_dispatch, ""),
        		new MenuElement(R.drawable.icon_customer, "Cust"),
        		new MenuElement(R.drawable.icon_job_site, "CustSite"),
        		new MenuElement(R.drawable.icon_contact, "Contact"),
        		new MenuElement(R.drawable.icon_vendor, "Vendor"),
        		new MenuElement(R.drawable.icon_manufacturer, "Manufacturer"),
        		new MenuElement(R.drawable.icon_items, "Parts"),
        		new MenuElement(R.drawable.icon_equipment, "CustEquip"),
        		new MenuElement(R.drawable.icon_master_sync, ""),
        		new MenuElement(R.drawable.icon_logout, "")
        };

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return menuElements.length;
        }

        /**
         * getItem and getItemId return placeholder values because the click listener uses only the
         * position.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses the grid's recycled view when given one, so each call resets both the image
            // and the alpha.
            if (convertView == null) {
                imageView = new ImageView(mContext);

            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageResource(menuElements[position].drawableId);
            
            // Icons the user lacks the right for are only dimmed (alpha 60 of 255). They stay
            // clickable, and the click listener shows the permission toast.
            if (menuElements[position].rightName.equalsIgnoreCase("") 
            		|| ACL.canOpenRight(menuElements[position].rightName)) {
            	imageView.setAlpha(255);
            } else {
            	imageView.setAlpha(60);
            }
            
            return imageView;
        }
        
        public class MenuElement {
            public Integer drawableId;
            public String rightName;

            public MenuElement(Integer theDrawableId, String theRightName) {
            	drawableId = theDrawableId;
            	rightName = theRightName;
            }
        }
    }
    
	/**
	 * The optional Boolean parameter says whether to open LoginActivity after logging out.
	 */
	private class LogoutTask extends AsyncTask<Boolean, Void, Void> {
		
		ProgressDialog pDialog;
		boolean startLoginActivity = false;
		
		@Override
		protected void onPreExecute() {
			pDialog = ProgressDialog.show(HomeActivity.this, null, getString(R.string.dialog_logging_out));
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			// onBackPressed executes with no arguments, so this guard keeps params[0] from being
			// read out of range.
			if (params.length >= 1 && params[0] != null) {
				startLoginActivity = params[0];
			}
			
			// Steps run in order: unbind, stop the service, close and destroy the database, log
			// out, then clear temporary config. An exception skips the rest but is only logged, so
			// onPostExecute still closes the screen.
			try {
				// Unbind updater service.
				unbindService(mConnection);
				Intent intent = new Intent(getApplicationContext(), UpdaterService.class);
				stopService(intent);
				
				db.close();
                DataService.destroyDatabase();
				ds.logout();
				Config.clearTempConfig();
			} catch (Exception ex) {
				Log.e("FO", "Error while logging out", ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			
			if (startLoginActivity) {
				// Start login activity only if user click log out button
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
			}
			
			// The activity finishes whether or not LoginActivity was started.
			finish();
			super.onPostExecute(result);
		}		
	}
	
	/**
	 * The single Boolean parameter is required; true means a full sync with build-number tracking
	 * and schedule clean-up, false means a data-only pass.
	 */
	public class MasterSync extends AsyncTask<Boolean, Void, Void> {
		ProgressDialog pDialog;
		private Exception exception;
		SharedPreferences prefs;
		int currentBuildNumber;
		boolean appUpdated;
		
	    /**
	     * Built on the main thread when the task is created, so progress messages posted by
	     * DataUpdate from the background thread update the dialog on the UI thread.
	     */
	    private Handler pHandler = new Handler() {
	        @Override public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case PROGRESS_UPDATE:
        			if (pDialog != null && pDialog.isShowing()) {
        				
        				// msg.arg1 carries the bar position, and msg.arg2 selects the text.
        				pDialog.setProgress(msg.arg1);
        				
        				switch (msg.arg2) {					
        				case PROGRESS_MESSAGE_SENDING_LOCAL_CHANGES:
        					pDialog.setMessage(getString(R.string.dialog_syncing_master_local));
        					break;
        				case PROGRESS_MESSAGE_UPDATING_SCHEMES:
        					pDialog.setMessage(getString(R.string.dialog_syncing_master_schemes));
        					break;
        				case PROGRESS_MESSAGE_UPDATING_DATA:
        					pDialog.setMessage(getString(R.string.dialog_syncing_master_data));
        					break;
        				default:
        					pDialog.setMessage(getString(R.string.dialog_syncing_master));
        					break;
        				}
        			}
		    		break;
	                default:
	                    super.handleMessage(msg);
	            }
	        }
	    };
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 
			prefs = getSharedPreferences(Config.getPrefsName(), MODE_PRIVATE);
			
			// A stored value of 0 (nothing saved yet) differs from any nonzero current build
			// number, so a first run counts as an update. For example, stored 41 and current 42
			// give appUpdated true, and the dialog shows the full-sync text.
			int storedBuildNumber = prefs.getInt("build_number", 0);
			Log.d("FO","Stored build number: " + storedBuildNumber);
			currentBuildNumber = getResources().getInteger(R.integer.build_number);
			Log.d("FO","Current build number: " + currentBuildNumber);
			appUpdated = !(currentBuildNumber == storedBuildNumber);
			pDialog = new ProgressDialog(HomeActivity.this);
			// The dialog can't be cancelled, and the key listener below swallows the search key,
			// so the user must wait for the sync to end.
			pDialog.setCancelable(false);
			
			if (appUpdated) {
				pDialog.setMessage(getResources().getString(R.string.Full_sync));
			} else {
				pDialog.setMessage(pDialog.getContext().getResources().getString(R.string.dialog_syncing_master));
			}
			
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setProgress(0);                
			pDialog.setSecondaryProgress(0);
            
            pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        // disable search button
                        return true;
                    }
                    return false;
                }
            });
						
			pDialog.show();
		}
	
		@Override
		protected Void doInBackground(Boolean... params) {
			// Reopens the database in case LogoutTask or another path closed it before this task
			// ran.
			if (db == null || !db.isOpen()){
				db = DataService.getWritableDatabase();
			}
			try {
				// Local changes go to the server before any data is pulled, so the pull can't
				// overwrite unsent edits.
				DataUpdate.updateServer(db, pHandler);
			
				if (params[0]) {
					DataUpdate.updateDB(db, pHandler, appUpdated);
					
					// The new build number is saved only after updateDB returns without throwing,
					// so a failed full sync takes the app-updated path again next time.
					if (appUpdated) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("build_number", currentBuildNumber);
						editor.commit();
					}
					
					// Clean up pending schedules after a full sync.
					DBUtil.cleanUpSchedules(db);
				} else {
					DataUpdate.updateDB(db,pHandler);
			
				}
			} catch (Exception e){
				e.printStackTrace();
				// Stored so onPostExecute, on the UI thread, can report the failure.
				exception = e;
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any error toast, which then appears over the home
			// screen.
			Util.safeDismissDialog(pDialog);
			if (exception != null) {
				// The failure is sent to Flurry twice: as a Flurry error and as a "Master sync"
				// event carrying the stack trace and Config context.
				FlurryAgent.onError("Master sync", exception.getMessage(), getClass().toString()); 
				FieldOneApplication.logEvent("Master sync", null, null, exception);
				Toast.makeText(context, getString(R.string.error_master_sync, exception.getMessage()), Toast.LENGTH_LONG).show();
			} else {
				// Custom field definitions are read again only after a successful sync, because
				// the sync may have changed MICCompanyPref.
				new SaveCustomFields().execute();
			}
			
			Config.setIsSyncedAfterStart(true);
		}
	}	
	
    /**
     * Reads the CustomFields column of the first MICCompanyPref row and rebuilds
     * CustomFieldManager's definitions from it. Clearing first drops stale definitions, and a null
     * value leaves none. If the table has no rows, simpleQueryForString throws an SQLiteException
     * before the clear, so the old definitions stay and the error is only logged.
     */
    private class SaveCustomFields extends AsyncTask<Void, Void, Void> { 	

		@Override
		protected Void doInBackground(Void... arg) {
			
			db = DataService.getWritableDatabase();
			
			try {			
				SQLiteStatement stmt = db.compileStatement("SELECT CustomFields FROM MICCompanyPref LIMIT 1");
			    String customFields = stmt.simpleQueryForString();
			    stmt.close();
			    
			    CustomFieldManager.clearCustomFields();
			    if (customFields != null) {
			    	CustomFieldManager.parseCustomFields(customFields);
			    }
			} catch (SQLiteException e) {
			    Log.e("FO", "Error fetching custom fields", e);
			} catch (Exception e) {
				Log.e("FO", "Error reading custom fields", e);
			}
			return null;
		}
    	
    }
}
