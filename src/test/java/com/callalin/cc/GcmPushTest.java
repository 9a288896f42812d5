/*
 * Drives push messages end to end. An ordered GCM broadcast reaches GcmBroadcastReceiver, which
 * starts GcmIntentService, and the test then runs that service by hand and reads the notification
 * posted under NOTIFICATION_BAR_ID. The static GcmIntentService.pushCount carries the count from
 * push to push. The notification's delete intent zeroes that count again through the receiver.
 */
package com.callalin.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
	private Application app;
	private ShadowNotificationManager notifications;
	/**
	 * Result code that the last receiver of the ordered broadcast saw; RESULT_OK means the GCM
	 * receiver handled the message.
	 */
	private int resultCode;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// pushCount is static and outlives each test, so without this reset the counts from one
		// test would leak into the next.
		GcmIntentService.pushCount = 0;
	}

	/**
	 * Builds a Bundle from alternating key and value strings, so ("CMD", "x", "from", "y") gives
	 * two entries. An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Bundle extras(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}

	/** Delivers a GCM message as GCM does and runs the service that the receiver started. */
	private Notification push(Bundle extras) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.callalin.cc").setPackage("com.callalin.cc").putExtras(extras);
		// This receiver runs last, after GcmBroadcastReceiver, so getResultCode shows what that
		// receiver set over the starting RESULT_CANCELED.
		app.sendOrderedBroadcast(gcm, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resultCode = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// getNextStartedService only records the start; handleIntent runs the service's work with
		// the intent the receiver built.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		return notifications.getNotification(GcmIntentService.NOTIFICATION_BAR_ID);
	}

	@Test
	public void gcmMessageIsPostedAndCounted() {
		Notification first = push(extras("message", "Your energy is full"));
		assertEquals(Activity.RESULT_OK, resultCode);
		assertEquals("Security", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The expected numbers are 0 after one push and 2 after the second. Both share one id, so
		// only one notification stays posted.
		assertEquals(0, first.number);
		Intent delete = shadowOf(first.deleteIntent).getSavedIntent();
		assertTrue(shadowOf(first.deleteIntent).isBroadcast());
		assertEquals(GcmBroadcastReceiver.class.getName(), delete.getComponent().getClassName());

		Notification second = push(extras("message", "A friend sent a gift"));
		assertEquals(2, second.number);
		assertEquals(1, notifications.size());
	}

	@Test
	public void systemPushAndEmptyExtrasPostNothing() {
		// CMD plus a google.com sender marks a system push, which posts nothing. The empty intent
		// below must neither post nor count.
		assertNull(push(extras("CMD", "RST_FULL", "from", "google.com/iid")));

		Intent empty = new Intent(app, GcmIntentService.class).putExtras(new Bundle());
		Robolectric.buildIntentService(GcmIntentService.class, empty).create().handleIntent();
		assertEquals(0, notifications.size());
		assertEquals(0, GcmIntentService.pushCount);
	}

	@Test
	public void localPushSharesTheCount() {
		GcmIntentService.onLocalPush(app, extras("message", "Daily reward"));
		// The local push already counted once, so this GCM push is the second and shows 2.
		assertEquals(2, push(extras("message", "Raid starts")).number);
	}

	@Test
	public void deletingTheNotificationResetsTheCount() throws PendingIntent.CanceledException {
		push(extras("message", "one"));
		Notification second = push(extras("message", "two"));
		// The delete intent broadcasts INIT_PUSHCOUNT to the receiver. After idling, the count is
		// zero again and the next push shows 0.
		second.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, push(extras("message", "three")).number);
	}

	@Test
	public void isFromGoogleNeedsExtrasCmdAndAGoogleSender() {
		// Each false case lacks one part: no extras, no CMD, no sender, or a sender outside
		// google.com. Only the last case has all three.
		assertFalse(GcmIntentService.isFromGoogle(new Intent()));
		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtras(extras("from", "google.com"))));
		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtras(extras("CMD", "x"))));
		assertFalse(GcmIntentService.isFromGoogle(
				new Intent().putExtras(extras("CMD", "x", "from", "1234567890"))));
		assertTrue(GcmIntentService.isFromGoogle(
				new Intent().putExtras(extras("CMD", "x", "from", "google.com/iid"))));
	}
}
