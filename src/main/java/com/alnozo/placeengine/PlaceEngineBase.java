package com.alnozo.placeengine;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.LocationEngine;
import com.alnozo.placeengine.sensors.ActivityRecognitionHelper;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.sensors.ProviderStateTracker;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.AlarmScheduler;

/**
 * The engine's shared state: the app's listener, the engine status ("engine_status", 1 while
 * running) and the Wi-Fi scans whose results go to ActivityTracker.
 */
public class PlaceEngineBase {
    public static Context appContext;
    public static PlengiListener listener;
    /**
     * Log action of the last scan started; the results and the callback-delay alarm are handled
     * under it.
     */
    public static int scanAction = 10;
    public static BroadcastReceiver scanReceiver;

    /**
     * An entered place becomes the current place before the app hears of it.
     */
    public static void forwardMessageToClient(PlengiResponse response) {
        if (appContext != null && response.result == 0 && response.placeEvent == 1 && response.place != null) {
            PlaceTracker.updatePlace(appContext, response.place);
        }
        if (listener != null) {
            listener.listen(response);
        }
    }

    /**
     * Alarms are cancelled while scanning still counts as enabled, since the cancel calls return
     * early otherwise. Scan results and joining Wi-Fi search no more until Plengi.init.
     */
    public static void stopPlaceEngine(Context context) {
        AlarmScheduler.cancelScanAlarm(context);
        AlarmScheduler.cancelShadowAreaRequest(context);
        AlarmScheduler.cancelWifiScanCallbackDelay(context);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(141224);
        }
        PlaceDatabase.putInt(context, "engine_status", 0, true);
        ActivityTracker.getInstance(context).unregisterActivityUpdates();
        LocationEngine.getInstance(context);
        LocationEngine.stopLocationUpdates();
        ProviderStateTracker.getInstance(context).setGpsState(3);
        if (scanReceiver != null) {
            context.getApplicationContext().unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
        NetworkStatus.unregisterNetworkCallback(context);
    }

    public static PlengiResponse.Place getCurrentPlace(Context context) {
        PlaceDatabase.getInstance(context);
        return PlaceDatabase.getCurrentPlace();
    }

    public static int getEngineStatus(Context context) {
        return PlaceDatabase.getInt(context, "engine_status", 0);
    }

    /**
     * Activity tracking is switched on by the "ar_tracking" setting and needs the permission.
     */
    public static boolean isEnabledActivityRecognitionForTracking(Context context) {
        return PlaceDatabase.getBoolean(context, "ar_tracking", false)
                && ActivityRecognitionHelper.hasActivityPermission(context);
    }

    public static boolean isAvoidDozeEnabled(Context context) {
        return PlaceDatabase.getBoolean(context, "avoid_doze", false);
    }

    /**
     * The special place kind (for example a subway) whose access points are gathered, or null.
     */
    public static String getSpecialtyRequest(Context context) {
        PlaceDatabase.getInstance(context);
        return PlaceDatabase.preferences.getString("specialty", null);
    }

    /**
     * True unless this process is in the foreground.
     */
    public static boolean isBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * The results come back through the scan receiver. If they do not, the callback-delay alarm
     * hands an empty result on after 2 minutes.
     */
    public static void startWiFiScan(Context context, int logAction) {
        if (NetworkStatus.isScanRestricted(context)) {
            return;
        }
        scanAction = logAction;
        registerScanReceiver(context);
        AlarmScheduler.scheduleWifiScanCallbackDelay(context);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }

    public static void registerScanReceiver(Context context) {
        if (scanReceiver != null) {
            return;
        }
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AlarmScheduler.cancelWifiScanCallbackDelay(context);
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                ActivityTracker.getInstance(context).onWifiScanResult(scanAction, wifiManager.getScanResults());
            }
        };
        ContextCompat.registerReceiver(context.getApplicationContext(), scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
