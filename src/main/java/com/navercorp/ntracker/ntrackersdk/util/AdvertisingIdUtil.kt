package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertisingIdUtil {
    private const val TAG = "AdvertisingIdUtil"

    /**
     * Asks Play services for the advertising ID; blocks, so not on the main thread. Null when the
     * service is absent or fails.
     */
    fun getAdvertisingInfo(context: Context): AdvertisingIdClient.Info? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            GLog.w(TAG, "advertising ID is not available. : $e")
            null
        }
    }
}
