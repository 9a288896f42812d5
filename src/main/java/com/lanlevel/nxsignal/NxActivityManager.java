/*
 * Singleton that turns app events into analytics events and passes them to registered adapters.
 * Construction registers lifecycle callbacks, so each activity resume runs onResumeUpdate, which
 * can emit a launch_f event. sendEvent builds the event at once if the generated values are ready.
 * Otherwise it parks a BootstrapTask on the bootstrap queue. eventInternal merges generated
 * values, session fields, stored defaults and the caller's non-null fields, validates them, and
 * queues delivery on the internal queue. setupAPIKey must run before queued deliveries execute so
 * that adapterManager exists.
 */
package com.lanlevel.nxsignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.event.handler.NxEventHandler;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks activity lifecycle and dispatches analytics events.
 */
public class NxActivityManager {
    private static final String TAG = "NxActivityManager";

    private static final String DISPATCH_QUEUE_NAME = "io.Nexon.ActivityManager.ActivityQueue";
    private static final String BOOTSTRAP_QUEUE_NAME = "io.Nexon.ActivityManager.Bootstrap";
    private static final String BOOTSTRAP_STORAGE_FILE = "NxActivityManagerBootstrapStorageFile";
    private static final String SDK_VERSION = "1.2.1";
    /**
     * Compared against timestamps in seconds, so the idle limit is 5 minutes.
     */
    private static final long IDLE_TIME_FOR_SESSION_ID_CHANGE_SECONDS = 5 * 60;

    /**
     * Created lazily by getInstance. The constructor dereferences NxAndroidHelper's main activity,
     * so that activity must already be set.
     */
    private static NxActivityManager sharedInstance = null;

    private String apiKey = null;
    private NxEventHandler eventHandler;
    private NxAdapterManager adapterManager;
    /**
     * Both queues are looked up by key with the SERIAL strategy. bootstrapQueue holds events sent
     * before the generated values are ready, and internalQueue holds adapter deliveries.
     */
    private DispatchQueue internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
    private DispatchQueue bootstrapQueue = DispatchQueue.getQueueWithKey(BOOTSTRAP_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);

