/*
 * Predefine event log; NTrackerSamplingInfo lets only sampled devices send this type.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

/**
 * The caller chooses immediate here, unlike the session logs.
 */
class NTrackerLogPredefineEvent(nTrackerContext: NTrackerContext, immediate: Boolean, name: String, parameters: Map<String, Any>, tags: Map<String, String>?) :
    NTrackerEventLogBase(NTrackerLogType.PREDEFINE_EVENT, nTrackerContext, immediate, name, parameters, tags)
