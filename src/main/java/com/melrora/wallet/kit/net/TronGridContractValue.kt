/*
 * Holds optional contract fields from TronGrid JSON, decoded by kotlinx.serialization.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a key missing from the JSON still decodes.
 */
@Serializable
data class TronGridContractValue(
    val amount: Long? = null,
    @SerialName("owner_address") val ownerAddress: String? = null,
    @SerialName("to_address") val toAddress: String? = null,
    @SerialName("contract_address") val contractAddress: String? = null,
    val data: String? = null,
)
