/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.navercorp.ntracker.ntrackersdk.util

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class StringUtils {

    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun hashMD5(input: String): String {
            return MessageDigest
                .getInstance("MD5")
                .digest(input.toByteArray())
                .let {
                    // Signum 1 reads the digest as unsigned; padStart restores the leading zeros
                    // that toString(16) drops.
                    BigInteger(1, it).toString(16).padStart(32, '0')
                }
        }
    }
}
