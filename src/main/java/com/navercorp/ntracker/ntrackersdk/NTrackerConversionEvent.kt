package com.navercorp.ntracker.ntrackersdk

/**
 * Conversion events the app can send; eventName is the conv_type sent to the collector.
 */
enum class NTrackerConversionEvent(val eventName: String) {
    PURCHASE("purchase"),
    IN_APP_PURCHASE("in_app_purchase")
}
