package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.chains.Asset

/**
 * What a detection run changed: [autoEnabled] holds the assets that were enabled, [newDetected] the
 * newly detected entries.
 */
data class DetectionChange(
    val autoEnabled: List<Asset>,
    val newDetected: List<DetectedTokenEntry>,
) {
    /**
     * True only when neither list has entries, so the run changed nothing.
     */
    val isEmpty: Boolean get() = autoEnabled.isEmpty() && newDetected.isEmpty()
}
