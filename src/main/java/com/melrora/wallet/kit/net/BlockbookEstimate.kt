package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** Blockbook fee estimate response; the result may come as a string or a number. */
@Serializable
internal data class BlockbookEstimate(val result: JsonPrimitive? = null)
