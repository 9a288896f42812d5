/*
 * Stand-in for the sign-in SDK's Unity entry (kr.co.callalin.npaccount.NPAccountForUnity). The
 * sign-in service is not rebuilt: this only logs what the host activity hands it.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class NPAccountForUnity {
	private static final String TAG = "NPAccountForUnity";

	private static final NPAccountForUnity INSTANCE = new NPAccountForUnity();

	public static NPAccountForUnity getInstance(Activity activity) {
		return INSTANCE;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
				+ " " + Arrays.toString(grantResults));
	}
}
