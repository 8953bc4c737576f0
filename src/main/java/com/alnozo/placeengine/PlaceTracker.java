package com.alnozo.placeengine;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.LocationSuccessHandler;
import com.alnozo.placeengine.location.LocationUtils;
import com.alnozo.placeengine.status.NetworkStatus;

/**
 * Keeps the current place (JSON under "61") and reports leaving it.
 */
public final class PlaceTracker {
    /**
     * elapsedRealtime of the last scan that reached comparison.
     */
    public static long lastScanTime = 0;

    /**
     * Reports leaving place: it stops being current, the cloud gets the leave report and the app a
     * leave event. A null place does nothing.
     */
    public static void reportLeave(Context context, PlengiResponse.Place place) {
        if (place == null) {
            return;
        }
        updatePlace(context, null);
        new CloudClient(context).leavePlace(place);
        PlengiResponse response = new PlengiResponse(context);
        response.type = NetworkStatus.getMonitoringType(context) == 1 ? 3 : 2;
        response.placeEvent = 2;
        response.place = place;
        PlaceEngineBase.forwardMessageToClient(response);
    }

    /**
     * Sets the current place, or clears it with null. The scan that found a place becomes the
     * reference ("footprint") that later still scans are compared with.
     */
    public static void updatePlace(Context context, PlengiResponse.Place place) {
        PlaceDatabase.getInstance(context);
        PlaceDatabase.putString(context, "61", place == null ? null : PlaceDatabase.gson.toJson(place), true);
        if (place != null) {
            PlaceDatabase.saveScanList("footprint", PlaceDatabase.getScanList("footprint_temp"));
        }
    }

    public static boolean isPlaceChanged(PlengiResponse.Place lastPlace, PlengiResponse.Place newPlace) {
        return lastPlace.loplatid != newPlace.loplatid;
    }

    /**
     * Time of the last move seen while tracking by location.
     */
    public static void saveMoveTime(Context context, long time) {
        PlaceDatabase.putLong(context, "move_time", time);
    }

    /**
     * Keeps the place last stayed at under "footprint_place".
     */
    public static void saveFootprint(Context context, PlengiResponse.Place place) {
        PlaceDatabase.putString(context, "footprint_place", place == null ? null : PlaceDatabase.gson.toJson(place), true);
    }

    /**
     * A scan result is compared only minGapSec seconds after the last compared one; log action 10
     * is always due. minCount is not used.
     */
    public static boolean isScanDue(Context context, int minGapSec, int minCount, int logAction) {
        return logAction == 10 || SystemClock.elapsedRealtime() - lastScanTime >= minGapSec * 1000L;
    }

    /**
     * Similarity threshold for comparing scans while moving: the more access points a scan has,
     * the more of them must match.
     */
    public static float getSimilarityThreshold(int apCount) {
        if (apCount < 5) {
            return 0.2f;
        }
        return apCount < 15 ? 0.3f : 0.4f;
    }

    /**
     * No usable Wi-Fi for a while: checks by a location fix whether the user has left the current
     * place. A saved place (mode 2) goes to mode 4 while this is checked.
     */
    public static void checkLeaveByLocation(Context context) {
        PlengiResponse.Place place = PlaceEngineBase.getCurrentPlace(context);
        if (place == null || !LocationUtils.hasLocationPermission(context)) {
            return;
        }
        int mode = ModeManager.getMode(context);
        if (mode == 2) {
            ModeManager.saveMode(context, 4);
        }
        LocationSuccessHandler handler = new LocationSuccessHandler(
                new PendingLocationRequest(context, place, mode == 2 || mode == 4 ? 0 : 1));
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(handler);
        } else {
            handler.onSuccess(LocationUtils.getBestLastLocation(context));
        }
    }
}
