package com.melrora.wallet.kit.net

import java.math.BigDecimal
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Blockbook REST client. Endpoints used:
 *
 * - `GET /api/v2/address/<addr>?details=basic|txs` — balances and paginated history.
 * - `GET /api/v2/utxo/<addr>` — unspent outputs.
 * - `GET /api/v2/tx/<txid>` — transaction details; a 400 means the transaction is unknown.
 * - `GET /api/v2/estimatefee/<blocks>` — fee rate estimate; zero or negative means no estimate.
 * - `POST /api/v2/sendtx/` — raw hex → `{ "result": txid }`
 *   or a 400 whose `{ "error": ... }` body yields an [NetworkException.Rpc].
 * - `GET /api/` — wrong-chain check on [checkIdentity] (`blockbook.coin` compared ignoring
 *   case, and the backend must be in sync).
 */
class BlockbookClient(
    private val http: HttpClient,
    val baseUrl: String,
    private val expectedCoin: String
) {
    /**
     * Null means not yet checked. Both outcomes are cached for the client's lifetime, so an
     * out-of-sync or mismatched backend keeps failing without being queried again. Concurrent
     * first callers may each fetch status.
     */
    @Volatile
    private var identity: Boolean? = null

    suspend fun checkIdentity() {
        when (identity) {
            true -> return
            false -> throw NetworkException.WrongChain()
            else -> {}
        }
        val status = http.getJson("$baseUrl/api/", BlockbookStatus.serializer()).blockbook
        // A response without a blockbook object counts as a mismatch.
        val match = status != null && status.coin.equals(expectedCoin, ignoreCase = true)
            && status.inSync
        identity = match
        if (!match) throw NetworkException.WrongChain()
    }

    suspend fun address(address: String): BlockbookAddress {
        // Every request runs the chain check first, which costs one status request per client.
        checkIdentity()
        return http.getJson(
            "$baseUrl/api/v2/address/$address?details=basic",
            BlockbookAddress.serializer()
        )
    }

    suspend fun transactions(address: String, page: Int = 1, pageSize: Int = 25): BlockbookAddress {
        checkIdentity()
        return http.getJson(
            "$baseUrl/api/v2/address/$address?details=txs&page=$page&pageSize=$pageSize",
            BlockbookAddress.serializer()
        )
    }

    suspend fun utxos(address: String): List<BlockbookUtxo> {
        checkIdentity()
        return http.getJson(
            "$baseUrl/api/v2/utxo/$address",
            ListSerializer(BlockbookUtxo.serializer())
        )
    }

    suspend fun transaction(txid: String): BlockbookTransaction? {
        checkIdentity()
        val response = http.execute(HttpRequest.get("$baseUrl/api/v2/tx/$txid"))
        // Checked before isSuccessful because a 400 here means the transaction is unknown, not a
        // failure.
        if (response.code == 400) return null
        if (!response.isSuccessful) throw NetworkException.Http(response.code)
        return decode(response.body, BlockbookTransaction.serializer())
    }

    /**
     * Returns null when the reported rate is zero or negative, i.e. no estimate is available.
     */
    suspend fun estimateFee(blocks: Int): BigDecimal? {
        checkIdentity()
        val result = http.getJson(
            "$baseUrl/api/v2/estimatefee/$blocks",
            BlockbookEstimate.serializer()
        ).result?.content ?: throw NetworkException.InvalidResponse("estimatefee")
        // A missing or non-numeric result throws, while a zero or negative rate returns null.
        val rate = result.toBigDecimalOrNull()
            ?: throw NetworkException.InvalidResponse("estimatefee")
        return rate.takeIf { it.signum() > 0 }
    }

    /** Broadcast hex, returning the txid Blockbook reports. */
    suspend fun broadcast(rawTransactionHex: String): String {
        checkIdentity()
        val response = http.execute(HttpRequest.postText("$baseUrl/api/v2/sendtx/", rawTransactionHex))
        when {
            response.code == 400 -> {
                // A 400 body that is not valid JSON yields a null error, and the raw body is used
                // instead, truncated to 300 characters.
                val error = runCatching {
                    decode(response.body, BlockbookSendResult.serializer()).error
                }.getOrNull()
                val message = when (error) {
                    is JsonPrimitive -> error.content
                    is JsonObject ->
                        (error["message"] as? JsonPrimitive)?.content
                    else -> null
                }
                throw NetworkException.Rpc(400, (message ?: response.body).take(300))
            }
            !response.isSuccessful -> throw NetworkException.Http(response.code)
        }
        val txid = decode(response.body, BlockbookSendResult.serializer())
            .result?.trim()
            ?: throw NetworkException.InvalidResponse("txid")
        // Only 64 lowercase hex characters are accepted, so an uppercase txid is rejected.
        if (!txid.matches(Regex("[0-9a-f]{64}"))) {
            throw NetworkException.InvalidResponse("txid")
        }
        return txid
    }
}
