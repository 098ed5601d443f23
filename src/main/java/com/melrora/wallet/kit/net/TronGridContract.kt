/*
 * Serializable contract of a type and parameter, each defaulting when absent.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
data class TronGridContract(val type: String = "", val parameter: TronGridContractParameter = TronGridContractParameter())
