/*
 * RoboGuice list-activity base that starts a Flurry session in onStart and ends it in onStop, each
 * after the superclass call.
 */
package com.jalriza;

import com.flurry.android.FlurryAgent;

import roboguice.activity.RoboListActivity;

public class BaseRoboListActivity extends RoboListActivity {
	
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
