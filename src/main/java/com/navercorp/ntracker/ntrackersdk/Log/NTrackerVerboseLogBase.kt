package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import org.json.JSONObject

/**
 * Logs about the app and session rather than an event; they also carry the device fields.
 */
abstract class NTrackerVerboseLogBase(logType: NTrackerLogType, nTrackerContext: NTrackerContext, immediate: Boolean) :
    LogBase(logType, nTrackerContext, immediate) {

    override fun fill(json: JSONObject) {
        val deviceInfo = nTrackerContext.deviceInfo
        json.put("os", "Android")
            .put("os_version", deviceInfo.platformVersion)
            .put("model", deviceInfo.model)
            .put("app_version", deviceInfo.appVersionName)
    }
}
