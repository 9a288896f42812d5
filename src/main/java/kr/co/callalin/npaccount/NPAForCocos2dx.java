/*
 * Bridges a Cocos2d-x game's native code to the NPAccount SDK. Native code calls the static entry
 * points, and each forwards its request to the NPAccount object for the current activity.
 * Callbacks turn each result into JSON with Gson and pass it back through the native onNPAResult,
 * tagged with the callKey the caller supplied. Each result is first posted to the Android UI
 * thread and then queued onto the Cocos2d-x GL thread, so native code only receives it on its own
 * thread. getInstance must run before any other static method, because they all dereference the
 * shared instance.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.toy.api.result.NXToyCloseResult;
import kr.co.callalin.toy.api.result.NXToyFriendsResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyRuntimePermissionResult;
import kr.co.callalin.toy.api.result.NXToyUserInfoResult;
import kr.co.callalin.toy.listener.NPListener;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Singleton with a private constructor; getInstance creates the single object lazily and keeps its
 * activity up to date.
 */
public class NPAForCocos2dx {

	/**
	 * Read by every static method and null until getInstance first runs, so any entry point called
	 * earlier throws NullPointerException.
	 */
	private static NPAForCocos2dx instance;
	/**
	 * While null, npaInstance calls NPAccount.getInstance(activity); once set, every later call
	 * uses the two-argument overload with this ID.
	 */
	private static String serviceID = null; 
	/**
	 * Replaced by getInstance whenever a different Activity object is passed, so SDK calls and
	 * UI-thread posts use the most recently supplied activity.
	 */
	private Activity activity;
	/**
	 * Kept in a field so onActivityResult can pass a late login result to the listener built by
	 * the last login or loginWithKakao call; each new login overwrites it, so only the newest
	 * callKey receives that result.
	 */
	private NPListener loginListener; 
	/**
	 * Set by enterToy and given to the SDK again by onActivityResult when the enter-toy request
	 * code comes back.
	 */
	private NPListener enterToyListener; 
	/**
	 * Set by showSettlementFund and given to the SDK again by onActivityResult for the settlement
	 * request code.
	 */
	private NPListener settlementFundListener;

