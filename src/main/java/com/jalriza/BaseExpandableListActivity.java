/*
 * Gives expandable-list screens the same Flurry bracketing: a session starts in onStart and ends
 * in onStop, each after the superclass call.
 */
package com.jalriza;

import android.app.ExpandableListActivity;

import com.flurry.android.FlurryAgent;

public class BaseExpandableListActivity extends ExpandableListActivity {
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
