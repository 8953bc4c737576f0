/*
 * Keeps a location provider status code in preference "7" and reports changes to the cloud as
 * status events. setGpsState stores the new code and sends "start", "gps_on", "gps_off" or "stop".
 * A start request is ignored while the saved code is 1 or 2, and a repeated code is ignored.
 * isCheckDue is a separate once-per-minute gate for callers.
 */
package com.alnozo.placeengine.sensors;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.database.PlaceDatabase;

public final class ProviderStateTracker {
    public final Context context;
    public long lastCheckTime;
    public static ProviderStateTracker instance;
    public long lastWriteTime;
    private static final long CHECK_PERIOD = 60000L;

    public ProviderStateTracker(Context context) {
        this.context = context;
    }

    public static ProviderStateTracker getInstance(Context context) {
        if (instance == null)
            instance = new ProviderStateTracker(context);
        return instance;
    }

    /**
     * The first call returns true once elapsedRealtime passes 60 seconds, because lastCheckTime
     * starts at 0; after that, true at most once every 60 seconds.
     */
    public final boolean isCheckDue() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCheckTime > CHECK_PERIOD) {
            lastCheckTime = now;
            return true;
        }

        return false;
    }

    public final void setGpsState(int state) {
        // Defaults to 3, so the first setGpsState(0) stores 0 and sends "start".
        int savedState = PlaceDatabase.getInt(context, "7", 3);
        if (state == 0) {
            // Example: with 1 or 2 saved, setGpsState(0) does nothing; from 3, or from a code
            // outside 0 to 3, it goes on.
            if (savedState == 1 || savedState == 2) {
                return;
            }
        }

        if (state == savedState)
            return;

        // The code is stored before the event is sent, on every Android version, even where no
        // event is sent below.
        PlaceDatabase.putInt(context, "7", state, true);

        switch (state) {
            case 0:
                CloudClient.sendStatusEvent(context, "start");
                break;
            case 1:
                // The "gps_on" and "gps_off" events are sent only from Android M; codes 0 and 3
                // are reported on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    CloudClient.sendStatusEvent(context, "gps_on");
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    CloudClient.sendStatusEvent(context, "gps_off");
                break;
            case 3:
                CloudClient.sendStatusEvent(context, "stop");
                break;
        }
    }
}
