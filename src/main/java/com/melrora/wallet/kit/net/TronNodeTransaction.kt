package com.melrora.wallet.kit.net

import kotlinx.serialization.json.JsonObject

/**
 * One transaction as fetched from a Tron node.
 */
class TronNodeTransaction(
    /** The transaction id. */
    val txId: String,
    /** The `raw_data` JSON object. */
    val rawData: JsonObject,
    /** Hex of the serialised `raw_data`. */
    val rawDataHex: String,
) {
    /**
     * Prints only the id, so the `raw_data` JSON and its hex never appear.
     */
    override fun toString(): String = "TronNodeTransaction($txId)"
}