	private NPAForCocos2dx(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Delivers a JSON push payload to native code through the same two hops as results: UI thread
	 * first, then queueEvent, so onNPARecvPush runs on the GL thread. Both the singleton and the
	 * Cocos2dxGLSurfaceView instance must already exist.
	 */
	public static void sendMessageToCocos2dx(final String json)
	{
		instance.activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						instance.onNPARecvPush(json);
					}
				});
			}
		});
	}
	
	/**
	 * Implemented in native code; this class calls both only from runnables queued on the GL
	 * thread.
	 */
	public native void onNPARecvPush(String json);
	public native void onNPAResult(String callKey, String resultString);
	
	/**
	 * Affects only later npaInstance calls; passing null switches back to the default NPAccount
	 * object.
	 */
	public static void setServiceID(String serviceID) {
		NPAForCocos2dx.serviceID = serviceID;
	}

	/**
	 * Creates the singleton on the first call with double-checked locking and returns straight
	 * from the creation branch. Later calls replace the stored activity when a different one is
	 * passed, so the singleton follows whichever activity was handed in last.
	 */
	public static NPAForCocos2dx getInstance(Activity activity) {
		NXLog.debug("getInstance");
		if (instance == null) {
			synchronized (NPAForCocos2dx.class) {
				if (instance == null) {
					instance = new NPAForCocos2dx(activity);
					return instance;
				}
			}
		}
		// Compared by reference, so any different Activity object replaces the stored one.
		if(instance.activity != activity){
			instance.activity = activity; 
		}
		
		return instance;
	}
	
	/**
	 * Resolved again on every call rather than cached, so a later setServiceID or activity change
	 * applies to the next SDK call.
	 */
	public static NPAccount npaInstance(){
		return serviceID == null ? NPAccount.getInstance(instance.activity) : NPAccount.getInstance(instance.activity, serviceID); 
	}
	
	/**
	 * The listener logs the result, then sends its Gson JSON to onNPAResult under callKey on the
	 * GL thread. It reads the outer activity field when the result arrives, not when the listener
	 * is built.
	 */
	public NPListener makeLoginListener(final String callKey) {
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				Log.d("NPAForCocos2dx", result.toString()); 

				NPAForCocos2dx.this.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								NPAForCocos2dx.this.onNPAResult(callKey, new Gson().toJson(result)); 
							}
						});
					}
				});
			}
		};
	}
	
	/**
	 * Same delivery path as makeLoginListener; it is a separate factory so enterToyListener holds
	 * its own object for onActivityResult.
	 */
	public NPListener makeEnterToyListener(final String callKey) {
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				Log.d("NPAForCocos2dx", result.toString()); 

				NPAForCocos2dx.this.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								NPAForCocos2dx.this.onNPAResult(callKey, new Gson().toJson(result)); 
							}
						});
					}
				});
			}
		};
	}
	
	/**
	 * Same delivery path again; the object it returns is stored in settlementFundListener for
	 * activity-result routing.
	 */
	public NPListener makeSettlementFundListener(final String callKey) {
		return new NPListener() {

			@Override
			public void onResult(final NXToyResult result) {
				Log.d("NPAForCocos2dx", result.toString()); 

				NPAForCocos2dx.this.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								NPAForCocos2dx.this.onNPAResult(callKey, new Gson().toJson(result)); 
							}
						});
					}
				});
			}
		};
	}

	/**
	 * Hands the sender ID and current activity to NPAccount.gcmInit; no result is reported back to
	 * native code.
	 */
	public static void pushInit(String senderID){
		npaInstance().gcmInit(instance.activity, senderID); 
	}
	
	/**
	 * The listener is stored before the SDK call, so a result that arrives later through
	 * onActivityResult still reaches this callKey.
	 */
	public static void login(final String callKey, int loginType) {
		instance.loginListener = instance.makeLoginListener(callKey); 
		npaInstance().login(instance.activity, loginType, instance.loginListener); 
	}
	
	/**
	 * Shares loginListener with login, so whichever of the two ran last owns any pending activity
	 * result.
	 */
	public static void loginWithKakao(final String callKey, String kakaoID, String accessToken) {
		instance.loginListener = instance.makeLoginListener(callKey);
		npaInstance().loginForKakao(instance.activity, kakaoID, accessToken, instance.loginListener); 
	}
	
	/**
	 * Fire-and-forget: there is no callKey and nothing is reported back.
	 */
	public static void share(String title, String content, String url) {
		npaInstance().commonShare(instance.activity, title, content, url); 
	}
	
	/**
	 * The result is cast to NXToyUserInfoResult before serialization, so the callback throws
	 * ClassCastException if the SDK passes any other result type.
	 */
	public static void userinfo(final String callKey) {
		npaInstance().getUserInfo(new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				final NXToyUserInfoResult userinfo = (NXToyUserInfoResult)result; 
				
				instance.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								instance.onNPAResult(callKey, new Gson().toJson(userinfo)); 
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Uses the same cast-then-deliver path as userinfo, with the result cast to
	 * NXToyFriendsResult; snsType and filterType go to getFriends unchanged.
	 */
	public static void friends(final String callKey, boolean nextPage, int snsType, String filterType) {
		
		// 0 requests the first page, 1 the next page
		npaInstance().getFriends(snsType, !nextPage ? 0 : 1, filterType,new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				final NXToyFriendsResult friendResult = (NXToyFriendsResult)result; 
				
				instance.activity.runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								instance.onNPAResult(callKey, new Gson().toJson(friendResult));										
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Calls the getFriends overload that takes no paging, SNS type or filter arguments, and
	 * delivers the result the same way as the paged version.
	 */
	public static void friends(final String callKey) {
		npaInstance().getFriends(new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				final NXToyFriendsResult friendResult = (NXToyFriendsResult)result; 
				
				instance.activity.runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								instance.onNPAResult(callKey, new Gson().toJson(friendResult));										
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The base result is serialized directly, with no cast to a subtype.
	 */
	public static void logout(final String callKey) {
		npaInstance().logout(new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				instance.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								instance.onNPAResult(callKey, new Gson().toJson(result));										
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Same uncast delivery as logout, for the service-unregister result.
	 */
	public static void unregisterSVC(final String callKey) {
		npaInstance().unregisterService(new NPListener() {
			@Override
			public void onResult(final NXToyResult result) {
				instance.activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								instance.onNPAResult(callKey, new Gson().toJson(result));										
							}
						});

					}
				});
			}
		});
	}

	/**
	 * Each of the four outcomes reports under its own callKey. Dismiss and exit send the fixed
	 * strings "dismiss" and "exit" rather than JSON, and click sends landInfo as given, so native
	 * code cannot parse every reply here as JSON.
	 */
	public static void showEndingBanner(final String callKeyForOnClick, final String callKeyForOnFailed, final String callKeyForOnDismiss,
			final String callKeyForOnExit) {
		
		npaInstance().showEndingBanner(instance.activity, new NPEndingBannerListener() {

			@Override
			public void onFailed(NXToyResult result) {
				NXLog.debug("onFailed");
				returnResultToCocos(callKeyForOnFailed, new Gson().toJson(result)); 
			}

			@Override
			public void onDismissBanner() {
				NXLog.debug("onDismiss");
				returnResultToCocos(callKeyForOnDismiss, "dismiss"); 
			}

			@Override
			public void onBannerClick(Activity activity, String landInfo) {
				NXLog.debug("onClick");
				// Finishes the Activity passed to this callback, not instance.activity, before
				// returning landInfo.
				activity.finish(); 
				returnResultToCocos(callKeyForOnClick, landInfo); 
			}

			@Override
			public void onExit(Activity activity) {
				NXLog.debug("onExit"); 
				// Finishes the callback's Activity before reporting "exit", as onBannerClick does.
				activity.finish(); 
				returnResultToCocos(callKeyForOnExit, "exit"); 
			}
		});
	}

	/**
	 * Unlike showEndingBanner, a click here finishes no activity and there is no exit callback;
	 * dismiss reports the fixed text "banner close".
	 */
	public static void showBanner(final int groupCode, final String callKeyForOnClick, final String callKeyForOnFailed,
			final String callKeyForOnDismiss) {
		
		npaInstance().showBanner(instance.activity, groupCode, new NPBannerListener() {
			@Override
			public void onFailed(NXToyResult result) {
				NXLog.debug("onFailed"); 
				returnResultToCocos(callKeyForOnFailed, new Gson().toJson(result)); 
			}

			@Override
			public void onDismissBanner() {
				NXLog.debug("onDismiss"); 
				returnResultToCocos(callKeyForOnDismiss, "banner close"); 
			}

			@Override
			public void onBannerClick(Activity activity, String landInfo) {
				NXLog.debug("onClick");
				returnResultToCocos(callKeyForOnClick, landInfo); 
			}
		});
	}

	/**
	 * With no callKey, the notice is shown and nothing is reported back.
	 */
	public static void showNotice() {
		npaInstance().showNotice(instance.activity); 
	}

	/**
	 * Reports the NXToyCloseResult as JSON when the notice closes.
	 */
	public static void showNotice(final String callKey) {
		npaInstance().showNotice(instance.activity, new NPCloseListener() {
			@Override
			public void onClose(NXToyCloseResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}

	public static void showFAQ() {
		npaInstance().showFAQ(instance.activity); 
	}

	/**
	 * Shows the coupon input and returns the SDK's result as JSON under callKey.
	 */
	public static void putCoupon(final String callKey) {
		npaInstance().showInputCoupon(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}

	/**
	 * Same callback-to-JSON pattern as putCoupon, for the user-recovery flow.
	 */
	public static void recoverUser(final String callKey) {
		npaInstance().recoverUser(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}

	public static void showWeb(String title, String url) {
		npaInstance().showWeb(instance.activity, title, url); 
	}

	public static void showCustomerService() {
		npaInstance().showCustomerService(instance.activity); 
	}

	/**
	 * params should be a JSON object with string values, because Gson parses it as an untyped Map
	 * and the declared Map<String, String> type is not checked.
	 */
	public static void showCustomerService(String params) {
		try {
			NXLog.debug(params);
			@SuppressWarnings("unchecked")
			Map<String, String> paramsMap = new Gson().fromJson(params, Map.class); 
			npaInstance().showCustomerService(instance.activity, paramsMap); 
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}
	}
	
	/**
	 * The analytics calls from here through endSession pass their arguments on unchanged and
	 * report nothing back to native code.
	 */
	public static void sendEvent(String category, String action, String label, String value) {
		npaInstance().sendEvent(category, action, label, value); 
	}
	
	public static void sendScreen(String screenName){
		npaInstance().sendScreen(screenName); 
	}
	
	public static void sendEcommerceTransaction(String transactionID, String affiliation, double revenue, double tax,
			double shipping, String currencyCode){
		npaInstance().sendEcommerceTransaction(transactionID, affiliation, revenue, tax, shipping, currencyCode); 
	}
	
	public static void sendEcommerceItem(String transactionID, String name, String sku, String category, double price,
			long quantity, String currencyCode){
		npaInstance().sendEcommerceItem(transactionID, name, sku, category, price, quantity, currencyCode); 
	}

	public static void startSession(){
		npaInstance().startSession(); 
	}
	public static void endSession(){
		npaInstance().endSession(); 
	}

	/**
	 * Gson maps the JSON fields onto NPNotificationData by name; a malformed string throws out of
	 * this method, since nothing here catches it.
	 */
	public static void dispatchLocalPushWithJson(String notificationJson){
		npaInstance().dispatchLocalPush(instance.activity, new Gson().fromJson(notificationJson, NPNotificationData.class));
	}
	public static void cancelLocalPush(int notificationID){
		npaInstance().cancelLocalPush(instance.activity, notificationID);
	}
	public static void cancelAllLocalPush(){
		npaInstance().cancelAllLocalPush(instance.activity);
	}
	/**
	 * Countries cross to native code as integer codes, converted by NXLocale; getCountry returns
	 * values in the same numbering.
	 */
	public static void setCountry(int country){
		npaInstance().setCountry(NXLocale.getCountryFromCodeNumber(country)); 
	}

	public static int getCountry(){
		return npaInstance().getCountry().getCountryCodeNumber();
	}

	/**
	 * The server lookup is asynchronous and its result arrives under callKey, unlike the
	 * synchronous getCountry.
	 */
	public static void getCountryFromServer(final String callKey){
		npaInstance().getCountryFromServer(new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}

	/**
	 * Locales use integer codes in the same way as countries, converted by NXLocale in both
	 * directions.
	 */
	public static void setLocale(int locale){
		npaInstance().setLocale(NXLocale.getLocaleFromCodeNumber(locale)); 
	}

	public static int getLocale(){
		return npaInstance().getLocale().getLocaleCodeNumber();
	}

	/**
	 * Returned synchronously to the caller, with no callKey.
	 */
	public static int getLoginType(){
		return npaInstance().getLoginType(); 
	}

	/**
	 * Opens the achievement UI and reports its result as JSON under callKey.
	 */
	public static void showAchievement(final String callKey){
		npaInstance().showAchievement(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		}); 
	}

	/**
	 * setStepsAchievement, unlockAchievement, incrementAchievement and submitScore take no
	 * listener and report nothing; the ...Immediate variants further down return a result under a
	 * callKey.
	 */
	public static void setStepsAchievement(String achievementID, int steps){
		npaInstance().setStepsAchievement(instance.activity, achievementID, steps);
	}

	public static void unlockAchievement(String achievementID){
		npaInstance().unlockAchievement(instance.activity, achievementID);
	}
	public static void incrementAchievement(String achievementID, int numsteps){
		npaInstance().incrementAchievement(instance.activity, achievementID, numsteps);
	}
	/**
	 * forceRefresh is passed to the SDK unchanged, and the loaded data returns as JSON.
	 */
	public static void loadAchievementData(final String callKey, boolean forceRefresh){
		npaInstance().loadAchievementData(instance.activity, forceRefresh, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}
	public static void showAllLeaderBoard(final String callKey){
		npaInstance().showAllLeaderBoard(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}
	public static void showLeaderBoard(final String callKey, String leaderBoardID){
		npaInstance().showLeaderBoard(instance.activity, leaderBoardID, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}
	public static void submitScore(String leaderBoardID, long score){
		npaInstance().submitScore(instance.activity, leaderBoardID, score);
	}

	/**
	 * Reports the outcome of the immediate increment under callKey, unlike incrementAchievement.
	 */
	public static void incrementAchievementImmediate(final String callKey, String achievementID, int numsteps){
		npaInstance().incrementAchievementImmediate(instance.activity, achievementID, numsteps, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	public static void unlockAchievementImmediate(final String callKey, String achievementID) {
		npaInstance().unlockAchievementImmediate(instance.activity, achievementID, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	public static void setStepsAchievementImmediate(final String callKey, String achievementID, int steps){
		npaInstance().setStepsAchievementImmediate(instance.activity, achievementID, steps, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}

	/**
	 * Same reporting pattern as the other Immediate calls, for a leaderboard score.
	 */
	public static void submitScoreImmediate(final String callKey, String leaderBoardID, long score){
		npaInstance().submitScoreImmediate(instance.activity, leaderBoardID, score, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}


	/**
	 * Same JSON-to-map parsing and swallowed exceptions as showCustomerService(String).
	 */
	public static void showHelpCenter(String params) {
		try {
			NXLog.debug(params);
			@SuppressWarnings("unchecked")
			Map<String, String> paramsMap = new Gson().fromJson(params, Map.class); 
			npaInstance().showHelpCenter(instance.activity, paramsMap); 
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}
	}

	/**
	 * The plate listener is registered only if params parses; on a parse failure the exception is
	 * printed and callKey never receives a result.
	 */
	public static void showPlate(final int group, final String callKey, final String params){
		try {
			NXLog.debug(params);
			@SuppressWarnings("unchecked")
			Map<String, String> paramsMap = new Gson().fromJson(params, Map.class);
			npaInstance().showPlate(instance.activity, group, paramsMap, new NPPlateListener(){

				@Override
				public void onActionPerformedResult(NXToyResult result) {
					returnResultToCocos(callKey, new Gson().toJson(result)); 					
				}});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void showTermsOfAgree(final String callKey){
		npaInstance().showTermsOfAgree(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	/**
	 * snsType is forwarded unchanged; connect and disconnect each report under their own callKey.
	 */
	public static void snsConnect(final String callKey, int snsType){
		npaInstance().snsConnect(instance.activity, snsType, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	public static void snsDisconnect(final String callKey, int snsType){
		npaInstance().snsDisconnect(instance.activity, snsType, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	/**
	 * The SDK takes snsType before the activity here, the reverse of snsConnect.
	 */
	public static void getSnsUserInfo(final String callKey, int snsType){
		npaInstance().getSnsUserInfo(snsType, instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	public static void getSnsConnectionStatus(final String callKey){
		npaInstance().getSnsConnectionStatus(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	/**
	 * Returns the SDK's token list as JSON under callKey.
	 */
	public static void getSnsTokenList(final String callKey){
		npaInstance().getSnsTokenList(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 				
			}
		});
	}

	/**
	 * Shared by all callbacks. Posts to the UI thread and then queues onto the GL thread, so
	 * onNPAResult runs there.
	 */
	private static void returnResultToCocos(final String callKey, final String resultString){
		// resultString is sent as given, so each caller decides whether it is JSON or a fixed
		// string such as the banner callbacks use.
		instance.activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						instance.onNPAResult(callKey, resultString); 
					}
				});
			}
		});

	}

	/**
	 * Backup and restore both open SDK screens and return their results as JSON.
	 */
	public static void showDataBackup(final String callKey){
		npaInstance().showDataBackup(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 			
			}
		});
	}

	public static void showDataRestore(final String callKey){
		npaInstance().showDataRestore(instance.activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 			
			}
		});
	}

	/**
	 * Unlike most entry points, the SDK call itself is posted to the UI thread, so it runs after
	 * this method returns rather than on the calling thread.
	 */
	public static void resolveAlreadyLoginedUser(final String callKey) {

		instance.activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				npaInstance().resolveAlreadyLoginedUser(instance.activity, new  NPListener() {
					
					@Override
					public void onResult(NXToyResult result) {
						returnResultToCocos(callKey, new Gson().toJson(result)); 
					}
				});
			}
		});
	}
	
	/**
	 * permsJson must be a JSON object with a "permissions" array. It is parsed on the UI thread,
	 * so a missing key makes the ArrayList copy throw NullPointerException there and no result is
	 * sent.
	 */
	@SuppressWarnings("unchecked")
	public static void fbAddPermission(final String callKey, final String permsJson, final int type){
		instance.activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Map<String, List<String>> tmpPerms = new Gson().fromJson(permsJson, Map.class);

				npaInstance().fbAddPermission(instance.activity, new ArrayList<String>(tmpPerms.get("permissions")), type, new NPListener() {

					@Override
					public void onResult(NXToyResult result) {
						returnResultToCocos(callKey, new Gson().toJson(result)); 
					}
				});
			}
		});
	}
	
	/**
	 * Opens the push and SMS settings screen and reports its result as JSON under callKey.
	 */
	public static void showPushNSms(final String callKey){
		npaInstance().showPushNSmsSetting(instance.activity, new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}
	
	/**
	 * Needs no activity; the service info returns as JSON under callKey.
	 */
	public static void getServiceInfo(final String callKey){
		npaInstance().getServiceInfo(new NPListener() {

			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result)); 
			}
		});
	}
	
	/**
	 * Stores the listener before the SDK call so onActivityResult can pass the enter-toy result to
	 * this callKey.
	 */
	public static void enterToy(final String callKey){
		instance.enterToyListener = instance.makeEnterToyListener(callKey); 
		npaInstance().enterToy(instance.activity, instance.enterToyListener); 
	}
	
	/**
	 * itemName and itemPrice are passed as strings unchanged, and the listener is stored for
	 * onActivityResult before the call.
	 */
	public static void showSettlementFund(final String callKey, final String itemName, final String itemPrice){
		instance.settlementFundListener = instance.makeSettlementFundListener(callKey); 
		npaInstance().showSettlementFund(instance.activity,itemName, itemPrice, instance.settlementFundListener); 
	}
	
	/**
	 * Answered synchronously from the SDK; nothing goes through the GL-thread path.
	 */
	public static boolean isAuthCrashError(int errorCode){
		return npaInstance().isAuthCrashError(errorCode); 
	}
	
	/**
	 * fbActivateApp and fbDeactivateApp take no arguments and report nothing.
	 */
	public static void fbActivateApp(){
		npaInstance().fbActivateApp(); 
	}
	
	public static void fbDeactivateApp(){
		npaInstance().fbDeactivateApp(); 						 
	}
	
	/**
	 * jsonparams is passed to the SDK as a raw string; it is not parsed here.
	 */
	public static void fbLogPurchase(double purchaseAmount, String currency, String jsonparams){
		npaInstance().fbLogPurchase(purchaseAmount, currency, jsonparams); 
	}
	
	/**
	 * The four fbLogEvent overloads forward to the matching SDK overload and report nothing back.
	 */
	public static void fbLogEvent(String eventName){
		npaInstance().fbLogEvent(eventName); 
	}
	public static void fbLogEvent(String eventName,  double valueToSum){
		npaInstance().fbLogEvent(eventName, valueToSum); 
	}
	public static void fbLogEvent(String eventName, String jsonparams){
		npaInstance().fbLogEvent(eventName, jsonparams); 
	}
	
	public static void fbLogEvent(String eventName, double valueToSum, String jsonparams){
		npaInstance().fbLogEvent(eventName, valueToSum, jsonparams); 
	}
	
	/**
	 * The deferred app link result arrives as JSON under callKey.
	 */
	public static void fbFetchDeferredAppLink(final String callKey){
		npaInstance().fbFetchDeferredAppLink(instance.activity, new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	
	/**
	 * agreeStatus is forwarded as an int and the SDK's result comes back under callKey.
	 */
	public static void setPushAgreement(final String callKey, int agreeStatus){
		npaInstance().setPushAgreement(agreeStatus, new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	
	public static void fbAppInvite(final String callKey, 
									String appLinkUrl, 
									String previewImageUrl){
		npaInstance().fbAppInvite(instance.activity, appLinkUrl, previewImageUrl, new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	
	public static void fbShare(final String callKey, 
									String title, 
									String description,
									String contentUrl,
									String imageUrl){
		npaInstance().fbShare(instance.activity, title, description, contentUrl, imageUrl,new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	
	/**
	 * Controls only paging; unlike friends, there is no SNS type or filter argument.
	 */
	public static void fbGetFriends(final String callKey, boolean next){
		// 0 requests the first page, 1 the next page
		npaInstance().fbGetFriends(!next ? 0 : 1, new NPListener() {
			
			@Override
			public void onResult(NXToyResult result) {
				returnResultToCocos(callKey, new Gson().toJson(result));
			}
		});
	}
	
	public static void fbSetIsDebugEnabled(boolean enable){
		npaInstance().fbSetIsDebugEnabled(enable);
	}
	
	/**
	 * permissionsJson should be a JSON array of strings. If Gson cannot parse it, the error is
	 * only logged and permissions stays null, which is passed to the SDK as it is.
	 */
	public static void requestPermissions(final String callKey, String permissionsJson, int requestCode, String rationaleMsg)
	{
		String [] permissions =  null;
		try{
			permissions =  new Gson().fromJson(permissionsJson, String[].class);
		}
		catch(Exception e)
		{
			NXLog.debug(e.toString());
		}
		npaInstance().requestPermissions(instance.activity, permissions, requestCode, rationaleMsg, new NPRuntimePermissionListener() {
			
			@Override
			public void onResult(int requestCode, String[] permissions, int[] grantResults) {
				// Copies the three callback values into one NXToyRuntimePermissionResult so they
				// serialize as a single JSON object for native code.
				NXToyRuntimePermissionResult permissionResult = new NXToyRuntimePermissionResult(); 
				permissionResult.requestCode = requestCode;
				permissionResult.permissions = permissions;
				permissionResult.grantResults = grantResults;
				
				returnResultToCocos(callKey, new Gson().toJson(permissionResult));
			}
		});
	}
	
	
	/**
	 * Calls getInstance(a) first so the singleton exists and holds the activity delivering the
	 * result before npaInstance runs. Any request code not matched below goes to loginListener,
	 * which is null if no login has started.
	 */
	public static void onActivityResult(Activity a, int requestCode, int resultCode, Intent data){
		getInstance(a);
		// 38949: enter toy request, 38950: settlement fund request
		if(requestCode == 38949)
			npaInstance().onActivityResult(a, requestCode, resultCode, data, instance.enterToyListener);
		else if(requestCode == 38950)
			npaInstance().onActivityResult(a, requestCode, resultCode, data, instance.settlementFundListener);
		else
			npaInstance().onActivityResult(a, requestCode, resultCode, data, instance.loginListener);
	}
	
    /**
     * Unlike onActivityResult, this does not call getInstance, so it relies on the singleton
     * already existing.
     */
    public static void onRequestPermissionsResult(Activity a, int requestCode, String[] permissions, int[] grantResults){
        npaInstance().onRequestPermissionsResult(a, requestCode, permissions, grantResults);
    }

}
