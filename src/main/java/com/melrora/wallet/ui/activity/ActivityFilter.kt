package com.melrora.wallet.ui.activity

/** Filters activity history by one network or one asset. */
sealed interface ActivityFilter {
    data class ByNetwork(val networkId: String) : ActivityFilter
    data class ByAsset(val assetId: String) : ActivityFilter
    /**
     * A when over this interface must also handle All.
     */
    data object All : ActivityFilter
}
