package com.melrora.wallet.ui.navigation

import kotlinx.serialization.Serializable

/**
 * A transaction-record detail. The route carries the asset and the id of the record to show.
 */
@Serializable
data class TxDetail(val assetId: String, val recordId: String)
