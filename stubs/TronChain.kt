// Stands in for the TRON network as kit/net sees it (TronGridClient): the TronGrid indexer (/v1/accounts/…, its
// transactions and TRC-20 transfers) and the node's HTTP API (/wallet/… and /walletsolidity/…). One small ledger:
// TRX balances, TRC-20 tokens and transactions. createtransaction and triggersmartcontract build real raw_data
// protobuf whose SHA-256 is the txID; a broadcast must carry those bytes, unexpired, signed by the owner's key
// (recovered from the signature); mining applies TRX transfers (with the new-account fee) and token transfers
// (paid in energy, bounded by the fee limit).
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.tron.TronAddress
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.math.ec.ECAlgorithms

class TronChain(val network: Network) {
    var head = 60_000_000L
        private set
    var energyPrice = 100L

    class Token(val name: String, val symbol: String, val decimals: Int) {
        val balances = HashMap<String, BigInteger>()
    }

    class Tx(
        val id: String, val rawHex: String, val owner: String, val to: String, val amount: Long, val contract: String?,
        val data: ByteArray, val feeLimit: Long, val expiration: Long, val timestamp: Long,
    ) {
        var block: Long? = null
        var time = 0L
        var result: String? = null
        var fee = 0L
        var energy = 0L
    }

    private val balances = HashMap<String, Long>()
    private val tokens = HashMap<String, Token>()
    private val built = HashMap<String, Tx>()
    private val txs = LinkedHashMap<String, Tx>()

    fun balance(address: String): Long? = balances[address]
    fun tokenBalance(contract: String, address: String): BigInteger = tokens[contract]?.balances?.get(address) ?: BigInteger.ZERO
    fun tx(id: String): Tx? = txs[id]

    /** Deploys a TRC-20 token at [contract]. */
    fun token(contract: String, name: String, symbol: String, decimals: Int) { tokens[contract] = Token(name, symbol, decimals) }

    /** Sends [sun] from the faucet to [address]; pending until [mine]. */
    fun fund(address: String, sun: Long) = seed(build(FAUCET, address, sun, null, ByteArray(0), 0))

    /** Transfers [amount] of [contract] from the faucet (which holds any amount) to [address]; pending until [mine]. */
    fun mint(contract: String, address: String, amount: BigInteger) =
        seed(build(FAUCET, address, 0, contract, transferData(address, amount), 0))

    private fun seed(tx: Tx): String = tx.id.also { txs[it] = tx }

    /** Mines one block holding every pending transaction, then [blocks] - 1 empty ones. */
    fun mine(blocks: Int = 1) {
        // Blocks are made only when mine is called, and each transaction takes the wall-clock time
        // of that call, whereas TRON produces a block about every three seconds on its own.
        head++
        for (tx in txs.values.filter { it.block == null }) {
            tx.block = head
            tx.time = System.currentTimeMillis()
            tx.result = "SUCCESS"
            val faucet = tx.owner == FAUCET
            if (tx.contract == null) {
                // A TRX transfer is charged nothing, or the new-account fee when it creates the
                // recipient; TRON also burns TRX for bandwidth once an account's free bandwidth is
                // used up, which this stub never charges, so the indexer's net_fee is always 0.
                tx.fee = if (faucet || tx.to in balances) 0 else NEW_ACCOUNT_FEE
                if (!faucet) balances.merge(tx.owner, -(tx.amount + tx.fee), Long::plus)
                balances.merge(tx.to, tx.amount, Long::plus)
            } else {
                val token = tokens.getValue(tx.contract)
                val (to, amount) = transferOf(tx.data)
                tx.energy = energyFor(token, to)
                tx.fee = if (faucet) 0 else minOf(tx.energy * energyPrice, tx.feeLimit)
                balances.merge(tx.owner, -tx.fee, Long::plus)
                tx.result = when {
                    faucet -> "SUCCESS"
                    tx.energy * energyPrice > tx.feeLimit -> "OUT_OF_ENERGY"
                    (token.balances[tx.owner] ?: BigInteger.ZERO) < amount -> "REVERT"
                    else -> "SUCCESS"
                }
                if (tx.result == "SUCCESS") {
                    if (!faucet) token.balances.merge(tx.owner, -amount, BigInteger::add)
                    token.balances.merge(to, amount, BigInteger::add)
                }
            }
        }
        head += blocks - 1
    }

    /**
     * Energy here is one of two fixed figures, chosen by whether the recipient already holds the
     * token, while TRON meters it from the contract's actual execution.
     */
    private fun energyFor(token: Token, to: String) = if ((token.balances[to] ?: BigInteger.ZERO).signum() > 0) 14_650L else 29_650L

    // ---- HTTP

