/*
 * Base for end-to-end Robolectric tests. Before each test, a fresh StandInServer starts and
 * UpdaterService's binder is registered with Robolectric. After each test, the harness waits for
 * AsyncTask work to go quiet, then destroys the local database and stops the server. The static
 * helpers drive screens: start and next follow the intents the app started, type, click, press and
 * menu act on views, and idleUntil pumps the main looper until background results have landed.
 * addConnection feeds signIn, and signedIn chains them into Home after the start-up sync.
 */
package com.jalriza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalriza.serverdata.DataService;
import com.jalriza.service.UpdaterService;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from the launcher, against the stand-in server on loopback.
 * Subclasses are Robolectric tests; each gets a fresh server with the seed data.
 */
public abstract class AppDriver {

    /**
     * Its port() is what addConnection types into the form.
     */
    protected StandInServer server;
    protected Application app;
    /**
     * Created before each test and destroyed after it; its binder is what bindService hands back.
     */
    protected ServiceController<UpdaterService> updater;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, 0);
        app = RuntimeEnvironment.getApplication();
        // Android binds the updater service for Home and Dispatch; Robolectric needs its binder handed over.
        updater = Robolectric.buildService(UpdaterService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdaterService.class),
                updater.get().onBind(null));
    }

    @After
    public void stopServer() {
        // The service goes first, then background tasks drain, then the database and server go;
        // each step relies on the things still running after it.
        updater.destroy();
        // Tasks a screen started (a sync's custom fields, a detail's refreshes) finish before the database goes.
        // A task handed on from one pool thread to the next shows none active for a moment: 200 ms quiet counts.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array because the lambda can only capture effectively final locals. It
        // holds the last time a pool thread was seen active. Active at t=1000 and idle after that,
        // the wait ends at the first check after t=1200. Even with no tasks at all it lasts at
        // least 200 ms.
        long[] busy = {System.currentTimeMillis()};
        idleUntil("background tasks", () -> {
            if (tasks.getActiveCount() > 0) {
                busy[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - busy[0] > 200;
        });
        DataService.destroyDatabase();
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Thirty seconds from the first call, not per check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs everything posted to the main thread first, so results that tasks post back are
            // applied before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop; the latest toast text is added to show what
                // the app last reported.
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // Gives background threads time to run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the activity that the given one started last, with the intent it used. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        // The click listener runs synchronously; work it hands to background tasks needs
        // idleUntil.
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks an item of the activity's options menu. */
    public static void menu(Activity activity, int id) {
        // A new menu each call; onCreateOptionsMenu fills it so findItem can find the id.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** Taps a tile of Home's grid. */
    public static void tile(HomeActivity home, int position) {
        GridView grid = (GridView) home.findViewById(R.id.gridview);
        // getChildAt counts children from the first one shown, so it matches the adapter position
        // only while the grid is not scrolled.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    /** Taps a tile of Home's grid and opens the screen it starts. */
    public static <T extends Activity> T tile(HomeActivity home, int position, Class<T> screen) {
        tile(home, position);
        return next(home, screen);
    }

    /** Clicks the view that shows exactly this text, such as a dialog's button without an id. */
    public static void press(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches views whose text only contains the label, ignoring case.
        // The filter keeps exact matches, and get() throws if there are none.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> ((TextView) v).getText().toString().equals(label)).findFirst().get().performClick();
    }

    /** The first column of the first row of a query on the local database, or null. */
    public static String local(String sql, String... args) {
        Cursor c = DataService.getWritableDatabase().rawQuery(sql, args);
        try {
            // Null when the query returns no rows; otherwise the first column of the first row, as
            // a string.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closed even when reading the row throws.
            c.close();
        }
    }

    /** J1: the launcher opens the new-connection screen; the company file is picked from the server's list. */
    protected LoginActivity addConnection(String name) {
        LoginActivity launcher = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // The launcher finds no connection and opens the new-connection form; next asserts that.
        NewConnectionActivity form = next(launcher, NewConnectionActivity.class);
        type(form, R.id.txtName, name);
        type(form, R.id.txtServerAddress, "127.0.0.1");
        type(form, R.id.textPort, String.valueOf(server.port()));
        click(form, R.id.buttonCompanyFile);
        // The company file list loads in the background, so this waits until a dialog with a list
        // is showing before picking its first entry.
        idleUntil("company file list", () -> latestDialog() != null && latestDialog().getListView() != null);
        shadowOf(latestDialog()).clickOnItem(0);
        click(form, R.id.BtnAddConnection);
        // Saving returns to the login screen, which next opens fresh from the intent.
        return next(form, LoginActivity.class);
    }

    /** J5: signs in on the login screen and opens Home once the local database is built. */
    protected HomeActivity signIn(LoginActivity login, String user, String password) {
        type(login, R.id.Username, user);
        type(login, R.id.Password, password);
        click(login, R.id.BtnSignIn);
        // Login finishes only after a successful sign-in; the Home intent is then waiting in its
        // queue.
        idleUntil("sign-in", login::isFinishing);
        HomeActivity home = next(login, HomeActivity.class);
        idleUntil("start-up sync", com.jalriza.serverdata.Config::isSyncedAfterStart);
        return home;
    }

    protected HomeActivity signedIn() {
        // Most tests use this admin account; deniedRightsShowTheAppsMessage signs in as tech
        // instead.
        return signIn(addConnection("Office"), "admin", "admin");
    }
}
