package com.alnozo.placeengine.cloud;

import android.content.Context;

/**
 * Holds the context that IP place searches build their responses with.
 */
public final class CloudManager {
    public static Context appContext;
}
