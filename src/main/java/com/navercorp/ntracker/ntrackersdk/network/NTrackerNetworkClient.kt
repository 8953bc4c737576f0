package com.navercorp.ntracker.ntrackersdk.network

/**
 * Posts one request to the collector. configure takes a custom client in place of the default
 * NTrackerHttpsURLConnectionClient.
 */
interface NTrackerNetworkClient {
    fun post(networkRequest: NTrackerNetworkRequest): NTrackerNetworkResponse?
}
