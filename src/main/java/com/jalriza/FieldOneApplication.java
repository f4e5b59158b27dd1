/*
 * Keeps a static reference to the running application so static code can reach a Context, and
 * registers FieldOneModule as its RoboGuice module. In debuggable builds it turns off Flurry event
 * logging and uncaught-exception capture. Its static helpers build a parameter map from the app
 * revision string and from Config values and send it to Flurry as an event. Every helper calls
 * getContext, so each needs the application to have been constructed first.
 */
package com.jalriza;

import android.content.Context;
import android.util.Log;

import com.jalriza.module.FieldOneModule;
import com.jalriza.serverdata.Config;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.application.RoboApplication;

public class FieldOneApplication extends RoboApplication {

    public final static String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

    public static final String FLURRY_EVENT_LOGIN = "UserLogin";

    private static FieldOneApplication instance;

    /**
     * Android creates the Application before any activity or service in the process, so instance
     * is set before component code can call getContext.
     */
    public FieldOneApplication() {
        instance = this;
    }

    /**
     * Returns the application object itself as a Context; it is null only if called before the
     * constructor has run.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only debuggable builds change these Flurry settings; other builds keep Flurry's own
        // defaults.
        if (Util.isDebuggable(this)) {
            FlurryAgent.setLogEvents(false);
            FlurryAgent.setCaptureUncaughtExceptions(false);
        }
    }

    /**
     * RoboGuice calls this while it sets up injection, and FieldOneModule supplies the app's
     * bindings.
     */
    @Override
    protected void addApplicationModules(List<com.google.inject.Module> modules) {
        modules.add(new FieldOneModule());
    }

    /**
     * Sends a nine-entry map under the caller's event id. Message and Details may be null;
     * MasterSync passes null for both. Log.getStackTraceString turns the throwable into its full
     * stack-trace text.
     */
    public static void logEvent(String eventId, String message, String details, Throwable ex) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Message", message);
        parameters.put("Details", details);
        parameters.put("Revision", getContext().getString(R.string.revision));
        parameters.put("Server version", Config.getLastUsedVersion());
        parameters.put("Server address", Config.getServer());
        parameters.put("Database", Config.getDbFile());
        parameters.put("User name", Config.getUserName());
        parameters.put("Exception", Log.getStackTraceString(ex));
        FlurryAgent.logEvent(eventId, parameters);
    }

    /**
     * Sends the same context keys as logEvent except Message and Details, always under the event
     * id "Error".
     */
    public static void logException(Throwable ex) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Revision", getContext().getString(R.string.revision));
        parameters.put("Server version", Config.getLastUsedVersion());
        parameters.put("Server address", Config.getServer());
        parameters.put("User name", Config.getUserName());
        parameters.put("Database", Config.getDbFile());
        parameters.put("Exception", Log.getStackTraceString(ex));

        FlurryAgent.logEvent("Error", parameters);
    }

    /**
     * Same as the one-argument form plus a Message entry.
     */
    public static void logException(Throwable ex, String message) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Message", message);
        parameters.put("Revision", getContext().getString(R.string.revision));
        parameters.put("Server version", Config.getLastUsedVersion());
        parameters.put("Server address", Config.getServer());
        parameters.put("User name", Config.getUserName());
        parameters.put("Database", Config.getDbFile());
        parameters.put("Exception", Log.getStackTraceString(ex));

        FlurryAgent.logEvent("Error", parameters);
    }
}
