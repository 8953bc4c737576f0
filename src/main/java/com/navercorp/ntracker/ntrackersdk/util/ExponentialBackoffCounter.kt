package com.navercorp.ntracker.ntrackersdk.util

/**
 * Each nextBackoff returns the current delay and multiplies the next one, up to maxBackoff.
 */
class ExponentialBackoffCounter(
    private val initialBackoff: Long,
    private val multiplier: Float,
    private val maxBackoff: Long
) {
    private var backoff = initialBackoff

    fun nextBackoff(): Long {
        val current = backoff
        backoff = minOf((backoff * multiplier).toLong(), maxBackoff)
        return current
    }

    fun reset() {
        backoff = initialBackoff
    }
}
