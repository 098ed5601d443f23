/*
 * Holds asset-list settings as one immutable, serializable value: string id lists, custom and
 * detected token entries, a zero-balance flag, and string-keyed Long maps.
 */
package com.melrora.wallet.kit.assets

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and decodes a
 * missing one to its default; an empty input object yields version 1 with empty collections.
 */
@Serializable
data class AssetSelection(
    val version: Int = 1,
    val enabled: List<String> = emptyList(),
    val hideZeroBalances: Boolean = false,
    val customTokens: List<CustomToken> = emptyList(),
    val toggled: List<String> = emptyList(),
    val detected: List<DetectedTokenEntry> = emptyList(),
    val hiddenDetected: List<String> = emptyList(),
    val lastDetection: Map<String, Long> = emptyMap(),
    val priceIdMisses: Map<String, Long> = emptyMap(),
    val appendedDefaults: List<String> = emptyList(),
)
