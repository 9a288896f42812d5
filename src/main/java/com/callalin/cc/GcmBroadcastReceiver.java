package com.callalin.cc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands GCM messages to {@link GcmIntentService} under a wake lock, which the service releases
 * with {@code completeWakefulIntent()}. The notification's delete intent, action INIT_PUSHCOUNT,
 * resets the push count instead.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("INIT_PUSHCOUNT".equals(intent.getAction())) {
			GcmIntentService.pushCount = 0;
			return;
		}
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
