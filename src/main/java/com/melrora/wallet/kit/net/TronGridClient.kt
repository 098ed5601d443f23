/*
 * Wraps a TRON node's HTTP JSON API and an indexer's REST listings, turning JSON replies into
 * typed results or NetworkException errors. Each read hands a base URL from one of three endpoint
 * groups to a lambda that builds the request: api for node wallet calls, indexer for account and
 * history listings, balanceNodes for balances, activation and TRC-20 balances. A transfer is built
 * by createTransaction or triggerSmartContract, which returns a TronNodeTransaction. The caller
 * then signs it, wraps it with broadcastBody and submits it through broadcast. checkResult,
 * parseTransaction and decodeNodeMessage are the shared helpers that map a node's failure fields
 * into exceptions and readable messages.
 */
package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.tron.Trc20
import com.melrora.wallet.kit.tron.TronAddress
import java.math.BigInteger
import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * TronGrid / TRON node REST client covering account reads, transaction building and broadcast.
 */
class TronGridClient(
    private val http: HttpClient,
    endpoints: NetworkEndpoints.Tron,
) {
    /**
     * The api group serves every wallet and walletsolidity call except balance reads, and
     * broadcast uses its primary URL directly instead of going through read.
     */
    private val api = EndpointGroup(endpoints.apiUrls, http)
    private val indexer = EndpointGroup(endpoints.indexerUrls, http)
    private val balanceNodes = EndpointGroup(endpoints.balanceUrls, http)

    /**
     * Returns null when the indexer's data array is empty, but a reply with no data field at all
     * throws InvalidResponse.
     */
    suspend fun account(address: String): TronAccount? = indexer.read { base ->
        val response = http.getJson("$base/v1/accounts/$address", JsonObject.serializer())
        val data = response["data"]?.jsonArray ?: throw NetworkException.InvalidResponse("account")
        val entry = data.firstOrNull()?.jsonObject ?: return@read null
        // A missing or non-numeric balance becomes zero instead of failing the lookup.
        val balance = entry["balance"]?.jsonPrimitive?.content?.toBigIntegerOrNull() ?: BigInteger.ZERO
        // The trc20 field is an array of objects that map a contract to an amount string, and they
        // are flattened into one map. Values that don't parse are dropped, and toMap keeps the
        // last entry for a repeated contract. For example, [{"A":"5"},{"B":"x"}] gives {A=5}.
        val trc20 = entry["trc20"]?.jsonArray.orEmpty().flatMap { element ->
            element.jsonObject.entries.mapNotNull { (contract, value) ->
                value.jsonPrimitive.content.toBigIntegerOrNull()?.let { contract to it }
            }
        }.toMap()
        TronAccount(balance, trc20)
    }

    suspend fun transactions(address: String, limit: Int = 50): List<TronGridTransaction> =
        transactionsPage(address, limit).first

    suspend fun transactionsPage(
        address: String,
        limit: Int = 50,
        fingerprint: String? = null,
        onlyFrom: Boolean = false,
        minTimestamp: Long? = null,
        maxTimestamp: Long? = null,
    ): Pair<List<TronGridTransaction>, String?> {
        // Only the limit is always sent, and the other filters are added when set. For example,
        // limit 20 with onlyFrom true gives "limit=20&only_from=true".
        val query = buildList {
            add("limit=$limit")
            if (onlyFrom) add("only_from=true")
            minTimestamp?.let { add("min_timestamp=$it") }
            maxTimestamp?.let { add("max_timestamp=$it") }
            // The cursor is URL-encoded so that characters such as + or / arrive unchanged as a
            // query value.
            fingerprint?.let { add("fingerprint=${encode(it)}") }
        }.joinToString("&")
        return indexer.read { base ->
            val page = http.getJson(
                "$base/v1/accounts/$address/transactions?$query",
                TronGridList.serializer(TronGridTransaction.serializer()),
            )
            // The second value is the next-page cursor. An empty fingerprint is mapped to null, so
            // a caller can stop paging on null alone.
            page.data to page.meta?.fingerprint?.ifEmpty { null }
        }
    }

    suspend fun trc20Transfers(address: String, contract: String, limit: Int = 50): List<TronGridTrc20Transfer> =
        trc20TransfersPage(address, contract, limit).first

    suspend fun trc20TransfersPage(
        address: String,
        contract: String,
        limit: Int = 50,
        fingerprint: String? = null,
    ): Pair<List<TronGridTrc20Transfer>, String?> = indexer.read { base ->
        val cursor = fingerprint?.let { "&fingerprint=${encode(it)}" }.orEmpty()
        val page = http.getJson(
            "$base/v1/accounts/$address/transactions/trc20?limit=$limit&contract_address=$contract$cursor",
            TronGridList.serializer(TronGridTrc20Transfer.serializer()),
        )
        page.data to page.meta?.fingerprint?.ifEmpty { null }
    }

    /** True once `txId` is returned by the solidity node's transaction-info lookup. */
    suspend fun isSolidified(txId: String): Boolean = api.read { base ->
        val body = buildJsonObject { put("value", txId) }.toString()
        // An id matching txId, ignoring case, means the solidity node knows the transaction. A
        // reply with no id, or a non-primitive id, gives false.
        val response = http.postJson("$base/walletsolidity/gettransactioninfobyid", body, JsonObject.serializer())
        (response["id"] as? JsonPrimitive)?.content.equals(txId, ignoreCase = true)
    }

    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes +.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /** Node chain parameters as a key → value map. */
    suspend fun chainParameters(): Map<String, Long> = api.read { base ->
        val response = http.postJson("$base/wallet/getchainparameters", "{}", JsonObject.serializer())
        // Entries without a key are skipped and a non-integer value becomes 0. If a key repeats,
        // toMap keeps the last value.
        response["chainParameter"]?.jsonArray.orEmpty().mapNotNull { element ->
            val obj = element.jsonObject
            val key = obj["key"]?.jsonPrimitive?.content ?: return@mapNotNull null
            key to (obj["value"]?.jsonPrimitive?.longOrNull ?: 0L)
        }.toMap()
    }

    /** Raw `getaccountresource`: bandwidth + energy allowances and usage. */
    suspend fun accountResource(address: String): TronAccountResource = api.read { base ->
        val body = buildJsonObject {
            put("address", address)
            put("visible", true)
        }
        // Any missing field becomes 0 through the long helper. The keys must keep the
        // capitalisation shown, since lookups are case-sensitive.
        val r = http.postJson("$base/wallet/getaccountresource", body.toString(), JsonObject.serializer())
        TronAccountResource(
            freeNetLimit = r.long("freeNetLimit"),
            freeNetUsed = r.long("freeNetUsed"),
            netLimit = r.long("NetLimit"),
            netUsed = r.long("NetUsed"),
            energyLimit = r.long("EnergyLimit"),
            energyUsed = r.long("EnergyUsed"),
        )
    }

    /**
     * Returns 0 when the key is absent or its value is not an integer literal. A non-primitive
     * value still throws from jsonPrimitive.
     */
    private fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0L

    suspend fun createTransaction(owner: String, to: String, amount: BigInteger): TronNodeTransaction = api.read { base ->
        val body = buildJsonObject {
            put("owner_address", owner)
            put("to_address", to)
            // longValueExact throws ArithmeticException for amounts outside the Long range, so an
            // oversized amount fails before the POST is sent.
            put("amount", amount.longValueExact())
            put("visible", true)
        }
        val response = http.postJson("$base/wallet/createtransaction", body.toString(), JsonObject.serializer())
        // A node Error field becomes NetworkException.Rpc, and a missing txID, raw_data or
        // raw_data_hex becomes InvalidResponse.
        parseTransaction(response)
    }

    suspend fun triggerSmartContract(
        owner: String,
        contract: String,
        functionSelector: String,
        parameter: ByteArray,
        feeLimit: BigInteger,
    ): TronNodeTransaction = api.read { base ->
        val body = buildJsonObject {
            put("owner_address", owner)
            put("contract_address", contract)
            put("function_selector", functionSelector)
            put("parameter", parameter.toHex())
            put("fee_limit", feeLimit.longValueExact())
            // The call sends no TRX along with it. Only the fee limit, which must also fit in a
            // Long, is attached.
            put("call_value", 0)
            put("visible", true)
        }
        val response = http.postJson("$base/wallet/triggersmartcontract", body.toString(), JsonObject.serializer())
        // Checking the result first means a rejected trigger reports the node's decoded message
        // instead of a missing transaction.
        checkResult(response)
        parseTransaction(response["transaction"] as? JsonObject ?: throw NetworkException.InvalidResponse("transaction"))
    }

    suspend fun trc20BalanceOf(owner: String, contract: String): BigInteger {
        // The owner is decoded locally to build the ABI argument, so an undecodable address throws
        // before any request.
        val ownerBytes = TronAddress.decode(owner)
            ?: throw NetworkException.InvalidResponse("owner")
        return balanceNodes.read { base ->
            val body = buildJsonObject {
                put("owner_address", owner)
                put("contract_address", contract)
                put("function_selector", "balanceOf(address)")
                put("parameter", Trc20.balanceOfParameter(ownerBytes).toHex())
                put("visible", true)
            }
            val response = http.postJson("$base/wallet/triggerconstantcontract", body.toString(), JsonObject.serializer())
            checkResult(response)
            val word = (response["constant_result"] as? JsonArray)?.firstOrNull()
                ?.jsonPrimitive?.content
            // Only non-empty hex of at most 64 characters, one 32-byte word, is accepted.
            // BigInteger(word, 16) reads it as unsigned, so "0f4240" gives 1000000.
            if (word.isNullOrEmpty() || word.length > 64 || !Hex.isValid(word)) {
                throw NetworkException.InvalidResponse("constant_result")
            }
            BigInteger(word, 16)
        }
    }

    /** Native TRX balance (0 when the node reports no balance). */
    suspend fun nodeBalance(address: String): BigInteger =
        balanceNodes.read { base -> nodeAccount(base, address).balance }

    /** Whether the account exists on-chain (has been activated by a first receipt).
     *  TRON's `getaccount` returns `{}` for a never-used address and a populated
     *  object once it exists — there is no explicit `activated` field. */
    suspend fun isActivated(address: String): Boolean =
        balanceNodes.read { base -> nodeAccount(base, address).activated }

    private suspend fun nodeAccount(base: String, address: String): NodeAccount {
        val body = buildJsonObject {
            put("address", address)
            put("visible", true)
        }
        val response = http.postJson("$base/wallet/getaccount", body.toString(), JsonObject.serializer())
        // A node Error field is reported as InvalidResponse instead of being read as an empty
        // account.
        if (response["Error"] != null) {
            throw NetworkException.InvalidResponse("getaccount")
        }
        // A present balance must be a primitive holding a non-negative integer, or InvalidResponse
        // is thrown. An absent balance counts as zero.
        val balance = response["balance"]?.let { element ->
            val raw = (element as? JsonPrimitive)?.content
                ?: throw NetworkException.InvalidResponse("balance")
            raw.toBigIntegerOrNull()?.takeIf { it.signum() >= 0 }
                ?: throw NetworkException.InvalidResponse("balance")
        } ?: BigInteger.ZERO
        // Any non-empty reply counts as activated, even one without a balance field, in which case
        // the balance is zero.
        return NodeAccount(activated = response.isNotEmpty(), balance = balance)
    }

    /** Whether `contract` has runtime code deployed. */
    suspend fun hasContractCode(contract: String): Boolean = api.read { base ->
        val body = buildJsonObject {
            put("value", contract)
            put("visible", true)
        }
        val info = http.postJson("$base/wallet/getcontractinfo", body.toString(), JsonObject.serializer())
        // A missing, null-content or empty runtimecode gives false.
        !info["runtimecode"]?.jsonPrimitive?.content.isNullOrEmpty()
    }

    /** Read-only contract call (`triggerconstantcontract`), simulated on a node —
     *  nothing is broadcast. */
    suspend fun constantCall(
        owner: String,
        contract: String,
        functionSelector: String,
        parameter: ByteArray = ByteArray(0),
    ): JsonObject = api.read { base ->
        val body = buildJsonObject {
            put("owner_address", owner)
            put("contract_address", contract)
            put("function_selector", functionSelector)
            put("parameter", parameter.toHex())
            put("visible", true)
        }
        // Returns the raw reply with no checkResult, so the caller must inspect result and
        // constant_result itself.
        http.postJson("$base/wallet/triggerconstantcontract", body.toString(), JsonObject.serializer())
    }

    /** Simulates a contract call (`triggerconstantcontract`): energy used, the energy
     *  penalty, and whether the call would succeed — all without broadcasting. */
    suspend fun triggerConstantContract(
        owner: String,
        contract: String,
        functionSelector: String,
        parameter: ByteArray,
    ): TronConstantResult = api.read { base ->
        val body = buildJsonObject {
            put("owner_address", owner)
            put("contract_address", contract)
            put("function_selector", functionSelector)
            put("parameter", parameter.toHex())
            put("visible", true)
        }
        val response = http.postJson("$base/wallet/triggerconstantcontract", body.toString(), JsonObject.serializer())
        // A result object whose result is not true throws here. A reply with no result object
        // passes, but then succeeded comes out false.
        checkResult(response)
        val result = response["result"] as? JsonObject
        // A call counts as reverted if the result carries a message or the first ret entry of the
        // transaction reads FAILED.
        val reverted = result?.get("message") != null ||
            (response["transaction"] as? JsonObject)
                ?.get("ret")?.jsonArray
                ?.firstOrNull()?.jsonObject?.get("ret")?.jsonPrimitive?.content == "FAILED"
        // Energy figures that are missing or not integers are reported as 0.
        TronConstantResult(
            energyUsed = response["energy_used"]?.jsonPrimitive?.longOrNull ?: 0L,
            energyPenalty = response["energy_penalty"]?.jsonPrimitive?.longOrNull ?: 0L,
            succeeded = (result?.get("result")?.jsonPrimitive?.booleanOrNull == true) && !reverted,
        )
    }

    /**
     * The body is expected in the shape that broadcastBody builds.
     */
    suspend fun broadcast(body: JsonObject): TronBroadcastResult {
        // Submitted to the primary endpoint only, without fallback.
        val response = http.postJson("${api.primary}/wallet/broadcasttransaction", body.toString(), JsonObject.serializer())
        return TronBroadcastResult(
            accepted = response["result"]?.jsonPrimitive?.booleanOrNull == true,
            txId = response["txid"]?.jsonPrimitive?.content,
            code = response["code"]?.jsonPrimitive?.content,
            // `message` may be hex-encoded UTF-8.
            message = response["message"]?.jsonPrimitive?.content?.let(::decodeNodeMessage),
        )
    }

    private fun parseTransaction(obj: JsonObject): TronNodeTransaction {
        // Node errors are reported with code 0 and the Error text as the server message.
        obj["Error"]?.let { throw NetworkException.Rpc(code = 0, serverMessage = it.jsonPrimitive.content) }
        val txId = obj["txID"]?.jsonPrimitive?.content
            ?: throw NetworkException.InvalidResponse("txID")
        val rawData = obj["raw_data"] as? JsonObject
            ?: throw NetworkException.InvalidResponse("raw_data")
        val rawDataHex = obj["raw_data_hex"]?.jsonPrimitive?.content
            ?: throw NetworkException.InvalidResponse("raw_data_hex")
        return TronNodeTransaction(txId, rawData, rawDataHex)
    }

    private fun checkResult(response: JsonObject) {
        // A reply with no result object is treated as success and left unchecked.
        val result = response["result"] as? JsonObject ?: return
        if (result["result"]?.jsonPrimitive?.booleanOrNull != true) {
            // The decoded message is preferred, then the code. If the reply has neither, the
            // exception carries a null message.
            val message = result["message"]?.jsonPrimitive?.content?.let(::decodeNodeMessage)
                ?: result["code"]?.jsonPrimitive?.content
            throw NetworkException.Rpc(code = 0, serverMessage = message)
        }
    }

    /**
     * One getaccount reply feeds both nodeBalance and isActivated.
     */
    private class NodeAccount(val activated: Boolean, val balance: BigInteger)

    companion object {
        /** Decodes a node `message` given as hex-encoded UTF-8
         *  (e.g. 5245564552543a… → "REVERT:…"); other values are returned unchanged. */
        fun decodeNodeMessage(message: String): String =
            if (message.isNotEmpty() && Hex.isValid(message)) {
                // Any non-empty value that passes Hex.isValid is decoded, and if decoding throws,
                // the original text is returned.
                runCatching { Hex.decode(message).toString(Charsets.UTF_8) }.getOrDefault(message)
            } else {
                message
            }

        /**
         * The signature is sent as a one-element array. The visible flag matches the one used in
         * the requests that built the transaction.
         */
        fun broadcastBody(transaction: TronNodeTransaction, signatureHex: String): JsonObject =
            buildJsonObject {
                put("txID", transaction.txId)
                put("raw_data", transaction.rawData)
                put("raw_data_hex", transaction.rawDataHex)
                put("signature", JsonArray(listOf(JsonPrimitive(signatureHex))))
                put("visible", true)
            }
    }
}