    fun api(method: String, path: List<String>, query: Map<String, String>, body: String): Reply {
        if (method == "GET" && path.getOrNull(0) == "v1" && path.getOrNull(1) == "accounts") return indexer(path.drop(2), query)
        val request = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
        fun text(key: String) = request[key]?.jsonPrimitive?.content
        // The chain parameters, account resources, create_time and contract runtime code below are
        // fixed values in this stub, where a TRON node reports the live values for the chain and
        // account.
        val answer: Any? = when (path.joinToString("/")) {
            "walletsolidity/gettransactioninfobyid" -> txs[text("value")]?.takeIf { it.block != null && it.block!! <= head - SOLID_DEPTH }
                ?.let { tx -> obj("id" to tx.id, "blockNumber" to tx.block, "blockTimeStamp" to tx.time, "fee" to tx.fee,
                    "receipt" to obj("result" to tx.result, "energy_usage_total" to tx.energy)) } ?: obj()
            "wallet/getchainparameters" -> obj("chainParameter" to listOf(
                obj("key" to "getTransactionFee", "value" to 1000), obj("key" to "getEnergyFee", "value" to energyPrice),
                obj("key" to "getCreateAccountFee", "value" to 100_000), obj("key" to "getCreateNewAccountFeeInSystemContract", "value" to 1_000_000)))
            "wallet/getaccountresource" -> if (text("address") in balances) obj("freeNetLimit" to 600, "freeNetUsed" to 0) else obj()
            "wallet/getaccount" -> balances[text("address")]?.let { obj("address" to text("address"), "balance" to it, "create_time" to 1) } ?: obj()
            "wallet/getcontractinfo" -> if (text("value") in tokens) obj("runtimecode" to "6080604052") else obj()
            "wallet/createtransaction" -> {
                val owner = text("owner_address")!!
                val amount = text("amount")!!.toLong()
                val error = when {
                    owner !in balances -> "Validate TransferContract error, no OwnerAccount."
                    owner == text("to_address") -> "Cannot transfer TRX to yourself."
                    balances.getValue(owner) < amount -> "Validate TransferContract error, balance is not sufficient."
                    else -> null
                }
                if (error != null) obj("Error" to "class org.tron.core.exception.ContractValidateException : $error")
                else created(build(owner, text("to_address")!!, amount, null, ByteArray(0), 0))
            }
            "wallet/triggersmartcontract" -> {
                val contract = text("contract_address")!!
                if (contract !in tokens) notContract("No contract or not a smart contract")
                else obj("result" to obj("result" to true), "transaction" to created(build(text("owner_address")!!, contract, 0, contract,
                    selector(text("function_selector")!!) + unhex(text("parameter").orEmpty()), text("fee_limit")!!.toLong())))
            }
            "wallet/triggerconstantcontract" -> constant(text("owner_address")!!, text("contract_address")!!, text("function_selector")!!, unhex(text("parameter").orEmpty()))
            "wallet/broadcasttransaction" -> broadcast(request)
            else -> throw Rejected(404, "{}")
        }
        return Reply.json(json(answer))
    }

    private fun notContract(message: String) = obj("result" to obj("code" to "CONTRACT_VALIDATE_ERROR", "message" to message.toByteArray().hex()))

    private fun constant(owner: String, contract: String, function: String, parameter: ByteArray): JsonObject {
        val token = tokens[contract] ?: return notContract("Smart contract is not exist.")
        fun ok(word: ByteArray, energy: Long = 0) = obj("result" to obj("result" to true), "energy_used" to energy,
            "constant_result" to listOf(word.hex()), "transaction" to obj("ret" to listOf(obj())))
        return when (function) {
            "name()" -> ok(abiString(token.name))
            "symbol()" -> ok(abiString(token.symbol))
            "decimals()" -> ok(word(BigInteger.valueOf(token.decimals.toLong())))
            "balanceOf(address)" -> ok(word(token.balances[address(parameter.copyOfRange(12, 32))] ?: BigInteger.ZERO))
            "transfer(address,uint256)" -> {
                val (to, amount) = transferOf(selector(function) + parameter)
                if ((token.balances[owner] ?: BigInteger.ZERO) < amount) {
                    obj("result" to obj("result" to true), "energy_used" to 9_000, "constant_result" to listOf(""),
                        "transaction" to obj("ret" to listOf(obj("ret" to "FAILED"))))
                } else ok(word(BigInteger.ONE), energyFor(token, to))
            }
            else -> obj("result" to obj("result" to true), "transaction" to obj("ret" to listOf(obj("ret" to "FAILED"))))
        }
    }

