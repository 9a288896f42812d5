/*
 * Launches the game activity under Robolectric and checks how it reacts to the anti-cheat client.
 * XigncodeClient.initialize answers E_LICENSE_REFUSED, and the tests expect a toast rather than a
 * finish.
 */
package com.callalin.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.wellbia.xigncode.XigncodeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunGameUnityActivityTest {
	private FunGameUnityActivity activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(FunGameUnityActivity.class).setup().get();
		// Idling the main looper runs work posted during setup, so toasts queued there are visible
		// to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusedLicenceShowsInitFailAndKeepsRunning() {
		assertEquals("InitFail(" + XigncodeClient.E_LICENSE_REFUSED + ")",
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void hackDetectedOffTheMainThreadShowsItsToast() throws InterruptedException {
		// OnHackDetected is called from a second thread, and its toast is expected only once the
		// main looper is idled below.
		Thread detector = new Thread(() -> activity.OnHackDetected(7, "SpeedHack"));
		detector.start();
		detector.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SpeedHack(7)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyLeavesTheActivityRunning() {
		// Down and up are both sent, as a real back press would be, and the activity must still
		// not be finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
