/*
 * Holds identifying and display data for a native asset, with aliases defaulting to an empty list.
 */
package com.melrora.wallet.kit.chains

data class NativeAssetInfo(
    val id: String,
    val symbol: String,
    val name: String,
    val decimals: Int,
    val coinGeckoId: String,
    val icon: String,
    val aliases: List<String> = emptyList()
)
