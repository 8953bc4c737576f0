/*
 * Static helpers shared by the activity tracking code. One builds the broadcast PendingIntent that
 * carries activity transition events to EventReceiver, and one builds single ActivityTransition
 * entries for a transition request. One checks whether the activity recognition permission that
 * fits the running Android version is granted. One ranks detected activities by speed, so that
 * callers can tell when the user has slowed down. ActivityTracker uses the same action and request
 * code to build the intent for registering and for removing updates, and the Android PendingIntent
 * rules then match the two intents.
 */
package com.alnozo.placeengine.sensors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.status.NetworkStatus;

public final class ActivityRecognitionHelper {

    /**
     * The explicit package and class limit the broadcast to this app's EventReceiver.
     */
    public static PendingIntent createEventPendingIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, EventReceiver.class);
        // The request code is fixed, so an intent built again with the same action matches the
        // registered PendingIntent and can be used to remove it or cancel it.
        return PendingIntent.getBroadcast(context, 12241019, intent, NetworkStatus.getPendingIntentFlags(0));
    }

    public static ActivityTransition buildTransition(int activityType, int transitionType) {
        return new ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(transitionType)
                .build();
    }

    public static boolean hasActivityPermission(Context context) {
        try {
            // From Android Q the platform permission applies; on older versions the Play services
            // permission string is checked.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? "android.permission.ACTIVITY_RECOGNITION"
                    : "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception | Error ignored) {
            // Any exception or error during the check counts as not granted.
            return false;
        }
    }

    // speed rank of an activity (still lowest, vehicle highest), -1 if it has none
    public static int getSpeedRank(int gmsActivityType) {
        // Example: moving from IN_VEHICLE (4) to WALKING (1) lowers the rank; TILTING and other
        // unlisted types get -1, so they never rank above anything.
        switch (gmsActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return 3;
            case DetectedActivity.RUNNING:
                return 2;
            case DetectedActivity.STILL:
                return 0;
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.UNKNOWN:
                return 1;
            default:
                return -1;
            case DetectedActivity.IN_VEHICLE:
                return 4;
        }
    }
}
