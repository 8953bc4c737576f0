/*
 * Failure callback for registering activity transition updates; it ignores the error.
 */
package com.alnozo.placeengine.sensors;

import com.google.android.gms.tasks.OnFailureListener;

public final class ActivityUpdateFailureListener implements OnFailureListener {

    @Override
    public final void onFailure(Exception e) {
    }
}
