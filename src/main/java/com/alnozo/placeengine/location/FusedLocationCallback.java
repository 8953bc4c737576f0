/*
 * Receives fused-provider callbacks for a LocationEngine. When location is reported unavailable it
 * starts a Wi-Fi scan, and for each result it picks one fix and hands it to
 * LocationEngine.handleLocation, which passes it to the engine or falls back to a scan.
 */
package com.alnozo.placeengine.location;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.alnozo.placeengine.PlaceEngineBase;

import java.util.List;

public final class FusedLocationCallback extends LocationCallback {
    public final LocationEngine engine;
    
    public FusedLocationCallback(LocationEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        if (!availability.isLocationAvailable()) {
            PlaceEngineBase.startWiFiScan(LocationEngine.appContext, LocationEngine.scanMode);
        }
    }

	// Handle on location result from fused client
    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        if (locationResult != null) {
            Location best = null;
            List<Location> locations = locationResult.getLocations();
            if (locations != null) {
                for (Location loc : locations) {
                    if (loc != null) {
                        long age = LocationEngine.getLocationAgeSeconds(loc); 
                        // Keeps the most accurate fix under 10 seconds old, and with equal
                        // accuracy the later entry wins because of >=. Example: ages 3 s and 12 s
                        // with accuracies 20 m and 5 m pick the 20 m fix.
                        if (age < 10 && (best == null || best.getAccuracy() >= loc.getAccuracy())) {
                            best = loc;
                        }
                    }
                }
                // When nothing is fresh enough, the result's last location is used; an empty list
                // leaves best null, so handleLocation starts a scan.
                if (best == null && !locations.isEmpty()) {
                    best = locationResult.getLastLocation();
                }
            }
            LocationEngine.handleLocation(engine, best);
        } else {
            LocationEngine.logLocation(engine.getLastValidLocation());
        }
    }
}
