/*
 * Works as a launcher, not a check. It asks the package manager for the app's launch intent and
 * builds that activity through its lifecycle. It then idles the main looper and prints the
 * activity's class, whether it is finishing, and the latest toast.
 */
package com.callalin.cc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher would, under Robolectric, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is looked up by name at run time, so this follows whichever activity the
		// manifest marks as launcher. asSubclass throws ClassCastException if that class is not an
		// Activity.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("activity: " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : " (running)"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
