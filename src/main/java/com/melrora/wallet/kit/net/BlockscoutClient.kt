package com.melrora.wallet.kit.net

import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Blockscout v2 explorer client. `baseUrl` is prefixed to the `/api/v2/...` paths.
 * History endpoints cursor with `next_page_params` key/values.
 */
class BlockscoutClient(
    private val http: HttpClient,
    private val baseUrl: String,
) {
    /** First page of native-transaction history for [address]. */
    suspend fun transactions(address: String): List<BlockscoutTransaction> =
        transactionsPage(address, null).first

    /** One page given the cursor from the previous call (`null` for the first page). */
    suspend fun transactionsPage(
        address: String,
        next: Map<String, String>?,
    ): Pair<List<BlockscoutTransaction>, Map<String, String>?> =
        page("$baseUrl/api/v2/addresses/$address/transactions", next, BlockscoutTransaction.serializer())

    /** First page of ERC-20 token balances for [address]. */
    suspend fun tokenBalances(address: String): List<BlockscoutTokenBalance> =
        tokenBalancesPage(address, null).first

    suspend fun tokenBalancesPage(
        address: String,
        next: Map<String, String>?,
    ): Pair<List<BlockscoutTokenBalance>, Map<String, String>?> =
        page("$baseUrl/api/v2/addresses/$address/tokens?type=ERC-20", next, BlockscoutTokenBalance.serializer())

    /** First page of ERC-20 transfers for ([address], [contract]). */
    suspend fun tokenTransfers(address: String, contract: String): List<BlockscoutTokenTransfer> =
        tokenTransfersPage(address, contract, null).first

    suspend fun tokenTransfersPage(
        address: String,
        contract: String,
        next: Map<String, String>?,
    ): Pair<List<BlockscoutTokenTransfer>, Map<String, String>?> =
        page(
            "$baseUrl/api/v2/addresses/$address/token-transfers?type=ERC-20&token=$contract",
            next,
            BlockscoutTokenTransfer.serializer(),
        )

    private suspend fun <T : Any> page(
        url: String,
        next: Map<String, String>?,
        serializer: KSerializer<T>,
    ): Pair<List<T>, Map<String, String>?> {
        // The token endpoints already carry `?type=ERC-20`, so the cursor must be appended with
        // `&`; the transactions URL has no query yet.
        val separator = if (url.contains('?')) "&" else "?"
        val query = (next.orEmpty()).entries.joinToString("&") { (key, value) ->
            "${encode(key)}=${encode(value)}"
        }
        // A null or empty cursor leaves the URL untouched, with no dangling `?` or `&`.
        val full = if (query.isEmpty()) url else url + separator + query
        val response = http.getJson(full, JsonObject.serializer())
        // Items that fail to decode are skipped.
        val items = (response["items"] as? JsonArray)
            .orEmpty()
            .mapNotNull { element ->
                runCatching { WalletJson.decodeFromJsonElement(serializer, element) }.getOrNull()
            }
        // Pass the returned cursor back as `next` to fetch the following page.
        return items to nextPageParams(response)
    }

    /**
     * Form-style encoding: a space becomes `+` and `:` becomes `%3A`, so a value like
     * `2024-01-01T00:00:00` travels as `2024-01-01T00%3A00%3A00`.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    companion object {
        /** Extract `next_page_params` as a string key/value map, or null when there is no further page. */
        fun nextPageParams(response: JsonObject): Map<String, String>? {
            // A missing `next_page_params`, or one that is JSON null, ends paging.
            val params = response["next_page_params"] as? JsonObject ?: return null
            return params
                .mapNotNull { (key, value) ->
                    val primitive = value as? JsonPrimitive ?: return@mapNotNull null
                    // JsonNull is itself a JsonPrimitive, so without this check a null value would
                    // be kept as the literal string "null" and sent back in the next request.
                    if (primitive is JsonNull) return@mapNotNull null
                    key to primitive.content
                }
                .toMap()
                .takeIf { it.isNotEmpty() }
        }
    }
}
