package com.callalin.cc;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	/**
	 * Every notification is posted with this same id, so a new push replaces the visible one
	 * instead of stacking.
	 */
	public static int NOTIFICATION_BAR_ID = 1;
	/**
	 * Counts pushes since the last reset. It is static, so service pushes and local pushes share
	 * it, and it is shown as the notification number only when above 1.
	 */
	public  static int pushCount = 0;
	public static final String TAG			= "GCM Demo";
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("Unity","onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);  
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			   if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
			      // Pushes whose "from" contains "google" and that carry "CMD" are only logged,
			      // never shown.
			      if(isFromGoogle(intent)){
			         // System Push
			         Log.i(TAG, "Messsage from google");
			      } else{
			    	  sendNotification(this, extras);
			      }

			      Log.i(TAG, "Received: " + extras.toString());
			   }
			}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	/**
	 * Local pushes take the same path, so they share the notification id and the counter.
	 */
	public static void onLocalPush(Context context, Bundle bundle) {
		Log.e("Unity","onLocalPush");
		
		sendNotification(context, bundle); 
	}
	// Put the message into a notification and post it.
	private static void sendNotification(Context ctx, Bundle bundle) {
		Log.e("Unity","sendNotification");

		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		/* Activity로 설정. activity 클래스를 변경하면 됩니다. */

		Intent intent = new Intent(ctx,FunGameUnityActivity.class);
		// Auto-cancel on a tap skips the delete intent, so the opened activity resets the count.
		intent.putExtra("INIT_PUSHCOUNT", true);

		// The request code equals the notification id. With flags 0, a later call with an equal
		// intent gets the existing PendingIntent back.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,NOTIFICATION_BAR_ID, intent, 0);

		String mDrawableName = "ic_launcher";//아이콘 이름
		// getIdentifier returns 0 when the name is not found. Both the icon and the app name are
		// looked up by name in a fixed package, so renaming either resource or the package breaks
		// them.
		int resID = ctx.getResources().getIdentifier(mDrawableName , "drawable", "com.callalin.cc");

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx)
				.setSmallIcon(resID)//아이콘 위치
				.setContentTitle(ctx.getResources().getString(ctx.getResources().getIdentifier("app_name", "string", "com.callalin.cc")))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
				.setContentText(bundle.getString("message"))
				.setAutoCancel(true)
				.setDeleteIntent(getDeletePendingIntent(ctx));
		// Example: three pushes with no delete in between post one notification numbered 3.
		pushCount++;
		// PUSH COUNT 앱아이콘배지 넣는기능. 

		if ( pushCount > 1 )
			mBuilder.setNumber(pushCount);

		//notification누를경우
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_BAR_ID, mBuilder.build());
	}
	// 노티가 지워졌을 때 GcmBroadcastReceiver에 INIT_PUSHCOUNT Action을 보냄.
	private static PendingIntent getDeletePendingIntent(Context context) {
		Intent intent = new Intent(context, GcmBroadcastReceiver.class);
		intent.setAction("INIT_PUSHCOUNT");
		// Fixed request code 0 with flags 0, so every notification shares one delete intent.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	// Android GCM push나 local Push의 Bundle을 Json String으로 만들기
	private static String convertBundleToJsonString(Bundle bundle) {
		Log.e("Unity","convertBundleToJsonString");
		JSONObject jsonObject = new JSONObject();

		String meta = bundle.getString("meta");
		String msgType = bundle.getString("msgType");
		String senderNPSN = bundle.getString("senderNPSN");
		String message = bundle.getString("message");
		// Keys that are missing read as 0 and false.
		int notificationID = bundle.getInt("notificationID");
		boolean repeat = bundle.getBoolean("repeat");
		boolean isLocalPush = bundle.getBoolean("isLocalPush");

		try {
			// Null strings become "", so the JSON always carries these keys.
			if (msgType == null) msgType = "";
			jsonObject.put("msgType", msgType);

			if (senderNPSN == null) senderNPSN = "";
			jsonObject.put("senderNPSN", senderNPSN);

			if (message == null) message = "";
			jsonObject.put("message", message);

			jsonObject.put("notificationID", notificationID);
			jsonObject.put("repeat", repeat);
			jsonObject.put("isLocalPush", isLocalPush);

			// A meta that parses as a JSON object is nested as an object. Any other text is stored
			// as a plain string, and any other failure stores "".
			try { // (Json String) 형태일경우 Try 구문안에서 해결 다른 form일 경우 Catch로
				// 넘어가게함.
				// meta 가 null 일 경우 고려
				
				JSONObject metaObject = new JSONObject(meta);
				jsonObject.put("meta", metaObject);
			} catch (JSONException e) {	
				//Normal String인경우 JSONObject를 NewInstance할때 예외발생.			
				jsonObject.put("meta", meta);
			} catch (Exception e) {
				//meta 값이 Null 일때 예외 발생. 
				jsonObject.put("meta", "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	private static boolean isRunningForeground (Context context) {

	  // True only when the screen is on and the top activity's class equals the launcher
	  // activity's class.
	  return isScreenOn(context) && getMainActivity(context).equals(getTopActivity(context));
	}

	private static boolean isScreenOn(Context context) {
	  PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	  return manager.isScreenOn();
	}

	private static String getTopActivityPackageName(Context con) {
		// 최상위 Activity 패키지명 반환.
		ActivityManager acm = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the first running task; get(0) throws if the list is empty.
		ComponentName topActivity = acm.getRunningTasks(1).get(0).topActivity;
		return topActivity.getPackageName();
	}
	private static String getTopActivity(Context con) {
		// 최상위 Activity 클래스명 반환.
		ActivityManager acm = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName topActivity = acm.getRunningTasks(1).get(0).topActivity;
		return topActivity.getClassName();
	}

	private static String getMainActivity(Context ctx) {
		// 런처 Activity 클래스명 반환.
		String pName = ctx.getPackageName();
		Intent launchIntent = ctx.getPackageManager()
				.getLaunchIntentForPackage(pName);
		return launchIntent.getComponent().getClassName();
	}
     
     /**
      * True only when extras exist, contain "CMD", and have a "from" value containing "google".
      */
     public static boolean isFromGoogle(Intent intent) {
            Bundle extra = intent.getExtras();
               
            if (extra == null) {
                  return false;
            } else if (extra.containsKey("CMD") == false) {
                  return false;
            } else if (extra.containsKey("from") == false) {
                  return false;
            } else if (extra.getString("from").contains("google") == false) {
                  return false;
            } else {
                    return true;
            }
     }
}
