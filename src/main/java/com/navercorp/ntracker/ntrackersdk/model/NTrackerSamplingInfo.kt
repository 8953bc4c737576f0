package com.navercorp.ntracker.ntrackersdk.model

import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType

/**
 * A device is in the sample when its sampling index (0..99) is under SAMPLE_RATE. Predefine
 * (performance) logs are sent only from sampled devices; every other log from all.
 */
class NTrackerSamplingInfo(private val samplingIndex: Int) {

    fun isSampleDevice(): Boolean = samplingIndex < SAMPLE_RATE

    fun checkSendLog(type: NTrackerLogType, eventName: String?): Boolean {
        return type != NTrackerLogType.PREDEFINE_EVENT || isSampleDevice()
    }

    companion object {
        private const val SAMPLE_RATE = 10
    }
}
