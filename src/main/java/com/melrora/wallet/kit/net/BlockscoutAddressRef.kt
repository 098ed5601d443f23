package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

/**
 * Address reference identified by its hash.
 */
@Serializable
data class BlockscoutAddressRef(
    val hash: String,
)
