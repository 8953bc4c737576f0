/*
 * Static location helpers. hasLocationPermission guards the engine's requests, and
 * getBestLastLocation picks the best last known fix across all providers. hasLeftPlace decides
 * whether a fix lies far enough from a known place, and startBackgroundScan either runs a
 * scan-upload task directly or hands the work to the foreground service. getBestLastLocation
 * returns a placeholder Location with provider "dummy_provider" instead of null when no provider
 * has a fix, and callers detect it by that name.
 */
package com.alnozo.placeengine.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.service.ForegroundService;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.wifi.WifiType;

import java.io.Serializable;
import java.util.List;

public final class LocationUtils {

    public static void logLocationDetails(Location location) {
        if (location != null) {
            long ageSeconds;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ageSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
            } else {
                ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000;
            }

            location.getTime();
            location.getProvider();
            location.getLatitude();
            location.getLongitude();
            location.getAccuracy();
            location.getAltitude();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                location.getVerticalAccuracyMeters();
            }
        }
    }

    /**
     * Get the best last known location from all providers.
     * NetworkとGPSのLocationを取得、
     * 新しいもの、正確なものを選ぶ
     * 
     * @return The Location object.
     */
    public static Location getBestLastLocation(Context context) {
        if (!hasLocationPermission(context)) {
            return null;
        }
        
        // Starting from the placeholder lets the first real fix win without any comparison. The
        // result is null only when permission is missing.
        Location bestResult = new Location("dummy_provider");
        
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> matchingProviders = locationManager.getAllProviders();

            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    location.getProvider();
                    boolean isBetter = true;
                    if (bestResult != null && !bestResult.getProvider().equals("dummy_provider")) {
                        // Calculate time difference in milliseconds
                        long timeDelta = location.getTime() - bestResult.getTime();
                        // A fix more than a minute newer always wins and one more than a minute
                        // older always loses; within a minute, accuracy decides. Example: a fix 30
                        // s newer, 10 m less accurate and from the same provider still wins
                        // through the last rule, because 10 is not over 200.
                        boolean isSignificantlyNewer = timeDelta > 60000L;
                        boolean isSignificantlyOlder = timeDelta < -60000L;
                        boolean isNewer = timeDelta > 0;

                        if (isSignificantlyNewer) {
                            isBetter = true;
                        } else if (isSignificantlyOlder) {
                            isBetter = false;
                        } else {
                            // If time difference is not significant, check accuracy
                            int accuracyDelta = (int) (location.getAccuracy() - bestResult.getAccuracy());
                            boolean isLessAccurate = accuracyDelta > 0;
                            boolean isMoreAccurate = accuracyDelta < 0;
                            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                            String provider1 = location.getProvider();
                            String provider2 = bestResult.getProvider();
                            boolean isSameProvider = provider1 == null ? provider2 == null : provider1.equals(provider2);

                            // Favor more accurate locations
                            isBetter = isMoreAccurate;
                            // Favor newer locations that aren't less accurate
                            isBetter |= isNewer && !isLessAccurate;
                            // Favor newer locations from the same provider unless significantly less accurate
                            isBetter |= isNewer && !isSignificantlyLessAccurate && isSameProvider;
                        }
                    }
                    
                    if (isBetter) {
                        bestResult = location;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        
        // If any exception occurs during the loop, the best fix found so far is returned, or the
        // placeholder if there was none.
        return bestResult;
    }

    // Check whether have location(GPS) permission
    public static boolean hasLocationPermission(Context context) {
        String fine = "android.permission.ACCESS_FINE_LOCATION";
        String coarse = "android.permission.ACCESS_COARSE_LOCATION";
        // Before Android M, permissions are granted at install. Either fine or coarse is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return !(context.checkSelfPermission(fine) == PackageManager.PERMISSION_DENIED &&
                context.checkSelfPermission(coarse) == PackageManager.PERMISSION_DENIED);
    }

    // True when an accurate, recent location lies more than 400 m from the place
    public static boolean hasLeftPlace(PlengiResponse.Place place, Location location) {
        // Rejects null fixes, the placeholder, places with zero latitude or longitude, and fixes
        // with no accuracy or with accuracy of 400 m or worse.
        if (location != null && !"dummy_provider".equals(location.getProvider()) && place.lat != 0 && place.lng != 0
                && location.hasAccuracy() && location.getAccuracy() < 400.0F) {
            long current_time_millisecond = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 the fix's elapsed-realtime time in milliseconds is compared with
                // place.duration_time; earlier versions use wall-clock time. Within 30 s the
                // result is false. Example: a fix at 100,000 ms and a duration_time of 80,000 give
                // 20,000, so the result is false.
                current_time_millisecond = location.getElapsedRealtimeNanos() / 1000000;
            } else {
                current_time_millisecond = location.getTime();
            }
            if (current_time_millisecond - place.duration_time < 30000L) {
                return false;
            } 

            Location place_location = new Location("dummy_provider");
            place_location.setLatitude(place.lat);
            place_location.setLongitude(place.lng);

            // Strictly greater than 400 m: 450 m gives true and exactly 400 m gives false.
            float distance = place_location.distanceTo(location);
            return (distance > 400.0F);
        }
        return false;
    }

    public static void startBackgroundScan(Context context, List<WifiType> wifi_candidate, int scanType, String activity_str) {
        ScanUploadTask task;
        // The task runs directly when the app is in the foreground, below Android O, or allowed to
        // run in the background. Otherwise the foreground service takes the work if it should run,
        // and if not the task runs directly anyway.
        if (!PlaceEngineBase.isBackground() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || NetworkStatus.canRunInBackground(context)) {
            task = new ScanUploadTask(context, scanType, scanType, wifi_candidate, activity_str);
        }
        else {
            if (ForegroundService.shouldRunForeground(context)) {
                // Send message to service
                Intent intent = new Intent(context, ForegroundService.class);
                // The list is cast to Serializable for the extra, so it must be a serializable
                // implementation such as ArrayList or the cast throws.
                intent.putExtra("update_gps_progress", (Serializable) wifi_candidate);
                intent.putExtra("engine_progress_type", scanType);
                if (activity_str != null) {
                    intent.putExtra("activity_recognition_log", activity_str);
                }
                intent.setPackage(context.getPackageName());
                
                ForegroundService.startServiceSafely(context, intent);
                return;
            } else {
                task = new ScanUploadTask(context, scanType, scanType, wifi_candidate, activity_str);
            }
        }
        
        // Stored in TaskManager before it starts. The service path returns earlier and leaves the
        // stored task unchanged.
        TaskManager.scanUploadTask = task;
        task.start();
    }

    // Interface for location source
    public interface LocationSource {
    }
}
