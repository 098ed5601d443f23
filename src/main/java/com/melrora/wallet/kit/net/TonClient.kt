package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.TonApi
import com.melrora.wallet.kit.chains.TonApiKind
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.ton.Boc
import com.melrora.wallet.kit.ton.Cell
import com.melrora.wallet.kit.ton.CellBuilder
import com.melrora.wallet.kit.ton.TonAddress
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Typed access to the TON Center v3 and TonAPI v2 endpoints through the shared [HttpClient].
 *
 * Reads go through [readFailover]: toncenter runs the primary read and TonAPI the fallback one.
 * Amounts are parsed as [BigInteger]. Requests to one host are started at least the configured
 * minimum interval apart, a rate-limited request is retried once after a pause, and a TON Center
 * host is checked to be on mainnet before it is used.
 */
internal class TonClient(
    private val http: HttpClient,
    endpoints: NetworkEndpoints.Ton,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    val apis: List<TonApi> = endpoints.apis

    // The interval is measured with nowMillis, which by default comes from System.nanoTime, so
    // wall-clock changes do not shorten or stretch the spacing.
    private val minInterval = endpoints.minIntervalMillis
    // Only the first API of each kind serves reads. sendMessage can still address any entry by
    // index.
    private val toncenter = apis.firstOrNull { it.kind == TonApiKind.TONCENTER_V3 }
    private val tonapi = apis.firstOrNull { it.kind == TonApiKind.TONAPI_V2 }

    private val identity = ConcurrentHashMap<String, Boolean>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val lastStart = ConcurrentHashMap<String, Long>()

    /**
     * Runs [primary] against toncenter and [fallback] against TonAPI through [readFailover];
     * without a fallback only toncenter is used.
     */
    private suspend fun <T> read(
        primary: suspend (TonApi) -> T,
        fallback: (suspend (TonApi) -> T)?,
    ): T {
        // Toncenter comes first, so the primary read is tried before the fallback. TonAPI is only
        // in the list when a fallback exists.
        val usable = listOfNotNull(toncenter, tonapi?.takeIf { fallback != null })
        // This message covers a read that has no fallback on a configuration that offers only
        // TonAPI.
        if (usable.isEmpty()) {
            throw NetworkException.InvalidResponse(
                if (toncenter == null && tonapi != null) "not available on the fallback" else "no TON API",
            )
        }
        return http.readFailover(usable, { it.baseUrl }) { api ->
            when (api.kind) {
                TonApiKind.TONCENTER_V3 -> primary(api)
                // The non-null assertion holds because a TonAPI entry is only in the usable list
                // when fallback is non-null.
                TonApiKind.TONAPI_V2 -> fallback!!(api)
            }
        }
    }

    private fun requireToncenter(): TonApi =
        toncenter ?: throw NetworkException.InvalidResponse("toncenter missing")

    /**
     * Balance, seqno and status in one read: `/walletInformation` on toncenter, TonAPI's account
     * and seqno reads otherwise. The seqno is only reported for an active account.
     */
    suspend fun walletState(address: String): TonWalletState =
        read(
            primary = { api ->
                val info = getObject(api, "/walletInformation", listOf("address" to address, "use_v2" to "false"))
                val status = status(info["status"])
                TonWalletState(
                    balance = big(info["balance"], "balance"),
                    seqno = (info["seqno"] as? JsonPrimitive)?.longOrNull?.takeIf { status == TonAccountStatus.ACTIVE },
                    status = status,
                    apiIndex = apis.indexOf(api),
                )
            },
            fallback = { api ->
                val account = getObject(api, "/accounts/${encode(address)}", emptyList())
                val status = status(account["status"])
                val seqno = if (status == TonAccountStatus.ACTIVE) {
                    // The seqno costs a second request, made only for active accounts.
                    val seqnoInfo = getObject(api, "/wallet/${encode(address)}/seqno", emptyList())
                    (seqnoInfo["seqno"] as? JsonPrimitive)?.longOrNull
                } else null
                TonWalletState(
                    balance = big(account["balance"], "balance"),
                    seqno = seqno,
                    status = status,
                    apiIndex = apis.indexOf(api),
                )
            },
        )

    /** The account state of any address (a jetton wallet, for instance); a missing balance counts as zero. */
    suspend fun accountState(address: String): Pair<TonAccountStatus, BigInteger> =
        read(
            primary = { api ->
                val info = getObject(api, "/addressInformation", listOf("address" to address, "use_v2" to "false"))
                status(info["status"]) to (info["balance"]?.let { big(it, "balance") } ?: BigInteger.ZERO)
            },
            fallback = { api ->
                val account = getObject(api, "/accounts/${encode(address)}", emptyList())
                status(account["status"]) to (account["balance"]?.let { big(it, "balance") } ?: BigInteger.ZERO)
            },
        )

    /** Whether the account is active and carries contract code (toncenter). */
    suspend fun hasCode(address: String): Boolean {
        // This read has no TonAPI fallback and throws when toncenter is not configured.
        val info = getObject(
            requireToncenter(),
            "/addressInformation",
            listOf("address" to address, "use_v2" to "false"),
        )
        // A code value that is not a string, or is empty, counts as no code.
        val code = (info["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return status(info["status"]) == TonAccountStatus.ACTIVE && !code.isNullOrEmpty()
    }

    /** The jetton wallets of [owner], restricted to [master] when given. */
    suspend fun jettonWallets(owner: String, master: TonAddress? = null): List<TonJettonWallet> =
        read(
            primary = { api ->
                val params = buildList {
                    add("owner_address" to owner)
                    if (master != null) add("jetton_address" to master.bounceable)
                    // Only the first 50 wallets are requested, and no further pages are fetched.
                    add("limit" to "50")
                }
                val list = getObject(api, "/jetton/wallets", params)["jetton_wallets"] as? JsonArray
                    ?: throw NetworkException.InvalidResponse("jetton_wallets")
                list.mapNotNull { element ->
                    val item = element as? JsonObject ?: return@mapNotNull null
                    // An entry whose address or master does not parse is skipped, but a missing or
                    // fractional balance fails the whole list.
                    TonJettonWallet(
                        address = item["address"].asText()?.let { TonAddress.parseOrNull(it) } ?: return@mapNotNull null,
                        master = item["jetton"].asText()?.let { TonAddress.parseOrNull(it) } ?: return@mapNotNull null,
                        balance = big(item["balance"], "balance"),
                    )
                }
            },
            fallback = { api ->
                val list = getObject(api, "/accounts/${encode(owner)}/jettons", emptyList())["balances"] as? JsonArray
                    ?: throw NetworkException.InvalidResponse("balances")
                list.mapNotNull { element ->
                    val item = element as? JsonObject ?: return@mapNotNull null
                    // This endpoint is queried without the master, so the master restriction is
                    // applied to the mapped list afterwards.
                    TonJettonWallet(
                        address = (item["wallet_address"] as? JsonObject)?.get("address").asText()
                            ?.let { TonAddress.parseOrNull(it) } ?: return@mapNotNull null,
                        master = (item["jetton"] as? JsonObject)?.get("address").asText()
                            ?.let { TonAddress.parseOrNull(it) } ?: return@mapNotNull null,
                        balance = big(item["balance"], "balance"),
                    )
                }.let { all -> if (master != null) all.filter { it.master == master } else all }
            },
        )

    /**
     * Runs a get-method with an optional address argument passed as a slice, returning the exit
     * code and the decoded stack: numbers as signed integers, cells and slices as their BoC bytes,
     * anything else as [TonStackItem.Other].
     */
    suspend fun runGetMethod(
        address: String,
        method: String,
        addressArgument: TonAddress? = null,
    ): TonGetMethodResult =
        read(
            primary = { api ->
                val body = buildJsonObject {
                    put("address", address)
                    put("method", method)
                    put(
                        "stack",
                        buildJsonArray {
                            // The address goes in as the single stack argument: a slice holding a
                            // cell with just the address, sent as a base64 BoC.
                            if (addressArgument != null) {
                                add(buildJsonObject {
                                    put("type", "slice")
                                    put(
                                        "value",
                                        Base64.getEncoder().encodeToString(
                                            Boc.serialize(CellBuilder().address(addressArgument).build()),
                                        ),
                                    )
                                })
                            }
                        },
                    )
                }
                val result = postObject(api, "/runGetMethod", body)
                TonGetMethodResult(
                    exitCode = (result["exit_code"] as? JsonPrimitive)?.longOrNull?.toInt()
                        ?: throw NetworkException.InvalidResponse("exit_code"),
                    stack = (result["stack"] as? JsonArray ?: emptyList()).map { stackItem(it as? JsonObject) },
                )
            },
            fallback = { api ->
                val query = if (addressArgument != null) listOf("args" to addressArgument.bounceable) else emptyList()
                val result = getObject(api, "/blockchain/accounts/${encode(address)}/methods/${encode(method)}", query)
                TonGetMethodResult(
                    exitCode = (result["exit_code"] as? JsonPrimitive)?.longOrNull?.toInt()
                        ?: throw NetworkException.InvalidResponse("exit_code"),
                    stack = (result["stack"] as? JsonArray ?: emptyList()).map { element ->
                        val entry = element as? JsonObject
                        // TonAPI carries hex BoCs and keys each value by its type
                        when ((entry?.get("type") as? JsonPrimitive)?.content) {
                            "num" -> number(entry?.get("num").asText()) ?: TonStackItem.Other
                            "cell" -> entry?.get("cell").asText()?.let { hexBoc(it) } ?: TonStackItem.Other
                            "slice" -> entry?.get("slice").asText()?.let { hexBoc(it) } ?: TonStackItem.Other
                            else -> TonStackItem.Other
                        }
                    },
                )
            },
        )

    /**
     * Fee estimate for an external message to [address] with the signature check skipped
     * (toncenter); the state init is sent too when present.
     */
    @Throws(NetworkException.InvalidResponse::class)
    suspend fun estimateFee(
        address: String,
        body: Cell,
        initCode: Cell?,
        initData: Cell?,
    ): TonFeeEstimate {
        val request = buildJsonObject {
            put("address", address)
            put("body", Base64.getEncoder().encodeToString(Boc.serialize(body)))
            if (initCode != null) put("init_code", Base64.getEncoder().encodeToString(Boc.serialize(initCode)))
            if (initData != null) put("init_data", Base64.getEncoder().encodeToString(Boc.serialize(initData)))
            // Skipping the signature check lets the fee be estimated for a body that is not yet
            // signed.
            put("ignore_chksig", true)
        }
        val result = postObject(requireToncenter(), "/estimateFee", request)
        val fees = result["source_fees"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("source_fees")
        // Three fees are required, while a missing forward fee counts as zero.
        return TonFeeEstimate(
            inForwardFee = big(fees["in_fwd_fee"], "in_fwd_fee"),
            storageFee = big(fees["storage_fee"], "storage_fee"),
            gasFee = big(fees["gas_fee"], "gas_fee"),
            forwardFee = fees["fwd_fee"]?.let { big(it, "fwd_fee") } ?: BigInteger.ZERO,
        )
    }

    /**
     * Submits the signed BoC through the API at [apiIndex], without a rate-limit retry.
     * Toncenter answers with the message hashes; TonAPI returns none, so both are left null.
     */
    suspend fun sendMessage(apiIndex: Int, bocBase64: String): TonSendResult {
        // The index must be within apis, or the list lookup throws. The endpoint is chosen by that
        // entry's kind.
        val api = apis[apiIndex]
        val body = buildJsonObject { put("boc", bocBase64) }
        return when (api.kind) {
            TonApiKind.TONCENTER_V3 -> {
                // A 429 here throws Http(429) straight away rather than pausing and sending the
                // message again.
                val result = postObject(api, "/message", body, retryRateLimit = false)
                TonSendResult(result["message_hash"].asText(), result["message_hash_norm"].asText())
            }
            TonApiKind.TONAPI_V2 -> {
                // TonAPI's response body is ignored, but a non-success status still throws.
                request(api, HttpRequest.postJson("${api.baseUrl}/blockchain/message", body.toString()), false)
                TonSendResult(null, null)
            }
        }
    }

    /** The incoming transactions of a message, by its hash (toncenter). */
    suspend fun transactionsByMessage(messageHash: String): List<JsonObject> {
        val result = getObject(
            requireToncenter(),
            "/transactionsByMessage",
            listOf("msg_hash" to messageHash, "direction" to "in"),
        )
        // A missing array reads as no transactions, and entries that are not objects are dropped.
        return (result["transactions"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>()
    }

    /** Native TON transactions of an account, newest first (toncenter). */
    suspend fun transactions(account: String, limit: Int, endLt: String? = null): List<JsonObject> {
        val params = buildList {
            add("account" to account)
            add("limit" to limit.toString())
            add("sort" to "desc")
            if (endLt != null) add("end_lt" to endLt)
        }
        val result = getObject(requireToncenter(), "/transactions", params)
        return (result["transactions"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>()
    }

    /** Jetton transfers involving an owner and a jetton master, newest first (toncenter). */
    suspend fun jettonTransfers(owner: String, master: TonAddress, limit: Int, endLt: String? = null): List<JsonObject> {
        val params = buildList {
            add("owner_address" to owner)
            add("jetton_master" to master.bounceable)
            add("limit" to limit.toString())
            add("sort" to "desc")
            if (endLt != null) add("end_lt" to endLt)
        }
        val result = getObject(requireToncenter(), "/jetton/transfers", params)
        return (result["jetton_transfers"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>()
    }

    /**
     * The off-chain metadata JSON behind a token's metadata link. Only https links with a host
     * are fetched; an unparseable link, a failed or oversized response, or a body that is not a
     * JSON object yields `null`, while transport errors propagate.
     */
    suspend fun offChainMetadata(uri: String): JsonObject? {
        // Any link that does not parse as a URI yields null instead of throwing.
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return null
        // The scheme is compared in lower case, so "HTTPS" links are accepted too.
        if (parsed.scheme?.lowercase() != "https") return null
        if (parsed.host.isNullOrEmpty()) return null
        val response = http.execute(HttpRequest.get(uri))
        // The limit is 262144 characters and is checked on the body after it has been received in
        // full.
        if (!response.isSuccessful || response.body.length > MAX_METADATA_CHARS) return null
        // A body that is not JSON, or not a JSON object, yields null.
        return runCatching { WalletJson.parseToJsonElement(response.body) as? JsonObject }.getOrNull()
    }

    private suspend fun getObject(api: TonApi, path: String, query: List<Pair<String, String>>): JsonObject {
        // Only values are URL-encoded; the keys are fixed names.
        val q = if (query.isEmpty()) "" else "?" + query.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
        return parseObject(request(api, HttpRequest.get("${api.baseUrl}$path$q")))
    }

    private suspend fun postObject(
        api: TonApi,
        path: String,
        body: JsonObject,
        retryRateLimit: Boolean = true,
    ): JsonObject =
        parseObject(request(api, HttpRequest.postJson("${api.baseUrl}$path", body.toString()), retryRateLimit))

    private fun parseObject(text: String): JsonObject =
        try {
            // The parser's exception is a subclass of IllegalArgumentException, so malformed JSON
            // is caught below and reported as an invalid response.
            WalletJson.parseToJsonElement(text) as? JsonObject
                ?: throw NetworkException.InvalidResponse("not an object")
        } catch (e: IllegalArgumentException) {
            throw NetworkException.InvalidResponse("json", e)
        }

    private suspend fun request(api: TonApi, request: HttpRequest, retryRateLimit: Boolean = true): String {
        // This runs before every request, but it reaches the network only until a toncenter base
        // URL has been checked once.
        ensureIdentity(api)
        // Both the first attempt and the retry are paced, so the retry starts at least 5 s later
        // and also no sooner than the minimum interval.
        var response = paced(api) { http.execute(request) }
        if (response.code == 429 && retryRateLimit) {
            // One pause and a single retry; a second rate limit surfaces as an HTTP error below.
            delay(RATE_LIMIT_BACKOFF_MILLIS)
            response = paced(api) { http.execute(request) }
        }
        if (!response.isSuccessful) throw NetworkException.Http(response.code)
        return response.body
    }

    /** Starts at least [minInterval] after the previous start within the same host. */
    private suspend fun <T> paced(api: TonApi, block: suspend () -> T): T {
        // Pacing is keyed by host, so two base URLs on the same host share one spacing. A base URL
        // without a parseable host is used as its own key.
        val host = runCatching { URI(api.baseUrl).host }.getOrNull() ?: api.baseUrl
        // The lock covers only the wait and the recorded start, not the request itself, so
        // requests to one host can overlap while their starts stay spaced. With minInterval 1000,
        // a previous start at 10000 and now 10400, this call waits 600 ms.
        locks.getOrPut(host) { Mutex() }.withLock {
            val last = lastStart[host]
            if (last != null) {
                val wait = last + minInterval - nowMillis()
                if (wait > 0) delay(wait)
            }
            // The start is recorded after the wait, so the next caller measures from when this
            // request actually began.
            lastStart[host] = nowMillis()
        }
        return block()
    }

    /** Verified once per toncenter base URL against the mainnet global id; a host on another network is rejected for good. */
    @Throws(NetworkException.Http::class, NetworkException.InvalidResponse::class, NetworkException.WrongChain::class)
    private suspend fun ensureIdentity(api: TonApi) {
        if (api.kind != TonApiKind.TONCENTER_V3) return
        when (identity[api.baseUrl]) {
            true -> return
            false -> throw NetworkException.WrongChain()
            null -> Unit
        }
        // The identity probe is paced like any other request and is never retried on a rate limit.
        val response = paced(api) { http.execute(HttpRequest.get("${api.baseUrl}/masterchainInfo")) }
        if (response.code == 429) throw NetworkException.Http(429)
        if (!response.isSuccessful) throw NetworkException.Http(response.code)
        val last = parseObject(response.body)["last"] as? JsonObject
        val globalId = (last?.get("global_id") as? JsonPrimitive)?.longOrNull
            ?: throw NetworkException.InvalidResponse("global_id")
        val isMainnet = globalId == MAINNET_GLOBAL_ID
        // Only a successfully parsed answer is cached. An HTTP or parse failure leaves the entry
        // unset, so the next request checks again, while a wrong network stays rejected without
        // further calls.
        identity[api.baseUrl] = isMainnet
        if (!isMainnet) throw NetworkException.WrongChain()
    }

    // The several spellings of an uninitialized or nonexistent account all map to UNINIT. A
    // missing or unknown status fails the whole read.
    private fun status(element: JsonElement?): TonAccountStatus =
        when (element.asText()) {
            "active" -> TonAccountStatus.ACTIVE
            "uninitialized", "uninit", "nonexist" -> TonAccountStatus.UNINIT
            "frozen" -> TonAccountStatus.FROZEN
            else -> throw NetworkException.InvalidResponse("status")
        }

    // JsonNull is itself a JsonPrimitive whose content is "null", so it is excluded explicitly.
    // Numeric primitives give their text, which lets big and number read unquoted values.
    private fun JsonElement?.asText(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    // Stack numbers arrive either as decimal or as `0x`-prefixed hex, each possibly with a leading minus sign.
    internal fun number(text: String?): TonStackItem.Num? {
        text ?: return null
        // "-0x1F" gives -31. An uppercase "0X" prefix or a bare "0x" does not parse and yields
        // null.
        val negative = text.startsWith("-")
        val unsigned = text.removePrefix("-")
        val magnitude = if (unsigned.startsWith("0x")) unsigned.substring(2).toBigIntegerOrNull(16)
            else unsigned.toBigIntegerOrNull()
        return TonStackItem.Num(magnitude?.let { if (negative) it.negate() else it } ?: return null)
    }

    /** A hex-encoded BoC as a cell, or [TonStackItem.Other] when it does not decode. */
    internal fun hexBoc(hex: String): TonStackItem =
        runCatching { TonStackItem.CellValue(Hex.decode(hex.lowercase())) }
            .getOrDefault(TonStackItem.Other)

    // Toncenter stack values are base64 BoCs. A value that does not decode becomes Other instead
    // of failing the read.
    private fun stackItem(entry: JsonObject?): TonStackItem =
        when ((entry?.get("type") as? JsonPrimitive)?.content) {
            "num" -> number(entry?.get("value").asText()) ?: TonStackItem.Other
            "slice", "cell" -> entry?.get("value").asText()
                ?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                ?.let { TonStackItem.CellValue(it) }
                ?: TonStackItem.Other
            else -> TonStackItem.Other
        }

    private fun big(element: JsonElement?, what: String): BigInteger =
        try {
            // BigDecimal accepts forms like "100.0" or "1e9", and toBigIntegerExact turns them
            // into 100 and 1000000000. "1.5" fails exactly. The InvalidResponse thrown for a
            // missing value is not caught by the handlers below.
            BigDecimal(element.asText() ?: throw NetworkException.InvalidResponse(what)).toBigIntegerExact()
        } catch (e: ArithmeticException) {
            // A fractional or malformed amount is reported as an invalid response.
            throw NetworkException.InvalidResponse(what)
        } catch (e: NumberFormatException) {
            throw NetworkException.InvalidResponse(what)
        }

    // This is form encoding: a space becomes "+", and "+" or "/" in a base64 address become %2B or
    // %2F. It is used for path segments as well as query values.
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        const val MAINNET_GLOBAL_ID = -239L
        // The single pause before retrying a rate-limited request.
        const val RATE_LIMIT_BACKOFF_MILLIS = 5_000L
        const val MAX_METADATA_CHARS = 256 * 1024
    }
}
