// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not served:
// only the static members the app calls; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * Starts no session and ignores the API key, whereas the Flurry SDK starts an analytics
     * session here.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }

    public static void setUserId(String userId) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }
}
