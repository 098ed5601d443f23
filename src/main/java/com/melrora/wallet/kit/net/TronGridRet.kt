/*
 * Holds an optional contract result string and fee, each null when absent from decoded input.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
data class TronGridRet(val contractRet: String? = null, val fee: Long? = null)
