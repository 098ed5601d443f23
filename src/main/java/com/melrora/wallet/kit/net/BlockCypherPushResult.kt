package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Result of a BlockCypher transaction push.
 *
 * Carries the returned transaction and, when present, the raw `error` payload.
 */
@Serializable
internal data class BlockCypherPushResult(
    val tx: BlockCypherTransaction? = null,
    val error: JsonElement? = null,
)
