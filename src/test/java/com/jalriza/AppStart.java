/*
 * Prints what the app's first screen shows. It resolves the launcher activity from the manifest,
 * starts it in Robolectric, and follows one hop when that activity finishes after starting
 * another. It then walks the visible view tree and prints its text.
 */
package com.jalriza;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: creates FieldOneApplication and the manifest's launcher activity in
 * Robolectric (as a device's launcher does), follows the screen it opens and prints what it shows.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(launcherActivity(), launcherIntent()).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Follows only when the launcher both finished and started something, and only one hop.
        if (activity.isFinishing() && next != null) {
            System.out.println(activity.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static Intent launcherIntent() {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first launcher match is used; get() throws if the manifest declares none.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).stream().findFirst()
                .map(info -> main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).get();
    }

    static Class<? extends Activity> launcherActivity() {
        return activityClass(launcherIntent());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The cast is unchecked, so a class that is not an Activity fails later, not here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints text if there is any, otherwise the hint in brackets, otherwise the class
            // name in brackets. An empty EditText with hint "Username" prints "[Username]";
            // buttons are TextViews, so their labels print too.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "[" + view.getClass().getSimpleName() + "]";
            System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            // Depth-first, in child order, so output follows the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
