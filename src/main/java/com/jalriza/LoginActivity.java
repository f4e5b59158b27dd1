/*
 * Runs the login screen. It picks a saved connection, checks the user's credentials on a
 * background task, loads the user's rights and settings, syncs the local database and then opens
 * HomeActivity. Connections are kept in the "locations" preferences as name to
 * "server:port:dbFile" strings. The common preference "dbSelection" holds an index into the
 * alphabetically sorted connection names, so every dialog must build the list in that same TreeSet
 * order. The chosen connection is copied into the static Config before sign-in, and the task reads
 * it from there. The task fills Config and ACL, which later screens read.
 */
package com.jalriza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.common.DatabaseCreationException;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.compatibility.ServerFeature;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.AppData;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

/**
 * The view fields are filled by RoboGuice from the login layout, so they are only used after
 * setContentView in onCreate.
 */
public class LoginActivity extends BaseRoboActivity {
	@InjectView(R.id.versionLabel)
	TextView version;
	@InjectView(R.id.revisionLabel)
	TextView revision;
	@InjectView(R.id.BtnSignIn)
	Button btnSignIn;
	@InjectView(R.id.Username)
	EditText username;
	@InjectView(R.id.Password)
	EditText password;
	@InjectView(R.id.tvSelectedConnection)
	TextView tvSelectedConnection;
	/**
	 * Maps a connection name to a "server:port:dbFile" string; it is always read through a sorted
	 * copy of its keys.
	 */
	private SharedPreferences locations;
	private DataService ds;
	/**
	 * Holds "User", the last user name that logged in online, and "dbSelection", the index of the
	 * current connection in sorted name order, or -1 for none.
	 */
	private SharedPreferences preferences;
	/**
	 * The Message.what value that progressHandler handles; arg1 carries the progress value.
	 */
	public static final int PROGRESS_UPDATE = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// A connection name from the starting intent; it takes precedence over the stored index in
		// updateLocationsSpinner.
		String lastUsedConnection = getIntent().getStringExtra(
				"selectedConnection");
		// Admin rights are only granted again in onSuccess after a new login.
		ACL.setIsAdmin(false); // assume the current user is not admin
		ds = new DataService(this.getApplicationContext());
		preferences = getSharedPreferences(Config.COMMON_PREFS,
				MODE_PRIVATE);
		locations = getSharedPreferences("locations", MODE_PRIVATE);
		// If no connections exist, this starts the new-connection screen and finishes, but the
		// rest of onCreate still runs on the finishing activity.
		updateLocationsSpinner(lastUsedConnection);	
		String userName = Config.getUserName();
		// Config keeps the name for the life of the process, so the saved "User" is used only when
		// none is set yet, for example on a cold start.
		if (userName == null || userName.length() == 0) {
			Config.setUserName(preferences.getString("User", ""));
		}
		username.setText(Config.getUserName());
		if (!username.getText().toString().equalsIgnoreCase("")) {
			password.requestFocus();
		}
		
