/*
 * Connects native game-script code to the NPAccount SDK on Android through static methods only. A
 * typical call arrives from the native side, often hops onto the UI thread of the remembered
 * Activity, and calls the matching NPAccount method. The SDK listener then serializes the result
 * object to JSON with Gson and returns it through a `native` callback, tagged with the caller's
 * callId so the script can match replies to requests. Methods that read sActivity rely on onCreate
 * or onActivityResult having stored an Activity first. Listeners for login, enterToy and
 * settlementFund stay in static fields so onActivityResult can hand each activity result to the
 * flow that started it.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Map;

import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.android.push.local.NPNotificationTime;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.toy.api.result.NXToyCloseResult;
import kr.co.callalin.toy.api.result.NXToyFriendsResult;
import kr.co.callalin.toy.api.result.NXToyLoginTypeResult;
import kr.co.callalin.toy.api.result.NXToyNpsnResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyRuntimePermissionResult;
import kr.co.callalin.toy.api.result.NXToyUserInfoResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPAForGideros {

	/**
	 * Held weakly, so the Activity can be garbage-collected while this class still points at it;
	 * get() then returns null, which runOnUiThread checks but most direct callers pass straight to
	 * the SDK.
	 */
	private static WeakReference<Activity> sActivity;
	/**
	 * Stays null until setServiceID is called; npaInstance uses null to pick the getInstance
	 * overload without a service ID.
	 */
	private static String serviceID = null;
	private static NPGCMListener gcmListener; // 이 리스너는 변수에 담아 놓아야 한다.
	/**
	 * Holds the listener of the most recent login, loginForKakao or loginByQueriedNpsn call; each
	 * call replaces it. onActivityResult uses it for every request code other than the two it
	 * handles separately.
	 */
	private static NPListener loginListener;
	/**
	 * Reset to null at the start of each showBanner and set when the user clicks that banner, so
	 * dismissBanner only acts on the activity from the latest click.
	 */
	private static Activity bannerActivity;
	/**
	 * Reset to null at the start of each showEndingBanner; dismissEndingBanner finishes it only
	 * when it is non-null.
	 */
	private static Activity endingBannerActivity;
	/**
	 * Kept so onActivityResult can route request code 38949 back to the latest enterToy caller's
	 * callId.
	 */
	private static NPListener enterToyListener;
	/**
	 * Kept so onActivityResult can route request code 38950 back to the latest showSettlementFund
	 * caller's callId.
	 */
	private static NPListener settlementFundListener;

	/**
	 * 💬 Activity의 onCreate 호출때 - 초기화 작업이 필요할 경우
	 * @param activity
	 */
	public static void onCreate(Activity activity){
		
		NXLog.debug("NPAForGideros onCreate");

		// Replaces any earlier reference, so later calls target the newly created Activity.
		sActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * 💬 NPAccount 인스턴스에 사용할 서비스 ID 설정
	 * @param id
	 */
	public static void setServiceID(String id){
		serviceID = id;
	}

	/**
	 * 💬 Activity의 onActivityResult 호출때
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		// Refreshes the stored Activity with the one that received the result, so calls made after
		// this go to the current screen.
		sActivity = new WeakReference<Activity>(activity);

		NXLog.debug("NPAForGideros onActivityResult");

		// 38949: enterToy 요청, 38950: settlementFund 요청
		if (requestCode == 38949){
			// The listener field chosen here decides which native callback and callId get the
			// result. For example, after enterToy(5) a result with code 38949 goes to
			// onNPAEnterToy with callId 5, while any unlisted code falls through to the login
			// listener.
			NPAccount.getInstance(sActivity.get()).onActivityResult(sActivity.get(), requestCode, resultCode, data, enterToyListener);
		}
		else if(requestCode == 38950) {
			NPAccount.getInstance(sActivity.get()).onActivityResult(sActivity.get(), requestCode, resultCode, data, settlementFundListener);
		}
		else {
			NPAccount.getInstance(sActivity.get()).onActivityResult(sActivity.get(), requestCode, resultCode, data, loginListener);
		}
	}	

	/**
	 * 💬 Activity의 onRequestPermissionsResult
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses the Activity stored earlier rather than taking one as a parameter; the SDK receives
		// the raw permission arrays unchanged.
		NPAccount.getInstance(sActivity.get()).onRequestPermissionsResult(sActivity.get(), requestCode, permissions, grantResults);
	}


	/**
	 * 💬 NPAccount Instance를 얻어옴
	 *
	 * @return
	 */
	public static NPAccount npaInstance() {
		// Example: before setServiceID the one-argument getInstance is used; after
		// setServiceID("abc") every call passes "abc" as well, so every wrapper in this class uses
		// the same choice.
		return serviceID == null ? NPAccount.getInstance(sActivity.get()) : NPAccount.getInstance(sActivity.get(), serviceID);
	}

	/**
	 * 💬 기더로스에 이벤트 전달
	 *
	 * @param jsonData
	 */
	public static void sendMessageToGideros(String jsonData) {
		// Forwards to onNPARecvPush, the only native callback here without a callId, because
		// pushes are not replies to a script request.
		onNPARecvPush(jsonData);
	}

	// Listeners
	public static NPListener makeLoginListener(final int callId) {
		// The returned listener captures callId, so the login result is reported with the id of
		// the call that created it even if another login has since replaced loginListener.
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult data) {
				// Logs the result before the UI-thread hop, so the log entry appears even when no
				// Activity is available to run the callback.
				NXLog.debug("NPAForGideros " + data.toString());
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Gson serializes the result's fields into a JSON string; this string is
						// the only data the native side receives.
						onNPALogin(new Gson().toJson(data), callId);
					}
				});
			}
		};
	}

	public static NPListener makeEnterToyListener(final int callId){
		// Same shape as the login listener but reports through onNPAEnterToy; enterToy stores it
		// so that onActivityResult can find it.
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult data) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAEnterToy(new Gson().toJson(data), callId);
					}
				});
			}
		};
	}

	public static NPListener makeSettlementFundListener(final int callId){
		// Reports through onNPASettlementFund; showSettlementFund stores it for routing in
		// onActivityResult.
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult data) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPASettlementFund(new Gson().toJson(data), callId);
					}
				});
			}
		};
	}

	/**
	 * Every native callback that needs the UI thread passes through here. When the weak reference
	 * is empty the runnable is dropped after an error log, so the matching native callback never
	 * fires for that request.
	 */
	public static void runOnUiThread(Runnable r) {
		npaInstance();
		if(sActivity.get() == null) {
			NXLog.error("Activity is null..");
		}
		else {
			// Activity.runOnUiThread runs the runnable at once when already on the UI thread,
			// otherwise posts it to the main looper.
			sActivity.get().runOnUiThread(r);
		}
	}

	// ===========================
	// UI
	// ===========================

	// local
	public static native void onNPALogin(String jsonData, int callId);

	/**
	 * The listener is created and stored inside the runnable, on the UI thread, immediately before
	 * the SDK call, so the field already holds it if the login flow returns through
	 * onActivityResult.
	 */
	public static void login(final int callId, final int logintype) {
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				loginListener = makeLoginListener(callId);	
				npaInstance().login(sActivity.get(), logintype, loginListener);			
			}
		});
	}

	/**
	 * Same listener handling as login, with the given appKey and token passed to the SDK instead
	 * of a login type.
	 */
	public static void loginForKakao(final int callId, final String appKey, final String token) {
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				loginListener = makeLoginListener(callId);
				npaInstance().loginForKakao(sActivity.get(), appKey, token, loginListener);			
			}
		});		
	}

	/**
	 * Fire-and-forget: no listener, so the native side gets no result for sharing.
	 */
	public static void share(final String title, final String contents, final String fileName) {
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				npaInstance().commonShare(sActivity.get(), title, contents, fileName);
			}
		});
	}

	// push
	public static native void onNPAGcmError(String jsonData, int callId);
	/**
	 * The error listener is built on the UI thread and stored in gcmListener before gcmInit runs.
	 */
	public static void pushInit(final int callId, final String senderID) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				gcmListener = new NPGCMListener() {
					@Override
					public void onResult(final int error) {
						// Wraps the bare error code in an NXToyResult with empty strings so the
						// native side gets the same JSON shape as other results. The callback is
						// invoked directly, without a hop to the UI thread.
						NXToyResult result = new NXToyResult(error, "", "");
						onNPAGcmError(new Gson().toJson(result), callId);
					}
				};

				npaInstance().gcmInit(sActivity.get(), gcmListener, false, senderID);
			}

		});
	}

	// ===========================
	// Business
	// ===========================
	public static native void onNPAGetUserinfo(String jsonData, int callId);
	/**
	 * Starts the request on the calling thread; only the reply is moved to the UI thread.
	 */
	public static void userinfo(final int callId) {
		npaInstance().getUserInfo(new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				// The cast assumes the SDK delivers an NXToyUserInfoResult; any other type would
				// throw ClassCastException inside the listener and the native callback would not
				// run.
				final NXToyUserInfoResult r = (NXToyUserInfoResult) result;
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAGetUserinfo(new Gson().toJson(r), callId);
					}
				});
			}
		});
	}

	public static native void onNPAGetFriends(String jsonData, int callId);
	/**
	 * Resolves the login type and page flag before asking the SDK for friends.
	 */
	public static void friends(final int callId, int loginType, final boolean isNext, final String reqType) {
		int realLoginType = -1;

		// A loginType of -1 means "use whatever type the user is currently logged in with", read
		// from the SDK at call time.
		if(loginType == -1) {
			realLoginType = npaInstance().getLoginType();
		}
		else {
			realLoginType = loginType;
		}

		int type = 0;
		// Example: friends(7, -1, true, "all") calls getFriends(currentLoginType, 1, "all", ...)
		// and replies through onNPAGetFriends with callId 7; isNext false sends 0.
		if(isNext) type = 1;
		npaInstance().getFriends(realLoginType, type, reqType, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				final NXToyFriendsResult r = (NXToyFriendsResult)(result);

				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAGetFriends(new Gson().toJson(r), callId);
					}
				});
			}
		});
	}

	public static native void onNPALogout(String jsonData, int callId);
	/**
	 * Request is made on the caller's thread; the result is posted to the UI thread before
	 * reaching onNPALogout.
	 */
	public static void logout(final int callId) {
		npaInstance().logout(new NPListener() {
			@Override
			public void onResult(final NXToyResult data) {
				NPAForGideros.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						onNPALogout(new Gson().toJson(data), callId);
					}
				});
			}
		});
	}

	public static native void onNPAUnregisterService(String jsonData, int callId);
	/**
	 * Same pattern as logout, reporting through onNPAUnregisterService.
	 */
	public static void unregisterSVC(final int callId) {
		npaInstance().unregisterService(new NPListener() {
			@Override
			public void onResult(final NXToyResult data)
			{
				NPAForGideros.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						onNPAUnregisterService(new Gson().toJson(data), callId);
					}
				});
			}
		});
	}

	// banner
	public static native void onNPABannerFailed(String jsonData, int callId);
	public static native void onNPABannerDismiss(int callId);
	public static native void onNPABannerClick(String jsonData, int callId);
	/**
	 * The three banner events map to three native callbacks that share the same callId.
	 */
	public static void showBanner(final int callId, final int groupCode) {
		// Cleared first so dismissBanner cannot finish an activity left over from an earlier
		// banner.
		bannerActivity = null;		
		npaInstance().showBanner(sActivity.get(), groupCode, new NPBannerListener() {

			@Override
			public void onFailed(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPABannerFailed(new Gson().toJson(result), callId);
					}
				});
			}

			@Override
			public void onDismissBanner() {
				NPAForGideros.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Dismiss carries no payload, only the callId.
						onNPABannerDismiss(callId);
					}
				});
			}

			@Override
			public void onBannerClick(Activity activity, final String landInfo) 
			{	
				NPAForGideros.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Stored on the UI thread before the native click callback runs, so a
						// script that calls dismissBanner from that callback already finds the
						// clicked activity.
						bannerActivity = activity;
						// landInfo is passed through as-is rather than serialized, so the native
						// side receives the SDK's string directly.
						onNPABannerClick(landInfo, callId);
					}
				});
			}
		});

	}

	// notice
	public static native void onNPAClose(String jsonData, int callId);

	/**
	 * Opened on the UI thread; the close result reaches onNPAClose on whatever thread the SDK uses
	 * for onClose.
	 */
	public static void showNotice(final int callId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				npaInstance().showNotice(sActivity.get(), new NPCloseListener() {
					@Override
					public void onClose(final NXToyCloseResult result) {
						onNPAClose(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	/**
	 * No callback: closing the FAQ is not reported to the native side.
	 */
	public static void showFAQ() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				npaInstance().showFAQ(sActivity.get());
			}
		});
	}

	public static void showWeb(final String title, final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				npaInstance().showWeb(sActivity.get(), title, url);
			}
		});
	}

	public static void showCustomerService() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				npaInstance().showCustomerService(sActivity.get());
			}
		});
	}

	/**
	 * Parses the JSON into a raw Map before switching threads; Gson turns JSON numbers in such a
	 * Map into Double, so 3 arrives as 3.0.
	 */
	public static void showCustomerService(final String jsonData) {
		try {
			final Map params = new Gson().fromJson(jsonData, Map.class);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					npaInstance().showCustomerService(sActivity.get(), params);
				}
			});
		} catch(Exception e) {
			// A parse failure is only printed, and the customer-service screen is not opened.
			e.printStackTrace();
		}
	}

	// endingBanner
	public static native void onNPAEndingBannerFailed(String jsonData, int callId);
	public static native void onNPAEndingBannerDismiss(int callId);
	public static native void onNPAEndingBannerClick(String jsonData, int callId);
	public static native void onNPAEndingBannerExit(int callId);
	/**
	 * Unlike showBanner, this banner offers an exit action as well as click and dismiss.
	 */
	public static void showEndingBanner(final int callId) {
		endingBannerActivity = null;
		npaInstance().showEndingBanner(sActivity.get(), new NPEndingBannerListener() {

			@Override
			public void onFailed(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAEndingBannerFailed(new Gson().toJson(result), callId);
					}
				});
			}

			@Override
			public void onDismissBanner() {
				NPAForGideros.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onNPAEndingBannerDismiss(callId);
					}
				});
			}

			@Override
			public void onBannerClick(Activity activity, final String landInfo)
			{
				NPAForGideros.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The banner activity is finished before the native side is told, so the
						// script runs after the banner is already closing.
						activity.finish();
						onNPAEndingBannerClick(landInfo, callId);
					}
				});
			}

			@Override
			public void onExit(final Activity activity)
			{
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Exit also finishes the banner activity before notifying the native side
						// through onNPAEndingBannerExit.
						activity.finish();
						onNPAEndingBannerExit(callId);
					}
				});
			}
		});
	}

	/**
	 * Does nothing until a banner click has stored an activity. The field is not cleared here, so
	 * it keeps its value until the next showBanner.
	 */
	public static void dismissBanner() {
		if (bannerActivity != null) {
			bannerActivity.finish();
		}
	}

	public static void dismissEndingBanner() {
		if(endingBannerActivity != null) {
			endingBannerActivity.finish();
		}
	}

	public static native void onNPAGetLoginType(String jsonData, int callId);
	/**
	 * Synchronous: the reply is built and delivered on the calling thread before this method
	 * returns, with result code 0 and an empty message.
	 */
	public static void getLoginType(final int callId) {
		NXToyLoginTypeResult result = new NXToyLoginTypeResult(0, "");
		result.result.loginType = npaInstance().getLoginType();

		onNPAGetLoginType(new Gson().toJson(result), callId);
	}

	public static native void onNPAPutCoupon(String jsonData, int callId);
	public static void showCouponInput(final int callId) {
		npaInstance().showInputCoupon(sActivity.get(), new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAPutCoupon(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}


	// analytics
	public static void sendEvent(String eventCategory, String eventAction, String eventLabel, long eventValue){
		// The long is sent as its decimal text, e.g. 42 becomes "42", so both overloads reach the
		// same String-valued SDK method.
		npaInstance().sendEvent(eventCategory, eventAction, eventLabel, "" + eventValue);
	}


	public static void sendEvent(String eventCategory, String eventAction, String eventLabel, String eventValue){
		npaInstance().sendEvent(eventCategory, eventAction, eventLabel, eventValue);
	}

	public static void sendScreen(String screenName){
		npaInstance().sendScreen(screenName);
	}

	public static void sendEcommerceTransaction(String transactionID, String affiliation, double revenue, double tax, double shipping, String currencyCode){
		npaInstance().sendEcommerceTransaction(transactionID, affiliation, revenue, tax, shipping, currencyCode);
	}
	public static void sendEcommerceItem(String transactionID, String name, String sku, String category, double price, long quantity, String currencyCode){
		npaInstance().sendEcommerceItem(transactionID, name, sku, category, price, quantity, currencyCode);
	}
	public static void startSession(){
		npaInstance().startSession();
	}
	public static void endSession(){
		npaInstance().endSession();
	}
	// local push
	public static void dispatchLocalPushWithJson(String param){
		NXLog.debug("distpachLocalPushWithJson" + sActivity.get());
		NXLog.debug("distpachLocalPushWithJson" +  param);

		NPNotificationData data = null;
		try {
			// First attempt: let Gson map the JSON straight onto NPNotificationData's fields.
			data = new Gson().fromJson(param, NPNotificationData.class);
		} catch (Exception e) {
			// If the direct mapping throws, the fallback re-parses into a raw Map and copies known
			// keys one by one; keys that are absent keep NPNotificationData's defaults. Exceptions
			// thrown by this second parse or by the casts below are not caught here.
			Map paramsMap = new Gson().fromJson(param, Map.class);
			data = new NPNotificationData();

			if(paramsMap.containsKey("meta")) {
				Map metaMap = (Map)paramsMap.get("meta");
				// A nested meta object is stored as JSON text. Because the Map holds numbers as
				// Double, {"a":1} becomes {"a":1.0}.
				String metaString = new Gson().toJson(metaMap);
				NXLog.debug("metaString " + metaString);
				data.meta = metaString;
			}

			if(paramsMap.containsKey("message")) {
				data.message = (String)paramsMap.get("message");
			}

			if(paramsMap.containsKey("notificationID")) {
				// Gson's Map parsing yields Double for JSON numbers, so 5 arrives as 5.0 and
				// intValue() turns it back into 5; the Integer branch covers any other numeric
				// source.
				if(paramsMap.get("notificationID") instanceof Double) {
					data.notificationID = ((Double)paramsMap.get("notificationID")).intValue();
				}
				else {
					data.notificationID = (Integer)paramsMap.get("notificationID");
				}
			}

			if(paramsMap.containsKey("pushType")) {
				if(paramsMap.get("pushType") instanceof Double) {
					data.pushType = ((Double)paramsMap.get("pushType")).intValue();
				}
				else {
					data.pushType = (Integer)paramsMap.get("pushType");
				}
			}

			if(paramsMap.containsKey("time")) {
				Map timeMap = (Map)paramsMap.get("time");
				// Round-trips the time sub-map through JSON so Gson can build a typed
				// NPNotificationTime from it.
				data.time = new Gson().fromJson(new Gson().toJson(timeMap), NPNotificationTime.class);
			}
		}

		npaInstance().dispatchLocalPush(sActivity.get(), data);
		NXLog.debug("distpachLocalPushWithJson end");
	}


	/**
	 * id should match the notificationID used when the push was dispatched.
	 */
	public static void cancelLocalPush(int id){
		npaInstance().cancelLocalPush(sActivity.get(), id);
	}
	public static void cancelAllLocalPush(){
		npaInstance().cancelAllLocalPush(sActivity.get());
	}

	// locale
	public static void setCountry(String country){
		// The country string is converted with NXLocale.getCountryCode before reaching the SDK;
		// getCountry returns the code form back.
		npaInstance().setCountry(NXLocale.getCountryCode(country));
	}

	public static String getCountry(){
		return npaInstance().getCountry().getCountryCode();
	}

	public static void setLocale(String locale){
		// Converted with NXLocale.getLocaleCode; getLocale returns the same code form.
		npaInstance().setLocale(NXLocale.getLocaleCode(locale));
	}

	public static String getLocale(){
		return npaInstance().getLocale().getLocaleCode();
	}

	// Achievement
	public static native void onNPAGameServiceScreenClose(String jsonData, int callId);
	public static native void onNPASetStepsAchievementImmediate(String jsonData, int callId);
	public static native void onNPAUnlockAchievementImmediate(String jsonData, int callId);
	public static native void onNPAIncrementAchievementImmediate(String jsonData, int callId);
	public static native void onNPALoadAchievementData(String jsonData, int callId);

	/**
	 * Closing this screen reports through onNPAGameServiceScreenClose, the same callback the two
	 * leaderboard screens use, so callId is what tells them apart on the native side.
	 */
	public static void showAchievement(final int callId) {
		npaInstance().showAchievement(sActivity.get(), new NPListener() {

			@Override
			public void onResult(final NXToyResult result)
			{
				NPAForGideros.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						NXLog.debug("game serviceclose listener " + new Gson().toJson(result));
						onNPAGameServiceScreenClose(new Gson().toJson(result), callId);
					}
				});
			}
		});

	}

	/**
	 * Fire-and-forget variant; setStepsAchievementImmediate is the one that reports its result.
	 */
	public static void setStepsAchievement(final String achievementID, final int steps) {
		npaInstance().setStepsAchievement(sActivity.get(), achievementID, steps);
	}

	public static void setStepsAchievementImmediate(final int callId, final String achievementID, final int steps) {
		npaInstance().setStepsAchievementImmediate(sActivity.get(), achievementID, steps, new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NXLog.debug("setStepsAchievement callback listener : " + new Gson().toJson(result));
						onNPASetStepsAchievementImmediate(new Gson().toJson(result), callId);
					}
				});
			}
		});

	}

	/**
	 * No result is reported here; unlockAchievementImmediate reports through a native callback.
	 */
	public static void unlockAchievement(final String achievementID) {
		npaInstance().unlockAchievement(sActivity.get(), achievementID);
	}

	public static void unlockAchievementImmediate(final int callId, final String achievementID) {
		npaInstance().unlockAchievementImmediate(sActivity.get(), achievementID, new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NXLog.debug("incrementAchievement callback listener : " + new Gson().toJson(result));
						onNPAUnlockAchievementImmediate(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	/**
	 * No result is reported; use incrementAchievementImmediate when the script needs the outcome.
	 */
	public static void incrementAchievement(final String achievementID, final int step) {
		npaInstance().incrementAchievement(sActivity.get(), achievementID, step);
	}

	public static void incrementAchievementImmediate(final int callId, final String achievementID, final int step) {

		npaInstance().incrementAchievementImmediate(sActivity.get(), achievementID, step, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NXLog.debug("incrementAchievement callback listener : " + new Gson().toJson(result));
						onNPAIncrementAchievementImmediate(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	/**
	 * forceReload is handed to the SDK unchanged; the loaded data is returned as JSON through
	 * onNPALoadAchievementData.
	 */
	public static void loadAchievementData(final int callId, final boolean forceReload) {

		npaInstance().loadAchievementData(sActivity.get(), forceReload, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onNPALoadAchievementData(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static void showAllLeaderBoard(final int callId) {

		npaInstance().showAllLeaderBoard(sActivity.get(), new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAGameServiceScreenClose(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static void showLeaderBoard(final int callId, final String leaderboardID){


		npaInstance().showLeaderBoard(sActivity.get(), leaderboardID, new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAGameServiceScreenClose(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static native void onNPASubmitScoreImmediate(String jsonData, int callId);
	public static native void onNPALoadCurrentPlayerLeaderboardScore(String jsonData, int callId);
	/**
	 * No callback; submitScoreImmediate is the variant that reports back.
	 */
	public static void submitScore(final String leaderBoardID, final long score){

		npaInstance().submitScore(sActivity.get(), leaderBoardID, score);
	}

	public static void submitScoreImmediate(final int callId, final String leaderboardID, final long score){

		npaInstance().submitScoreImmediate(sActivity.get(), leaderboardID, score, new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NXLog.debug("submitScore callback listener : " + new Gson().toJson(result));
						onNPASubmitScoreImmediate(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	/**
	 * Unlike the other game-service calls, the result reaches the native side directly on the
	 * SDK's callback thread, with no UI-thread hop.
	 */
	public static void loadCurrentPlayerLeaderboardScore(final int callId, final String leaderBoardID, final int timeSpan, final int leaderboardCollection){

		npaInstance().loadCurrentPlayerLeaderboardScore(sActivity.get(), leaderBoardID, timeSpan, leaderboardCollection, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPALoadCurrentPlayerLeaderboardScore(new Gson().toJson(result), callId);
			}
		});
	}

	// SNS
	public static native void onNPAGetSnsTokenList(String jsonData, int callId);
	public static native void onNPASnsConnect(String jsonData, int callId);
	public static native void onNPASnsDisconnect(String jsonData, int callId);
	public static native void onNPAGetSnsConnectionStatus(String jsonData, int callId);
	public static native void onNPAGetSnsUserInfo(String jsonData, int callId);

	public static void getSnsTokenList(final int callId)
	{
		npaInstance().getSnsTokenList(sActivity.get(), new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				NPAForGideros.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onNPAGetSnsTokenList(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	/**
	 * Two UI-thread hops: one to start the connection and one to deliver the result, so both the
	 * SDK call and the native callback run on the UI thread.
	 */
	public static void snsConnect(final int callId, final int loginType)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				npaInstance().snsConnect(sActivity.get(), loginType, new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						NPAForGideros.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNPASnsConnect(new Gson().toJson(result), callId);
							}
						});
					}
				});
			}
		});
	}

	public static void snsDisconnect(final int callId, final int loginType)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				npaInstance().snsDisconnect(sActivity.get(), loginType, new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						NPAForGideros.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNPASnsDisconnect(new Gson().toJson(result), callId);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Same two-hop pattern as snsConnect, without a login type.
	 */
	public static void getSnsConnectionStatus(final int callId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				npaInstance().getSnsConnectionStatus(sActivity.get(), new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						NPAForGideros.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNPAGetSnsConnectionStatus(new Gson().toJson(result), callId);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Note the argument order: getSnsUserInfo takes loginType before the Activity, unlike
	 * snsConnect.
	 */
	public static void getSnsUserInfo(final int callId, final int loginType)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				npaInstance().getSnsUserInfo(loginType, sActivity.get(), new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						NPAForGideros.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNPAGetSnsUserInfo(new Gson().toJson(result), callId);
							}
						});
					}
				});
			}
		});
	}

	//NPPlate
	public static native void onNPAActionPerformedResult(String jsonData, int callId);
	/**
	 * param is parsed into a raw Map, with numbers turned into Double by Gson.
	 */
	public static void showPlateWithJson(final int callId, final int group, final String param){
		NXLog.debug("showPlateWithJson" + sActivity.get());
		NXLog.debug("showPlateWithJson: " +  group);
		NXLog.debug("showPlateWithJson: " +  param);
		Map paramsMap = null;
		try{
			// On a parse error paramsMap stays null, and showPlate is still called with null.
			paramsMap = new Gson().fromJson(param, Map.class);
		}catch (Exception e){
			NXLog.debug(e.toString());
		}
		npaInstance().showPlate(sActivity.get(), group, paramsMap, new NPPlateListener() {
			@Override
			public void onActionPerformedResult(final NXToyResult result) {
				NXLog.debug("result " + result);
				// Delivered on the SDK's callback thread, without a UI-thread hop.
				onNPAActionPerformedResult(new Gson().toJson(result), callId);
			}
		});
		NXLog.debug("showPlateWithJson end");
	}

	//NPHelpCenter
	public static void showHelpCenterWithJson(final String param){
		NXLog.debug("showHelpCenterWithJson" + sActivity.get());
		NXLog.debug("showHelpCenterWithJson" +  param);
		Map paramsMap = null;
		try{
			paramsMap = new Gson().fromJson(param, Map.class);
		}catch (Exception e){
			NXLog.debug(e.toString());
		}
		npaInstance().showHelpCenter(sActivity.get(), paramsMap);
		NXLog.debug("showHelpCenterWithJson end");
	}

	public static native void onNPAGetCountryFromServer(String json, int callId);
	/**
	 * The result goes straight to the native side on the SDK's callback thread.
	 */
	public static void getCountryFromServer(final int callId) {
		npaInstance().getCountryFromServer(new NPListener() {
			@Override
			public void onResult(final NXToyResult result)
			{
				onNPAGetCountryFromServer(new Gson().toJson(result), callId);
			}
		});
	}

	public static native void onNPAQueryNpsn(String json, int callId);
	/**
	 * The query starts on the UI thread, but its result is sent from the SDK's callback thread.
	 */
	public static void queryNpsnByLoginType(final int callId, final int loginType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().queryNpsnByLoginType(sActivity.get(), loginType, new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						// Assumes the SDK passes an NXToyNpsnResult; another type would throw
						// ClassCastException before the native callback.
						NXToyNpsnResult r = (NXToyNpsnResult) result;
						onNPAQueryNpsn(new Gson().toJson(r), callId);
					}
				});
			}
		});
	}

	/**
	 * Replaces loginListener like login does, so a flow that returns through onActivityResult
	 * reports to this callId.
	 */
	public static void loginByQueriedNpsn(final int callId, final long npsn) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				loginListener = makeLoginListener(callId);
				npaInstance().loginByQueriedNpsn(sActivity.get(), npsn, loginListener);
			}
		});
	}

	public static String getUUID() {
		return npaInstance().getUUID();
	}

	public static native void onNPADataBackup(String json, int callId);
	/**
	 * Backup and restore open their screens on the UI thread and reply through their own native
	 * callbacks on the SDK's callback thread.
	 */
	public static void showDataBackup(final int callId, final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showDataBackup(sActivity.get(), title, new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						onNPADataBackup(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static native void onNPADataRestore(String json, int callId);
	public static void showDataRestore(final int callId, final String title) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npaInstance().showDataRestore(sActivity.get(), title, new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						onNPADataRestore(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static String getSDKVersion() {
		// A fixed string kept in this class, not read from the SDK.
		return "1.3.15";
	}

	public static native void onNPAEnterToy(String json, int callId);
	/**
	 * The listener is stored before the SDK call so onActivityResult can deliver request code
	 * 38949 to it.
	 */
	public static void enterToy(final int callId){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enterToyListener = makeEnterToyListener(callId);
				npaInstance().enterToy(sActivity.get(), enterToyListener);
			}
		});
	}

	public static native void onNPASettlementFund(String json, int callId);
	/**
	 * itemId and itemPrice are passed on as strings; the stored listener receives request code
	 * 38950 in onActivityResult.
	 */
	public static void showSettlementFund(final int callId, final String itemId, final String itemPrice){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				settlementFundListener = makeSettlementFundListener(callId);
				npaInstance().showSettlementFund(sActivity.get(), itemId, itemPrice, settlementFundListener);
			}
		});
	}

	public static native void onNPAPushNSms(String json, int callId);
	public static void showPushNSms(final int callId) {
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				npaInstance().showPushNSmsSetting(sActivity.get(), new NPListener() {
					@Override
					public void onResult(final NXToyResult result) {
						onNPAPushNSms(new Gson().toJson(result), callId);
					}
				});
			}
		});
	}

	public static native void onNPAGetServiceInfo(String json, int callId);

	/**
	 * Called on the caller's thread; the reply is sent without a UI-thread hop.
	 */
	public static void getServiceInfo(final int callId) {
		npaInstance().getServiceInfo(new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				onNPAGetServiceInfo(new Gson().toJson(result), callId);
			}
		});
	}



	// facebook
	public static void fbActivateApp() {
		npaInstance().fbActivateApp();
	}

	public static void fbDeactivateApp() {
		npaInstance().fbDeactivateApp();
	}

	/**
	 * parameterJson goes to the SDK as raw text, not parsed here.
	 */
	public static void fbLogPurchase(double purchaseAmount, String currency, String parameterJson) {
		npaInstance().fbLogPurchase(purchaseAmount, currency, parameterJson);
	}

	public static void fbLogEvent(String eventName) {
		npaInstance().fbLogEvent(eventName);
	}

	public static void fbLogEvent(String eventName, double valueToSum) {
		npaInstance().fbLogEvent(eventName, valueToSum);
	}

	public static void fbLogEvent(String eventName, String parameterJson) {
		npaInstance().fbLogEvent(eventName, parameterJson);
	}

	public static void fbLogEvent(String eventName, double valueToSum, String parameterJson) {
		npaInstance().fbLogEvent(eventName, valueToSum, parameterJson);
	}

	public static native void onNPAFetchDeferredAppLink(String json, int callId);
	public static void fbFetchDeferredAppLink(final int callId) {
		// Like the other fb-prefixed calls with listeners, the result is sent to the native side
		// directly, without a UI-thread hop.
		npaInstance().fbFetchDeferredAppLink(sActivity.get(), new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPAFetchDeferredAppLink(new Gson().toJson(result), callId);
			}
		});
	}

	public static native void onNPAAppInvite(String json, int callId);
	public static void fbAppInvite(final int callId, final String appLinkUrl, final String previewImageUrl) {
		npaInstance().fbAppInvite(sActivity.get(), appLinkUrl, previewImageUrl, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPAAppInvite(new Gson().toJson(result), callId);
			}
		});
	}

	public static native void onNPAShare(String json, int callId);
	public static void fbShare(final int callId, final String title, final String text, final String link, final String imageLink) {
		npaInstance().fbShare(sActivity.get(), title, text, link, imageLink, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPAShare(new Gson().toJson(result), callId);
			}
		});
	}

	public static native void onNPARecvPush(String json);

	/**
	 * Reuses onNPAGetFriends, so the native side receives these results through the same callback
	 * as friends() and tells them apart by callId.
	 */
	public static void fbGetFriends(final int callId, final int requestedNextPage) {
		npaInstance().fbGetFriends(requestedNextPage, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPAGetFriends(new Gson().toJson(result), callId);
			}
		});
	}

	public static void fbSetIsDebugEnabled(boolean enabled) {
		npaInstance().fbSetIsDebugEnabled(enabled);
	}

	/**
	 * Synchronous pass-through: the SDK decides which error codes count, and the boolean is
	 * returned directly.
	 */
	public static boolean isAuthCrashError(int errorCode) {
		return npaInstance().isAuthCrashError(errorCode);
	}
	
	
	// send push agreement
	public static native void onNPASetPushAgreement(String json, int callId);
	/**
	 * agreeStatus is passed unchanged; the result comes back on the SDK's callback thread.
	 */
	public static void setPushAgreement(final int callId, final int agreeStatus) {
		npaInstance().setPushAgreement(agreeStatus, new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPASetPushAgreement(new Gson().toJson(result), callId);
			}
		});
	}

	// runtime permissions
	public static native void onNPARequestPermissions(String json, int callId);
	/**
	 * permissionsJson is a JSON array of permission names, for example
	 * ["android.permission.CAMERA"], parsed into a String array.
	 */
	public static void requestPermissionsWithJson(final int callId, final String permissionsJson
			, final int requestCode, final String rationaleMsg)
	{
		String[] permissions = null;
		try
		{
			// On a parse error the array stays null and is still passed to requestPermissions.
			permissions = new Gson().fromJson(permissionsJson, String[].class);
		}catch (Exception e){
			NXLog.debug(e.toString());
		}

		npaInstance().requestPermissions(sActivity.get(), permissions, requestCode, rationaleMsg, new NPRuntimePermissionListener() {
			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults)
			{
				// Copies the three values from the callback into one result object so they reach
				// the native side as a single JSON document.
				NXToyRuntimePermissionResult data = new NXToyRuntimePermissionResult();
				data.requestCode = requestCode;
				data.permissions = permissions;
				data.grantResults = grantResults;

				onNPARequestPermissions(new Gson().toJson(data), callId);
			}
		});
	}

	public static native void onNPARecoverUser(String json, int callId);
	public static void recoverUser(final int callId) {
		// The result goes to the native side directly, without a UI-thread hop.
		npaInstance().recoverUser(sActivity.get(), new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPARecoverUser(new Gson().toJson(result), callId);
			}
		});
	}

	public static native void onNPAResolveAlreadyLoginedUser(String json, int callId);
	/**
	 * Same direct-callback pattern as recoverUser, reporting through
	 * onNPAResolveAlreadyLoginedUser.
	 */
	public static void resolveAlreadyLoginedUser(final int callId) {
		npaInstance().resolveAlreadyLoginedUser(sActivity.get(), new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				onNPAResolveAlreadyLoginedUser(new Gson().toJson(result), callId);
			}
		});
	}
}
