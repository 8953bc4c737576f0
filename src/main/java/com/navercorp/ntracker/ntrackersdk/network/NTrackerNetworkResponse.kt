/*
 * Holds the outcome of one request: either a status, headers and body text, or the exception that
 * stopped it, in which case the status is 0 and the body and headers are null. isSuccess counts a
 * 2xx status, 400 or 413 as done, and counts any other status or any error as failed. statusString
 * gives a readable reason for either case.
 */
package com.navercorp.ntracker.ntrackersdk.network

import com.navercorp.ntracker.ntrackersdk.util.GLog

class NTrackerNetworkResponse {

    private val networkRequest: NTrackerNetworkRequest
    val statusCode: Int
    val body: String?
    val headerFields: Map<String, String>?
    private val error: Exception?

    constructor(
        networkRequest: NTrackerNetworkRequest,
        statusCode: Int,
        headerFields: Map<String, String>,
        responseBody: String?
    ) {
        this.networkRequest = networkRequest
        this.statusCode = statusCode
        body = responseBody
        this.headerFields = headerFields
        error = null
    }

    constructor(networkRequest: NTrackerNetworkRequest, error: Exception) {
        this.networkRequest = networkRequest
        statusCode = 0
        body = null
        headerFields = null
        this.error = error
    }

    fun isSuccess(): Boolean {
        return if (error != null) false else checkStatusCode()
    }
    val statusString: String
        get() {
            // With an error, only its toString is shown; otherwise the status is shown, and the
            // response body too when there is one.
            if (error != null) {
                return error.toString()
            } else {
                val sb = StringBuilder(128)
                sb.append("[HttpError] statusCode = $statusCode")
                if (body != null) {
                    sb.append(", responseBody : $body")
                }
                return sb.toString()
            }
        }

    // 400 and 413 count as handled so that the events are not sent again
    private fun checkStatusCode(): Boolean {
        // For example, 204 returns true, while 301, 429 or 500 return false.
        when (statusCode) {
            in 200..299 -> return true
            400 -> {
                GLog.w(TAG, "bad request status received. some of event data may corrupted. do not resend.; statusCode = $statusCode")
                return true
            }
            413 ->{
                GLog.w(TAG, "payload too large. ignore retry.; statusCode = $statusCode")
                return true
            }
            else -> {
                GLog.d(TAG, "[HttpError] statusCode = ${statusCode} responseMessage : $body")
                return false
            }
        }
    }
    companion object {
        private val TAG = NTrackerNetworkResponse::class.qualifiedName
    }
}
