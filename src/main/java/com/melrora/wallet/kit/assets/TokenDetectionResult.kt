package com.melrora.wallet.kit.assets

/**
 * The result of token auto-detection: the tokens found, the networks that were scanned,
 * and the networks that failed.
 */
public data class TokenDetectionResult(
    val found: List<DetectedToken>,
    val scannedNetworks: Set<String>,
    val failedNetworks: Set<String> = emptySet(),
)
