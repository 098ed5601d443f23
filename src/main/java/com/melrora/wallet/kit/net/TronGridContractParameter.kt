/*
 * Serializable wrapper for one contract value, defaulting when the field is absent.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
data class TronGridContractParameter(val value: TronGridContractValue = TronGridContractValue())