		password.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
			      // If the event is a key-up event on the "enter" button
			      if ((event.getAction() == KeyEvent.ACTION_UP) &&
			          (keyCode == KeyEvent.KEYCODE_ENTER)) {
			        // Perform action on key press
			    	btnSignIn.performClick();
			      }
			      // Returning false lets the Enter key also reach the EditText's default handling.
			      return false;
		    }
		});
		
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hide the soft keyboard before connecting
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(password.getWindowToken(),
								0);
				
				// The trimmed credentials go into the static Config, where onSuccess later
				// compares the user name with "admin".
				Config.setIsSyncedAfterStart(false);
				Config.setUserName(username.getText().toString().trim());
				Config.setPassword(password.getText().toString().trim());
				DataService.resetCurrentProgress();
				Log.d("FO", "PREFS_NAME = " + Config.getPrefsName());
				new ProgressTask().execute();
			}
		});

		// If the package lookup fails, only the stack trace is printed and both labels keep their
		// layout text.
		try {
			final String appVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			final String appRevision = getString(R.string.revision);

			version.setText("Version: " + appVersion);
			revision.setText("(rev. " + appRevision + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the sorted connection names and applies the matching one to Config. A row matches
	 * if its index equals the stored dbSelection or its name equals lastUsedConnection, and the
	 * last match wins and is stored. Example: names a, b, c with dbSelection 1 and
	 * lastUsedConnection "c". Row b matches at index 1, then c matches at index 2, so c is applied
	 * and 2 is stored.
	 */
	private void updateLocationsSpinner(String lastUsedConnection) {
		if (!locations.getAll().isEmpty()) {
			Map<String, ?> lMap = locations.getAll();
			Set<String> lSet = new TreeSet<String>(lMap.keySet());

			String locationKeys[] = new String[lSet.size()];

			int i = 0;
			int selectedIndex = preferences.getInt("dbSelection", -1);
			for (String l : lSet) {
				locationKeys[i] = l;
				if(selectedIndex == i || (lastUsedConnection != null && lastUsedConnection.equals(l))){
					// The stored string must split on ':' into at least three parts: server, port
					// and database file.
					String connectionParts[] = locations.getString(l, null).split(":");
					Config.setServer(connectionParts[0]);
					Config.setPort(connectionParts[1]);
					Config.setDbFile(connectionParts[2]);
					
					selectedIndex = i;					
					tvSelectedConnection.setText("Selected Connection: " + l);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt("dbSelection", selectedIndex);
					editor.commit();
				}
				
				i++;
			}
			
			tvSelectedConnection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectConnection();
					
				}
			});
			
			// Nothing matched (no stored index and no name), so the user has to choose a
			// connection before signing in.
			if(selectedIndex == -1){
				selectConnection();
			}
		}
		else{
			// With no saved connections, the user is sent to create one. EXTRA_CLOSE_ON_BACK is
			// true there, and this activity finishes.
			Intent i = new Intent(getApplicationContext(),
					NewConnectionActivity.class);
			i.putExtra(NewConnectionActivity.EXTRA_CLOSE_ON_BACK, true);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * The row tapped in the delete dialog, or -1 if none. It is a field because the anonymous
	 * dialog listeners have to write it.
	 */
	private int selected2delete; 

	/**
	 * Shows a dialog that cannot be cancelled and lists the connections, with the current one
	 * pre-checked. Tapping a row saves dbSelection at once. OK then applies that row to Config and
	 * the label.
	 */
	private void selectConnection() {
		Map<String, ?> lMap = locations.getAll();
		Set<String> lSet = new TreeSet<String>(lMap.keySet());
		final String locationKeys[] = new String[lSet.size()];
		int i = 0;
		int selectedIndex = preferences.getInt("dbSelection", -1);
		for (String l : lSet) {
			locationKeys[i++] = l;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select connection to use:")
				.setCancelable(false)
				.setSingleChoiceItems(locationKeys, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putInt("dbSelection", which);
								editor.commit();
							}
						})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int dbSelection = preferences.getInt("dbSelection", -1);
						if (dbSelection < 0) {
							Toast.makeText(LoginActivity.this,
									getString(R.string.no_connection_selected),
									Toast.LENGTH_SHORT).show();
							// The dialog cannot be cancelled and a connection is needed, so it
							// reopens until one is chosen.
							selectConnection();
						} else {
							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putInt("dbSelection", dbSelection);
							editor.commit();
							
							String connectionParts[] = locations.getString(
									locationKeys[dbSelection], null).split(":");
							Config.setServer(connectionParts[0]);
							Config.setPort(connectionParts[1]);
							Config.setDbFile(connectionParts[2]);
							tvSelectedConnection.setText("Selected Connection: " + locationKeys[dbSelection]);
							Log.d("FO", "Database selected: " + Config.getDbFile());
						}
					}

				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	

	/**
	 * Deletes the tapped connection, or the current one if no row was tapped. It then shifts
	 * dbSelection so it still points at the same connection in the shorter sorted list. Example:
	 * names a, b, c with dbSelection 2 (c). Deleting b (index 1) gives 1 < 2, so the index becomes
	 * 1, which is c in a, c. Deleting the selected connection itself stores -1.
	 */
	private void deleteConnection() {
		Map<String, ?> lMap = locations.getAll();
		Set<String> lSet = new TreeSet<String>(lMap.keySet());
		final String locationKeys[] = new String[lSet.size()];
		int i = 0;
		int selectedIndex = preferences.getInt("dbSelection", -1);
		for (String l : lSet) {
			locationKeys[i++] = l;
		}
		selected2delete=-1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select connection to delete:")
				.setSingleChoiceItems(locationKeys, selectedIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								selected2delete=which;
							}
						})
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int newConnIndex = preferences.getInt("dbSelection", -1);
						if(selected2delete == -1){
							if(newConnIndex == -1){
								return;
							}
							else
								selected2delete=newConnIndex;
						}
						if(newConnIndex == selected2delete)
							newConnIndex = -1;
						else if(selected2delete < newConnIndex)
							newConnIndex--;
						
						SharedPreferences.Editor editor = preferences
								.edit();
						editor.putInt("dbSelection", newConnIndex);
						editor.commit();
						String dbName_conn = "";
						// The stored string is read before its key is removed, because the
						// database file name in it is needed afterwards.
						String[] props = locations.getString(
								locationKeys[selected2delete], "").split(":");
						editor = locations.edit();
						editor.remove(locationKeys[selected2delete]);
						editor.commit();
						Toast toast = Toast.makeText(getApplicationContext(),
								"Deleted Connection: " + locationKeys[selected2delete],
								Toast.LENGTH_LONG); 
						toast.show();
						// With dbSelection at -1, this reopens the selection dialog. If the list
						// is now empty, it starts the new-connection screen instead.
						updateLocationsSpinner(null);
						selected2delete=-1;
						// The default "" splits into a single part, so a missing entry skips the
						// file deletion and only logs an error.
						if(props != null && props.length >= 3) {
							dbName_conn = props[2];
							Log.d("FO", "Removing connection database file: " + dbName_conn);
							DataService.deleteDatabase(dbName_conn);
						} else 
							Log.e("FO", "Error while removing connection and database file");
						
					}
				})
				.create().show();
	}

	/**
	 * An exposed hardware keyboard forces landscape; otherwise the screen is locked to portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids Menu.FIRST to Menu.FIRST+3 are matched in onOptionsItemSelected; the order
		// argument puts Connection Info first.
		menu.add(0, Menu.FIRST + 3, 1, R.string.Connection_Info).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, Menu.FIRST, 2, R.string.New_Connection).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, Menu.FIRST + 1, 3, R.string.Connections).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, Menu.FIRST + 2, 4, R.string.Delete_Connection).setIcon(
				android.R.drawable.ic_delete);		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case Menu.FIRST:
			// EXTRA_CLOSE_ON_BACK is false here because this login screen stays open underneath.
			i = new Intent(getApplicationContext(), NewConnectionActivity.class);
			i.putExtra(NewConnectionActivity.EXTRA_CLOSE_ON_BACK, false);
			startActivity(i);
			break;
		case Menu.FIRST + 1:
			selectConnection();
			break;
		case Menu.FIRST + 2:
			deleteConnection();
			break;
		case Menu.FIRST + 3:
			displayInfoDialog();
			break;
		}
		// Returns false for every item, including the ones it handled.
		return false;
	}

	/**
	 * Shows the server, port and database currently applied to Config, not the stored preferences.
	 */
	private void displayInfoDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this)
				.setTitle(R.string.Connection_Info)
				.setMessage(
						("Server: " + Config.getServer() + "\n"
								+ "Port: " + Config.getPort() + 
									"\nDB: " + Config.getDbFile()))
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
		alertbox.show();
	}

	/**
	 * RoboAsyncTask runs call() on a background thread and the other callbacks on the UI thread.
	 * The result is always null, so onSuccess ignores it.
	 */
	private class ProgressTask extends RoboAsyncTask<Integer> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			// The dialog cannot be cancelled and the search key is swallowed, so it stays up until
			// onFinally.
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(getString(R.string.updating_database));
			dialog.setProgress(0);
			dialog.setSecondaryProgress(0);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH)
						return true;
					return false;
				}
			});
			dialog.show();
		}

		public Integer call() throws Exception {
			run();
			return null;
		}

		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			dialog.dismiss();
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			FlurryAgent.onError("Login", e.getMessage(), this.getClass().toString()); 
			if (e instanceof LoginException) {
				FieldOneApplication.logException(e);
				LoginException exception = (LoginException) e;
				if (exception.isShowAsDialog()) {
					new AlertDialog.Builder(LoginActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.error_login)
							.setMessage(
									"The following error occured: "
											+ exception.getMessage())
							.setCancelable(false)
							.setPositiveButton("OK", null).show();
				} else {
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				if (exception.isRemoveDbContent()) {
					DataService.deleteDatabase();
				}
			} else {

				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();

			}
		}

		@Override
		protected void onSuccess(Integer t) throws Exception {
			super.onSuccess(t);
			// Admin status depends only on the user name being "admin", in any letter case.
			if ("admin".equalsIgnoreCase(Config.getUserName()))
				ACL.setIsAdmin(true);
			
			SharedPreferences prefs = getSharedPreferences(Config.getPrefsName(), MODE_PRIVATE);
			// A value of 0 means the key is absent from this connection's prefs, so the current
			// build number is stored only once per prefs file.
			int storedBuildNumber = prefs.getInt("build_number", 0);
			if (storedBuildNumber == 0) {
				int currentBuildNumber = getResources().getInteger(R.integer.build_number);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("build_number", currentBuildNumber);
				editor.commit();
			}
			
			Intent i = new Intent();
			i.setClass(LoginActivity.this, HomeActivity.class);
			// CLEAR_TOP and finish() keep the login screen out of the back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		/**
		 * Logs in online when a network connection is available, and otherwise checks the local
		 * files. Every failure leaves as a LoginException. JSON errors and other exceptions are
		 * shown as a dialog. DatabaseCreationException also asks for the database to be wiped. A
		 * LoginException thrown inside is passed through unchanged, so it shows as a toast.
		 */
		protected void run() throws LoginException {
			try {
				// Lets first connect to the Database :)
				ds.connect(getApplicationContext());

				if (Util.checkInternetConnection(getApplicationContext())) {
					JSONObject jsonReturn = ds.checkLogin();
					if (jsonReturn != null) {
						// Get our server session Id;
						Config.setSessionId(jsonReturn.getString("id"));
						Log.d("FO", "Server session ID received");
						if (jsonReturn.has("error")) {
							Log.d("FO", "In error branch.");
							JSONObject result = jsonReturn
									.getJSONObject("error");
							throw new LoginException(result.getString("message"));
						} else {
							JSONObject result = jsonReturn
									.getJSONObject("result");
							Log.d("FO", "result=" + result.toString(5));
							// A false "Result" means the server rejected the credentials.
							if (result.getBoolean("Result")) {
								// User login successfully. Now lets gather
								// login param
								AppData appData = new AppData();
								appData.parseParams(result.getString("Params"));
								Config.setlastUsedVersion(appData
										.getFileVersion());
								Config.setDateFormat(appData
										.getShortDateFormat());
								Config.setEmployeeId(result
										.getInt("EmployeeID"));
								String defSchedAccess = appData
										.getParam("DefScheduleAccess");
								// Each rights map merges the user's rights, the group's rights and
								// the default access parameter.
								ACL.setScheduleRightsMap(ACL.parseRights(
										result.getString("ScheduleRights"),
										result.getString("GroupScheduleRights"),
										defSchedAccess));
								String defAccess = appData
										.getParam("DefAccess");
								ACL.setAccessRightsMap(ACL.parseRights(result
										.getString("AccessRights"), result
										.getString("GroupAccessRights"),
										defAccess));

								Log.d("FO", "GROUP SCHED RIGHTS = "
										+ result
												.getString("GroupScheduleRights")
												.toString());

								// The manager must be initialised with the server version before
								// any feature check. The file-server port is set only if the
								// server supports the HTTP service and sent the parameter.
								CompatibilityManager.initManager(FieldOneApplication.getContext(), 
																 Config.getLastUsedVersion(), 
																 R.raw.server_versions);
								if (CompatibilityManager.isFeaturePresent(ServerFeature.HTTP_SERVICE)) {
									if (appData.isParamExist("FileTransferHTTPPort")) {
										Config.setFileServerPort(appData.getParam("FileTransferHTTPPort"));										
									}
								}
								
								
								// The user name is saved only after a successful online login; an
								// offline login leaves "User" unchanged.
								SharedPreferences.Editor editor = preferences
										.edit();
								editor.putString("User", Config.getUserName());
								editor.commit();
								
								Map<String, String> params = new HashMap<String, String>();
								params.put("Login type", "Online login");
								params.put("Server", Config.getServer());
								params.put("Server version", Config.getLastUsedVersion());
								params.put("Database", Config.getDbFile());
								params.put("Revision", getString(R.string.revision));
								FlurryAgent.setUserId(Config.getUserName());
								FlurryAgent.logEvent(FieldOneApplication.FLURRY_EVENT_LOGIN, params);
								
								// The database check runs on this background thread and reports
								// progress through progressHandler; the user data is written after
								// it.
								ds.checkDatabase(getApplicationContext(),
										progressHandler);
								ds.writeUserData();
							} else {
								throw new LoginException(
										getString(R.string.unble_to_login));
							}
						}
					} else {
						throw new LoginException(
								getString(R.string.unble_to_login));
					}
				} else {
					// Offline login makes no server call, so the session, rights and server
					// parameters are not loaded here.
					if (ds.checkFileLogin()) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("Login type", "Offline login");
						params.put("Database", Config.getDbFile());
						params.put("Revision", getString(R.string.revision));
						FlurryAgent.setUserId(Config.getUserName());
						FlurryAgent.logEvent(FieldOneApplication.FLURRY_EVENT_LOGIN, params);
					} else {
						throw new LoginException(
								getString(R.string.unble_to_login));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LoginException loginException = new LoginException(e
						.getMessage());
				loginException.setShowAsDialog(true);
				throw loginException;
			} catch (DatabaseCreationException e) {
				e.printStackTrace();
				LoginException loginException = new LoginException(e
						.getMessage());
				loginException.setShowAsDialog(true);
				loginException.setRemoveDbContent(true);
				throw loginException;
			} catch (LoginException e) {
				throw e;
			} catch (Exception e) {
				Log.e("FO", "Login error: " + e.getMessage());
				LoginException loginException = new LoginException(e
						.getMessage());
				loginException.setShowAsDialog(true);
				throw loginException;
			}
		}

		/**
		 * Handler for updating progress on login.
		 */
		private Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case PROGRESS_UPDATE:
					// Shows the dialog again if it was hidden before applying the new progress
					// value.
					if (!dialog.isShowing()) {
						dialog.show();
					}

					dialog.setProgress(msg.arg1);
					break;
				default:
					Log.e("FO", "Unsupported message type");
				}
			}
		};
	}

	@Override
	protected void onResume() {
		// The connection is applied again on every resume, for example after returning from the
		// new-connection screen.
		super.onResume();
		String lastUsedConnection = getIntent().getStringExtra(
				"selectedConnection");
		updateLocationsSpinner(lastUsedConnection);
		// Removing the extra makes the passed connection name count only once, so later resumes
		// use the stored index.
		getIntent().removeExtra("selectedConnection");
	}
}
