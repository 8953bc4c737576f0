package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.util.GLog
import org.json.JSONObject

/**
 * One log for the collector. serialize reads the context when it runs, so a log carries the ADID
 * that the dispatcher updated before delivering it; fill adds the log's own fields.
 */
abstract class LogBase(val logType: NTrackerLogType, protected val nTrackerContext: NTrackerContext, val immediate: Boolean) {

    private val timestamp = System.currentTimeMillis()

    protected open fun fill(json: JSONObject) {
    }

    /**
     * Null when the log can't be written as JSON.
     */
    fun serialize(): ByteArray? {
        return try {
            val json = JSONObject()
                .put("log_type", logType.logName)
                .put("schema_version", logType.schemaVersion())
                .put("timestamp", timestamp)
                .put("service_id", nTrackerContext.serviceID)
                .put("phase", nTrackerContext.phase.name)
                .put("sdk_version", NTrackerContext.sdkVersion)
                .put("device_id", nTrackerContext.deviceID)
                .put("session_id", nTrackerContext.sessionId)
                .put("adid", nTrackerContext.adid)
                .put("app_set_id", nTrackerContext.appSetID)
                .put("user_id", nTrackerContext.userID)
                .put("nid_id_no", nTrackerContext.nidIDNO)
                .put("user_property", nTrackerContext.userPropertyString)
            fill(json)
            json.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            GLog.e(TAG, "failed to serialize ${logType.logName} log.", e)
            null
        }
    }

    companion object {
        private const val TAG = "LogBase"
    }
}
