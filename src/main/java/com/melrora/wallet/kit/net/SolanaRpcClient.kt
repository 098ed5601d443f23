/*
 * Talks to Solana nodes over JSON-RPC 2.0 and turns their replies into lamport amounts, account
 * snapshots, blockhashes, signature statuses and raw transactions. Each public method builds a
 * positional params array with `params` and `config`, then goes through `call`, which checks the
 * endpoint's genesis hash before handing off to `rawCall` for the POST and error mapping. Replies
 * are parsed with `big` and `account`, and any missing or malformed required field throws
 * `NetworkException.InvalidResponse`. The only shared state is the per-URL `identity` cache, which
 * every checked call consults and fills on first contact with an endpoint.
 */
package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.NetworkEndpoints
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Solana JSON-RPC client.
 *
 * Endpoint identity is locked by `getGenesisHash`, verified once per endpoint and cached.
 * Amounts are **lamports** (`BigInteger`); blockhash + last-valid block height are
 * returned together because a transaction is valid only until its blockhash expires.
 */
class SolanaRpcClient(
    private val http: HttpClient,
    endpoints: NetworkEndpoints.Solana,
) {
    /**
     * The getter reads `urls` lazily, so the declaration order is fine, but an empty `rpcUrls`
     * list makes every access throw `IndexOutOfBoundsException`. `tokenAccountsByOwner`,
     * `signaturesForAddress` and `transaction` use only this URL, with no failover.
     */
    val primary: String get() = urls[0]
    val urls: List<String> = endpoints.rpcUrls
    private val genesisHash: String = endpoints.genesisHash

    /**
     * Maps a URL to true once its genesis hash has matched and to false once it has not. An absent
     * key means the URL is unchecked. Nothing here ever removes an entry, so a mismatch stays in
     * force for this instance's lifetime.
     */
    private val identity = ConcurrentHashMap<String, Boolean>()

    /** Run `block` against the endpoints with failover. */
    suspend fun <T> read(block: suspend (String) -> T): T = http.readFailover(urls, block)

    // --- balances (lamports) ---

    suspend fun balanceAt(
        url: String,
        address: String,
    ): BigInteger {
        // The balance sits under `value` inside the result's context wrapper. `big` throws if
        // `value` is missing or is not a whole number.
        val result = call(url, "getBalance", params(JsonPrimitive(address), config("commitment" to "confirmed")))
        return big((result as? JsonObject)?.get("value"), "getBalance")
    }

    /**
     * Whole-account read at [commitment]; null when the account does not exist.
     */
    suspend fun accountInfoAt(
        url: String,
        address: String,
        encoding: String = "jsonParsed",
        commitment: String = "confirmed",
    ): SolanaAccountInfo? {
        val result =
            call(
                url,
                "getAccountInfo",
                params(JsonPrimitive(address), config("encoding" to encoding, "commitment" to commitment)),
            )
        // A null result (JSON null, turned into Kotlin null by `rawCall`) is an error here. A
        // missing account shows up instead as a null `value`, which `account` maps to null.
        val obj = result as? JsonObject ?: throw NetworkException.InvalidResponse("getAccountInfo")
        return account(obj["value"])
    }

    /**
     * Up to 100 accounts per call. Slots are position-aligned with [addresses].
     */
    suspend fun multipleAccountsAt(
        url: String,
        addresses: List<String>,
        encoding: String = "jsonParsed",
    ): List<SolanaAccountInfo?> {
        // Each chunk's slots are appended in order, so index i of the output matches addresses[i].
        // For example, 250 addresses make three calls of 100, 100 and 50. An empty list makes no
        // call and returns an empty list.
        val out = ArrayList<SolanaAccountInfo?>()
        for (chunk in addresses.chunked(100)) {
            val arr = buildJsonArray { chunk.forEach { add(JsonPrimitive(it)) } }
            val result = call(url, "getMultipleAccounts", params(arr, config("encoding" to encoding, "commitment" to "confirmed")))
            val obj = result as? JsonObject ?: throw NetworkException.InvalidResponse("getMultipleAccounts")
            val slots = obj["value"] as? JsonArray ?: throw NetworkException.InvalidResponse("getMultipleAccounts")
            // A short or long reply would shift every later slot out of position, so any count
            // mismatch fails the whole read.
            if (slots.size != chunk.size) throw NetworkException.InvalidResponse("getMultipleAccounts")
            out += slots.map { account(it) }
        }
        return out
    }

    /** All token accounts of [owner] for [programId]. */
    suspend fun tokenAccountsByOwner(
        owner: String,
        programId: String,
    ): List<SolanaTokenAccountEntry> {
        val result =
            call(
                primary,
                "getTokenAccountsByOwner",
                params(
                    JsonPrimitive(owner),
                    buildJsonObject { put("programId", programId) },
                    config("encoding" to "jsonParsed", "commitment" to "confirmed"),
                ),
            )
        val obj = result as? JsonObject ?: throw NetworkException.InvalidResponse("getTokenAccountsByOwner")
        val value = obj["value"] as? JsonArray ?: throw NetworkException.InvalidResponse("getTokenAccountsByOwner")
        // Every entry must carry a `pubkey` and a non-null account, or the whole list is rejected.
        return value.map { el ->
            val entry = el as? JsonObject ?: throw NetworkException.InvalidResponse("token account")
            val pubkey = (entry["pubkey"] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("token account")
            val info = account(entry["account"]) ?: throw NetworkException.InvalidResponse("token account")
            SolanaTokenAccountEntry(pubkey, info)
        }
    }

    /** Lamports required for rent exemption at [size] bytes. */
    suspend fun minimumBalanceForRentExemptionAt(
        url: String,
        size: Long,
    ): BigInteger {
        // The size is sent as a JSON number, and the result is a bare lamport number rather than a
        // context-wrapped `value`.
        val result = call(url, "getMinimumBalanceForRentExemption", params(JsonPrimitive(size), config("commitment" to "confirmed")))
        return big(result, "rent")
    }

    /**
     * Recent prioritization fees observed for the first 128 of [accounts].
     */
    suspend fun recentPrioritizationFeesAt(
        url: String,
        accounts: List<String>,
    ): List<Long> {
        // Addresses past the first 128 are silently dropped. An empty list sends an empty array.
        val arr = buildJsonArray { accounts.take(128).forEach { add(JsonPrimitive(it)) } }
        val result = call(url, "getRecentPrioritizationFees", params(arr))
        val arrResult = result as? JsonArray ?: throw NetworkException.InvalidResponse("fees")
        // Fees keep the node's order. A single entry without an integer `prioritizationFee` fails
        // the whole list.
        return arrResult.map { (it as? JsonObject)?.get("prioritizationFee").let { v -> (v as? JsonPrimitive)?.content?.toLongOrNull() ?: throw NetworkException.InvalidResponse("fees") } }
    }

    /**
     * `simulateTransaction` of a base64 wire transaction (`sigVerify=false`, blockhash
     * replaced) with the post-state of [feePayer] captured; falls back to `postBalances`
     * when the account snapshot has no lamports.
     */
    suspend fun simulateAt(
        url: String,
        transactionBase64: String,
        feePayer: String,
    ): SolanaSimulation {
        // `sigVerify=false` lets unsigned transactions simulate, and `replaceRecentBlockhash`
        // keeps a stale blockhash from failing the run. The `accounts` block asks the node for the
        // post-simulation state of `feePayer` alone.
        val opts =
            buildJsonObject {
                put("encoding", "base64")
                put("sigVerify", false)
                put("replaceRecentBlockhash", true)
                put("commitment", "confirmed")
                putJsonObject("accounts") {
                    put("encoding", "base64")
                    putJsonArray("addresses") { add(JsonPrimitive(feePayer)) }
                }
            }
        val result = call(url, "simulateTransaction", params(JsonPrimitive(transactionBase64), opts))
        val obj = result as? JsonObject ?: throw NetworkException.InvalidResponse("simulateTransaction")
        val value = obj["value"] as? JsonObject ?: throw NetworkException.InvalidResponse("simulateTransaction")
        // An absent or JSON-null `err` both become null; any other error value is kept raw.
        val err = value["err"].takeIf { it !is JsonNull }
        // Takes the lamports of the first returned account snapshot. If that list is missing or
        // empty, its first entry is JSON null, or the entry has no `lamports` key, it falls back
        // to the first `postBalances` entry. A present but non-integer value throws rather than
        // falling back.
        val postLamports =
            (value["accounts"] as? JsonArray)?.firstOrNull()
                ?.let { (it as? JsonObject)?.get("lamports") }
                ?.let { big(it, "lamports") }
                ?: (value["postBalances"] as? JsonArray)?.firstOrNull()?.let { big(it, "postBalances") }
        // Null when `preBalances` is absent or empty.
        val preLamports = (value["preBalances"] as? JsonArray)?.firstOrNull()?.let { big(it, "preBalances") }
        // Null when the node omits `unitsConsumed` or sends a non-integer.
        val units = (value["unitsConsumed"] as? JsonPrimitive)?.longOrNull
        return SolanaSimulation(err, units, postLamports, preLamports)
    }

    /**
     * Fee quote for a base64 **compiled message** (no signatures). Returns null when the
     * node reports no value.
     */
    suspend fun feeForMessageAt(
        url: String,
        messageBase64: String,
    ): BigInteger? {
        val result = call(url, "getFeeForMessage", params(JsonPrimitive(messageBase64), config("commitment" to "confirmed")))
        val obj = result as? JsonObject ?: throw NetworkException.InvalidResponse("getFeeForMessage")
        // An absent key and an explicit JSON null both yield null.
        val value = obj["value"] ?: return null
        if (value is kotlinx.serialization.json.JsonNull) return null
        return big(value, "fee")
    }

    // --- blockhash ---

    /** Latest blockhash + the last block height at which a transaction using it may land. */
    suspend fun latestBlockhashAt(url: String): SolanaBlockhash {
        // The params array holds only the config object, with no positional argument.
        val result = call(url, "getLatestBlockhash", params(config("commitment" to "confirmed")))
        val value =
            (result as? JsonObject)?.get("value") as? JsonObject
                ?: throw NetworkException.InvalidResponse("getLatestBlockhash")
        val hash = (value["blockhash"] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("blockhash")
        // A blockhash is useless without its expiry height, so a missing or non-integer height is
        // rejected.
        val validUntil = (value["lastValidBlockHeight"] as? JsonPrimitive)?.longOrNull
            ?: throw NetworkException.InvalidResponse("lastValidBlockHeight")
        return SolanaBlockhash(hash, validUntil)
    }

    // --- submit + inclusion ---

    /**
     * Broadcast a base64 signed transaction and return its signature. Sent without the
     * endpoint identity check.
     */
    suspend fun sendTransactionAt(
        url: String,
        transactionBase64: String,
    ): String {
        val opts = buildJsonObject { put("encoding", "base64"); put("preflightCommitment", "confirmed") }
        // Skipping the genesis lookup avoids an extra round trip, but `call` still refuses a URL
        // already cached as a mismatch.
        val result = call(url, "sendTransaction", params(JsonPrimitive(transactionBase64), opts), checkIdentity = false)
        return (result as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("sendTransaction")
    }

    /** Status of submitted signatures (`searchTransactionHistory`). */
    suspend fun signatureStatusesAt(
        url: String,
        signatures: List<String>,
    ): List<SolanaSignatureStatus?> {
        val arr = buildJsonArray { signatures.forEach { add(JsonPrimitive(it)) } }
        // `searchTransactionHistory` asks the node to look past its recent status cache.
        val result = call(url, "getSignatureStatuses", params(arr, buildJsonObject { put("searchTransactionHistory", true) }))
        val value = (result as? JsonObject)?.get("value") as? JsonArray
            ?: throw NetworkException.InvalidResponse("getSignatureStatuses")
        // A non-object entry (unknown signature) becomes null, which keeps the list aligned with
        // `signatures`. `failed` is true only when `err` is present and not JSON null.
        return value.map { el ->
            val o = el as? JsonObject ?: return@map null
            SolanaSignatureStatus(
                confirmationStatus = (o["confirmationStatus"] as? JsonPrimitive)?.content,
                failed = o["err"].let { it != null && it !is kotlinx.serialization.json.JsonNull },
            )
        }
    }

    suspend fun blockHeightAt(url: String): Long {
        val result = call(url, "getBlockHeight", params(config("commitment" to "confirmed")))
        // The height comes back as a bare number.
        return (result as? JsonPrimitive)?.longOrNull ?: throw NetworkException.InvalidResponse("getBlockHeight")
    }

    // --- history + tx decode ---

    /** Up to [limit] signatures involving [address], paginated by [before]. */
    suspend fun signaturesForAddress(
        address: String,
        limit: Int,
        before: String? = null,
    ): List<SolanaSignatureInfo> {
        val opts =
            buildJsonObject {
                put("limit", limit)
                // When `before` is null it is omitted, so the node lists from the newest
                // signature.
                if (before != null) put("before", before)
                put("commitment", "confirmed")
            }
        val result = call(primary, "getSignaturesForAddress", params(JsonPrimitive(address), opts))
        val arr = result as? JsonArray ?: throw NetworkException.InvalidResponse("getSignaturesForAddress")
        return arr.map { el ->
            val o = el as? JsonObject ?: throw NetworkException.InvalidResponse("signature")
            SolanaSignatureInfo(
                signature = (o["signature"] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("signature"),
                slot = (o["slot"] as? JsonPrimitive)?.longOrNull,
                blockTime = (o["blockTime"] as? JsonPrimitive)?.longOrNull,
                failed = o["err"].let { it != null && it !is kotlinx.serialization.json.JsonNull },
                confirmationStatus = (o["confirmationStatus"] as? JsonPrimitive)?.content,
            )
        }
    }

    /**
     * Full `jsonParsed` transaction, or null when the node returns none.
     */
    suspend fun transaction(signature: String): JsonObject? {
        // `maxSupportedTransactionVersion` 0 lets the node return version-0 transactions too.
        val opts = buildJsonObject { put("encoding", "jsonParsed"); put("maxSupportedTransactionVersion", 0); put("commitment", "confirmed") }
        // Any non-object result, including null, yields null.
        return call(primary, "getTransaction", params(JsonPrimitive(signature), opts)) as? JsonObject
    }

    // --- internals ---

    private fun params(vararg items: JsonElement): JsonArray = buildJsonArray { items.forEach { add(it) } }

    /**
     * Every value becomes a JSON string. Numeric and boolean options are built inline with
     * `buildJsonObject` instead.
     */
    private fun config(vararg entries: kotlin.Pair<String, String>): JsonObject = buildJsonObject { entries.forEach { put(it.first, JsonPrimitive(it.second)) } }

    private fun account(element: JsonElement?): SolanaAccountInfo? {
        // Null and JSON null both mean no account.
        if (element == null || element is JsonNull) return null
        val value = element as? JsonObject ?: throw NetworkException.InvalidResponse("account")
        // `lamports` and `owner` are required. `executable` defaults to false and `space` to 0.
        // `data` is kept raw because its shape depends on the requested encoding.
        return SolanaAccountInfo(
            lamports = big(value["lamports"], "lamports"),
            owner = (value["owner"] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("owner"),
            executable = (value["executable"] as? JsonPrimitive)?.booleanOrNull ?: false,
            space = (value["space"] as? JsonPrimitive)?.longOrNull ?: 0L,
            data = value["data"],
        )
    }

    /**
     * Lock an endpoint's identity to the configured genesis hash. Verified once per endpoint;
     * the outcome, match or mismatch, is cached and a mismatch always throws.
     */
    private suspend fun ensureIdentity(url: String) {
        // A cached outcome answers at once, so each URL sees `getGenesisHash` until a check
        // succeeds or fails on a hash comparison. Failures before that point cache nothing.
        when (identity[url]) {
            true -> return
            false -> throw NetworkException.WrongChain()
            null -> Unit
        }
        // Goes straight to `rawCall`, because `call` would run this check again and recurse.
        val result = rawCall(url, "getGenesisHash", JsonArray(emptyList()))
        val hash = (result as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse("getGenesisHash")
        // An exact string comparison; anything else caches false before throwing.
        if (hash == genesisHash) {
            identity[url] = true
        } else {
            identity[url] = false
            throw NetworkException.WrongChain()
        }
    }

    private suspend fun call(
        url: String,
        method: String,
        params: JsonArray,
        checkIdentity: Boolean = true,
    ): JsonElement? {
        if (checkIdentity) ensureIdentity(url)
        // Covers the `checkIdentity=false` path, which skips the lookup but must still honour a
        // cached mismatch.
        if (identity[url] == false) throw NetworkException.WrongChain()
        return rawCall(url, method, params)
    }

    private suspend fun rawCall(
        url: String,
        method: String,
        params: JsonArray,
    ): JsonElement? {
        // Each POST carries a single request with fixed id 1, so the reply is not matched by id.
        val body = buildJsonObject { put("jsonrpc", "2.0"); put("id", 1); put("method", method); put("params", params) }
        val response = http.postJson(url, body.toString(), JsonObject.serializer())
        (response["error"] as? JsonObject)?.let { error ->
            val code = (error["code"] as? JsonPrimitive)?.longOrNull ?: 0L
            val message = (error["message"] as? JsonPrimitive)?.content
            // Listed codes become `InvalidResponse("solana <code>")` and drop the message. All
            // others become `Rpc` with the code and message.
            if (TRANSIENT_CODES.contains(code)) {
                throw NetworkException.InvalidResponse("solana $code")
            }
            throw NetworkException.Rpc(code, message)
        }
        // A missing `result` key is an error, while a present JSON null becomes Kotlin null on the
        // next line.
        if (!response.containsKey("result")) throw NetworkException.InvalidResponse("missing result")
        return response["result"].takeIf { it !is JsonNull }
    }

    private fun big(
        element: JsonElement?,
        what: String,
    ): BigInteger =
        try {
            // Parsing through `BigDecimal` accepts `5000`, `5000.0` and `5e3` (all 5000). `2.5`
            // fails `toBigIntegerExact` with `ArithmeticException`. A JSON null has content
            // `null`, so it and any other non-numeric text fail with `NumberFormatException`.
            // Either way the caller sees `InvalidResponse(what)`.
            BigDecimal((element as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse(what)).toBigIntegerExact()
        } catch (e: ArithmeticException) {
            throw NetworkException.InvalidResponse(what)
        } catch (e: NumberFormatException) {
            throw NetworkException.InvalidResponse(what)
        }

    /**
     * Membership here decides only which exception type `rawCall` throws for an RPC error code.
     */
    private companion object {
        /** RPC error codes reported as [NetworkException.InvalidResponse] instead of [NetworkException.Rpc]. */
        val TRANSIENT_CODES = setOf(
            -32004L,
            -32005L,
            -32007L,
            -32009L,
            -32011L,
            -32014L,
            -32016L,
            429L,
        )
    }
}
