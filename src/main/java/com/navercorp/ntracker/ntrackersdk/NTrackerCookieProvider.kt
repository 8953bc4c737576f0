package com.navercorp.ntracker.ntrackersdk

/**
 * Supplies the Cookie header for collector requests; null sends none.
 */
interface NTrackerCookieProvider {
    fun getCookie(): String?
}
