/*
 * Sends a request as a POST over HttpURLConnection and wraps the outcome in a response. post opens
 * a connection for the request URL, copies the timeouts and headers, streams the body with a fixed
 * length, then reads the status, headers and body text through readStream. Any exception in that
 * sequence becomes an error response instead of propagating. The finally block closes both streams
 * and disconnects whether or not the call succeeded.
 */
package com.navercorp.ntracker.ntrackersdk.network

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.charset.Charset

import javax.net.ssl.HttpsURLConnection

class NTrackerHttpsURLConnectionClient : NTrackerNetworkClient {

    override fun post(networkRequest: NTrackerNetworkRequest): NTrackerNetworkResponse {
        var connection: HttpURLConnection? = null
        var os: OutputStream? = null
        var inputStream: InputStream? = null
        return try {
            // A null URL or body fails its non-null assertion here or below, and the catch turns
            // that into an error response.
            connection = if (networkRequest.url!!.protocol == "https") {
                networkRequest.url!!.openConnection() as HttpsURLConnection
            } else {
                networkRequest.url!!.openConnection() as HttpURLConnection
            }
            connection.connectTimeout = networkRequest.connectTimeout
            connection.readTimeout = networkRequest.readTimeout
            connection.doOutput = true
            connection.requestMethod = "POST"
            for (key in networkRequest.headerFields.keys) {
                connection.setRequestProperty(key, networkRequest.headerFields[key])
            }
            val postData = networkRequest.body
            // Declaring the length up front sends the body unbuffered with a Content-Length header
            // rather than chunked.
            connection.setFixedLengthStreamingMode(postData!!.size)
            os = connection.outputStream
            os!!.write(postData)
            os.flush()
            // Reading the response code completes the exchange and blocks until the server answers
            // or the read timeout passes.
            val statusCode = connection.responseCode
            val headerFields: MutableMap<String, String> = LinkedHashMap()
            for (entry in connection.headerFields.entries) {
                val k = entry.key
                // The status line is reported under a null key and is skipped; each other header
                // keeps its value list as a string, such as [a, b].
                if (k != null) {
                    headerFields[k] = entry.value.toString()
                }
            }
            // Only status 200 reads the normal stream; every other code, including other 2xx
            // codes, reads the error stream.
            inputStream = if (statusCode == 200) {
                BufferedInputStream(connection.inputStream)
            } else {
                BufferedInputStream(connection.errorStream)
            }
            val responseBody = readStream(inputStream!!)
            NTrackerNetworkResponse(networkRequest, statusCode, headerFields, responseBody)
        } catch (e: Exception) {
            e.printStackTrace()
            NTrackerNetworkResponse(networkRequest, e)
        } finally {
            if (os != null) {
                try {
                    os.close()
                } catch (ignore: IOException) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignore: IOException) {
                }
            }
            try {
                connection?.disconnect()
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Joins the lines with their line breaks removed; if reading fails, it prints the trace and
     * returns an empty string, because lines are appended only after readLines finishes.
     */
    private fun readStream(inputStream: InputStream): String {
        var br: BufferedReader? = null
        val sbResult = StringBuffer()
        try {
            br = BufferedReader(InputStreamReader(inputStream, Charset.forName("utf-8")))
            for (line in br.readLines()) {
                sbResult.append(line)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (br != null) {
                try {
                    br.close()
                } catch (ignore: IOException) {
                }
            }
        }
        return sbResult.toString()
    }
}
