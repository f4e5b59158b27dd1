/*
 * Base activity that opens a Flurry analytics session each time the activity starts and ends it
 * when it stops.
 */
package com.jalriza;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class BaseActivity extends Activity {
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
