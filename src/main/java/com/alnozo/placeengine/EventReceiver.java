/*
 * Sends each engine broadcast to its handler by action. Scan alarms refresh the GPS state and
 * request a throttled Wi-Fi scan, and the shadow-area alarm checks by location whether the user
 * has left. The scan-callback delay ends a scan with no results, activity transitions go to
 * ActivityTracker and fixes go to LocationEngine. handleEvent is static so intents that did not
 * come through a broadcast use the same path, and actions not listed are ignored.
 */
package com.alnozo.placeengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.LocationResult;
import com.alnozo.placeengine.location.LocationEngine;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.sensors.ProviderStateTracker;

/**
 * Takes the engine's alarms and Play services results; PeriodicJobService hands its jobs to the
 * same handlers.
 */
public final class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handleEvent(context, intent);
    }

    public static void handleEvent(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no action cannot be routed, so it is dropped.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.alnozo.placeengine.event.scanwifi":
            case "com.alnozo.placeengine.event.scanwifi.sdk25": {
                // A plain scan alarm carries no progress and counts as a periodic scan (10).
                int logAction = intent.getIntExtra("engine_progress", -1);
                // Each scan alarm also refreshes the GPS provider state before scanning.
                checkGpsState(context);
                ActivityTracker.requestThrottledWifiScan(context, logAction < 0 ? 10 : logAction);
                break;
            }
            case "com.alnozo.placeengine.event.wifi_shadow_area_req":
                PlaceTracker.checkLeaveByLocation(context);
                break;
            case "com.alnozo.placeengine.event.wifi_scan_cb_delay":
                // Null stands for scan results that never arrived before the delay alarm fired.
                ActivityTracker.getInstance(context).onWifiScanResult(PlaceEngineBase.scanAction, null);
                break;
            case "com.alnozo.placeengine.event.activity_recognition_tracker":
            case "com.alnozo.placeengine.event.activity_recognition_tracker.sdk25":
                // Intents without transition data are ignored.
                if (ActivityTransitionResult.hasResult(intent)) {
                    ActivityTracker.getInstance(context).handleTransitionResult(ActivityTransitionResult.extractResult(intent), false);
                }
                break;
            case "com.alnozo.placeengine.event.continuous_location_updates": {
                // Fused updates carry a LocationResult, platform ones a single location.
                Location location = LocationResult.hasResult(intent)
                        ? LocationResult.extractResult(intent).getLastLocation()
                        : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                // Neither form may hold a fix, and then the update is skipped.
                if (location != null) {
                    LocationEngine.handleLocation(LocationEngine.getInstance(context), location);
                }
                break;
            }
        }
    }

    /**
     * Reports gps_on or gps_off at most once a minute.
     */
    public static void checkGpsState(Context context) {
        ProviderStateTracker tracker = ProviderStateTracker.getInstance(context);
        if (tracker.isCheckDue()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // 1 means the GPS provider is enabled and 2 that it is not; init sets 0 and stopping
            // the engine sets 3.
            tracker.setGpsState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 2);
        }
    }
}
