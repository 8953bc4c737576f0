/*
 * Drives location updates. requestLocation uses the fused provider when Google Play services is
 * available and LocationManager with GPS or network otherwise, and it falls back to a Wi-Fi scan
 * when permission, a provider or a fix is missing. Fixes from either source reach handleLocation,
 * which diverts mock fixes to a scan and passes the rest to the singleton's onLocationReceived.
 * There the move since the stored location is reported and saved. State is shared through statics:
 * appContext, scanMode, the singleton and the int under "138". stopLocationUpdates unregisters
 * both sources and drops the singleton.
 */
package com.alnozo.placeengine.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.UsageHelper;

public abstract class LocationEngine {
    public final String tag = "searchplace_internal";
    /**
     * Stays null until an engine is built, and createUpdatePendingIntent returns null in that
     * case.
     */
    public static Context appContext;

    public static LocationEngine instance;

    /**
     * Passed to every Wi-Fi scan fallback, and requestLocation overwrites it with its argument on
     * each call.
     */
    public static int scanMode = 6;
    public static int retryCount = 0;
    public static long lastUpdateTime = 0;

    /**
     * Two minutes in milliseconds, used as the interval for both the fused request and
     * LocationManager.
     */
    public final int updateInterval = 2 * 60 * 1000;
    public LocationManager locationManager;
    public LocationRequest locationRequest;
    public FusedLocationProviderClient fusedClient;
    public LocationUpdateListener locationListener;
    public FusedLocationCallback fusedCallback;
    public boolean gpsEnabled;
    public boolean networkEnabled;
    public abstract void onLocationReceived(Context context, Location location);

    /**
     * Delegates to the one-argument constructor, so type does not change anything.
     */
    public LocationEngine(Context context, int type) {
        this(context);
    }

    public LocationEngine(Context context) {
        // The most recently constructed engine decides the context that every static method uses.
        appContext = context;
    }

    public static PendingIntent createUpdatePendingIntent() {
        if (appContext == null) {
            return null;
        }
        
        Intent intent = new Intent(appContext, EventReceiver.class);
        intent.setAction("com.alnozo.placeengine.event.continuous_location_updates");
        
        // Request code 0 and the same action on every call give matching PendingIntents, so the
        // one passed to removeLocationUpdates and removeUpdates matches the one used to register.
        // FLAG_MUTABLE lets the system attach the location to the broadcast.
        return PendingIntent.getBroadcast(
            appContext, 
            0, 
            intent, 
            PendingIntent.FLAG_MUTABLE
        );
    }

    public static LocationEngine getInstance(Context context) {
        if (instance == null) {
            instance = new LocationEngine(context, 0) {
                // Elapsed-realtime time of the previous callback. 0 means there was none, so the
                // first fix is never throttled.
                public long lastCallbackTime = 0;

                @Override
                public final void onLocationReceived(Context context, Location location) {
                    long currentTime = SystemClock.elapsedRealtime();

                    long timeSinceLastMs = 0;
                    if (lastCallbackTime != 0) {
                        timeSinceLastMs = currentTime - lastCallbackTime;
                    }

                    // The time is recorded even for callbacks that get dropped. Callbacks arriving
                    // every 500 ms are therefore all dropped after the first, because each is
                    // compared with the one just before it.
                    lastCallbackTime = currentTime;

                    // Ignore callbacks arriving less than a second apart
                    if (timeSinceLastMs > 0 && timeSinceLastMs < 1000L) {
                        return;
                    }

                    PlaceDatabase.getInstance(context);
                    PlengiResponse.Location old_location = null;
                    try {
                        // The last stored location is read as JSON. A missing value or any parse
                        // failure leaves old_location null, so distance, altitude and time
                        // differences all stay 0.
                        String stored = PlaceDatabase.preferences.getString("139", null);
                        if (stored != null) {
                            old_location = new Gson().fromJson(stored, PlengiResponse.Location.class);
                        }
                    } catch (Exception | Error ignored) {
                    }

                    float distance_m = 0;
                    double altitude_diff = 0;

                    PlengiResponse response = new PlengiResponse();
                    long time_diff_ms = 0;
                    if (old_location != null) {
                        // Only latitude and longitude are copied, which is all distanceTo needs.
                        // The altitude difference is old minus new, so climbing gives a negative
                        // value.
                        Location prev = new Location("dummy_provider");
                        prev.setLatitude(old_location.getLat());
                        prev.setLongitude(old_location.getLng());

                        altitude_diff = old_location.getAlt() - location.getAltitude();

                        distance_m = location.distanceTo(prev);
                        time_diff_ms = location.getTime() - old_location.getTime();
                    }

                    PlengiResponse.Location current_location = new PlengiResponse.Location(location);
                    response.result = 0;
                    response.type = 5;
                    // The reason text holds a background or foreground tag, distance and altitude
                    // change to one decimal, the formatted elapsed time and the standby label.
                    // Example: a 12.34 m move in the foreground gives "[FG][GPS]12.3m, " followed
                    // by the rest.
                    response.errorReason = (PlaceEngineBase.isBackground() ? "[BG]" : "[FG]" ) +
                    "[GPS]" + String.format("%.1f", distance_m) +"m, "+ String.format("%.1f", altitude_diff) +"m, "
                            + UsageHelper.formatDuration(time_diff_ms) + UsageHelper.getStandbyState(context).label;

                    PlaceEngineBase.forwardMessageToClient(response);

                    // A move of at least 1 m while the state is 2 saves the move time and writes 1
                    // under "138". The later check then no longer sees 2, so a Wi-Fi scan starts
                    // for this same fix.
                    if (distance_m >= 1) {
                        if (getStoredState() == 2) {
                            PlaceTracker.saveMoveTime(appContext, SystemClock.elapsedRealtime());
                            PlaceDatabase.putInt(appContext, "138", 1, true);
                        }
                    } 

                    PlaceDatabase.getInstance(context);
                    // Saved after the distance check, so the next fix is measured against this
                    // one.
                    PlaceDatabase.setCurrentLocation(current_location);

                    if (getStoredState() != 2) {
                        PlaceEngineBase.startWiFiScan(context, scanMode);
                    }
                }
            };
        }
        return instance;
    } 

