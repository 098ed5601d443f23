package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Blockbook send transaction response: either a result or an error. */
@Serializable
internal data class BlockbookSendResult(val result: String? = null, val error: JsonElement? = null)
