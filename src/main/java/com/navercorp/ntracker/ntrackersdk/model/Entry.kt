/*
 * Keeps one event as JSON text with a creation time, a storage ID and a failed flag, and batches
 * entries into a JSON array. The create factories return null for null, empty or oversized data
 * instead of throwing. toJSONArray skips entries already marked dirty and marks new ones dirty
 * when their text is not a non-empty JSON object, so each bad entry is logged once and then left
 * out of later batches.
 */
package com.navercorp.ntracker.ntrackersdk.model

import com.navercorp.ntracker.ntrackersdk.util.GLog

import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONObject

class Entry private constructor(
    val timestamp: Long,
    private val data: String,
    @Volatile var entryId: Long,
    var failed: Boolean = false
) {
    /**
     * Only toJSONArray sets this, and nothing sets it back to false.
     */
    @Volatile
    var isDirty = false
        private set

    /**
     * An ID of -1, which entries made from bytes get, means not yet stored; 0 and above count as
     * inserted.
     */
    val isInserted: Boolean
        get() = entryId > -1

    fun jsonString(): String {
        return data
    }

    companion object {
        private const val TAG = "Entry"
        val CHARSET = Charset.forName("utf-8")
        const val MAX_ENTRY_DATA_SIZE = 102400

        fun toJSONArray(entries: List<Entry>): JSONArray {
            val jsonArray = JSONArray()
            for (entry in entries) {
                if (entry.isDirty) continue
                val jsonString = entry.jsonString()
                try {
                    val jsonObject = JSONObject(jsonString)
                    if (jsonObject.length() > 0) {
                        if (entry.failed) {
                            // An entry that failed before is sent with retry set to 1.
                            jsonObject.put("retry", 1)
                        }
                        jsonArray.put(jsonObject)
                    } else {
                        entry.isDirty = true
                        GLog.e(TAG, "entry object is invalid.")
                    }
                } catch (t: Exception) {
                    entry.isDirty = true
                    GLog.w(TAG, "invalid bytes of event received. ignore it.", t)
                }
            }
            GLog.d(TAG, "toJSONArray : " + jsonArray.length())
            return jsonArray
        }

        fun create(bytes: ByteArray?): Entry? {
            if (bytes == null) {
                GLog.d(TAG, "bytes is null.")
                return null
            }
            if (bytes.size > MAX_ENTRY_DATA_SIZE) {
                GLog.d(TAG, "bytes is too long.")
                return null
            }
            return create(System.currentTimeMillis(), String(bytes, CHARSET), -1, false)
        }

        fun create(timestamp: Long, data: String?, entryId: Long, failed: Boolean): Entry? {
            if (data.isNullOrEmpty()) {
                GLog.d(TAG, "data is empty.")
                return null
            }
            // This counts UTF-16 chars rather than bytes, so 60000 Korean chars pass here though
            // they take 180000 bytes in UTF-8.
            if (data.length > MAX_ENTRY_DATA_SIZE) {
                GLog.d(TAG, "bytes is too long.")
                return null
            }
            return Entry(timestamp, data, entryId, failed)
        }
    }
}
