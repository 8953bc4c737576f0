/*
 * Follows the user's motion from Play services activity transitions and the step detector, and
 * uses it to time Wi-Fi scans and location requests that decide whether the user has arrived at a
 * place or left one. Transitions go through handleTransitionResult, which keeps the current
 * activity in preference "106" and the still state in "104" and starts throttled Wi-Fi scans
 * tagged 8 or 9. Scan results come back through onWifiScanResult, which compares the new scan with
 * a stored one and then asks the cloud for a place, saves a footprint, or schedules another scan.
 * Between the two, the step sensor makes up a WALKING transition, and a five-minute step timeout
 * makes up a return to the last detected activity. State is shared through static fields and
 * PlaceDatabase preferences; the static helpers read appContext, which the constructor and
 * getInstance set.
 */
package com.alnozo.placeengine.sensors;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.WifiBucket;
import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.LocationEngine;
import com.alnozo.placeengine.location.LocationUtils;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.AlarmScheduler;
import com.alnozo.placeengine.utils.UsageHelper;
import com.alnozo.placeengine.wifi.SignalWeight;
import com.alnozo.placeengine.wifi.WifiScanManager;
import com.alnozo.placeengine.wifi.WifiSimilarity;
import com.alnozo.placeengine.wifi.WifiType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ActivityTracker implements SensorEventListener {

    /**
     * The constructor overwrites this static with whatever context it receives, so the last
     * instance built decides which context the static helpers use.
     */
    public static Context appContext;
    public static ActivityTracker instance;
    /**
     * Becomes true only in the success callback of the transition request, and
     * unregisterActivityUpdates skips removal while it is false.
     */
    public boolean activityUpdatesActive = false;
    /**
     * Reset to 0 each time onWifiScanResult gets past its bucket checks.
     */
    public static int pendingScanCount = 0;
    /**
     * A non-null value means this tracker is registered as a step listener; registerStepSensor
     * uses it to avoid a second registration.
     */
    public Sensor stepSensor = null;
    public SensorManager sensorManager;
    /**
     * Counts step events; it resets after passing STEP_THRESHOLD, so every 21st step runs the
     * check.
     */
    public int stepCount = 0;
    /**
     * elapsedRealtime of the latest step detector event; 0 means no step since the last timeout
     * was handled.
     */
    public long lastStepTime = 0;
    
    /**
     * A bucket in state 3 is retried twice. On the third one processing goes on and
     * checkLeaveByLocation is called.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * scheduleScan ignores a request that comes within 30 seconds of the previous forced scan.
     */
    private static final long MIN_FORCED_SCAN_INTERVAL_MS = 30000L;
    
    public static long lastForcedScanTime = 0;
    
    /**
     * Counts consecutive state-3 buckets and goes back to 0 only when a valid bucket arrives, so
     * once it passes 2 it stays past the limit until then.
     */
    public static int retryCount = 0;
    /**
     * Counts processed scans in a row while the still state is 1; scanning stops once it reaches
     * 7.
     */
    public static int stillStreak = 0;
    /**
     * elapsedRealtime of the last scan started by requestThrottledWifiScan; it starts at 0, so the
     * first call scans unless the device booted less than 10 seconds ago.
     */
    public static long lastWifiScanTime = 0;

    /**
     * stepCount must pass this value, so 21 steps are needed before the motion check runs.
     */
    private static final int STEP_THRESHOLD = 20;

    /**
     * Used with LOCATION_REQUEST_INTERVAL_MS so that a background location scan starts at most
     * once every 60 seconds.
     */
    public static long lastLocationRequestTime = 0;
    private final static long LOCATION_REQUEST_INTERVAL_MS = 60000L;

    /**
     * If the stored activity is still, vehicle or bicycle, the step listener is registered again,
     * so walking is detected after the tracker is rebuilt.
     */
    public ActivityTracker(Context context) {
        appContext = context;
        int activityType = getStoredActivity();
        boolean isStillOrVehicle = isStillActivity(activityType) || isVehicleOrBike(activityType);
        if (isStillOrVehicle) {
            registerStepSensor();
        }
    }

    /**
     * Lazy singleton: once the instance exists, later contexts are ignored.
     */
    public static synchronized ActivityTracker getInstance(Context context) {
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null) {
            instance = new ActivityTracker(context);
        }
        return instance;
    }

    /**
     * Only walking, running, on foot and unknown count; still, vehicle and bicycle do not.
     */
    public static boolean isCurrentlyMoving() {
        return isMovingActivity(getStoredActivity());
    }

    public final void registerActivityUpdates() {

        String action = "com.alnozo.placeengine.event.activity_recognition_tracker";
        // Below Android O a separate action string is used; unregisterActivityUpdates chooses the
        // action the same way so that its PendingIntent matches this one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            action = "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25";
        }
        final PendingIntent pendingIntent = ActivityRecognitionHelper.createEventPendingIntent(appContext, action);

        List<ActivityTransition> transitions = new ArrayList<>();

        // TILTING, ON_FOOT and UNKNOWN are not requested.
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        transitions.add(ActivityRecognitionHelper.buildTransition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT));

        // Ten transitions: enter and exit for each of five activities.
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        Task<Void> task = ActivityRecognition.getClient(appContext)
                .requestActivityTransitionUpdates(request, pendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                activityUpdatesActive = true;
            }
        });
        // The failure listener does nothing, so activityUpdatesActive stays false after a failed
        // request.
        task.addOnFailureListener(new ActivityUpdateFailureListener());
    }

    /**
     * Resets the stored motion state to walking and not still before removing the updates, so a
     * later registration starts from a neutral state.
     */
    public final void unregisterActivityUpdates() {
        AlarmScheduler.scheduleAdaptiveScan(appContext);
        getInstance(appContext);
        // clear the still arrival time
        PlaceDatabase.putLong(appContext, "10", 0L);
        // WALKING is also the default that getStoredActivity returns when nothing is stored.
        PlaceDatabase.putInt(appContext, "106", DetectedActivity.WALKING, true);
        setStillState(0);
        PlaceDatabase.putString(appContext, "107", null, true);
        // No transition comes after the stop to remove the step listener; the next still, vehicle
        // or bicycle transition registers it again.
        if (stepSensor != null && sensorManager != null) {
            sensorManager.unregisterListener(this, stepSensor);
            stepSensor = null;
        }

        try {
            // Without the permission, or without a successful registration, the method returns
            // early; the stored state has already been reset by then.
            if (!ActivityRecognitionHelper.hasActivityPermission(appContext)) {
                return;
            }

            if (!this.activityUpdatesActive) {
                return;
            }

            String action = "com.alnozo.placeengine.event.activity_recognition_tracker";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                action = "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25";
            }
            // Built with the same action and request code as in registerActivityUpdates, so it
            // identifies the registered updates.
            final PendingIntent pendingIntent = ActivityRecognitionHelper.createEventPendingIntent(appContext, action);

            Task<Void> task = ActivityRecognition.getClient(appContext)
                    .removeActivityTransitionUpdates(pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            // The flag is cleared and the intent cancelled only after Play
                            // services confirm the removal.
                            activityUpdatesActive = false;
                            pendingIntent.cancel();
                        }
                    });

            task.addOnFailureListener(new ActivityRemoveFailureListener());
        } catch (Exception | Error ignored) {
        }
    }

    /**
     * Starts a Wi-Fi scan at most once every 10 seconds and defers closer requests. Example: calls
     * at 0 s and 4 s: the second one schedules a scan and requests a location; lastWifiScanTime
     * stays at 0 s, so a call at 11 s scans at once.
     */
    public static void requestThrottledWifiScan(Context context, int logAction) {
        if (NetworkStatus.isScanRestricted(context)) {
            return;
        }

        // With doze avoidance enabled and preference "8" set, a doze-avoiding scan is scheduled as
        // well, before the throttle check.
        if (PlaceEngineBase.isAvoidDozeEnabled(context)) {
            if (PlaceDatabase.getBoolean(context, "8", false)) {
                AlarmScheduler.scheduleDozeAvoidingScan(context);
            }
        }

        long now = SystemClock.elapsedRealtime();
        long elapsed = (now - lastWifiScanTime);

        if (elapsed > 10000L) {

            PlaceEngineBase.startWiFiScan(context, logAction);
            lastWifiScanTime = now;
        } else {

            // The pending scan alarm is cancelled before the new one is scheduled, so only one
            // deferred scan stays queued.
            AlarmScheduler.cancelScanAlarm(context);
            AlarmScheduler.scheduleNextScan(context, 10000);

            LocationEngine.getInstance(context);
            LocationEngine.requestLocation(8);
        }
    }

    /**
     * Handles real transitions from EventReceiver and synthetic ones from the step and timeout
     * logic; skipSave is true for the synthetic ones.
     */
    public final void handleTransitionResult(ActivityTransitionResult result, boolean skipSave) {

        if (result == null || result.getTransitionEvents() == null)
            return;

        ActivityTransitionEvent event = null;
        // Keeps the last ENTER event in list order; exit events only matter when no enter follows
        // them.
        for (ActivityTransitionEvent tmp : result.getTransitionEvents()) {
            if (tmp.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                event = tmp;
        }

        if (event == null)
            return;

        int activityType = event.getActivityType();
        // "111" holds the last activity reported by Play services; synthetic results leave it
        // unchanged so the timeout in onWifiScanResult can go back to it.
        if (!skipSave) {
            PlaceDatabase.putInt(appContext, "111", activityType, true);
        }

        // The step listener is handled before the duplicate check below, so a repeated still,
        // vehicle or bicycle report still registers it if it was lost.
        if (isStillActivity(activityType) || isVehicleOrBike(activityType))
            registerStepSensor();
        else {
            if (isMovingActivity(activityType) && appContext != null && stepSensor != null && sensorManager != null) {
                sensorManager.unregisterListener(this, stepSensor);
                stepSensor = null;
            }
        }

        int previous = getStoredActivity();

        String from;
        String to;

        // A repeat of the stored activity changes nothing further, and "106" is not written again.
        if (activityType == previous)
            return;

        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                to = "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                to = "ON_BICYCLE";
                break;
            case DetectedActivity.WALKING:
                to = "WALKING";
                break;
            case DetectedActivity.RUNNING:
                to = "RUNNING";
                break;
            case DetectedActivity.STILL:
                to = "STILL";
                break;
            case DetectedActivity.TILTING:
                to = "TILTING";
                break;
            case DetectedActivity.ON_FOOT:
                to = "ON_FOOT";
                break;
            case DetectedActivity.UNKNOWN:
                to = "UNKNOWN";
                break;
            default:
                to = String.valueOf(activityType);
                break;
        }

        switch (previous) {
            case DetectedActivity.IN_VEHICLE:
                from = "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                from = "ON_BICYCLE";
                break;
            case DetectedActivity.WALKING:
                from = "WALKING";
                break;
            case DetectedActivity.RUNNING:
                from = "RUNNING";
                break;
            case DetectedActivity.STILL:
                from = "STILL";
                break;
            case DetectedActivity.TILTING:
                from = "TILTING";
                break;
            case DetectedActivity.ON_FOOT:
                from = "ON_FOOT";
                break;
            case DetectedActivity.UNKNOWN:
                from = "UNKNOWN";
                break;
            default:
                from = String.valueOf(previous);
                break;
        }

        int stillState = getStillState();

        if (isStillActivity(activityType)) {        // to Still

            if (stillState == 0) {      // not in still state yet

                // Stores the transition as "previous,current" type numbers; for example IN_VEHICLE
                // (0) to STILL (3) is stored as "0,3".
                String transition = previous + "," + activityType;
                PlaceDatabase.putString(appContext, "107", transition, true);
                // Arrival time in elapsedRealtime; unregisterActivityUpdates resets it to 0.
                long arrivalTime = SystemClock.elapsedRealtime();
                PlaceDatabase.putLong(appContext, "10", arrivalTime);
                setStillState(1);
                // The pending scan alarm is cancelled before the scan tagged 8, so the stop is
                // checked now instead of at the scheduled time.
                AlarmScheduler.cancelScanAlarm(appContext);

                requestThrottledWifiScan(appContext, 8);        // stopped
            }
        } else {                                    // else isn't Still

            if (stillState == 1) {        // now is still state

                // Leaving still always clears the still state; location and adaptive scans restart
                // only for walking-type activities, while vehicle or bicycle goes straight to the
                // scan tagged 9.
                setStillState(0);

                if (isMovingActivity(activityType)) {
                    AlarmScheduler.scheduleAdaptiveScan(appContext);
                    LocationEngine.getInstance(appContext);
                    LocationEngine.requestLocation(8);
                }

                requestThrottledWifiScan(appContext, 9);        // activity update occurred

            } else if (stillState == 0) {         // now is None or Move

                setStillState(0);

                if (isMovingActivity(activityType)) {
                    AlarmScheduler.scheduleAdaptiveScan(appContext);
                    LocationEngine.getInstance(appContext);
                    LocationEngine.requestLocation(8);
                }

                PlaceDatabase.getInstance(appContext);
                
                // With a current place, the scan tagged 9 checks whether the user has left it.
                if (PlaceDatabase.getCurrentPlace() != null) {
                    requestThrottledWifiScan(appContext, 9);
                } else {
                    // Without a place, a scan starts only when the speed rank drops; for example
                    // IN_VEHICLE (4) to WALKING (1) stores "0,7" and scans with tag 8, while
                    // WALKING to RUNNING does nothing.
                    int prevRank = ActivityRecognitionHelper.getSpeedRank(previous);
                    int nowRank = ActivityRecognitionHelper.getSpeedRank(activityType);
                    String transition = null;

                    if (prevRank > nowRank)     // to lower velocity
                        transition = previous + "," + activityType;

                    if (transition != null) {

                        PlaceDatabase.putString(appContext, "107", transition, true);
                        requestThrottledWifiScan(appContext, 8);        // possibly stopped
                    }
                }
            }
        }

        // Written last, so the code above still reads the previous activity from
        // getStoredActivity.
        PlaceDatabase.putInt(appContext, "106", activityType, true);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        
        if (appContext == null)
            return;

        // Only step detector events are handled, and each one refreshes lastStepTime, including
        // events that are not counted.
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            lastStepTime = SystemClock.elapsedRealtime();

            float stepValue = event.values[0];

            // The step detector reports 1.0 for each detected step; other values are not counted.
            boolean isRealStep = (appContext != null) && (stepValue == 1);

            if (isRealStep) {
                stepCount++;
                if (stepCount > STEP_THRESHOLD) {
                    // The counter is reset even when the condition below fails, so the next check
                    // needs another 21 steps.
                    stepCount = 0;

                    int activityType = getStoredActivity();
                    int stillState = getStillState();

                    // Steps while still or in a vehicle or on a bicycle suggest the user is
                    // walking again, so a transition from the stored activity to WALKING is fed
                    // in.
                    if (stillState == 1 || isVehicleOrBike(activityType)) {

                        List<ActivityTransitionEvent> events = new ArrayList<>();
                        events.add(new ActivityTransitionEvent(
                                activityType,
                                ActivityTransition.ACTIVITY_TRANSITION_EXIT,
                                0
                        ));
                        events.add(new ActivityTransitionEvent(
                                DetectedActivity.WALKING,
                                ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                                1
                        ));

                        ActivityTransitionResult fakeResult = new ActivityTransitionResult(events);
                        // skipSave is true, so "111" keeps the last real activity for the timeout
                        // in onWifiScanResult.
                        handleTransitionResult(fakeResult, true);
                    }
                }
            }
        }
    }

    public final void registerStepSensor() {
        if (appContext == null)
            return;

        if (stepSensor != null)
            return;

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a step detector; stepSensor then stays
        // null and the guard above lets a later call try again.
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);

    }

    /**
     * Schedules the retry or follow-up after a scan. It acts only when activity recognition
     * tracking is enabled, for tags 8 and 9, and when the stored activity is still or moving;
     * vehicle, bicycle and tilting get nothing.
     */
    public static void scheduleScan(int logAction) {
        if (PlaceEngineBase.isEnabledActivityRecognitionForTracking(appContext)) {
            if (logAction == 8 || logAction == 9) {
                int activityState = getStoredActivity();
                boolean isStill = (activityState == DetectedActivity.STILL);

                if (isStill || isCurrentlyMoving()) {
                    long now = SystemClock.elapsedRealtime();
                    long timeSinceLastForcedScan = now - lastForcedScanTime;

                    // Requests within 30 seconds of the last forced scan are dropped, not
                    // deferred.
                    if (timeSinceLastForcedScan <= MIN_FORCED_SCAN_INTERVAL_MS) {
                        return;
                    }
                    
                    lastForcedScanTime = now;

                    // While moving, a scan is scheduled with 30000 and a location is requested;
                    // while still, the scan goes through scheduleScanWithProgress with the same
                    // tag.
                    if (isCurrentlyMoving()) {
                        AlarmScheduler.cancelScanAlarm(appContext);
                        AlarmScheduler.scheduleNextScan(appContext, 30000);

                        LocationEngine.getInstance(appContext);
                        LocationEngine.requestLocation(8);
                    } else {
                        AlarmScheduler.scheduleScanWithProgress(appContext, logAction);
                    }
                }
            }
        }
    }
    
    /**
     * Takes the result of a scan tagged 8 (possible stop), 9 (activity change) or 10. It compares
     * the scan with the stored one and decides whether to ask the cloud, save a footprint, retry
     * or stop scanning.
     */
    public final void onWifiScanResult(int logAction, List scanResults) {
        long currentTime = SystemClock.elapsedRealtime();
        
        // After 300000 ms (five minutes) without a step event, the activity goes back to the one
        // last reported by Play services, through a synthetic WALKING exit and enter.
        if (lastStepTime != 0) {
            long stepCheckoutPeriodMs = 300000L;
            if (currentTime - lastStepTime > stepCheckoutPeriodMs) {
                // If "111" was never written, the synthetic event carries -1.
                int activityType = PlaceDatabase.getInt(appContext, "111", -1);
                int currentActivity = getStoredActivity();
                if (currentActivity != activityType) {
                    List<ActivityTransitionEvent> events = new ArrayList<>();
                    events.add(new ActivityTransitionEvent(
                            DetectedActivity.WALKING,
                            ActivityTransition.ACTIVITY_TRANSITION_EXIT,
                            0
                    ));
                    events.add(new ActivityTransitionEvent(
                            activityType,
                            ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                            1
                    ));

                    ActivityTransitionResult fakeResult = new ActivityTransitionResult(events);
                    handleTransitionResult(fakeResult, true);
                }
                // Cleared so the timeout fires once per burst of steps.
                lastStepTime = 0;
            }
        }
        
        // Results for other tags still get the step timeout check above, but nothing else.
        if (logAction != 8
                && logAction != 9
                && logAction != 10) {
            return;
        }

        // A missing result list counts as a failed scan and leads to a retry through scheduleScan.
        if (scanResults == null) {
            scheduleScan(logAction);
            return;
        }

        {
            boolean allowed = PlaceTracker.isScanDue(appContext, 2, 0, logAction);
            if (!allowed) {
                scanResults.size();
                new ArrayList<>();
                scheduleScan(logAction);
                return;
            }
        }

        int stillState = getStillState();
        // The bucket state decides the path: 4 retries, 3 retries up to MAX_RETRY_COUNT, a valid
        // bucket goes on, anything else is marked 2 and retried.
        WifiBucket bucket = WifiScanManager.analyzeScan(appContext, scanResults);

        if (bucket.state == 4) {
            scheduleScan(logAction);
            return;
        }

        boolean needRetry = (bucket.state == 3);

        if (needRetry) {
            if (++retryCount > MAX_RETRY_COUNT) {
                // Past the limit, processing goes on with retryCount above 2, which makes
                // useLocation true when the user is still.
                PlaceTracker.checkLeaveByLocation(appContext);
            } else {
                scheduleScan(logAction);
                return;
            }
        } else {
            if (bucket.isValid()) {
                {
                    long startTime = 0;
                    PlaceDatabase.getInstance(appContext);
                    try {
                        startTime = PlaceDatabase.preferences.getLong("72", 0);
                    } catch (Exception | Error ignored) {
                    }
                    
                    // A positive value in "72" is cleared with the shadow area request once a
                    // valid scan arrives.
                    if (startTime > 0) {
                        PlaceDatabase.getInstance(appContext);
                        PlaceDatabase.setShadowAreaTime(0);
                        AlarmScheduler.cancelShadowAreaRequest(appContext);
                        long nowMillis = System.currentTimeMillis();
                        new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(nowMillis));
                    }
                }
                retryCount = 0;
            } else {
                // not usable: mark it and wait for the next scan
                bucket.state = 2;
                scheduleScan(logAction);
                return;
            }
        }

        long currentRealTime = SystemClock.elapsedRealtime();
        PlaceTracker.lastScanTime = currentRealTime;
        pendingScanCount = 0;

        List<WifiType> scan = bucket.wifiList;
        // retryCount is reset for every valid bucket, so this is true only for a state-3 bucket
        // past the retry limit while still.
        boolean useLocation = (stillState == 1 && retryCount > MAX_RETRY_COUNT);
        float threshold = 0;
        boolean comparedWhileMoving = false;

        // Example: still for seven processed scans in a row gives stillStreak 7, which lets the
        // code below stop scanning.
        if (stillState == 1) {
            stillStreak++;
        } else {
            stillStreak = 0;
        }

        List prevScan;
        
        // While moving, compare with the stored "wifiscans" list against an AP-count threshold. The
        // threshold is based on the larger of bucket.scanCount and the stored "76". Otherwise
        // compare with "footprint" against an RSSI-weighted threshold.
        if (stillState == 0 && isCurrentlyMoving()) {
            comparedWhileMoving = true;
            prevScan = WifiScanManager.getStoredScan(appContext);
            int storedApCount = PlaceDatabase.getInt(appContext, "76", 0);
            // Example: bucket.scanCount 9 and stored "76" 12 give an AP count of 12 for the
            // threshold.
            int apCount = Math.max(bucket.scanCount, storedApCount);
            threshold = PlaceTracker.getSimilarityThreshold(apCount);
        } else {
            PlaceDatabase.getInstance(appContext);
            prevScan = PlaceDatabase.getScanList("footprint");
            comparedWhileMoving = false;
            threshold = SignalWeight.rssiWeight(bucket.levelSum);
        }

        // A similarity below the threshold means the surroundings have changed.
        float similarity = WifiSimilarity.similarity(scan, prevScan);

        // The current scan becomes the reference for the next comparison while moving; "76" stores
        // the raw result count, not bucket.scanCount.
        if (comparedWhileMoving || logAction == 10) {
            PlaceDatabase.putInt(appContext, "76", scanResults.size(), true);
            PlaceDatabase.getInstance(appContext);
            PlaceDatabase.saveScanList("wifiscans", scan);
        }

        boolean sceneChanged = similarity < threshold;

        if (sceneChanged) {
            UsageHelper.touchProviderIfStandby(appContext);

            // For a possible stop, the scan is kept in "footprint_temp" and a place is requested
            // from the cloud; after repeated state-3 buckets while still, a background location
            // scan is used instead, at most once every 60 seconds.
            if (logAction == 8 || logAction == 10) {
                PlaceDatabase.getInstance(appContext);
                PlaceDatabase.saveScanList("footprint_temp", scan);
                
                if (needRetry && useLocation) {
                    long locationRequestGap = currentRealTime - lastLocationRequestTime;

                    if (locationRequestGap > LOCATION_REQUEST_INTERVAL_MS) {
                        lastLocationRequestTime = currentRealTime;
                        LocationUtils.startBackgroundScan(appContext, null, 7, null);
                    }
                } else {
                    CloudClient.requestPlace(appContext, scan, true, logAction);
                }
            } else if (logAction == 9) {
                // For an activity change that is not to still, the current place is saved as a
                // footprint and the stored "footprint" scan is cleared.
                boolean activityIsStill = isStillActivity(getStoredActivity());
                if (!activityIsStill) {
                    
                    PlaceDatabase.getInstance(appContext);
                    PlaceTracker.saveFootprint(appContext, PlaceDatabase.getCurrentPlace());
                    PlaceDatabase.getInstance(appContext);
                    PlaceDatabase.saveScanList("footprint", null);
                }
            }
        }

        // State 5 marks the bucket as processed.
        bucket.state = 5;

        boolean shouldStop = true;

        if (isCurrentlyMoving()) {
            shouldStop = false;
        }

        // Scanning stops when the user is not moving and is either not still or has been still for
        // at least 7 scans; for example, stillState 0 in a vehicle stops at once.
        if (stillState == 1) {
            if (stillStreak < 7) {
                shouldStop = false;
            }
        }

        if (shouldStop) {
             // The scan alarm is cancelled only below Android M; location updates stop on every
             // version.
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                 AlarmScheduler.cancelScanAlarm(appContext);
             }

             LocationEngine.getInstance(appContext);
             LocationEngine.stopLocationUpdates();
        } else {
            // Otherwise scanning continues on the adaptive schedule, with a location request.
            AlarmScheduler.scheduleAdaptiveScan(appContext);
            LocationEngine.getInstance(appContext);
            LocationEngine.requestLocation(8);
        }
    }

    public static boolean isVehicleOrBike(int activityType) {
        return activityType == DetectedActivity.IN_VEHICLE || activityType == DetectedActivity.ON_BICYCLE;
    }

    /**
     * Returns WALKING when "106" has never been written.
     */
    public static int getStoredActivity() {
        return PlaceDatabase.getInt(appContext, "106", DetectedActivity.WALKING);
    }

    public static boolean isStillActivity(int activityType) {
        return activityType == DetectedActivity.STILL;
    }

    public static boolean isMovingActivity(int activityType) {
        return activityType == DetectedActivity.WALKING || activityType == DetectedActivity.RUNNING || activityType == DetectedActivity.ON_FOOT || activityType == DetectedActivity.UNKNOWN;
    }

    // tracking state: 1 while still, 0 otherwise
    public static int getStillState() {
        return PlaceDatabase.getInt(appContext, "104", 0);
    }

    public static void setStillState(int state) {
        PlaceDatabase.putInt(appContext, "104", state, true);
    }
}
