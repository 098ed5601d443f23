package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.TonApi
import com.melrora.wallet.kit.ton.TonAddress

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

internal suspend fun runGetMethod(
    api: TonApi,
    addressArgument: TonAddress?,
    client: TonClient,
    address: String,
    method: String,
): TonGetMethodResult {
    // The address argument goes in as its raw form; without one no query is sent.
    val query = addressArgument?.let { listOf("args" to it.raw) } ?: emptyList()
    val obj = client.getObject(
        api,
        "/blockchain/accounts/${client.encode(address)}/methods/$method",
        query,
    )
    // A missing or non-numeric exit_code throws rather than defaulting.
    val exit = (obj["exit_code"] as? JsonPrimitive)?.longOrNull?.toInt()
        ?: throw NetworkException.InvalidResponse("exit_code")
    // A missing stack yields an empty list. Unreadable entries become Other, so positions still
    // match the stack.
    val stack = (obj["stack"] as? JsonArray)?.map { item ->
        val slot = item as? JsonObject ?: return@map TonStackItem.Other
        // Cell and slice entries are both read as hex BoC.
        when ((slot["type"] as? JsonPrimitive)?.content) {
            "num" -> client.number(client.text(slot["num"]))
                ?: TonStackItem.Other
            "cell" -> client.text(slot["cell"])?.let { hex ->
                client.hexBoc(hex)
            } ?: TonStackItem.Other
            "slice" -> client.text(slot["slice"])?.let { hex ->
                client.hexBoc(hex)
            } ?: TonStackItem.Other
            else -> TonStackItem.Other
        }
    }.orEmpty()
    return TonGetMethodResult(exit, stack)
}
