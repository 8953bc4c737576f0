/*
 * Describes one POST: a target built from host and path, headers, a body, and fixed timeouts of 30
 * s to connect and 10 s to read. The constructors require a host and a path and default the
 * content type to UTF-8 JSON, and the string-body constructor encodes the body as UTF-8. deflate
 * replaces the body with its compressed form once it reaches the size threshold.
 * makeRequestContent wraps a batch of events with a packet timestamp into JSON text.
 */
package com.navercorp.ntracker.ntrackersdk.network

import com.navercorp.ntracker.ntrackersdk.util.CompressionUtils
import com.navercorp.ntracker.ntrackersdk.util.GLog

import java.io.IOException
import java.net.URL
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONObject

class NTrackerNetworkRequest(
    private val urlHost: String?,
    private val urlPath: String?,
    headerFields: MutableMap<String, String?>?,
    body: ByteArray?) {

    /**
     * A new URL is built on each read; a malformed host plus path gives null rather than an
     * exception.
     */
    val url: URL?
        get() {
            return try {
                URL(urlString)
            } catch (e: Exception) {
                null
            }
        }
    val connectTimeout = DEFAULT_CONNECT_TIMEOUT
    val readTimeout = DEFAULT_READ_TIMEOUT
    private val minimumDeflateSize = MIN_COMPRESS_SIZE

    val headerFields: MutableMap<String, String?>
    var body: ByteArray? = body
        private set

    /**
     * Host and path are joined with nothing between them, so one of them must carry the separating
     * slash.
     */
    private val urlString: String
        get() {
            return urlHost+urlPath
        }

    @Throws(IOException::class)
    fun deflate() {
        // The threshold is 4096 bytes: a 4096-byte body is compressed, while a 4095-byte body is
        // sent as is.
        if (body != null && body!!.size >= minimumDeflateSize) {
            try {
                val compressed = CompressionUtils.deflate(body!!)
                GLog.d(TAG, "deflated : ${body!!.size} -> ${compressed.size}")
                body = compressed
                // The header is set only after compression succeeds; on failure the body and
                // headers stay unchanged.
                headerFields[CONTENT_ENCODING] = HTTP_HEADER_VALUE_CONTENT_ENCODING
            } catch (ignore: Exception) {
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("HttpRequest{")
        sb.append("url=").append(urlString)
        sb.append(", headerFields=").append(headerFields)
        sb.append(", body.length=").append(body?.size ?: 0)
        sb.append('}')
        return sb.toString()
    }

    companion object {
        private val TAG = NTrackerNetworkRequest::class.qualifiedName
        private const val CONTENT_TYPE = "Content-Type"
        private const val CONTENT_ENCODING = "Content-Encoding"

        private const val DEFAULT_CONNECT_TIMEOUT = 30 * 1000
        private const val DEFAULT_READ_TIMEOUT = 10 * 1000
        private const val HTTP_HEADER_VALUE_CONTENT_TYPE = "application/json; charset=UTF-8"
        private const val HTTP_HEADER_VALUE_CONTENT_ENCODING = "deflate"
        private const val MIN_COMPRESS_SIZE = 4096

        private val CHARSET = Charset.forName("utf-8")

        /**
         * The result has packet_timestamp, the current time in milliseconds, and logs, the given
         * array; any failure is rethrown as an unchecked exception.
         */
        fun makeRequestContent(events: JSONArray): String {
            try {
                val eventPackage = mapOf<String, Any>(
                    "packet_timestamp" to System.currentTimeMillis(),
                    "logs" to events
                )
                return JSONObject(eventPackage).toString()
            } catch (t: Exception) {
                throw RuntimeException("failed to make content of event request", t)
            }
        }
    }

    init {
        if (urlHost == null) {
            throw NullPointerException("urlHost")
        }
        if (urlPath == null) {
            throw NullPointerException("urlPath")
        }
        // A supplied map is used as is, not copied, so headers added here or by deflate also
        // appear in the caller's map.
        this.headerFields = headerFields ?: LinkedHashMap()
        if (!this.headerFields.containsKey(CONTENT_TYPE)) {
            this.headerFields[CONTENT_TYPE] = HTTP_HEADER_VALUE_CONTENT_TYPE
        }
    }

    constructor(
        urlHost: String?,
        urlPath: String?,
        headerFields: MutableMap<String, String?>,
        body: String?
    ) : this(urlHost, urlPath, headerFields, body?.toByteArray(CHARSET))
}
