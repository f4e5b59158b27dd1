/*
 * RoboGuice activity base that starts a Flurry analytics session in onStart and ends it in onStop,
 * after each superclass call.
 */
package com.jalriza;

import com.flurry.android.FlurryAgent;

import roboguice.activity.RoboActivity;

public class BaseRoboActivity extends RoboActivity {
	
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
