/*
 * Debug logging for subclasses under one tag; the varargs overload builds the message with
 * String.format first.
 */
package com.jalriza.serverdata;

import android.util.Log;

/**
 * Base of the OData clients DataService and DataUpdate: gives them report(), which logs a message.
 */
public class BaseExample {
    private static final String TAG = "BaseExample";

    protected static void report(String msg) {
        Log.d(TAG, msg);
    }

    protected static void report(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
