/*
 * Holds request pacing: minimum call interval, optional 429 back-off, and hosts.
 */
package com.melrora.wallet.kit.chains

data class RateLimit(
    val minIntervalMillis: Long,
    val retryAfter429Millis: Long? = null,
    val hosts: List<String>? = null,
)
