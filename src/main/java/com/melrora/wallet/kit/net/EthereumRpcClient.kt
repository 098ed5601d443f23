package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * JSON-RPC over a [HttpClient]. Reads go through the endpoint group built from [NetworkEndpoints.Evm.rpcUrls].
 *
 * The [HttpClient] is supplied by the caller and shared by every call; none is created per call.
 */
class EthereumRpcClient(
    private val http: HttpClient,
    endpoints: NetworkEndpoints.Evm,
) {
    private val rpc = EndpointGroup(endpoints.rpcUrls, http)

    /**
     * Starts at 1 and is shared by every request this client builds.
     */
    private val ids = AtomicLong(1)

    suspend fun chainId(): Long {
        // Methods without arguments still send an empty params array.
        val result = read("eth_chainId", JsonArray(emptyList()))
        return hexQuantity(string(result)).toLong()
    }

    suspend fun getBalance(address: String): BigInteger {
        val result = read("eth_getBalance", params(address, "latest"))
        return hexQuantity(string(result))
    }

    /** Read-only contract call: `eth_call` to `{to, data}` at `latest`. */
    suspend fun call(to: String, data: ByteArray): ByteArray {
        val tx = buildJsonObject {
            put("to", to)
            put("data", "0x" + data.toHex())
        }
        val result = read("eth_call", buildJsonArray { add(tx); add(JsonPrimitive("latest")) })
        return Hex.decode(string(result), true)
    }

    /** Like [call], but each attempt's payload is decoded inside [EndpointGroup.read] for that endpoint,
     *  so a body that fails to decode surfaces as a `NetworkException` from that attempt. Null decode ⇒
     *  `InvalidResponse`. */
    suspend fun <T : Any> callDecoded(to: String, data: ByteArray, decode: (ByteArray) -> T?): T {
        val tx = buildJsonObject {
            put("to", to)
            put("data", "0x" + data.toHex())
        }
        val params = buildJsonArray { add(tx); add(JsonPrimitive("latest")) }
        // Decoding runs inside the per-endpoint lambda, so a bad hex string, a non-string result
        // or a null decode fails that endpoint's attempt, not the call after the read has
        // finished.
        return rpc.read { url -> decode(Hex.decode(string(invoke(url, "eth_call", params)), true)) ?: throw NetworkException.InvalidResponse("eth_call result") }
    }

    /**
     * Read-only contract call that returns the *whole* JSON-RPC response rather than just `result`, so
     * the caller can tell a reverted call (an `error` object) from a successful one (`result`). [call]
     * surfaces a revert as a thrown `Rpc` error; this does not.
     */
    suspend fun callResponse(to: String, data: ByteArray): JsonObject {
        val tx = buildJsonObject {
            put("to", to)
            put("data", "0x" + data.toHex())
        }
        val params = buildJsonArray { add(tx); add(JsonPrimitive("latest")) }
        // This bypasses invoke, so neither an `error` member nor a missing `result` is checked
        // here; the caller gets the object exactly as parsed.
        return rpc.read { url -> http.postJson(url, request("eth_call", params).toString(), JsonObject.serializer()) }
    }

    /** Transaction count (nonce) at [block]; defaults to the `pending` block. */
    suspend fun getTransactionCount(address: String, block: String = "pending"): BigInteger {
        // The `pending` tag also counts the sender's transactions still in the node's pool, not
        // just mined ones.
        val result = read("eth_getTransactionCount", params(address, block))
        return hexQuantity(string(result))
    }

    suspend fun getCode(address: String): ByteArray {
        val result = read("eth_getCode", params(address, "latest"))
        return Hex.decode(string(result), true)
    }

    suspend fun estimateGas(from: String, to: String, value: BigInteger, data: ByteArray): BigInteger {
        val tx = buildJsonObject {
            put("from", from)
            put("to", to)
            // BigInteger.toString(16) has no leading zeros, as quantities require; e.g. 255
            // becomes "0xff".
            put("value", "0x" + value.toString(16))
            // Empty calldata omits the `data` field rather than sending "0x".
            if (data.isNotEmpty()) put("data", "0x" + data.toHex())
        }
        val result = read("eth_estimateGas", buildJsonArray { add(tx) })
        return hexQuantity(string(result))
    }

    suspend fun gasPrice(): BigInteger {
        val result = read("eth_gasPrice", JsonArray(emptyList()))
        return hexQuantity(string(result))
    }

    /**
     * Fetches a mined or pending transaction's envelope fields by hash (`eth_getTransactionByHash`), or null
     * if the node has no such transaction.
     */
    suspend fun getTransactionByHash(hash: String): EthereumTransactionInfo? {
        val result = read("eth_getTransactionByHash", buildJsonArray { add(JsonPrimitive(hash)) })
        // JSON null means the node has no transaction for this hash.
        if (result is JsonNull) return null
        val tx = result as? JsonObject ?: throw NetworkException.InvalidResponse("transaction")
        // Fall back to the requested hash when the node omits it.
        val returnedHash = tx.text("hash") ?: hash
        val blockNumber = tx.quantity("blockNumber")  // null while pending
        val from = tx.text("from") ?: throw NetworkException.InvalidResponse("transaction from")
        // Callee (`to`): null for a contract creation.
        val to = tx.text("to")
        val nonce = tx.quantity("nonce") ?: throw NetworkException.InvalidResponse("transaction nonce")
        // A missing `value` is read as zero.
        val value = tx.quantity("value") ?: BigInteger.ZERO
        val input = tx.text("input")?.let {
            // A malformed `input` hex becomes InvalidResponse instead of escaping as a decoding
            // exception.
            runCatching { Hex.decode(it, true) }.getOrElse { throw NetworkException.InvalidResponse("transaction input") }
        } ?: ByteArray(0)
        val gasLimit = tx.quantity("gas") ?: throw NetworkException.InvalidResponse("transaction gas")
        val type = tx.quantity("type")?.toInt() ?: 0  // a missing type is treated as legacy (0)
        val gasPrice = tx.quantity("gasPrice")
        val maxFeePerGas = tx.quantity("maxFeePerGas")
        val maxPriorityFeePerGas = tx.quantity("maxPriorityFeePerGas")
        val chainId = tx.quantity("chainId")?.toLong()
        return EthereumTransactionInfo(returnedHash, blockNumber, from, to, nonce, value, input, gasLimit, type, gasPrice, maxFeePerGas, maxPriorityFeePerGas, chainId)
    }

    /**
     * An absent or JSON-null field gives null, but a present non-string value throws
     * InvalidResponse.
     */
    private fun JsonObject.quantity(key: String): BigInteger? =
        this[key]?.takeUnless { it is JsonNull }?.let { hexQuantity(string(it)) }

    // Optional string field: absent or JSON null -> null.
    private fun JsonObject.text(key: String): String? =
        this[key]?.takeUnless { it is JsonNull }?.let { string(it) }

    /** `eth_maxPriorityFeePerGas` — the node's suggested EIP-1559 max tip. */
    suspend fun maxPriorityFeePerGas(): BigInteger {
        val result = read("eth_maxPriorityFeePerGas", JsonArray(emptyList()))
        return hexQuantity(string(result))
    }

    /**
     * Latest base fee. Prefers `eth_feeHistory` (one block, no reward percentiles), and falls back to the
     * latest block header's `baseFeePerGas` when fee history fails with a non-offline network error.
     */
    suspend fun latestBaseFee(): BigInteger {
        // Fee history first: `baseFeePerGas` holds blockCount+1 entries; the last is the next block's base fee.
        try {
            // Params are block count 0x1, newest block `latest`, and an empty reward-percentile
            // list, so no rewards are computed.
            val result = read("eth_feeHistory", buildJsonArray { add(JsonPrimitive("0x1")); add(JsonPrimitive("latest")); add(JsonArray(emptyList())) })
            val base = (result as? JsonObject)?.get("baseFeePerGas") as? JsonArray
                ?: throw NetworkException.InvalidResponse("feeHistory")
            val last = base.lastOrNull() ?: throw NetworkException.InvalidResponse("feeHistory")
            return hexQuantity(string(last))
        } catch (error: NetworkException) {
            // Offline is rethrown; any other network error falls through to the header.
            if (error is NetworkException.Offline) throw error
        }
        // Fallback: latest header base fee (one block behind the next block).
        val block = read("eth_getBlockByNumber", buildJsonArray { add(JsonPrimitive("latest")); add(JsonPrimitive(false)) })
        // A header without `baseFeePerGas`, or with it null, cannot give a base fee and throws
        // InvalidResponse.
        val baseFee = (block as? JsonObject)?.get("baseFeePerGas")?.takeUnless { it is JsonNull }
            ?: throw NetworkException.InvalidResponse("baseFeePerGas")
        return hexQuantity(string(baseFee))
    }

    /**
     * Block number of the latest FINALIZED block (`eth_getBlockByNumber("finalized")`). Throws
     * `InvalidResponse` when the node returns no finalized block number.
     */
    suspend fun finalizedBlockNumber(): BigInteger {
        val block = read("eth_getBlockByNumber", buildJsonArray { add(JsonPrimitive("finalized")); add(JsonPrimitive(false)) })
        val number = (block as? JsonObject)?.get("number")?.takeUnless { it is JsonNull }
            ?: throw NetworkException.InvalidResponse("finalized block")
        return hexQuantity(string(number))
    }

    /** Fetches a tx receipt by hash, or null if the node returns none. */
    suspend fun getTransactionReceipt(hash: String): EthereumReceipt? {
        val result = read("eth_getTransactionReceipt", buildJsonArray { add(JsonPrimitive(hash)) })
        if (result is JsonNull) return null
        // A non-object, non-null result throws kotlinx's IllegalArgumentException here, not a
        // NetworkException.
        val r = result.jsonObject
        // Success only when `status` is exactly "0x1"; a missing status reads as failure. A
        // missing gasUsed reads as zero.
        return EthereumReceipt(
            blockNumber = r["blockNumber"]?.takeUnless { it is JsonNull }?.let { hexQuantity(string(it)) },
            success = r["status"]?.let { string(it) } == "0x1",
            gasUsed = r["gasUsed"]?.let { hexQuantity(string(it)) } ?: BigInteger.ZERO,
            effectiveGasPrice = r["effectiveGasPrice"]?.let { hexQuantity(string(it)) },
        )
    }

    /**
     * Broadcasts a signed raw transaction to the single primary endpoint ([EndpointGroup.primary]) rather
     * than through the replicated read path, and returns the node's reported transaction hash.
     */
    suspend fun sendRawTransaction(rawHex: String): String {
        // This goes through invoke, not rpc.read, so there is no fallback to another endpoint, and
        // a node rejection surfaces as NetworkException.Rpc.
        val result = invoke(rpc.primary, "eth_sendRawTransaction", buildJsonArray { add(JsonPrimitive(rawHex)) })
        return string(result)
    }

    /** JSON‑RPC read issued through the endpoint group's [EndpointGroup.read]. */
    private suspend fun read(method: String, params: JsonArray): JsonElement =
        rpc.read { url -> invoke(url, method, params) }

    private fun request(method: String, params: JsonArray): JsonObject = buildJsonObject {
        // getAndIncrement gives each request a distinct id, starting at 1, even when calls run
        // concurrently on the same client.
        put("jsonrpc", "2.0"); put("id", ids.getAndIncrement()); put("method", method); put("params", params)
    }

    private suspend fun invoke(url: String, method: String, params: JsonArray): JsonElement {
        val response = http.postJson(url, request(method, params).toString(), JsonObject.serializer())
        val error = response["error"]
        // An `error` of JSON null counts as no error. A non-object error still throws Rpc, with
        // code 0 and a null message.
        if (error != null && error !is JsonNull) {
            val obj = error as? JsonObject
            // A missing or non-numeric code becomes 0.
            val code = obj?.get("code")?.jsonPrimitive?.longOrNull ?: 0L
            val message = obj?.get("message")?.jsonPrimitive?.content
            throw NetworkException.Rpc(code, message)
        }
        // Only an absent `result` throws. A JSON null result is returned as JsonNull, which the
        // transaction and receipt lookups read as "not found".
        return response["result"] ?: throw NetworkException.InvalidResponse("missing result")
    }

    private fun params(vararg values: String): JsonArray = buildJsonArray { values.forEach { add(JsonPrimitive(it)) } }

    /**
     * Only JSON strings are accepted. A quantity sent as a JSON number, or a nested object, throws
     * InvalidResponse.
     */
    private fun string(element: JsonElement): String =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw NetworkException.InvalidResponse("expected a string")
}
