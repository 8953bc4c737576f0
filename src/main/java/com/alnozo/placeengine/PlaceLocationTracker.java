package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.utils.AlarmScheduler;

/**
 * Tracking by location (monitoring type 1): the tracking state, stored under "tracking_state", is 1
 * while a place is tracked and doubles the scan interval.
 */
public final class PlaceLocationTracker {

    /**
     * Tracks place (null stops tracking) and schedules the next scan for the new state. At a place
     * the location engine waits for a move ("138" state 2) before it scans again. The location is
     * the one the result came with and is not needed here.
     */
    public static void trackLocation(Context context, PlengiResponse.Place place, PlengiResponse.Location location) {
        PlaceDatabase.putInt(context, "tracking_state", place != null ? 1 : 0, true);
        if (place != null) {
            PlaceTracker.updatePlace(context, place);
            PlaceDatabase.putInt(context, "138", 2, true);
        }
        AlarmScheduler.scheduleAdaptiveScan(context);
    }

    public static void scheduleScan(Context context, long delayMs) {
        AlarmScheduler.cancelScanAlarm(context);
        AlarmScheduler.scheduleNextScan(context, (int) delayMs);
    }

    public static int getTrackingState(Context context) {
        return PlaceDatabase.getInt(context, "tracking_state", 0);
    }
}
