package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import org.json.JSONObject

/**
 * A conversion: the referrer the app was opened with and the install referrer go along when known.
 */
class NTrackerLogConversionEvent(
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    name: String,
    parameters: Map<String, Any>,
    private val referrer: String?,
    private val installReferrer: String?
) : NTrackerEventLogBase(NTrackerLogType.CONVERSION_EVENT, nTrackerContext, immediate, name, parameters, null) {

    override fun fill(json: JSONObject) {
        super.fill(json)
        referrer?.let { json.put("referrer", it) }
        installReferrer?.let { json.put("install_referrer", it) }
    }
}
