/*
 * Runs one scan upload inside a short-lived location foreground service. onStartCommand posts the
 * required notification, reads the scan type and the Wi-Fi candidates from the intent, records the
 * task in TaskManager and runs it on the calling thread. It then removes the notification and
 * stops itself. startServiceSafely launches such a start and drops it when the system refuses.
 */
package com.alnozo.placeengine.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alnozo.placeengine.location.LocationUtils;
import com.alnozo.placeengine.location.ScanUploadTask;
import com.alnozo.placeengine.location.TaskManager;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.List;

/**
 * Runs a scan upload from the background as a location foreground service, as
 * LocationUtils.startBackgroundScan asks.
 */
public final class ForegroundService extends Service {

    /**
     * A location foreground service needs Android 8+ and a granted location permission.
     */
    public static boolean shouldRunForeground(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && LocationUtils.hasLocationPermission(context);
    }

    /**
     * Android 12+ may refuse a start from the background; the request is then dropped.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        try {
            // A service started this way must call startForeground soon after it starts, which
            // onStartCommand does before anything else.
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not reset it, so running this on every start
        // does no harm.
        manager.createNotificationChannel(new NotificationChannel("placeengine", "Location", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(this, "placeengine")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build();
        // From Android 10 the location type must be declared for the service to use location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, notification);
        }

        if (intent != null) {
            // A missing extra gives 0. The same value is passed below as both scanType and
            // engineProgress.
            int scanType = intent.getIntExtra("engine_progress_type", 0);
            @SuppressWarnings("unchecked")
            List<WifiType> candidates = (List<WifiType>) intent.getSerializableExtra("update_gps_progress");
            ScanUploadTask task = new ScanUploadTask(this, scanType, scanType, candidates,
                    intent.getStringExtra("activity_recognition_log"));
            TaskManager.scanUploadTask = task;
            // run, not start, so the upload executes on this thread and finishes before the
            // notification is removed and the service stops.
            task.run();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
