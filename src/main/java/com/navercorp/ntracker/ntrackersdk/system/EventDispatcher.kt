/*
 * Moves logs from callers onto a single background thread that hands them to EventDelivery. offer
 * places each log in a bounded queue of 256 without blocking. DispatcherTask, started by start,
 * takes the logs one at a time and dispatches them in arrival order. Before it passes on the first
 * app-open or conversion log, it asks NTrackerContext to update the ADID.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogAppOpen
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogConversionEvent
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.util.GLog
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventDispatcher(appContext: Context?, eventDelivery: EventDelivery?) {

    private val logChannel: BlockingQueue<LogBase>
    private val appContext: Context?
    private val eventDelivery: EventDelivery?
    private var adidUpdated = false
    private var executor: ExecutorService?

    companion object {
        private const val TAG = "EventDispatcher"
    }

    init {
        if (appContext == null) {
            throw NullPointerException("context")
        }

        if (eventDelivery == null) {
            throw NullPointerException("deliveryQueue")
        }
        // Holds at most 256 logs waiting for the dispatcher thread.
        this.logChannel = ArrayBlockingQueue(256)
        this.appContext = appContext
        this.eventDelivery = eventDelivery
        executor = null
    }

    fun start() {
        try {
            if (executor != null) {
                GLog.d(TAG, "dispatcher executor is not terminated")
                return
            }

            executor = Executors.newSingleThreadExecutor().also {
                it.execute(DispatcherTask())
            }
        } catch (ignored: Exception) {
        }
        GLog.d(TAG, "event dispatcher started!")
    }

    fun offer(log: LogBase) {
        // ArrayBlockingQueue.offer returns false instead of blocking when the queue is full, so a
        // log offered to a full queue is dropped.
        logChannel.offer(log)
    }

    private fun dispatch(log: LogBase) {
        if (!adidUpdated && (log is NTrackerLogAppOpen || log is NTrackerLogConversionEvent)) {
            // The update is requested before the triggering log is handed to delivery.
            NTrackerContext.getInstance().updateADID()
            adidUpdated = true
        }
        eventDelivery?.offer(log)
    }

    inner class DispatcherTask : Runnable {
        override fun run() {
            GLog.d(TAG, ">>>>>>>> start dispatcher task <<<<<<<<")
            // take blocks until a log arrives. An interrupt either ends take with
            // InterruptedException or is seen by Thread.interrupted, and both exit the loop.
            while (!Thread.interrupted()) {
                try {
                    dispatch(logChannel.take())
                } catch (e: InterruptedException) {
                    GLog.d(TAG, "dispatcher task thread interrupted")
                    break
                }
            }
            GLog.d(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<")
        }
    }
}
