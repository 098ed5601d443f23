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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * XRP Ledger JSON-RPC client (method + params[] envelope) over the shared [HttpClient]. Reads rotate
 * across the URLs via [readFailover], and each URL's network id is cross-checked before use.
 */
internal class XrplClient(
    private val http: HttpClient,
    endpoints: NetworkEndpoints.Xrpl,
) {
    /** Ordered XRPL RPC URLs used by [read]. */
    val urls: List<String> = endpoints.rpcUrls

    /** Per-URL XRPL network identity, cross-checked on first use of a URL. */
    private val identity = ConcurrentHashMap<String, Boolean>() // url -> is-our-network

    /** Runs [block] against the [urls] pool via [readFailover]. */
    suspend fun <T> read(block: suspend (url: String) -> T): T = http.readFailover(urls, block)

    /** Validated-ledger sequence, base fee and reserve figures from one `server_state` call. */
    suspend fun serverStateAt(url: String): XrplLedgerState {
        // Fetching through serverStateRaw records the URL's identity and rejects a foreign network
        // before any ledger field is parsed.
        val state = serverStateRaw(url)
        val ledger = state.objectAt("validated_ledger")
        return XrplLedgerState(
            validatedLedgerIndex = ledger.longAt("seq"),
            baseFee = ledger.bigAt("base_fee"),
            reserveBase = ledger.bigAt("reserve_base"),
            reserveIncrement = ledger.bigAt("reserve_inc"),
        )
    }

    /** The base fee and the current open-ledger fee in drops, from the rippled `fee` method. */
    suspend fun feeAt(url: String): XrplFee {
        val drops = call(url, "fee", buildJsonObject {}).objectAt("drops")
        return XrplFee(baseFee = drops.bigAt("base_fee"), openLedgerFee = drops.bigAt("open_ledger_fee"))
    }

    /** The account's `account_info` at [ledgerIndex], or null when the node reports `actNotFound`. */
    suspend fun accountInfoAt(
        url: String,
        account: String,
        ledgerIndex: String = "validated",
    ): XrplAccount? {
        val params = buildJsonObject {
            put("account", account)
            put("ledger_index", ledgerIndex)
        }
        val result = call(url, "account_info", params, allowedErrors = setOf("actNotFound"))
        // actNotFound comes back as a result rather than a throw, so it has to be checked here
        // before account_data is required.
        if (result.error() == "actNotFound") return null // unfunded/unknown account
        val data = result.objectAt("account_data")
        // When account_flags is absent, every flag below reads as false.
        val flags = result["account_flags"] as? JsonObject

        /** A flag bit, defaulting to `false` when the node omits the field. */
        fun flag(name: String): Boolean =
            (flags?.get(name) as? JsonPrimitive)?.booleanOrNull ?: false

        return XrplAccount(
            balance = data.bigAt("Balance"),
            ownerCount = data.longAt("OwnerCount"),
            sequence = data.longAt("Sequence"),
            requireDestinationTag = flag("requireDestinationTag"),
            depositAuth = flag("depositAuth"),
            disallowIncomingXrp = flag("disallowIncomingXRP"),
            disableMasterKey = flag("disableMasterKey"),
        )
    }

    /**
     * Whether [source] may pay [destination], from `result.deposit_authorized`. Throws when the field is
     * absent or not a boolean instead of defaulting to "authorized".
     */
    suspend fun depositAuthorizedAt(url: String, source: String, destination: String): Boolean {
        val params = buildJsonObject {
            put("source_account", source)
            put("destination_account", destination)
            put("ledger_index", "validated")
        }
        val result = call(url, "deposit_authorized", params)
        // A missing or non-boolean field throws rather than being read as permission to pay.
        return (result["deposit_authorized"] as? JsonPrimitive)?.booleanOrNull
            ?: throw NetworkException.InvalidResponse("deposit_authorized")
    }

    /**
     * Broadcasts a signed `tx_blob` (hex) via the rippled `submit` method and returns the engine code and
     * message as reported; it does not judge accept/reject. The identity probe is skipped, but a URL already
     * known to be on another network is still refused.
     */
    suspend fun submit(url: String, txBlobHex: String): XrplSubmitResult {
        // The blob is sent in uppercase hex whatever case the caller passes.
        val params = buildJsonObject { put("tx_blob", txBlobHex.uppercase()) }
        val result = call(url, "submit", params, checkIdentity = false)
        // engine_result is required, while a missing engine_result_message becomes null.
        val engineResult = (result["engine_result"] as? JsonPrimitive)?.content
            ?: throw NetworkException.InvalidResponse("engine_result")
        return XrplSubmitResult(engineResult, (result["engine_result_message"] as? JsonPrimitive)?.content)
    }

    /**
     * Looks up `tx(hash)` across the [urls] pool. The hash is uppercased; when both [minLedger] and
     * [maxLedger] are given and ordered, they are sent as `min_ledger` / `max_ledger`. `txnNotFound` maps to
     * [XrplTxLookup.NotFound] carrying its `searched_all` flag; otherwise the validated flag,
     * `meta.TransactionResult` and `ledger_index` are returned in [XrplTxLookup.Found].
     */
    suspend fun tx(hash: String, minLedger: Long?, maxLedger: Long?): XrplTxLookup =
        read { u ->
            val params = buildJsonObject {
                put("transaction", hash.uppercase())
                // A half-given or reversed range is dropped entirely, so the lookup runs unbounded
                // rather than with one bound.
                if (minLedger != null && maxLedger != null && minLedger <= maxLedger) {
                    put("min_ledger", minLedger)
                    put("max_ledger", maxLedger)
                }
            }
            val result = call(u, "tx", params, allowedErrors = setOf("txnNotFound"))
            if (result.error() == "txnNotFound") {
                // An absent or non-boolean searched_all counts as false.
                val searchedAll = (result["searched_all"] as? JsonPrimitive)?.booleanOrNull == true
                XrplTxLookup.NotFound(searchedAll = searchedAll)
            } else {
                val meta = result["meta"] as? JsonObject
                XrplTxLookup.Found(
                    validated = (result["validated"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    result = (meta?.get("TransactionResult") as? JsonPrimitive)?.content,
                    ledgerIndex = (result["ledger_index"] as? JsonPrimitive)?.longOrNull,
                )
            }
        }

    /** The current validated ledger index, read via [serverStateAt]. */
    suspend fun validatedLedgerIndex(): Long = read { u -> serverStateAt(u).validatedLedgerIndex }

    /**
     * One page of the account's history via `account_tx`, newest-first (`forward=false`), with both ledger
     * bounds set to `-1`. [marker] continues from a prior page; a null or JSON-null marker starts fresh.
     */
    suspend fun accountTx(
        account: String,
        limit: Int = 50,
        marker: JsonElement? = null,
    ): XrplAccountTxPage = read { u ->
        val params = buildJsonObject {
            put("account", account)
            put("limit", limit)
            put("forward", false)
            // The -1 bounds leave both ends open, so the query spans every ledger the node holds.
            put("ledger_index_min", -1)
            put("ledger_index_max", -1)
            // A JSON-null marker, such as a last page's, is treated like no marker and restarts
            // from the newest entry.
            if (marker != null && marker !is JsonNull) put("marker", marker)
        }
        val result = call(u, "account_tx", params)
        val txs = result["transactions"] as? JsonArray ?: throw NetworkException.InvalidResponse("account_tx")
        XrplAccountTxPage(
            transactions = txs.map { it as? JsonObject ?: throw NetworkException.InvalidResponse("account_tx") },
            marker = result["marker"]?.takeIf { it !is JsonNull },
        )
    }

    /**
     * Reads the raw `server_state.state` object and records this URL's network identity from it. The call
     * itself skips the identity check, since this is the probe that establishes it.
     */
    private suspend fun serverStateRaw(url: String): JsonObject {
        // The identity check is skipped here because ensureIdentity probes through this function,
        // so checking would recurse back into it without end.
        val state = call(url, "server_state", buildJsonObject {}, checkIdentity = false).objectAt("state")
        checkNetworkId(url, state)
        return state
    }

    /**
     * Records whether this XRPL endpoint is on our network, from its `server_state` `network_id`, and throws
     * [NetworkException.WrongChain] when it is not.
     */
    private fun checkNetworkId(url: String, state: JsonObject) {
        // A non-numeric or non-primitive network_id also falls back to 0. Any other value marks
        // the URL as foreign for the life of this client.
        val networkId = (state["network_id"] as? JsonPrimitive)?.longOrNull ?: 0 // absent → main net (0)
        val isOurs = networkId == 0L
        // The verdict is cached before throwing, so a wrong-network URL then fails fast in call
        // without a new probe.
        identity[url] = isOurs
        if (!isOurs) throw NetworkException.WrongChain()
    }

    /**
     * Ensures [url]'s XRPL network identity is known, probing `server_state` once when unknown; a URL cached
     * as wrong-network is rejected.
     */
    private suspend fun ensureIdentity(url: String) {
        when (identity[url]) {
            true -> return
            false -> throw NetworkException.WrongChain()
            // The probe either throws WrongChain or leaves the URL cached as true, so later calls
            // return at the true branch.
            null -> serverStateRaw(url)
        }
    }

    /**
     * Posts a JSON-RPC `{method, params:[…]}` call to [url] and returns its `result`. An in-band `error` is
     * returned when allow-listed, reported as [NetworkException.InvalidResponse] when transient, and thrown
     * as [NetworkException.Rpc] otherwise.
     */
    private suspend fun call(
        url: String,
        method: String,
        params: JsonObject,
        checkIdentity: Boolean = true,
        allowedErrors: Set<String> = emptySet(),
    ): JsonObject {
        if (checkIdentity) ensureIdentity(url) // network-id cross-check, cached per URL
        // This runs even when checkIdentity is false, so submit and the probe itself still refuse
        // a URL already cached as another network.
        if (identity[url] == false) throw NetworkException.WrongChain()
        // The envelope has the shape {"method":"fee","params":[{}]}, with params always a
        // one-element array.
        val env = buildJsonObject { put("method", method); putJsonArray("params") { add(params) } }
        val elem = http.postJson(url, env.toString(), JsonObject.serializer())
        val result = (elem as? JsonObject)?.get("result") as? JsonObject
            ?: throw NetworkException.InvalidResponse("missing result")
        // A result without an error field is returned unchanged.
        val err = result.error() ?: return result
        if (err in allowedErrors) return result // an expected outcome the caller handles from the result body
        // Transient node errors surface as InvalidResponse; any other in-band error is an RPC rejection.
        if (err in TRANSIENT_ERRORS) throw NetworkException.InvalidResponse("xrpl $err")
        // When error_code is absent or not a number, the Rpc exception carries 0.
        val code = (result["error_code"] as? JsonPrimitive)?.longOrNull ?: 0L
        throw NetworkException.Rpc(code, err)
    }

    private companion object {
        /**
         * Transient / node-availability rippled `result.error` codes, which [call] reports as
         * [NetworkException.InvalidResponse] instead of [NetworkException.Rpc].
         */
        val TRANSIENT_ERRORS = setOf(
            "tooBusy",
            "noNetwork",
            "noCurrent",
            "noClosed",
            "slowDown",
            "internal",
            "failedToForward",
            "amendmentBlocked",
            "notSynced",
        )
    }

    /** rippled's in-band `error` code of a result, or null when there is none. */
    private fun JsonObject.error(): String? = (this["error"] as? JsonPrimitive)?.content

    /** A required `<key>` object, or [NetworkException.InvalidResponse] if it is missing or mistyped. */
    private fun JsonObject.objectAt(key: String): JsonObject =
        this[key] as? JsonObject ?: throw NetworkException.InvalidResponse(key)

    /**
     * A required `<key>` number as a [Long], decoded via [BigDecimal]; [NetworkException.InvalidResponse]
     * when it is missing.
     */
    private fun JsonObject.longAt(key: String): Long {
        val content = (this[key] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse(key)
        // Unlike bigAt, a fractional value is truncated here, so "7.9" gives 7.
        return content.toBigDecimal().toLong() // NumberFormatException if not a number
    }

    /**
     * A required `<key>` amount as an exact [BigInteger]. XRP amounts are integer drops, so a missing,
     * non-numeric or fractional value is a [NetworkException.InvalidResponse] rather than being floored.
     */
    private fun JsonObject.bigAt(key: String): BigInteger {
        val content = (this[key] as? JsonPrimitive)?.content ?: throw NetworkException.InvalidResponse(key)
        return try {
            // toBigIntegerExact accepts a zero fraction, so "10.0" gives 10 and "1e3" gives 1000,
            // but "10.5" is rejected.
            content.toBigDecimal().toBigIntegerExact() // fails on a fractional amount
        } catch (e: ArithmeticException) {
            throw NetworkException.InvalidResponse(key)
        } catch (e: NumberFormatException) {
            throw NetworkException.InvalidResponse(key)
        }
    }
}
