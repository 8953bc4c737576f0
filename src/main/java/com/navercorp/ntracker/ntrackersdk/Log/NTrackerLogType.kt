/*
 * Names each log type, pairing its wire name in logName with a schema version; CUSTOM_EVENT
 * reports version 3 and every other constant reports version 1.
 */
package com.navercorp.ntracker.ntrackersdk.Log

enum class NTrackerLogType(val logName: String) {

    APP_OPEN("app_open") {
        override fun schemaVersion() = 1
    },
    SET_USER_ID("set_user_id") {
        override fun schemaVersion() = 1
    },
    SESSION_START("session_start") {
        override fun schemaVersion() = 1
    },
    SESSION_END("session_end") {
        override fun schemaVersion() = 1
    },
    IN_APP_PURCHASE("in_app_purchase") {
        override fun schemaVersion() = 1
    },
    CUSTOM_EVENT("custom_event") {
        override fun schemaVersion() = 3
    },
    PREDEFINE_EVENT("predefine_event") {
        override fun schemaVersion() = 1
    },
    CONVERSION_EVENT("conversion_event") {
        override fun schemaVersion() = 1
    },
    HEARTBEAT("heartbeat") {
        override fun schemaVersion() = 1
    };

    /**
     * Because this is abstract, every constant must override it in its own body, so a new constant
     * without one does not compile.
     */
    abstract fun schemaVersion(): Int
}
