/*
 * Reads chain data, balances, unspent outputs, transactions and address history from a BlockCypher
 * REST API, and pushes raw transactions to it. Each suspend method builds a URL under baseUrl and
 * sends it through the injected HttpClient. It decodes the JSON reply and checks fields before
 * returning them. chain, balance, unspent and history use getJson. transaction and push call
 * execute directly so they can handle 404 and 400 themselves. Failures are thrown as
 * NetworkException subtypes, and the client keeps no mutable state.
 */
package com.melrora.wallet.kit.net

import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * BlockCypher REST client. A 400 from [push] carries the server's reason
 * as [NetworkException.Rpc].
 */
class BlockCypherClient(
    private val http: HttpClient,
    val baseUrl: String,
) {
    /**
     * Returns the decoded chain unchanged. Any fee rate below zero throws, and a rate of zero
     * passes.
     */
    suspend fun chain(): BlockCypherChain =
        http.getJson(baseUrl, BlockCypherChain.serializer()).also {
            // Reject negative fee rates.
            if (listOf(it.highFeePerKb, it.mediumFeePerKb, it.lowFeePerKb)
                    .any { f -> f.signum() < 0 }) {
                throw NetworkException.InvalidResponse("fee_per_kb")
            }
        }

    /**
     * A reply with no address passes. Only a present address that differs fails.
     */
    suspend fun balance(address: String): BigInteger =
        http.getJson("$baseUrl/addrs/$address/balance", BlockCypherBalance.serializer()).also {
            // Reject a response that names a different address.
            if (it.address != null && it.address != address) {
                throw NetworkException.InvalidResponse("address")
            }
        }.finalBalance

    /** Up to [UNSPENT_LIMIT] unspent outputs; confirmed before unconfirmed. */
    suspend fun unspent(address: String): List<BlockCypherTxRef> {
        val resp = http.getJson(
            "$baseUrl/addrs/$address?unspentOnly=true&includeScript=true&limit=$UNSPENT_LIMIT",
            BlockCypherAddress.serializer(),
        )
        if (resp.address != null && resp.address != address) {
            throw NetworkException.InvalidResponse("address")
        }
        // The result lists confirmed txrefs first, then unconfirmed ones with confirmations forced
        // to 0, then txrefs with zero or fewer confirmations. Only outputs (txInputN below 0) not
        // marked spent are kept. distinctBy keeps the first copy, so a ref listed as both
        // confirmed and unconfirmed stays in the confirmed slot.
        val refs = (resp.txrefs.filter { it.confirmations > 0 } +
            resp.unconfirmedTxrefs.map { it.copy(confirmations = 0) } +
            resp.txrefs.filter { it.confirmations <= 0 })
            .filter { it.txInputN < 0 && it.spent != true }
            // Screen every ref: a malformed txid, output index or value
            // fails the whole response.
            .onEach {
                // The output index must lie in 0..2147483647 so it fits an Int. TXID accepts
                // either letter case.
                if (!TXID.matches(it.txHash) || it.txOutputN !in 0L..Int.MAX_VALUE.toLong() || it.value.signum() < 0) {
                    throw NetworkException.InvalidResponse("txref")
                }
            }
            .distinctBy { it.txHash to it.txOutputN }
        return refs
    }

    /** One transaction; null when the server answers 404. */
    suspend fun transaction(txid: String): BlockCypherTransaction? {
        val resp = http.execute(HttpRequest.get("$baseUrl/txs/$txid?limit=$HISTORY_LIMIT"))
        // A 404 is checked before isSuccessful so that a missing transaction returns null instead
        // of throwing.
        if (resp.code == 404) return null
        if (!resp.isSuccessful) throw NetworkException.Http(resp.code)
        return decode(resp.body, BlockCypherTransaction.serializer())
    }

    /**
     * One page of the address's history, optionally bounded by `before`.
     */
    suspend fun history(address: String, before: Long? = null): BlockCypherAddressFull {
        // For example, before = 800000 gives "limit=50&before=800000", and null gives "limit=50".
        val query = buildString {
            append("limit=$HISTORY_LIMIT")
            before?.let { append("&before=$it") }
        }
        return http.getJson(
            "$baseUrl/addrs/$address/full?$query",
            BlockCypherAddressFull.serializer(),
        )
    }

    suspend fun push(rawTransactionHex: String): String {
        val body = buildJsonObject { put("tx", rawTransactionHex) }.toString()
        val resp = http.execute(HttpRequest.postJson("$baseUrl/txs/push", body))
        if (resp.code == 400) {
            // The error is either a plain string or an object with a message.
            val message = runCatching {
                decode(resp.body, BlockCypherPushResult.serializer())
                    .error
                    ?.let { (it as? JsonPrimitive)?.content ?: (it as? JsonObject)?.get("message")?.let { m -> (m as? JsonPrimitive)?.content } }
            }.getOrNull()
            throw NetworkException.Rpc(400, (message ?: resp.body).take(300))
        }
        if (!resp.isSuccessful) throw NetworkException.Http(resp.code)
        // The returned hash must be exactly 64 lowercase hex characters after trimming. This is
        // stricter than TXID, which also allows uppercase.
        return decode(resp.body, BlockCypherPushResult.serializer())
            .tx
            ?.hash
            ?.trim()
            ?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
            ?: throw NetworkException.InvalidResponse("txid")
    }

    companion object {
        /**
         * This value is sent as the server limit. Filtering and de-duplication can leave fewer
         * refs.
         */
        const val UNSPENT_LIMIT = 200

        const val HISTORY_LIMIT = 50

        private val TXID = Regex("[0-9a-fA-F]{64}")
    }
}
