/*
 * Lets the user define a named server connection by entering a server address and port and picking
 * a company file from a list fetched from that server, then saves it and opens the login screen.
 * The company-file button checks connectivity and input, then runs LoadDatabasesTask, which stores
 * the typed server and port in Config, fetches the file list in the background and shows a picker.
 * Picking a file records the file, its display name and the server and port it came from. The add
 * button rejects incomplete or duplicate entries and reloads the list if the server or port was
 * edited after the pick. Otherwise it saves the entry in the "locations" preferences.
 */
package com.jalriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;

import java.util.Map;

import roboguice.util.RoboAsyncTask;

public class NewConnectionActivity extends BaseRoboActivity {
	
	/**
	 * Views bound in onCreate and read again by the listeners, the task and the preference checks.
	 */
	private EditText txtName;
	private EditText txtPort;
	private EditText txtServerAddress;
	private Button buttonCompanyFile;
	private Button buttonAddConnection;
	
	private DataService ds;
	private SharedPreferences locations;
	private ProgressDialog pd;

	/**
	 * Set only by the picker dialog; together with dbName they mark whether a company file has
	 * been chosen.
	 */
	private String dbFile = "";
	private String dbName = "";
	
	/**
	 * Server and port the current file list was loaded from; isDataChanged compares them with the
	 * new_ values read when Add is pressed.
	 */
	private String server_address = "";
	private String new_server_address = "";
	private String server_port = "";
	private String new_server_port = "";
	
	private static final String DEFAULT_PORT = "16001"; 
	
	public static final String EXTRA_CLOSE_ON_BACK = "closeOnBack";
	
	/**
	 * Parallel arrays filled by LoadDatabasesTask.call: entry i of database_names is the label
	 * shown for file databases[i].
	 */
	private String[] databases;
	private String[] database_names;
	/**
	 * Read from EXTRA_CLOSE_ON_BACK, defaulting to true; decides whether Back returns to
	 * LoginActivity or just finishes.
	 */
	private boolean closeOnBack;	
	
	public View.OnClickListener buttonCompanyFileListener= new View.OnClickListener() 
	{	
		public void onClick(View v) 
		{	
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
			// The network check comes first, so nothing is fetched offline even with valid fields.
			if (!Util.checkInternetConnection(NewConnectionActivity.this)) {
				Toast.makeText(NewConnectionActivity.this, getString(R.string.Please_check_your_network_connection), 
						Toast.LENGTH_LONG).show();			
			} else if (isDataValid()) {
				new LoadDatabasesTask().execute();
			} else { 
				Toast.makeText(NewConnectionActivity.this, getString(R.string.warning_fill_server_and_port), 
						Toast.LENGTH_LONG).show();
			}					
		}
	};
	