    /**
     * setupAPIKey replaces this field. onResumeUpdate reads its options from NxAndroidHelper, not
     * from this field.
     */
    private NxSignalOptions nxSignalOptions = new NxSignalOptions();
    /**
     * Cleared at the end of the first onResumeUpdate, so the first tracked resume reports APP_OPEN
     * and later ones report RESUME.
     */
    private boolean isFirstResume = true;
    /**
     * Merged into every event after the generated and session fields, so a default with the same
     * key overrides them. The caller's fields are merged last and still win.
     */
    private Map<String, Object> defaultValues = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized NxActivityManager getInstance() {
        if(sharedInstance == null) {
            sharedInstance = new NxActivityManager();
        }

        return sharedInstance;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    private NxActivityManager() {
        Activity mainActivity = NxAndroidHelper.getInstance().getMainActivity();
        mainActivity.getApplication().registerActivityLifecycleCallbacks(new NxActivityManangerLifecycleCallbacks());
    }

    public static void onReceive(Context context, Intent intent) {
        NxAdapterManager.onReceive(context, intent);
    }

    /**
     * Null-valued keys are dropped with a warning. The remaining entries add to or overwrite
     * earlier defaults and never remove keys.
     */
    void setFieldDefaultValues(Map<String, Object> neoDefaultValues) {
        List<String> nullKeys = new ArrayList<String>();

        Map<String, Object> cleanedDefaultValues = NxUtils.clearNulls(neoDefaultValues, nullKeys);

        if (!nullKeys.isEmpty()) {
            for (int i = 0; i < nullKeys.size(); i++) {
                NxLogger.warn(TAG, "[setFieldDefaultValues] the value for key %s is null and will be ignored", nullKeys.get(i).toString());
            }
        }

        defaultValues.putAll(cleanedDefaultValues);

        // Checks the whole accumulated map, so once developer_player_id is set it is stored again
        // on every later call. It is cast to String.
        if (defaultValues.containsKey("developer_player_id")) {
            NxSDKGeneratedValues.getInstance().storeDeveloperPlayerId((String)defaultValues.get("developer_player_id"));
        }
    }

    /**
     * Creates a new event handler on each call, loads its stored events, adds it as an adapter and
     * starts the adapters.
     */
    public void setupAPIKey(String apiKey, NxSignalOptions options) {
        this.apiKey = apiKey;
        this.nxSignalOptions = options;

        adapterManager = NxAdapterManager.getInstance();
        eventHandler = new NxEventHandler();
        eventHandler.loadEvents();

        adapterManager.addAdapter(eventHandler);

        startAdapters();
    }

    public String getApiKey() {
        return apiKey;
    }

    public NxSignalOptions getNxSignalOptions() {
        return nxSignalOptions;
    }

    private void startAdapters() {
        adapterManager.startAdapters();
    }

    public void sendEvent(String eventType, Map<String, Object> fields, Map<String, Object> extras) {

        if (NxSDKGeneratedValues.getInstance().isReady()) {
            eventInternal(eventType, fields, extras);
        } else {
            // The task keeps the caller's map references. They are copied only when the task runs
            // eventInternal.
            bootstrapQueue.add(new BootstrapTask(eventType, fields, extras));
            NxLogger.verbose(TAG, "[sendEvent] Number of tasks in bootstrap queue: %d", bootstrapQueue.count());
        }
    }

    /**
     * Unpauses the bootstrap queue before the delivery queue, letting parked events run and queue
     * their deliveries.
     */
    public void notifySignatureReady() {
        bootstrapQueue.setPauseState(false);
        internalQueue.setPauseState(false);
    }


    private void eventInternal(String eventType, Map<String, Object> eventParams, Map<String, Object> extras) {
        NxLogger.verbose(TAG, "[eventInternal] eventInternal event_type=%s", eventType);

        NxAnalyticsConfiguration config = NxConfigurationManager.getInstance().getAnalyticsConfiguration();
        long currentSessionId           = NxSDKGeneratedValues.getInstance().getSessionId();
        long lastEventSentTimestamp     = NxSDKGeneratedValues.getInstance().getLastEventSentTimestamp();
        long currentTimestamp           = System.currentTimeMillis() / 1000L;

        // Example: last sent at 1000 and now 1301 gives a gap of 301, which is over 300, so the
        // session id becomes 1301. A gap of exactly 300 keeps the old id.
        if (currentTimestamp - lastEventSentTimestamp > IDLE_TIME_FOR_SESSION_ID_CHANGE_SECONDS) {
            NxLogger.verbose(TAG, "[eventInternal] 5 minutes have passed, updating session id.");
            currentSessionId = currentTimestamp;
            NxSDKGeneratedValues.getInstance().storeSessionId(currentSessionId);
        }


        // Later putAll calls overwrite earlier keys. Precedence runs generated values, then
        // event/session fields, then defaults, then caller fields.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.putAll(NxSDKGeneratedValues.getInstance().getGeneratedValues());
        parameters.put("event_type", eventType);
        parameters.put("session_id", currentSessionId);
        parameters.put("app_ts", currentTimestamp);
        // True when NxUtils.isOnline reports no connection.
        parameters.put("batch_offline", !NxUtils.isOnline());
        parameters.putAll(defaultValues);


        List<String> nullKeys = new ArrayList<String>();
        Map<String, Object> cleanedEventParams = NxUtils.clearNulls(eventParams, nullKeys);

        if (!nullKeys.isEmpty()) {
            for (int i = 0; i < nullKeys.size(); i++) {
                NxLogger.warn(TAG, "[eventInternal] the value for key %s is null and will be ignored", nullKeys.get(i).toString());
            }
        }

        parameters.putAll(cleanedEventParams);

        // An event that fails validation is dropped and does not refresh the last-sent timestamp,
        // so it cannot keep a session alive.
        if (config.validateEventData(parameters)) {
            NxLogger.verbose(TAG, "[eventInternal] Event %s passed validation.", eventType);
            int priority = config.getPriorityForEvent(eventType);
            final NxEvent event = new NxEvent(eventType, priority, parameters, extras);

            // adapterManager is read when the runnable executes, not when it is queued.
            internalQueue.add(new Runnable() {
                @Override
                public void run() {
                    adapterManager.sendEvent(event);
                }
            });

            // Only events that pass validation reset the idle timer used for session rollover.
            lastEventSentTimestamp = currentTimestamp;
            NxSDKGeneratedValues.getInstance().storeLastEventSentTimestamp(lastEventSentTimestamp);
        } else {
            NxLogger.warn(TAG, "[eventInternal] Invalid parameters in event " + eventType + ". Dropping event");
        }
    }

    public boolean isSetup() {
        return (apiKey != null);
    }

    public void onResumeUpdate(Activity activity) {
        NxSignalOptions options = NxAndroidHelper.getInstance().getOptions();

        boolean autoTrackLaunchEventsOn = options.isAutoTrackLaunchEvents();
        Activity mainActivity = NxAndroidHelper.getInstance().getMainActivity();

        // Compared by identity. Resumes of other activities only refresh the configuration and
        // generated values.
        if(autoTrackLaunchEventsOn && activity == mainActivity) {
            Map<String, Object> fields = new HashMap<String, Object>();
            if (!isFirstResume) {
                fields.put("launch_type", NxLaunchType.RESUME.toString());
            } else {
                fields.put("launch_type", NxLaunchType.APP_OPEN.toString());
            }

            // Uses the same path as external events, so this may be parked on the bootstrap queue.
            sendEvent("launch_f", fields, null);
        }

        NxConfigurationManager.getInstance().onResume();
        NxSDKGeneratedValues.getInstance().onResume();
        // Cleared even when auto-tracking is off, so a later launch event would report RESUME.
        isFirstResume = false;
    }

    /**
     * Only onActivityResumed does work. The other callbacks are required by the interface.
     */
    private final class NxActivityManangerLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            onResumeUpdate(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Defers one sendEvent call until the bootstrap queue drains.
     */
    private class BootstrapTask implements Runnable{
        private String eventType;
        private Map<String, Object> params;
        private Map<String, Object> extras;

        private BootstrapTask(String pEventType, Map<String, Object> pParams, Map<String, Object> pExtras) {
            eventType = pEventType;
            params = pParams;
            extras = pExtras;
        }

        @Override
        public void run() {
            // Runs at drain time, so app_ts, the session check and null-key cleanup use the time
            // and values at that moment.
            NxActivityManager.this.eventInternal(eventType, params, extras);
        }
    }
}
