package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.database.PlaceDatabase;

/**
 * Place monitoring mode, stored under "mode": 0 none, 2 in a saved place, 4 leaving it is being
 * checked, 5 back in the same place.
 */
public final class ModeManager {

    public static int getMode(Context context) {
        return PlaceDatabase.getInt(context, "mode", 0);
    }

    public static void saveMode(Context context, int mode) {
        PlaceDatabase.putInt(context, "mode", mode, true);
    }
}
