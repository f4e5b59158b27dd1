/*
 * Covers connection management, sign-in and session handling of the login and home screens against
 * the test server. Saved connections live in the "locations" preferences as colon-separated
 * server, port, file code and company name. The login options menu adds (Menu.FIRST), chooses
 * (+1), deletes (+2) and describes (+3) connections through list dialogs, which the helpers below
 * drive by label. Later tests sign in, queue local changes through DataService, and check that
 * master sync, the background updater and log-out move data and sessions between the local
 * database and the server as expected.
 */
package com.jalriza;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalriza.controller.workorder.DispatchActivity;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppDriver {

    /**
     * Idling the main looper after the click lets the work the click handler posts finish before
     * the caller asserts.
     */
    private static void ok() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the active network (null: none) and returns the one before. */
    private NetworkInfo network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return was;
    }

    /**
     * Key columns can hold different boxed number types, so they are compared through longValue().
     * A null result lets tests assert that a row was deleted.
     */
    private Map<String, Object> serverRow(String table, String key, long id) {
        for (Map<String, Object> r : server.rows(table)) {
            if (((Number) r.get(key)).longValue() == id) {
                return r;
            }
        }
        return null;
    }

    /** The position of the connection in the latest dialog's list. */
    private static int position(String connection) {
        // Items are matched on their toString(). The method returns -1 when the label is not
        // offered.
        ListAdapter items = latestDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (connection.equals(items.getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Home tile 9 logs out. The helper waits for home to finish, then takes the LoginActivity it
     * started.
     */
    private LoginActivity logOut(HomeActivity home) {
        tile(home, 9);
        idleUntil("log out", home::isFinishing);
        return next(home, LoginActivity.class);
    }

    @Test
    public void addConnectionListsCompanyFilesAndRefusesEmptyField() {
        // With no saved connection, the login screen forwards straight to the new-connection form.
        NewConnectionActivity form = next(start(LoginActivity.class, new Intent(app, LoginActivity.class)),
                NewConnectionActivity.class);
        type(form, R.id.txtName, "Office");
        // Asking for company files before server and port are filled only shows a warning toast.
        click(form, R.id.buttonCompanyFile);
        assertEquals(app.getString(R.string.warning_fill_server_and_port), ShadowToast.getTextOfLatestToast());
        type(form, R.id.txtServerAddress, "127.0.0.1");
        type(form, R.id.textPort, String.valueOf(server.port()));
        // Adding before a company file is chosen is refused with the fill-the-form warning.
        click(form, R.id.BtnAddConnection);
        assertEquals(app.getString(R.string.warning_fill_form), ShadowToast.getTextOfLatestToast());
        click(form, R.id.buttonCompanyFile);
        // The company file list arrives from the server asynchronously, so the test waits for a
        // list dialog to appear.
        idleUntil("company file list", () -> latestDialog() != null && latestDialog().getListView() != null);
        assertEquals("Demo Service Company", latestDialog().getListView().getAdapter().getItem(0));
        shadowOf(latestDialog()).clickOnItem(0);
        click(form, R.id.BtnAddConnection);
        LoginActivity login = next(form, LoginActivity.class);
        // The entry is stored under its display name as server:port:file code:company name, and
        // the file code becomes the active database.
        assertEquals("127.0.0.1:" + server.port() + ":DEMO:Demo Service Company",
                app.getSharedPreferences("locations", 0).getString("Office", null));
        assertEquals("Selected Connection: Office", text(login, R.id.tvSelectedConnection));
        assertEquals("DEMO", Config.getDbFile());
    }

    @Test
    public void chooseConnectionFromMenuAndSelectedText() {
        LoginActivity login = addConnection("Office");
        menu(login, Menu.FIRST);
        NewConnectionActivity form = next(login, NewConnectionActivity.class);
        type(form, R.id.txtName, "Lab");
        type(form, R.id.txtServerAddress, "localhost");
        type(form, R.id.textPort, String.valueOf(server.port()));
        // The previous list dialog is remembered, so the wait below can tell the freshly loaded
        // list from a stale one.
        Object officeList = latestDialog();
        click(form, R.id.buttonCompanyFile);
        idleUntil("company file list", () -> latestDialog() != officeList && latestDialog().getListView() != null);
        shadowOf(latestDialog()).clickOnItem(0);
        click(form, R.id.BtnAddConnection);
        login = next(form, LoginActivity.class);
        assertEquals("Selected Connection: Lab", text(login, R.id.tvSelectedConnection));

        // The chooser's positions come from the saved entries, so the helper looks them up by
        // label instead of by fixed index.
        menu(login, Menu.FIRST + 1);
        shadowOf(latestDialog()).clickOnItem(position("Office"));
        ok();
        assertEquals("127.0.0.1", Config.getServer());
        assertEquals("Selected Connection: Office", text(login, R.id.tvSelectedConnection));
        // A pause and resume must keep the label, so the selection has to come from stored state
        // and not only from the last click.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(login);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(login);
        assertEquals("Selected Connection: Office", text(login, R.id.tvSelectedConnection));
        // Tapping the label opens the same chooser as the menu item.
        click(login, R.id.tvSelectedConnection);
        shadowOf(latestDialog()).clickOnItem(position("Lab"));
        ok();
        assertEquals("localhost", Config.getServer());
        assertEquals("Selected Connection: Lab", text(login, R.id.tvSelectedConnection));
        // The stored dbSelection is the position of the chosen entry in that list.
        assertEquals(position("Lab"), app.getSharedPreferences("FOCommonPrefs", 0).getInt("dbSelection", -1));
    }

    @Test
    public void deleteConnectionRemovesItsDatabaseAndFiles() {
        // Logging out after a sign-in leaves the "Office" connection with a real local DEMO
        // database to delete.
        LoginActivity login = logOut(signedIn());
        File db = app.getDatabasePath("DEMO.db");
        File files = new File(Config.getFileCachePath("DEMO"), "attachments");
        files.mkdirs();
        assertTrue(db.exists());
        SharedPreferences locations = app.getSharedPreferences("locations", 0);
        locations.edit().putString("Lab", "127.0.0.1:1:LAB:Lab").putString("Depot", "127.0.0.1:1:DEPOT:Depot").commit();
        // "Lab" is selected first, so the deletion below removes a connection that is not the
        // current one.
        menu(login, Menu.FIRST + 1);
        shadowOf(latestDialog()).clickOnItem(position("Lab"));
        ok();
        menu(login, Menu.FIRST + 2);
        shadowOf(latestDialog()).clickOnItem(position("Office"));
        ok();
        assertFalse(locations.contains("Office"));
        assertEquals("Selected Connection: Lab", text(login, R.id.tvSelectedConnection));
        assertFalse(db.exists());
        // The whole cache folder for the file code must go, not only the attachments folder inside
        // it.
        assertFalse(files.getParentFile().exists());
        // Deleting another unselected entry must leave both the selection and the active file code
        // unchanged.
        menu(login, Menu.FIRST + 2);
        shadowOf(latestDialog()).clickOnItem(position("Depot"));
        ok();
        assertEquals("Selected Connection: Lab", text(login, R.id.tvSelectedConnection));
        assertEquals("LAB", Config.getDbFile());
    }

    @Test
    public void connectionInfoShowsServerPortAndFile() {
        // Menu.FIRST + 3 shows server, port and file code in one alert message.
        menu(addConnection("Office"), Menu.FIRST + 3);
        assertEquals("Server: 127.0.0.1\nPort: " + server.port() + "\nDB: DEMO",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void signInBuildsLocalDatabaseAndOpensHome() {
        // With the user's DefAccess emptied, the schedule right checked below is expected to be
        // full access.
        serverRow("Users", "EmployeeID", 2).put("DefAccess", "");
        HomeActivity home = signedIn();
        // Sign-in copies server tables such as customers and users into the local database.
        assertEquals("Acme Properties", local("SELECT CustName FROM ARCustomer WHERE _id = 1"));
        assertEquals("admin", local("SELECT Username FROM user_data WHERE _id = 2"));
        assertEquals(2, Config.getEmployeeId());
        assertEquals("M/d/yyyy", Config.getDateFormat());
        assertEquals(ACL.ACLAccessRight.ACLFullAccess, ACL.getScheduleRight("4"));
        assertTrue(server.sessions().containsKey(Config.getSessionId()));
        assertFalse(home.isFinishing());
        // Destroying home must release every service binding the app holds.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(home);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = addConnection("Office");
        type(login, R.id.Username, "admin");
        type(login, R.id.Password, "nope");
        click(login, R.id.BtnSignIn);
        // The refusal arrives as a toast carrying the server's message, and no session is created.
        idleUntil("refusal", () -> "Invalid user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertTrue(server.sessions().isEmpty());

        // The file-transfer port answers no JSON: no sign-in.
        app.getSharedPreferences("locations", 0).edit()
                .putString("Files", "127.0.0.1:" + server.filePort() + ":DEMO:Demo Service Company").commit();
        // Switches to the "Files" connection, whose port does not return a JSON reply.
        menu(login, Menu.FIRST + 1);
        shadowOf(latestDialog()).clickOnItem(position("Files"));
        ok();
        type(login, R.id.Password, "admin");
        click(login, R.id.BtnSignIn);
        // This failure shows the app's generic unable-to-login string instead of a server message.
        idleUntil("refusal", () -> app.getString(R.string.unble_to_login).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInOfflineAgainstLocalCopy() {
        // The earlier sign-in left a local user copy, so an offline sign-in can check against it
        // without creating any server session.
        LoginActivity login = logOut(signedIn());
        network(null);
        type(login, R.id.Username, "admin");
        type(login, R.id.Password, "admin");
        click(login, R.id.BtnSignIn);
        idleUntil("offline sign-in", login::isFinishing);
        HomeActivity home = next(login, HomeActivity.class);
        assertEquals(2, Config.getEmployeeId());
        assertTrue(server.sessions().isEmpty());
        assertFalse(home.isFinishing());
    }

    @Test
    public void logOutEndsServerSessionAndReturnsToLogin() {
        HomeActivity home = signedIn();
        // Exactly one session exists while signed in. Log-out must end it on the server and clear
        // the local session id.
        assertEquals(1, server.sessions().size());
        LoginActivity login = logOut(home);
        assertTrue(server.sessions().isEmpty());
        assertNull(Config.getSessionId());
        assertFalse(login.isFinishing());
    }

    @Test
    public void masterSyncPushesLocalChangesAndRefreshesLookups() {
        HomeActivity home = signedIn();
        SQLiteDatabase db = DataService.getWritableDatabase();
        // Queues one of each change kind. The first is an insert under the negative id -1, as
        // offline-created rows use.
        ContentValues trans = new ContentValues();
        trans.put("_id", -1);
        trans.put("ScheduleID", 102);
        trans.put("SvcOrderID", 1002);
        trans.put("PartID", 2);
        trans.put("Quantity", 3);
        db.insert("ESvcOrderTrans", null, trans);
        DataService.recordInsert(db, "ESvcOrderTrans", -1);
        // Queues a delete of server row 203.
        DataService.recordDelete(db, "ESvcOrderTrans", 203);
        ContentValues cust = new ContentValues();
        cust.put("Phone", "217-555-0999");
        db.update("ARCustomer", cust, "_id = 2", null);
        // Queues an update of customer 2.
        DataService.recordUpdate(db, "ARCustomer", 2);
        // A server-side rename of customer 1, with a raised RecordID, is expected to be pulled
        // down by the sync.
        Map<String, Object> acme = serverRow("ARCustomer", "CustID", 1);
        acme.put("CustName", "Acme Holdings");
        acme.put("RecordID", 1000L);

        // Home tile 8 runs master sync. With no network it only shows a toast and leaves the queue
        // alone.
        NetworkInfo wifi = network(null);
        tile(home, 8);
        assertEquals(app.getString(R.string.The_sync_failed_because_you_do_not_have_a_network_connection),
                ShadowToast.getTextOfLatestToast());
        network(wifi);
        tile(home, 8);
        // Sync is done when the change queue is empty and the progress dialog has closed.
        idleUntil("master sync", () -> "0".equals(local("SELECT COUNT(*) FROM db_changes"))
                && !latestDialog().isShowing());
        assertEquals("217-555-0999", serverRow("ARCustomer", "CustID", 2).get("Phone"));
        assertNull(serverRow("ESvcOrderTrans", "SvcDetailID", 203));
        // The local insert now carries the id the server assigned, and the server row under that
        // id holds the quantity.
        long id = Long.parseLong(local("SELECT _id FROM ESvcOrderTrans WHERE PartID = 2"));
        assertEquals(3.0, ((Number) serverRow("ESvcOrderTrans", "SvcDetailID", id).get("Quantity")).doubleValue(), 0);
        assertEquals("Acme Holdings", local("SELECT CustName FROM ARCustomer WHERE _id = 1"));

        // Clearing server sessions makes the current session unknown. The sync is still expected
        // to pull the next rename.
        server.sessions().clear();
        acme.put("CustName", "Acme Group");
        acme.put("RecordID", 2000L);
        tile(home, 8);
        idleUntil("master sync after the session ended", () -> !latestDialog().isShowing());
        assertEquals("Acme Group", local("SELECT CustName FROM ARCustomer WHERE _id = 1"));

        // The session ended and the server refuses a new one: the changes stay queued.
        cust.put("Phone", "217-555-0111");
        db.update("ARCustomer", cust, "_id = 2", null);
        DataService.recordUpdate(db, "ARCustomer", 2);
        DataService.recordDelete(db, "ESvcOrderTrans", id);
        server.sessions().clear();
        // Changing the server password means a new session cannot be opened, so both queued
        // changes must stay queued and reach nothing on the server.
        serverRow("Users", "EmployeeID", 2).put("Password", "changed");
        tile(home, 8);
        idleUntil("master sync without a session", () -> !latestDialog().isShowing());
        assertEquals("2", local("SELECT COUNT(*) FROM db_changes"));
        assertEquals("217-555-0999", serverRow("ARCustomer", "CustID", 2).get("Phone"));
    }

    @Test
    public void copyDatabaseToExternalStorageFromDebugMenu() throws Exception {
        HomeActivity home = signedIn();
        // Marking the package debuggable is what makes the copyDB menu item visible.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(app.getPackageManager()).installPackage(info);
        home.openOptionsMenu();
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.copyDB).isVisible());
        home.onOptionsItemSelected(menu.findItem(R.id.copyDB));
        // The copy is written under the app's folder in external storage and must be as long as
        // the live database file.
        File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalriza/DEMO.db");
        assertEquals(app.getDatabasePath("DEMO.db").length(), copy.length());
    }

    @Test
    public void updaterPushesOfflineChangeAndDispatchReloads() {
        HomeActivity home = signedIn();
        tile(home, 0);
        DispatchActivity dispatch = next(home, DispatchActivity.class);
        ListView list = (ListView) dispatch.findViewById(R.id.listView);
        // Waits for the first board load, then keeps its cursor so a later reload can be detected
        // by identity.
        idleUntil("dispatch board", () -> list.getAdapter().getCount() > 0 && !latestDialog().isShowing());
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        // The edit is made offline, so it is only queued locally.
        NetworkInfo wifi = network(null);
        SQLiteDatabase db = DataService.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("TechNote", "Boiler reset");
        db.update("ESchedBoard", v, "_id = 101", null);
        DataService.recordUpdate(db, "ESchedBoard", 101);
        network(wifi);
        // Advancing the main looper by autoSyncDelay lets the delayed updater run once the network
        // is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.autoSyncDelay));
        // The updater pushes the queued change and makes the board swap in a new cursor.
        idleUntil("updater run", () -> ((CursorAdapter) list.getAdapter()).getCursor() != shown
                && !latestDialog().isShowing());
        assertEquals("Boiler reset", serverRow("ESchedBoard", "ScheduleID", 101).get("TechNote"));
        assertEquals("0", local("SELECT COUNT(*) FROM db_changes"));
    }
}
