/*
 * Adds an event's name, its parameters and any tags to the common fields that LogBase writes.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import org.json.JSONObject

/**
 * A named event with its parameters and optional tags.
 */
abstract class NTrackerEventLogBase(
    logType: NTrackerLogType,
    nTrackerContext: NTrackerContext,
    immediate: Boolean,
    private val eventName: String,
    private val parameters: Map<String, Any>,
    private val tags: Map<String, String>?
) : LogBase(logType, nTrackerContext, immediate) {

    /**
     * Lets other code read the name, which stays private, without the JSON.
     */
    fun getEventName(): String = eventName

    override fun fill(json: JSONObject) {
        json.put("event_name", eventName).put("parameters", JSONObject(parameters))
        // When tags are null the key is left out, instead of an empty object being written.
        tags?.let { json.put("tags", JSONObject(it)) }
    }
}
