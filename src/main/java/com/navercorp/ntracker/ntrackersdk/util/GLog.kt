package com.navercorp.ntracker.ntrackersdk.util

import android.util.Log

/**
 * Tracker logging: debug and info lines only when debug log is enabled, the rest always.
 */
object GLog {
    @Volatile
    private var debug = false

    fun setDebug(enable: Boolean) {
        debug = enable
    }

    fun d(tag: String?, msg: String) {
        if (debug) Log.d(tag, msg)
    }

    fun i(tag: String?, msg: String) {
        if (debug) Log.i(tag, msg)
    }

    fun w(tag: String?, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    fun e(tag: String?, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    fun always(tag: String?, msg: String) {
        Log.i(tag, msg)
    }
}
