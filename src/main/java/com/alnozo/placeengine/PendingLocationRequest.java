package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.location.LocationUtils;

/**
 * A check whether the user has left place, waiting for a fix. eventType 0 is for a saved place
 * (mode 2 or 4), 1 for any other.
 */
public final class PendingLocationRequest implements LocationUtils.LocationSource {
    public final Context context;
    public final PlengiResponse.Place place;
    public final int eventType;

    public PendingLocationRequest(Context context, PlengiResponse.Place place, int eventType) {
        this.context = context;
        this.place = place;
        this.eventType = eventType;
    }
}