    public static void stopLocationUpdates() {
        if (instance != null) {
            if (instance.fusedClient != null && instance.fusedCallback != null) {
                instance.fusedClient.removeLocationUpdates(instance.fusedCallback);
                // The PendingIntent registration is removed as well, because requestUpdates uses
                // either a callback or a PendingIntent depending on background permission.
                instance.fusedClient.removeLocationUpdates(createUpdatePendingIntent());
                instance.fusedCallback = null;
            }

            if (instance.locationManager != null && instance.locationListener != null) {
                instance.locationManager.removeUpdates(instance.locationListener);
                instance.locationManager.removeUpdates(createUpdatePendingIntent());
                instance.locationListener = null;
            }

            // Dropping the singleton makes the next getInstance build a new engine with no clients
            // and a reset throttle time.
            instance = null;
        }

        // Runs even when no engine existed: the state and the long under "10" are reset and the
        // footprint is saved.
        PlaceDatabase.putInt(appContext, "138", 0, true);
        PlaceDatabase.putLong(appContext, "10", 0L);
        PlaceDatabase.getInstance(appContext);
        PlaceTracker.saveFootprint(appContext, PlaceDatabase.getFootprint());
    }
    
    public static void requestLocation(int mode) {
        scanMode = mode;
        
        // When NetworkStatus says updates should stop, everything is torn down and no scan is
        // started.
        if (NetworkStatus.shouldStopLocationUpdates(appContext)) {
            stopLocationUpdates();
            return;
        }
        
        LocationEngine instance = getInstance(appContext);

        if (!LocationUtils.hasLocationPermission(appContext)) {
            PlaceEngineBase.startWiFiScan(appContext, scanMode);
            return;
        }
        
        if (instance.locationManager == null) {
            instance.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        
        // Reset first, so that if the provider query fails both stay false instead of keeping
        // values from an earlier call.
        instance.gpsEnabled = false;
        instance.networkEnabled = false;

        try {
            instance.networkEnabled = instance.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            instance.gpsEnabled = instance.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception | Error ignored) {
        }
        
        try {
            // Any exception or error in this block ends in getLastValidLocation, which either
            // handles a last fix under 30 seconds old or starts a scan.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS) {
                if (instance.fusedClient == null) {
                    instance.fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
                }

                if (LocationUtils.hasLocationPermission(appContext)) {
                    // The request object is kept and reconfigured on each call: balanced power, a
                    // 2 minute interval, batching up to 20 s and no more than one fix per 90 s.
                    if (instance.locationRequest == null) {
                        instance.locationRequest = new LocationRequest();
                    }

                    // Configure request
                    instance.locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setInterval(instance.updateInterval)
                            .setMaxWaitTime(20000L)
                            .setFastestInterval(90000L);

                    if (instance.fusedCallback == null) {
                        instance.fusedCallback = new FusedLocationCallback(instance);
                    }

                    instance.requestUpdates(getStoredState());

                } else {
                    PlaceEngineBase.startWiFiScan(appContext, scanMode);
                }
            } else {
                boolean scheduled = false;
                // Without Play services, LocationManager is used only when the network or GPS
                // provider is enabled; otherwise a scan is the fallback.
                if (instance.locationManager != null && (instance.networkEnabled || instance.gpsEnabled)) {
                    if (instance.locationListener == null) {
                        instance.locationListener = instance.new LocationUpdateListener();
                    }
                    instance.requestUpdates(getStoredState());
                    scheduled = true;
                }

                // Fallback to WiFi scan
                if (!scheduled) {
                    PlaceEngineBase.startWiFiScan(appContext, scanMode);
                }
            }
            
        } catch (Exception | Error e) {
            instance.getLastValidLocation();
        }
    }