    private fun broadcast(request: JsonObject): JsonObject {
        val id = request["txID"]?.jsonPrimitive?.content.orEmpty()
        fun refuse(code: String, message: String) = obj("code" to code, "txid" to id, "message" to message.toByteArray().hex())
        val raw = request["raw_data_hex"]?.jsonPrimitive?.content.orEmpty()
        val tx = built[id]
        // Only a transaction that this ledger built through createtransaction or
        // triggersmartcontract, and recorded in built, can be broadcast, whereas a TRON node
        // accepts any well-formed transaction signed by its owner.
        if (tx == null || sha256(unhex(raw)).hex() != id || tx.rawHex != raw) return refuse("OTHER_ERROR", "Validate signature error: transaction is not the one built")
        if (id in txs) return refuse("DUP_TRANSACTION_ERROR", "Dup transaction.")
        if (tx.expiration <= System.currentTimeMillis()) return refuse("TRANSACTION_EXPIRATION_ERROR", "Transaction expired")
        val signature = unhex(request["signature"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.content.orEmpty())
        if (signature.size != 65 || signer(unhex(id), signature) != tx.owner) return refuse("SIGERROR", "Validate signature error: signature does not match owner")
        if (tx.contract == null && (balances[tx.owner] ?: 0) < tx.amount) {
            return refuse("CONTRACT_VALIDATE_ERROR", "Contract validate error : Validate TransferContract error, balance is not sufficient.")
        }
        txs[id] = tx
        return obj("result" to true, "txid" to id)
    }

    private fun created(tx: Tx): JsonObject {
        built[tx.id] = tx
        return obj("visible" to true, "txID" to tx.id, "raw_data" to rawJson(tx, visible = true), "raw_data_hex" to tx.rawHex)
    }

    // ---- TronGrid indexer

    private fun indexer(path: List<String>, query: Map<String, String>): Reply {
        val a = path.getOrNull(0) ?: throw Rejected(404, "{}")
        val limit = query["limit"]?.toInt() ?: 20
        // The fingerprint is read as the text fp followed by a numeric offset into the list, while
        // TronGrid hands out opaque fingerprint strings.
        val from = query["fingerprint"]?.removePrefix("fp")?.toInt() ?: 0
        fun page(items: List<Any>) = Reply.json(obj("success" to true, "data" to items.drop(from).take(limit),
            "meta" to obj("page_size" to minOf(limit, items.size - from), "fingerprint" to if (items.size > from + limit) "fp${from + limit}" else null)))
        val mined = txs.values.filter { it.block != null }.sortedByDescending { it.block }
        return when (path.drop(1)) {
            emptyList<String>() -> {
                val balance = balances[a] ?: return page(emptyList())
                val trc20 = tokens.filter { (it.value.balances[a] ?: BigInteger.ZERO).signum() > 0 }.map { obj(it.key to "${it.value.balances[a]}") }
                page(listOf(obj("address" to hex(a), "balance" to balance, "create_time" to 1, "trc20" to trc20)))
            }
            listOf("transactions") -> page(mined.filter { it.owner == a || (query["only_from"] != "true" && it.to == a) }
                .filter { tx -> query["min_timestamp"]?.let { tx.time >= it.toLong() } ?: true }
                .filter { tx -> query["max_timestamp"]?.let { tx.time <= it.toLong() } ?: true }
                .map { tx ->
                    obj("txID" to tx.id, "raw_data" to rawJson(tx, visible = false), "raw_data_hex" to tx.rawHex,
                        "ret" to listOf(obj("contractRet" to tx.result, "fee" to tx.fee)), "blockNumber" to tx.block,
                        "block_timestamp" to tx.time, "net_fee" to 0, "energy_fee" to if (tx.contract != null) tx.fee else 0,
                        "energy_usage_total" to tx.energy)
                })
            listOf("transactions", "trc20") -> page(mined.filter { it.contract != null && it.contract == query["contract_address"] && it.result == "SUCCESS" }
                .mapNotNull { tx ->
                    val (to, amount) = transferOf(tx.data)
                    if (tx.owner != a && to != a) return@mapNotNull null
                    val token = tokens.getValue(tx.contract!!)
                    obj("transaction_id" to tx.id, "token_info" to obj("symbol" to token.symbol, "address" to tx.contract,
                        "decimals" to token.decimals, "name" to token.name), "block_timestamp" to tx.time, "from" to tx.owner,
                        "to" to to, "type" to "Transfer", "value" to "$amount")
                })
            else -> throw Rejected(404, "{}")
        }
    }

    // ---- transactions

    private fun build(owner: String, to: String, amount: Long, contract: String?, data: ByteArray, feeLimit: Long): Tx {
        val now = System.currentTimeMillis()
        val refBytes = byteArrayOf((head shr 8).toByte(), head.toByte())
        // The reference block hash is taken from a SHA-256 of a label naming the head height, not
        // from a real block hash as TRON uses, though the reference block bytes are the low two
        // bytes of the height as on TRON.
        val refHash = sha256("block-$head".toByteArray()).copyOfRange(8, 16)
        val (type, name, value) = if (contract == null) {
            Triple(1, "TransferContract", bytes(1, raw21(owner)) + bytes(2, raw21(to)) + varint(3, amount))
        } else {
            Triple(31, "TriggerSmartContract", bytes(1, raw21(owner)) + bytes(2, raw21(contract)) + bytes(4, data))
        }
        val any = bytes(1, "type.googleapis.com/protocol.$name".toByteArray()) + bytes(2, value)
        val raw = bytes(1, refBytes) + bytes(4, refHash) + varint(8, now + 60_000) + bytes(11, varint(1, type.toLong()) + bytes(2, any)) +
            varint(14, now) + (if (feeLimit > 0) varint(18, feeLimit) else ByteArray(0))
        return Tx(sha256(raw).hex(), raw.hex(), owner, to, amount, contract, data, feeLimit, now + 60_000, now)
    }

    /** The raw_data JSON of [tx], with base58 addresses when [visible], hex ones otherwise. */
    private fun rawJson(tx: Tx, visible: Boolean): JsonObject {
        val show = { address: String -> if (visible) address else hex(address) }
        val value = if (tx.contract == null) {
            obj("amount" to tx.amount, "owner_address" to show(tx.owner), "to_address" to show(tx.to))
        } else {
            obj("data" to tx.data.hex(), "owner_address" to show(tx.owner), "contract_address" to show(tx.contract))
        }
        val type = if (tx.contract == null) "TransferContract" else "TriggerSmartContract"
        return obj("contract" to listOf(obj("parameter" to obj("value" to value, "type_url" to "type.googleapis.com/protocol.$type"), "type" to type)),
            "expiration" to tx.expiration, "timestamp" to tx.timestamp, "fee_limit" to tx.feeLimit.takeIf { it > 0 })
    }

    /** The TRON address whose key made the 65-byte r‖s‖v [signature] over [digest]. */
    private fun signer(digest: ByteArray, signature: ByteArray): String? = runCatching {
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        val point = CURVE.curve.decodePoint(byteArrayOf((2 + ((signature[64] - 27) and 1)).toByte()) + word(r))
        val rInverse = r.modInverse(CURVE.n)
        val key = ECAlgorithms.sumOfTwoMultiplies(CURVE.g, rInverse.multiply(BigInteger(1, digest).negate()).mod(CURVE.n),
            point, rInverse.multiply(s).mod(CURVE.n)).normalize().getEncoded(false)
        TronAddress.encode(byteArrayOf(0x41) + keccak(key.copyOfRange(1, 65)).copyOfRange(12, 32))
    }.getOrNull()

    private fun transferData(to: String, amount: BigInteger) = selector("transfer(address,uint256)") + word(BigInteger(1, raw21(to).copyOfRange(1, 21))) + word(amount)

    /** (recipient, amount) of `transfer(address,uint256)` call data. */
    private fun transferOf(data: ByteArray): Pair<String, BigInteger> =
        address(data.copyOfRange(16, 36)) to BigInteger(1, data.copyOfRange(36, 68))

    private fun selector(signature: String) = keccak(signature.toByteArray()).copyOf(4)
    private fun address(account20: ByteArray) = TronAddress.encode(byteArrayOf(0x41) + account20)
    private fun raw21(address: String) = TronAddress.decode(address) ?: throw Rejected(400, """{"Error":"invalid address"}""")
    private fun hex(address: String) = raw21(address).hex()
    private fun word(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    private fun abiString(text: String) = word(BigInteger.valueOf(32)) + word(BigInteger.valueOf(text.length.toLong())) +
        text.toByteArray().let { it + ByteArray((32 - it.size % 32) % 32) }

    private fun varint(field: Int, value: Long) = leb((field shl 3).toLong()) + leb(value)
    private fun bytes(field: Int, value: ByteArray) = leb(((field shl 3) or 2).toLong()) + leb(value.size.toLong()) + value
    private fun leb(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var rest = value
        while (rest and 0x7fL.inv() != 0L) { out.write(((rest and 0x7f) or 0x80).toInt()); rest = rest ushr 7 }
        out.write(rest.toInt())
        return out.toByteArray()
    }

    companion object {
        /** The faucet that funds test accounts. */
        val FAUCET: String = TronAddress.encode(byteArrayOf(0x41) + ByteArray(20) { 0x0f })
        const val NEW_ACCOUNT_FEE = 1_100_000L
        const val SOLID_DEPTH = 19
        private val CURVE = SECNamedCurves.getByName("secp256k1")
    }
}
