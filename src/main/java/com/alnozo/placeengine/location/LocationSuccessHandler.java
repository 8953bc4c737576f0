package com.alnozo.placeengine.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.alnozo.placeengine.PendingLocationRequest;
import com.alnozo.placeengine.PlaceLocationTracker;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.database.PlaceDatabase;

/**
 * Takes the fix fetched for a PendingLocationRequest.
 */
public final class LocationSuccessHandler implements OnSuccessListener<Location> {
    public final PendingLocationRequest pendingRequest;

    public LocationSuccessHandler(PendingLocationRequest request) {
        this.pendingRequest = request;
    }

	// Reports the place event when the fetched location passes the distance check
    @Override
    public void onSuccess(Location location) {
        LocationUtils.logLocationDetails(location);

        if (location != null) {
            // Acts only when hasLeftPlace returns true. Type 0 reports the event and clears
            // "46". Type 1 reports it and schedules a scan with no delay. Other types do nothing.
            if (LocationUtils.hasLeftPlace(pendingRequest.place, location)) {
                switch (pendingRequest.eventType) {
                    case 0:
                        PlaceTracker.reportLeave(pendingRequest.context, pendingRequest.place);

                        PlaceDatabase.getInstance(pendingRequest.context);
                        PlaceDatabase.setWifiAvailable();
                        PlaceDatabase.putString(pendingRequest.context, "46", null, true);
                        break;
                    case 1:
                        PlaceTracker.reportLeave(pendingRequest.context, pendingRequest.place);
                        PlaceLocationTracker.scheduleScan(
                                pendingRequest.context, 0L);
                        break;
                }
            }
        }
    }
}
