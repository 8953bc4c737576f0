package com.navercorp.ntracker.ntrackersdk

/**
 * Collector phase: DEBUG sends to the staging collector, RELEASE to the production one.
 */
enum class NTrackerPhase {
    RELEASE,
    DEBUG
}
