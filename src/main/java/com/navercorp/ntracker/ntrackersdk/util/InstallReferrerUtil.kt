/*
 * Fetches the Play install referrer and hands it to a callback. If SharedPreferenceManager says it
 * was fetched before, fetch replays the stored InstallReferrerInfo. Otherwise it opens an
 * InstallReferrerClient, reads the details on an OK setup response and stores them through
 * SharedPreferenceManager. Every exit path goes through the finish lambda, whose AtomicBoolean
 * lets at most one callback through per fetch.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.atomic.AtomicBoolean

object InstallReferrerUtil {
    private const val TAG = "InstallReferrerUtil"

    /**
     * The two timestamps are the seconds values the referrer service reports, and the referrer
     * field may be null.
     */
    data class InstallReferrerInfo(val referrer: String?, val clickTimeStamp: Long, val installTimestamp: Long)

    interface InstallReferrerCallback {
        fun onReceiveReferrerInfo(referrerInfo: InstallReferrerInfo?)
    }

    /**
     * Calls back once: with the stored referrer when it was fetched before, else with what the
     * Play Store's referrer service answers, or null when it is absent or fails.
     */
    fun fetch(context: Context, callback: InstallReferrerCallback) {
        if (SharedPreferenceManager.getInstallReferrerFetched()) {
            callback.onReceiveReferrerInfo(SharedPreferenceManager.getInstallReferrerInfo())
            return
        }
        // The service can finish setup and then also disconnect. compareAndSet lets only the first
        // of these reach the callback: an OK result followed by a disconnect gives one call, with
        // the info.
        val called = AtomicBoolean(false)
        val finish = { info: InstallReferrerInfo? ->
            if (called.compareAndSet(false, true)) callback.onReceiveReferrerInfo(info)
        }
        try {
            val client = InstallReferrerClient.newBuilder(context).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    var info: InstallReferrerInfo? = null
                    try {
                        // Any other response code leaves info null, so the callback still runs,
                        // with null.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            val details = client.installReferrer
                            info = InstallReferrerInfo(details.installReferrer, details.referrerClickTimestampSeconds, details.installBeginTimestampSeconds)
                            SharedPreferenceManager.setInstallReferrerInfo(info)
                        } else {
                            GLog.d(TAG, "install referrer is not available. ($responseCode)")
                        }
                        // If reading or storing throws, this call is skipped and finish runs with
                        // whatever info holds then. That is null unless the throw came from
                        // storing.
                        client.endConnection()
                    } catch (e: Exception) {
                        GLog.w(TAG, "failed to read install referrer.", e)
                    }
                    finish(info)
                }

                // A disconnect before setup finishes reports null. After a finish, the guard drops
                // it.
                override fun onInstallReferrerServiceDisconnected() {
                    finish(null)
                }
            })
        } catch (e: Exception) {
            // If building the client or starting the connection throws, the callback gets null on
            // the calling thread.
            GLog.w(TAG, "failed to connect install referrer service.", e)
            finish(null)
        }
    }
}
