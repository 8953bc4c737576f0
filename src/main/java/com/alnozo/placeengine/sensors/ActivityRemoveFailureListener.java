package com.alnozo.placeengine.sensors;

import com.google.android.gms.tasks.OnFailureListener;

public final class ActivityRemoveFailureListener implements OnFailureListener {

    /**
     * Failure is ignored. activityUpdatesActive stays true and the PendingIntent stays
     * uncancelled.
     */
    @Override
    public final void onFailure(Exception e) {
    }
}
