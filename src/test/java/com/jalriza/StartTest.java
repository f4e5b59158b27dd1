/*
 * Starts the app through its launcher activity and intent with no sign-in, and checks which screen
 * the saved connection settings lead to. A saved connection with a stored selection shows the
 * login form. With nothing saved, the launcher finishes and opens the new-connection form.
 */
package com.jalriza;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSignInFormOfSavedConnection() {
        // Stores one connection and selects index 0, its position in the chooser list.
        RuntimeEnvironment.getApplication().getSharedPreferences("locations", 0).edit()
                .putString("Office", "127.0.0.1:16001:FIELD:Field").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("FOCommonPrefs", 0).edit().putInt("dbSelection", 0).commit();
        Activity login = Robolectric.buildActivity(AppStart.launcherActivity(), AppStart.launcherIntent()).setup().get();
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(RuntimeEnvironment.getApplication() instanceof FieldOneApplication);
        for (int id : new int[] {R.id.Username, R.id.Password, R.id.BtnSignIn}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertTrue(((android.widget.TextView) login.findViewById(R.id.tvSelectedConnection)).getText().toString().contains("Office"));
    }

    @Test
    public void launcherWithoutConnectionOpensNewConnection() {
        // No connection is saved in this test, so the login screen finishes at once and starts the
        // new-connection form.
        Activity login = Robolectric.buildActivity(AppStart.launcherActivity(), AppStart.launcherIntent()).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(NewConnectionActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