	public View.OnClickListener buttonAddConnectionListener = new View.OnClickListener() 
	{	
		public void onClick(View v) 
		{	
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);

			// check fields
			if (txtName.getText().toString().length() == 0 ||
					txtServerAddress.getText().toString().length() == 0 ||
					txtPort.getText().toString().length() == 0 ||
					dbName == "" || dbFile == "") {
			
				Toast.makeText(NewConnectionActivity.this, getString(R.string.warning_fill_form), Toast.LENGTH_LONG).show();				
			
			} else if (isConnectionExists()) {
					
				Toast.makeText(NewConnectionActivity.this, getString(R.string.connection_already_exists), Toast.LENGTH_LONG).show();					
			
			} else {
				new_server_address = txtServerAddress.getText().toString();
				new_server_port = txtPort.getText().toString();
				
				// After a reload the connection is not saved; the user must pick a file again and
				// press Add again.
				if (isDataChanged()) {
					new LoadDatabasesTask().execute();
				} else {
					redirectToLoginActivity();
				}
			}							
		}
	};	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_connection);
        
    	ds = new DataService(getApplicationContext());
        locations = getSharedPreferences("locations", Activity.MODE_PRIVATE);
        
        txtName = (EditText)findViewById(R.id.txtName);
        txtPort = (EditText)findViewById(R.id.textPort);
        txtServerAddress = (EditText)findViewById(R.id.txtServerAddress);

        buttonCompanyFile = (Button)findViewById(R.id.buttonCompanyFile);
        buttonCompanyFile.setText("Select a Company File");
        buttonCompanyFile.setOnClickListener(buttonCompanyFileListener);
        
        buttonAddConnection = (Button)findViewById(R.id.BtnAddConnection);
        buttonAddConnection.setOnClickListener(buttonAddConnectionListener);
        
        closeOnBack = getIntent().getBooleanExtra(EXTRA_CLOSE_ON_BACK, true);
                        
        // The argument has no effect; the port comes from Config or DEFAULT_PORT.
        setDefaultPort(DEFAULT_PORT);
    }
	
	private void setDefaultPort(String port) {
		
		String prefPort = Config.getPort();
		
		// The saved Config port is used only when it is non-empty and the field is still blank. In
		// every other case the field is set to DEFAULT_PORT, even if it already holds text.
		if (prefPort != null && prefPort.length() > 0 && txtPort.getText().length() == 0) {
			txtPort.setText(prefPort);
		} else {
			txtPort.setText(DEFAULT_PORT);
		}
	}
	
	private boolean isDataValid() {
		
		boolean result = false;
		if (txtServerAddress.getText().toString().length() == 0 ||
				txtPort.getText().toString().length() == 0) {
			result = false;
		} else  {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns true when the connection name is already a key, or when any stored value equals the
	 * built string. For example, host "srv", port "16001", file "f1" and name "Main" give
	 * "srv:16001:f1:Main".
	 */
	private boolean isConnectionExists() {
		boolean result = false;
		locations = getSharedPreferences("locations", Activity.MODE_PRIVATE);
		
		String connName = txtName.getText().toString();
		String serverName = txtServerAddress.getText().toString();
		String port = txtPort.getText().toString();
		
		String strConn = serverName+":"+port+":"+dbFile+":"+dbName;
		
		if (locations.contains(connName)) {
			return true;
		} else {
			Map<String,?> locationsMap = locations.getAll();
			if (locationsMap.containsValue(strConn)) {
				return true;
			}
		}
		return result;
	}
	
	private boolean isDataChanged() {
		if (!new_server_address.equals(server_address) || !new_server_port.equals(server_port)) return true;
		return false;
	}

	private void redirectToLoginActivity() {
		
		SharedPreferences.Editor editor;
		editor = locations.edit();
		
		// The same server:port:file:name layout isConnectionExists matches against; commit writes
		// synchronously before LoginActivity reads it.
		String strConn = new_server_address+":"+txtPort.getText().toString()+":"+dbFile+":"+dbName;
		editor.putString(txtName.getText().toString(), strConn);
		editor.commit();
		
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		i.putExtra("selectedConnection", txtName.getText().toString());
	    // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginActivity instance to the top instead of
	    // stacking a new one.
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();	
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape while a hardware keyboard is exposed, portrait otherwise.
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 			
		}
		else 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
	}
	
	@Override
	public void onBackPressed() {
		if (!closeOnBack) {
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} 
		finish();
	}
	
	/**
	 * Yields true only when the server returns a non-empty file list; the boolean picks between
	 * the picker dialog and an error toast.
	 */
	private class LoadDatabasesTask extends RoboAsyncTask<Boolean> {
		
		@Override
		protected void onPreExecute() throws Exception {
			
			super.onPreExecute();
			Log.d("FO", "onPreExecute()");

			String tmpServer = txtServerAddress.getText().toString();
			String tmpPort = txtPort.getText().toString();

			// Runs before call, so Config holds the typed server and port when the background
			// fetch starts.
			Config.setServer(tmpServer);
			Config.setPort(tmpPort);
			
			pd = ProgressDialog.show(NewConnectionActivity.this, "", 
					getString(R.string.new_connection_checking_server_connection), false, false);
		}
		
		@Override
		public Boolean call() throws Exception {
			
			boolean result = false;
			// ret[0] holds display names and ret[1] file identifiers; a null result or null ret[1]
			// leaves result false.
			Object[] ret = ds.getDatabases();
			if (ret != null && ret[1] != null) {
				databases = (String[])ret[1];
				database_names = (String[])ret[0];

				result = (databases.length > 0) ? true : false;
			}	
			return result;
		}
		
		@Override
		protected void onFinally() throws RuntimeException {		
			// Runs after both success and exception, so the progress dialog shown in onPreExecute
			// is always closed.
			pd.dismiss();
			super.onFinally();
		}
		
		@Override
		protected void onSuccess(Boolean result) throws Exception {		
			
			super.onSuccess(result);

			if (result) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewConnectionActivity.this, 
						android.R.layout.simple_spinner_dropdown_item, database_names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				AlertDialog dialog = new AlertDialog.Builder(NewConnectionActivity.this)
				.setTitle(R.string.new_connection_select_file)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						// which indexes both arrays, so the chosen name and file stay paired.
						dbFile = databases[which];
						dbName = database_names[which];
						
						buttonCompanyFile.setText(dbName);
						
						// Records the server and port behind this list so the Add button can
						// detect later edits.
						server_address = txtServerAddress.getText().toString();
						server_port = txtPort.getText().toString();					
					}
				})
				.create();
				dialog.show();
			} else {
				Toast.makeText(NewConnectionActivity.this, getString(R.string.error_getting_db_list), Toast.LENGTH_LONG).show(); 
			}
		}
		
		@Override
		protected void onException(Exception e) throws RuntimeException {
			// An IllegalArgumentException is reported as a bad server or port; any other failure
			// shows its message.
			if (e instanceof IllegalArgumentException) {
				Toast.makeText(NewConnectionActivity.this, getString(R.string.error_invalid_server_or_port), 
						Toast.LENGTH_LONG).show(); 
			} else {
				Toast.makeText(NewConnectionActivity.this, getString(R.string.error_getting_db_list_msg, e.getMessage()), 
						Toast.LENGTH_LONG).show(); 
			}
			super.onException(e);
		} 
	}
}