    // Requests location updates from the fused client or the location manager
    public final void requestUpdates(int state) {
        // Returns when permission is missing or no singleton exists, so a call after
        // stopLocationUpdates does nothing.
        if (!LocationUtils.hasLocationPermission(appContext) || instance == null) {
            return;
        }

        // In state 2, LocationManager updates need a 1 m move; in other states any distance
        // qualifies.
        float min_distance = state == 2 ? 1.0F : 0.0F;

        // The fused client takes priority whenever it and its request exist. Apps allowed to run
        // in the background get broadcasts to EventReceiver, and others get the callback on the
        // main looper.
        if (fusedClient != null && locationRequest != null) {
            if (NetworkStatus.canRunInBackground(appContext)) {
                fusedClient.requestLocationUpdates(locationRequest, createUpdatePendingIntent());
            } else {
                fusedClient.requestLocationUpdates(locationRequest, fusedCallback, Looper.getMainLooper());
            }
        } else if (locationManager != null && locationListener != null) {
            // GPS is preferred over network, and with neither enabled nothing is registered.
            String provider = gpsEnabled ? LocationManager.GPS_PROVIDER :
                    networkEnabled ? LocationManager.NETWORK_PROVIDER : null;

            if (provider == null) {
                return;
            }

            // Request location update from provider
            if (NetworkStatus.canRunInBackground(appContext)) {
                locationManager.requestLocationUpdates(provider, updateInterval, min_distance, createUpdatePendingIntent());
            } else {
                locationManager.requestLocationUpdates(provider, updateInterval, min_distance, locationListener,
                    Looper.getMainLooper());
            }
        }
    }

    public final class LocationUpdateListener implements LocationListener {
        @Override
        public final void onLocationChanged(Location location) {
            if (location != null) {
                // The outer engine is passed so that its onLocationReceived handles the fix.
                handleLocation(LocationEngine.this, location);
            } else {
                logLocation(getLastValidLocation());
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public final void onProviderEnabled(String provider) {
        }
        @Override
        public final void onProviderDisabled(String provider) {
        }
    }

    /**
     * A null fix starts a Wi-Fi scan. On API 18 and above a mock fix does the same; below that the
     * flag is not read, so every fix is treated as real.
     */
    public static void handleLocation(LocationEngine engine, Location location) {
        if (location == null) {
            PlaceEngineBase.startWiFiScan(appContext, scanMode);
        } else {
            logLocation(location);

            boolean is_from_mock = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                is_from_mock = location.isFromMockProvider();
            }

            if (is_from_mock) {
                PlaceEngineBase.startWiFiScan(appContext, scanMode);
            } else {
                engine.onLocationReceived(appContext, location);
            }
        }
    }

    /**
     * Age in whole seconds, truncated, so a fix 12.9 s old gives 12. The elapsed-realtime path is
     * not affected by wall-clock changes.
     */
    public static long getLocationAgeSeconds(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Use elapsed real time if available (more accurate)
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000L;
        } else {
            // Fall back to wall clock time
            return (System.currentTimeMillis() - location.getTime()) / 1000L;
        }
    }

    /**
     * Reads the int under "138", defaulting to 0. Value 2 changes the minimum distance, records
     * move times and suppresses the scan after each fix.
     */
    public static int getStoredState() {
        return PlaceDatabase.getInt(appContext, "138", 0);
    }

    public static void logLocation(Location location) {
        if (location != null) {
            getLocationAgeSeconds(location);
            location.getAccuracy();
            location.getProvider();
            location.getLatitude();
            location.getLongitude();
        }
    }

    public final Location getLastValidLocation() {
        /* Try to get last known location */
        Location location = LocationUtils.getBestLastLocation(appContext);
        
        // The placeholder provider marks the empty result from getBestLastLocation, so it is
        // rejected like a missing fix.
        if (location != null && !"dummy_provider".equals(location.getProvider())) {
            logLocation(location);
            long age_seconds = getLocationAgeSeconds(location);
            // A fix under 30 seconds old is handled as if freshly received. Older or missing fixes
            // lead to a scan, and the location is still returned, which may be null or stale.
            if (age_seconds < 30) {
                logLocation(location);
                onLocationReceived(appContext, location);
                return location;
            }
        }
        
        /* Otherwise fall back to a WiFi scan */
        PlaceEngineBase.startWiFiScan(appContext, scanMode);
        return location;
    }

}
