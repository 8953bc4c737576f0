/*
 * Sends queued tracking events to a fixed host and path from one scheduled background thread.
 * offer serializes each log into the DeliveryQueue. A DeliveryTask waits on a lock condition until
 * the queue has entries and the network is reachable, then posts up to 50 entries per request. It
 * reschedules itself one second after a success, or after an exponential backoff after a failure.
 * signal wakes the waiting task when an immediate log arrives or the default network becomes
 * available. start registers the network callback and schedules the first run after one second.
 * stop unregisters the callback, interrupts the executor and saves unsaved entries on a separate
 * thread.
 */
package com.navercorp.ntracker.ntrackersdk.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.text.TextUtils
import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.model.Entry
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest
import com.navercorp.ntracker.ntrackersdk.util.ExponentialBackoffCounter
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.NetworkUtil
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class EventDelivery(
    private val appContext: Context?,
    private val urlHost: String?,
    private val urlPath: String?,
    private val networkClient: NTrackerNetworkClient?) {

    companion object {
        private const val TAG = "EventDelivery"
    }

    /**
     * Guards nonEmptyCondition; signal and await both take this lock, so a wake-up can't slip in
     * between await's check and its wait.
     */
    private val lock = ReentrantLock()
    private val nonEmptyCondition = lock.newCondition()

    private val deliveryQueue: DeliveryQueue
    /**
     * Time of the last successful batch, set by DeliveryTask.run.
     */
    private var lastRequestTime: Long
    /**
     * Null while stopped. start and stop use it as the running flag, and scheduleTask and run
     * check it so that a stopped delivery schedules nothing more.
     */
    private var executor: ScheduledExecutorService?

    init {
        // All four constructor arguments are required; a null one fails construction with a
        // NullPointerException.
        if (appContext == null) {
            throw NullPointerException("context")
        }

        if (urlHost == null || urlPath == null) {
            throw NullPointerException("url")
        }
        if (networkClient == null) {
            throw NullPointerException("networkClient")
        }

        deliveryQueue = DeliveryQueue(appContext)
        lastRequestTime = 0
        executor = null
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            GLog.d(TAG, "network onAvailable")
            // A newly available network wakes a task that is waiting only for connectivity. Losing
            // a network is only logged; a send on a lost network fails and is retried after the
            // backoff.
            signal()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            GLog.d(TAG, "network onLost")
        }
    }

    private val isQueueEmpty: Boolean
        get() = deliveryQueue.isEmpty

    private val isNetworkAvailable: Boolean
        get() = NetworkUtil.isNetworkAvailable(appContext)

    fun start() {
        try {
            // A second start while running is ignored, and exceptions during start are swallowed.
            if (executor != null) {
                GLog.d(TAG, "delivery executor is not terminated")
                return
            }

            registerNetworkCallback()
            executor = Executors.newSingleThreadScheduledExecutor()
            // Each start creates a fresh DeliveryTask, so its backoff begins again from the
            // initial delay.
            scheduleTask(DeliveryTask(), 1000)
        } catch (ignored: Exception) {
        }

        GLog.d(TAG, "event delivery started!")
    }

    fun stop() {
        if (executor == null) {
            GLog.i(TAG, "event delivery is already closed")
            return
        }
        try {
            unregisterNetworkCallback()
            // shutdownNow interrupts a task waiting for events, so it ends with this executor.
            executor!!.shutdownNow()
            // Waits at most 10 ms. executor is cleared in finally even if waiting fails, so start
            // can run again.
            executor!!.awaitTermination(10, TimeUnit.MILLISECONDS)
        } catch (ignored: Exception) {
        } finally {
            executor = null
        }
        try {
            // Entries whose insert failed earlier are written now; this runs on its own thread, so
            // stop does not wait for the database.
            Thread { deliveryQueue.flush() }.start()
        } catch (ignored: Exception) {
        }
        GLog.d(TAG, "event delivery stopped.")
    }

    fun offer(log: LogBase) {
        // A log that can't be written as JSON is dropped; the entry is queued and persisted before
        // any wake-up.
        deliveryQueue.offer(log.serialize() ?: return)
        // Non-immediate logs wait for the task's next scheduled run.
        if (log.immediate) {
            signal()
        }
    }

    private fun signal() {
        // Skips the lock when the task would only go back to waiting.
        if (isQueueEmpty || !isNetworkAvailable) {
            return
        }

        try {
            lock.lockInterruptibly()
            try {
                // Condition.signal requires holding the lock. At most one task waits, because the
                // executor has a single thread.
                nonEmptyCondition.signal()
            } finally {
                lock.unlock()
            }
        } catch (ignored: InterruptedException) {
        }
    }

    @Throws(InterruptedException::class)
    private fun await() {
        lock.lockInterruptibly()
        try {
            // Checked again under the lock, so a signal sent since run's check is not missed.
            // Releases the lock while waiting; run loops to recheck its condition after each
            // wake-up.
            if (isQueueEmpty || !isNetworkAvailable) nonEmptyCondition.await()
        } finally {
            lock.unlock()
        }
    }

    @Throws(Exception::class)
    private fun sendRequest(headerFields: MutableMap<String, String?>, content: String?) {
        // Null or empty content is rejected before the request is built.
        if (TextUtils.isEmpty(content)) {
            throw IllegalArgumentException("content")
        }
        val networkRequest = NTrackerNetworkRequest(urlHost, urlPath, headerFields, content)
        networkRequest.deflate()

        // networkClient is non-null after init, so post always runs. A null response or a
        // non-success status throws, and DeliveryQueue.consume turns that into putting the batch
        // back.
        val networkResponse = networkClient?.post(networkRequest)
        if (networkResponse != null) {
            if (networkResponse.isSuccess()) {
                GLog.d(TAG, "sendRequest process success")
                return
            }
            GLog.e(TAG, "sendRequest process failed : ${networkResponse.statusString}")
            throw RuntimeException(networkResponse.statusString)
        }

        throw RuntimeException("networkResponse is null.")
    }

    private fun registerNetworkCallback() {
        GLog.d(TAG, "registerDefaultNetworkCallback")
        val connectivityManager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 24 the callback follows the system default network; older versions listen for
        // any network with cellular or Wi-Fi transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build(),
                networkCallback)
        }
    }

    private fun unregisterNetworkCallback() {
        GLog.d(TAG, "unregisterNetworkCallback")
        val connectivityManager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Does nothing once stop has cleared or shut down the executor, which ends the task's
     * self-rescheduling chain; a rejected schedule is swallowed.
     */
    private fun scheduleTask(command: Runnable?, delayMS: Long) {
        if (command == null) return
        if (executor == null || executor!!.isShutdown) {
            GLog.d(TAG, "scheduleTask : executor is shutdown.")
            return
        }

        try {
            executor!!.schedule(command, delayMS, TimeUnit.MILLISECONDS)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Runs on the executor thread and reschedules its own instance, so the backoff counter keeps
     * its state across runs until the next start. It is also the Consumer that posts each batch.
     */
    inner class DeliveryTask : Runnable, DeliveryQueue.Consumer {

        // initial 5s, multiplier 3, capped at 5 minutes
        private val requestSendingBackoffCounter = ExponentialBackoffCounter(
            5000L,
            3.0f,
            300000L
        )

        override fun run() {
            if (executor == null || executor!!.isShutdown) {
                return
            }

            // Loops because a wake-up does not guarantee that both conditions hold. The interrupt
            // from shutdownNow ends the task without rescheduling it.
            while (isQueueEmpty || !isNetworkAvailable) {
                GLog.d(TAG, ">>>>>>>> start wait [${deliveryQueue.size()}] <<<<<<<<")
                try {
                    await()
                } catch (ignored: InterruptedException) {
                    return
                }
            }

            GLog.d(TAG, ">>>>>>>> wake up <<<<<<<< ")

            // The queue can be emptied between the loop check and this point; in that case the
            // task retries after two seconds.
            if (deliveryQueue.isEmpty) {
                GLog.d(TAG, ">>>>>>>> emtpy <<<<<<<< ")
                scheduleTask(this, 2000)
                return
            }
            try {
                // An InterruptedException here is the failed-send signal from
                // DeliveryQueue.consume, and the batch is already back in the queue.
                deliveryQueue.consume(this, 50)
            } catch (ignored: InterruptedException) {
                scheduleTask(this, requestSendingBackoffCounter.nextBackoff())
                return
            }

            // After a success the next batch is tried one second later, and the backoff starts
            // over.
            requestSendingBackoffCounter.reset()
            lastRequestTime = System.currentTimeMillis()
            scheduleTask(this, 1000)
        }

        @Throws(Exception::class)
        override fun consume(entries: List<Entry>) {
            val jsonArray = Entry.toJSONArray(entries)
            // An empty array sends nothing and returns normally, so the caller still deletes the
            // rows of those entries.
            if (jsonArray.length() == 0) {
                return
            }
            val content = NTrackerNetworkRequest.makeRequestContent(jsonArray)
            GLog.d(TAG, "send event request: $content")
            // Headers come from the shared NTrackerContext and are copied into a mutable map for
            // the request.
            sendRequest(NTrackerContext.getInstance().httpHeader().toMutableMap(), content)
        }
    }
}
