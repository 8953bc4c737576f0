/*
 * Custom event log; it differs from a predefine event only in the log type it reports.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

/**
 * Name, parameters, tags and immediate pass straight through.
 */
class NTrackerLogCustomEvent(nTrackerContext: NTrackerContext, immediate: Boolean, name: String, parameters: Map<String, Any>, tags: Map<String, String>?) :
    NTrackerEventLogBase(NTrackerLogType.CUSTOM_EVENT, nTrackerContext, immediate, name, parameters, tags)
