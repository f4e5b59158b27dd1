/*
 * Runs the periodic sync on a HandlerThread, so the network and database work stays off the main
 * thread. The update Runnable reschedules itself at the end of every run, whether or not it
 * synced, until onDestroy removes it. Clients reach the service only through the binder, which
 * adds callbacks to the RemoteCallbackList that the loop broadcasts to.
 */
package com.jalriza.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.jalriza.Util;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.serverdata.DataUpdate;

/**
 * Background updater: every Config.autoSyncDelay, while auto sync is on and a user is signed in
 * (a session id is set) and the network is up, it pushes the local changes and refreshes the
 * lookup data as the master sync does, on its own thread, then calls every registered callback.
 */
public class UpdaterService extends Service {
    private static final String TAG = UpdaterService.class.getSimpleName();

    private final RemoteCallbackList<IUpdaterServiceCallback> mCallbacks = new RemoteCallbackList<IUpdaterServiceCallback>();
    private HandlerThread thread;
    private Handler handler;

    private final IUpdaterService.Stub mBinder = new IUpdaterService.Stub() {
        public void registerCallback(IUpdaterServiceCallback cb) {
            // Null callbacks are ignored rather than passed to RemoteCallbackList.
            if (cb != null) mCallbacks.register(cb);
        }

        public void unregisterCallback(IUpdaterServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
    };

    private final Runnable update = new Runnable() {
        public void run() {
            // Config is read again on every run, so a change to enableAutoSync, the session or
            // autoSyncDelay takes effect from the next run.
            if (Config.enableAutoSync && Config.getSessionId() != null
                    && Util.checkInternetConnection(getApplicationContext())) {
                Log.d(TAG, "Auto sync started");
                try {
                    SQLiteDatabase db = DataService.getWritableDatabase();
                    // Local changes are pushed before the lookup data is refreshed. A failure in
                    // either is logged, and the callbacks below are still called.
                    DataUpdate.updateServer(db);
                    DataUpdate.updateDB(db);
                } catch (Exception e) {
                    Log.e(TAG, "Auto sync failed", e);
                }
                // beginBroadcast and finishBroadcast must come in pairs, with one broadcast at a
                // time. That holds because this only ever runs on the one handler thread.
                int n = mCallbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        mCallbacks.getBroadcastItem(i).onUpdaterCompletion();
                    } catch (RemoteException e) {
                        // The callback's process is gone; RemoteCallbackList drops it.
                    }
                }
                mCallbacks.finishBroadcast();
            }
            // Rescheduling from inside run puts one full delay between the end of one run and the
            // start of the next, not a fixed rate.
            handler.postDelayed(this, Config.autoSyncDelay);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The first run waits one delay, so it does not meet the master sync Home runs at start.
        handler.postDelayed(update, Config.autoSyncDelay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(update);
        // quit stops the looper, so a delayed post still pending is never run.
        thread.quit();
        mCallbacks.kill();
        super.onDestroy();
    }
}
