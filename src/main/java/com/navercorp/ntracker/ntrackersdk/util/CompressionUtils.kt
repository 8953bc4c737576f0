/*
 * Compresses a byte array in memory into zlib deflate output.
 */
package com.navercorp.ntracker.ntrackersdk.util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DeflaterOutputStream

object CompressionUtils {
    /**
     * Compresses in the zlib format that "Content-Encoding: deflate" names.
     */
    @Throws(IOException::class)
    fun deflate(bytes: ByteArray): ByteArray {
        // Half the input size only sets the starting capacity; the buffer grows if needed.
        val out = ByteArrayOutputStream(bytes.size / 2)
        // use closes the stream, which finishes the deflate output before it is read.
        DeflaterOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }
}
