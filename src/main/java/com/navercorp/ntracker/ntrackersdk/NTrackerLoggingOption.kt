package com.navercorp.ntracker.ntrackersdk

/**
 * What the tracker may collect besides the events the app sends.
 */
enum class NTrackerLoggingOption {
    COLLECT_ADID,
    COLLECT_IAB,
    COLLECT_ANDROIDID
}
