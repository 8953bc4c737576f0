/*
 * A start makes one scheduled executor, which start and stop share under the object's lock. A
 * second start therefore keeps the existing schedule. Each tick builds a verbose HEARTBEAT log
 * from the current tracker context, wraps it as request content, deflates it and posts it through
 * the client it was given. Errors are caught and logged, never rethrown, so the schedule keeps
 * running.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import android.os.SystemClock
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerVerboseLogBase
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.NetworkUtil
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * While a session runs, posts a HEARTBEAT log to urlHost+urlPath at start and then every minute,
 * with the time since the session started. Heartbeats are not stored: one that fails, or finds no
 * network, is dropped.
 */
class HeartbeatDelivery(
    private val appContext: Context,
    private val urlHost: String,
    private val urlPath: String,
    private val networkClient: NTrackerNetworkClient) {

    companion object {
        private const val TAG = "HeartbeatDelivery"
        /**
         * One minute: 60 × 1000 = 60000 ms.
         */
        private const val INTERVAL_MS = 60 * 1000L
    }

    private var executor: ScheduledExecutorService? = null

    @Synchronized
    fun start() {
        if (executor != null) {
            return
        }
        executor = Executors.newSingleThreadScheduledExecutor().also {
            // The first send runs at once. Fixed delay counts from the end of one send to the
            // start of the next, so a slow post pushes later heartbeats back instead of
            // overlapping them.
            it.scheduleWithFixedDelay({ send() }, 0, INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
        GLog.d(TAG, "heartbeat delivery started!")
    }

    @Synchronized
    fun stop() {
        // shutdownNow cancels the next tick and interrupts a send in progress. Clearing the field
        // lets a later start build a new executor.
        executor?.shutdownNow()
        executor = null
        GLog.d(TAG, "heartbeat delivery stopped.")
    }

    private fun send() {
        // With no network this tick is skipped and not retried; the next tick checks again.
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            return
        }
        try {
            val trackerContext = NTrackerContext.getInstance()
            val log = object : NTrackerVerboseLogBase(NTrackerLogType.HEARTBEAT, trackerContext, true) {
                override fun fill(json: JSONObject) {
                    super.fill(json)
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes. For example, a session started at 1000 and a tick at 61000 give
                    // 60000.
                    json.put("session_time", SystemClock.elapsedRealtime() - trackerContext.sessionStartElapsedRealTime)
                }
            }
            // serialize returns null on failure; the !! then throws, and the catch below logs it.
            val content = NTrackerNetworkRequest.makeRequestContent(JSONArray().put(JSONObject(String(log.serialize()!!))))
            val request = NTrackerNetworkRequest(urlHost, urlPath, trackerContext.httpHeader().toMutableMap(), content)
            request.deflate()
            val response = networkClient.post(request)
            // A null response and a failed one are both only logged; the heartbeat is dropped
            // either way.
            if (response?.isSuccess() != true) {
                GLog.w(TAG, "heartbeat is not delivered : ${response?.statusString}")
            }
        } catch (e: Exception) {
            GLog.e(TAG, "failed to send heartbeat.", e)
        }
    }
}
