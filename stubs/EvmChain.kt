// Stands in for an EVM network as kit/net sees it: the node's JSON-RPC (EthereumRpcClient, incl. eth_call for
// ERC-20 balanceOf/decimals/symbol/name, Multicall3 aggregate3/getEthBalance and the OP-stack L1 fee oracle) and
// the Blockscout v2 indexer (BlockscoutClient). One small ledger per network: balances, nonces, ERC-20 tokens and
// transactions. Raw transactions are decoded, their sender recovered from the signature, checked (chain id, nonce,
// funds, replacement price bump) and kept under keccak256 of the raw bytes; mining applies them in nonce order.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.ethereum.EthereumAddress
import java.math.BigInteger
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.math.ec.ECAlgorithms

class EvmChain(val network: Network) {
    /** The chain id the node reports and accepts. */
    var chainId: Long = network.chainId!!
    var baseFee: BigInteger = BigInteger.valueOf(10_000_000_000L)
    var priorityFee: BigInteger = BigInteger.valueOf(1_000_000_000L)
    var head = 1_000L
        private set

    private val balances = HashMap<String, BigInteger>()
    private val nonces = HashMap<String, Long>()
    private val tokens = HashMap<String, Token>()
    private val txs = LinkedHashMap<String, Tx>()
    private val oracle = (network.evmFees.l1DataFee as? L1DataFee.OpStack)?.gasPriceOracle?.lowercase()
    private var seeded = 0

    class Token(val name: String, val symbol: String, val decimals: Int) {
        val balances = HashMap<String, BigInteger>()
    }

    class Tx(
        val hash: String, val from: String, val to: String?, val nonce: Long, val value: BigInteger, val input: ByteArray,
        val gas: BigInteger, val type: Int, val gasPrice: BigInteger?, val maxFee: BigInteger?, val maxPriority: BigInteger?,
        val chainId: Long?,
    ) {
        var block: Long? = null
        var time = 0L
        var success = true
        var gasUsed: BigInteger = BigInteger.ZERO
        var price: BigInteger = BigInteger.ZERO
        val feeCap: BigInteger get() = maxFee ?: gasPrice ?: BigInteger.ZERO
    }

    // ---- ledger

    fun balance(address: String): BigInteger = balances[address.lowercase()] ?: BigInteger.ZERO
    fun nonce(address: String): Long = nonces[address.lowercase()] ?: 0
    fun tx(hash: String): Tx? = txs[hash.lowercase()]

    /** Deploys an ERC-20 token at [contract]. */
    fun token(contract: String, name: String, symbol: String, decimals: Int) { tokens[contract.lowercase()] = Token(name, symbol, decimals) }

    /** Sends [wei] from the zero address (the faucet) to [address]; pending until [mine]. */
    fun fund(address: String, wei: BigInteger) = seed(address, wei, ByteArray(0))

    /** Mints [amount] of [contract] to [address] with a transfer from the zero address; pending until [mine]. */
    fun mint(contract: String, address: String, amount: BigInteger) = seed(contract, BigInteger.ZERO, transferData(address, amount))

    private fun seed(to: String, value: BigInteger, data: ByteArray): String {
        val hash = "0x" + keccak("${network.id}-seed-${++seeded}".toByteArray()).hex()
        txs[hash] = Tx(hash, ZERO_ADDRESS, to.lowercase(), seeded.toLong(), value, data, BigInteger.valueOf(100_000), 2,
            null, BigInteger.ZERO, BigInteger.ZERO, chainId)
        return hash
    }

    /** Mines one block holding every pending transaction that fits its sender's nonce, then [blocks] - 1 empty ones. */
    fun mine(blocks: Int = 1) {
        head++
        val pending = txs.values.filter { it.block == null }.sortedWith(compareBy({ it.from }, { it.nonce }))
        for (tx in pending) {
            if (tx.from != ZERO_ADDRESS && tx.nonce != nonce(tx.from)) continue
            if (tx.from != ZERO_ADDRESS) nonces[tx.from] = tx.nonce + 1
            tx.block = head
            tx.time = System.currentTimeMillis() / 1000
            // A real chain leaves out a transaction whose fee cap is below the current base fee.
            // This stub mines it anyway, paying its cap.
            tx.price = if (tx.from == ZERO_ADDRESS) BigInteger.ZERO else tx.maxPriority?.let { tx.maxFee!!.min(baseFee + it) } ?: tx.gasPrice!!
            tx.gasUsed = gasFor(tx.to, tx.input)
            // Nothing checks funds at mining time, so a balance here can go negative. A real chain
            // never allows that.
            credit(tx.from, -(tx.gasUsed * tx.price))
            val transfer = transferOf(tx)
            val token = tokens[tx.to]
            if (transfer != null && token != null) {
                tx.success = tx.from == ZERO_ADDRESS || (token.balances[tx.from] ?: BigInteger.ZERO) >= transfer.second
                if (tx.success) {
                    if (tx.from != ZERO_ADDRESS) token.balances.merge(tx.from, -transfer.second, BigInteger::add)
                    token.balances.merge(transfer.first, transfer.second, BigInteger::add)
                }
            }
            if (tx.success) { credit(tx.from, -tx.value); credit(tx.to!!, tx.value) }
        }
        head += blocks - 1
    }

    private fun credit(address: String, wei: BigInteger) {
        if (address != ZERO_ADDRESS) balances.merge(address, wei, BigInteger::add)
    }

    /** Accepts a signed raw transaction as a node would, or throws [RpcError] with the node's reason. */
    fun broadcast(rawHex: String): String {
        // Only type-2 and legacy encodings are decoded. An EIP-2930 (type 1) or later typed
        // transaction ends in the invalid-RLP error here, whereas a real node accepts it.
        val tx = runCatching { decode(unhex(rawHex)) }.getOrElse { throw RpcError(-32000, "rlp: invalid transaction") }
        if (tx.chainId != null && tx.chainId != chainId) throw RpcError(-32000, "invalid chain id for signer")
        if (tx.hash in txs) throw RpcError(-32000, "already known")
        if (tx.nonce < nonce(tx.from)) throw RpcError(-32000, "nonce too low")
        val replaced = txs.values.firstOrNull { it.block == null && it.from == tx.from && it.nonce == tx.nonce }
        if (replaced != null) {
            val bumped = { new: BigInteger?, old: BigInteger? -> (new ?: BigInteger.ZERO) * BigInteger.TEN >= (old ?: BigInteger.ZERO) * BigInteger.valueOf(11) }
            if (!bumped(tx.feeCap, replaced.feeCap) || !bumped(tx.maxPriority ?: tx.gasPrice, replaced.maxPriority ?: replaced.gasPrice)) {
                throw RpcError(-32000, "replacement transaction underpriced")
            }
        }
        if (balance(tx.from) < tx.value + tx.gas * tx.feeCap) throw RpcError(-32000, "insufficient funds for gas * price + value")
        replaced?.let { txs.remove(it.hash) }
        txs[tx.hash] = tx
        return tx.hash
    }

    /**
     * Token calls get a fixed 51,000 gas. Every other call gets 21,000 plus 16 per data byte, zero
     * bytes included. Real intrinsic gas charges 4 per zero byte, and a contract's gas comes from
     * executing it.
     */
    private fun gasFor(to: String?, data: ByteArray): BigInteger = BigInteger.valueOf(
        if (tokens[to] != null && data.size >= 4) TOKEN_TRANSFER_GAS else 21_000L + 16L * data.size,
    )

    /** (recipient, amount) of an ERC-20 `transfer` call, or null. */
    private fun transferOf(tx: Tx): Pair<String, BigInteger>? =
        if (tx.input.size == 68 && tx.input.copyOfRange(0, 4).hex() == "a9059cbb") {
            "0x" + tx.input.copyOfRange(16, 36).hex() to BigInteger(1, tx.input.copyOfRange(36, 68))
        } else null

    private fun transferData(to: String, amount: BigInteger) = unhex("a9059cbb") + word(BigInteger(1, unhex(to))) + word(amount)

    // ---- JSON-RPC

    class RpcError(val code: Long, message: String) : RuntimeException(message)

    fun rpc(body: String): Reply {
        // Only a single request object is handled. A JSON-RPC 2.0 batch (a top-level array) fails
        // to parse here, although the spec lets servers take batches.
        val request = Json.parseToJsonElement(body).jsonObject
        val method = request.getValue("method").jsonPrimitive.content
        val params = request["params"] as? JsonArray ?: JsonArray(emptyList())
        return try {
            Reply.json(obj("jsonrpc" to "2.0", "id" to request["id"], "result" to call(method, params)))
        } catch (e: RpcError) {
            Reply.json(obj("jsonrpc" to "2.0", "id" to request["id"], "error" to obj("code" to e.code, "message" to e.message)))
        }
    }

    private fun call(method: String, params: JsonArray): Any? {
        fun text(i: Int) = params[i].jsonPrimitive.content
        fun field(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.content
        // Several answers differ from a node. eth_getCode gives the same fixed bytecode for every
        // contract. eth_feeHistory ignores its block count and percentiles and returns two base
        // fees with no reward array. eth_getBlockByNumber gives only a number (plus base fee and
        // time for latest) and null for numeric tags. Receipts carry no logs.
        return when (method) {
            "eth_chainId" -> q(chainId)
            "eth_blockNumber" -> q(head)
            "eth_getBalance" -> q(balance(text(0)))
            "eth_getTransactionCount" -> q(
                if (text(1) == "pending") {
                    txs.values.filter { it.block == null && it.from == text(0).lowercase() }.maxOfOrNull { it.nonce + 1 }?.coerceAtLeast(nonce(text(0))) ?: nonce(text(0))
                } else nonce(text(0)),
            )
            "eth_getCode" -> if (hasCode(text(0).lowercase())) "0x6080604052" else "0x"
            "eth_call" -> params[0].jsonObject.let { "0x" + contractCall(field(it, "to")!!.lowercase(), unhex(field(it, "data") ?: "0x")).hex() }
            "eth_estimateGas" -> params[0].jsonObject.let { o ->
                val from = field(o, "from")!!.lowercase()
                val to = field(o, "to")?.lowercase()
                val data = unhex(field(o, "data") ?: "0x")
                if ((field(o, "value")?.let { BigInteger(it.removePrefix("0x").ifEmpty { "0" }, 16) } ?: BigInteger.ZERO) > balance(from)) {
                    throw RpcError(-32000, "insufficient funds for transfer")
                }
                val token = tokens[to]
                if (token != null && data.size == 68 && BigInteger(1, data.copyOfRange(36, 68)) > (token.balances[from] ?: BigInteger.ZERO)) {
                    throw RpcError(3, "execution reverted: ERC20: transfer amount exceeds balance")
                }
                q(gasFor(to, data))
            }
            "eth_gasPrice" -> q(baseFee + priorityFee)
            "eth_maxPriorityFeePerGas" -> q(priorityFee)
            "eth_feeHistory" -> obj("oldestBlock" to q(head), "baseFeePerGas" to listOf(q(baseFee), q(baseFee)), "gasUsedRatio" to listOf(0.5))
            "eth_getBlockByNumber" -> when (text(0)) {
                "finalized" -> obj("number" to q(head - FINALITY_DEPTH))
                "latest" -> obj("number" to q(head), "baseFeePerGas" to q(baseFee), "timestamp" to q(System.currentTimeMillis() / 1000))
                else -> null
            }
            "eth_getTransactionByHash" -> tx(text(0))?.let { tx ->
                obj("hash" to tx.hash, "blockNumber" to tx.block?.let { q(it) }, "from" to tx.from, "to" to tx.to, "nonce" to q(tx.nonce),
                    "value" to q(tx.value), "input" to "0x" + tx.input.hex(), "gas" to q(tx.gas), "type" to q(tx.type.toLong()),
                    "gasPrice" to q(tx.gasPrice ?: tx.feeCap), "maxFeePerGas" to tx.maxFee?.let { q(it) },
                    "maxPriorityFeePerGas" to tx.maxPriority?.let { q(it) }, "chainId" to tx.chainId?.let { q(it) })
            }
            "eth_getTransactionReceipt" -> tx(text(0))?.takeIf { it.block != null }?.let { tx ->
                obj("transactionHash" to tx.hash, "blockNumber" to q(tx.block!!), "status" to if (tx.success) "0x1" else "0x0",
                    "gasUsed" to q(tx.gasUsed), "effectiveGasPrice" to q(tx.price), "from" to tx.from, "to" to tx.to)
            }
            "eth_sendRawTransaction" -> broadcast(text(0))
            else -> throw RpcError(-32601, "the method $method does not exist/is not available")
        }
    }

    private fun hasCode(address: String) = address in tokens || address == network.multicall3?.lowercase() || address == oracle

    /** What a read-only call to [to] with [data] returns; a revert becomes an [RpcError]. */
    private fun contractCall(to: String, data: ByteArray): ByteArray {
        val selector = data.copyOf(4).hex()
        val token = tokens[to]
        val revert = RpcError(3, "execution reverted")
        return when {
            token != null -> when (selector) {
                "70a08231" -> word(token.balances["0x" + data.copyOfRange(16, 36).hex()] ?: BigInteger.ZERO)
                "313ce567" -> word(BigInteger.valueOf(token.decimals.toLong()))
                "95d89b41" -> abiString(token.symbol)
                "06fdde03" -> abiString(token.name)
                else -> throw revert
            }
            to == network.multicall3?.lowercase() -> when (selector) {
                "4d2301cc" -> word(balance("0x" + data.copyOfRange(16, 36).hex()))
                "82ad56cb" -> aggregate3(data)
                else -> throw revert
            }
            // OP-stack getL1Fee(bytes): 16 L1 gas per byte at 1 gwei.
            to == oracle && selector == "49948e0e" -> word(BigInteger(1, data.copyOfRange(36, 68)) * BigInteger.valueOf(16_000_000_000L))
            hasCode(to) -> throw revert
            else -> ByteArray(0)
        }
    }

    /** Multicall3 `aggregate3((address,bool,bytes)[])` → `(bool,bytes)[]`. */
    private fun aggregate3(data: ByteArray): ByteArray {
        val args = data.copyOfRange(4, data.size)
        fun num(at: Int) = BigInteger(1, args.copyOfRange(at, at + 32)).toInt()
        val array = num(0)
        val results = List(num(array)) { i ->
            val tuple = array + 32 + num(array + 32 + 32 * i)
            val target = "0x" + args.copyOfRange(tuple + 12, tuple + 32).hex()
            val allowFailure = num(tuple + 32) == 1
            val bytesAt = tuple + num(tuple + 64)
            val callData = args.copyOfRange(bytesAt + 32, bytesAt + 32 + num(bytesAt))
            try {
                true to contractCall(target, callData)
            } catch (e: RpcError) {
                if (!allowFailure) throw e
                false to ByteArray(0)
            }
        }
        val tails = results.map { (ok, bytes) -> word(if (ok) BigInteger.ONE else BigInteger.ZERO) + word(BigInteger.valueOf(64)) + dynamic(bytes) }
        var offset = 32L * tails.size
        val heads = tails.map { tail -> word(BigInteger.valueOf(offset)).also { offset += tail.size } }
        return (listOf(word(BigInteger.valueOf(32)), word(BigInteger.valueOf(tails.size.toLong()))) + heads + tails).reduce(ByteArray::plus)
    }

    private fun word(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    private fun dynamic(bytes: ByteArray) = word(BigInteger.valueOf(bytes.size.toLong())) + bytes + ByteArray((32 - bytes.size % 32) % 32)
    private fun abiString(text: String) = word(BigInteger.valueOf(32)) + dynamic(text.toByteArray())
    private fun q(value: Long) = "0x" + value.toString(16)
    private fun q(value: BigInteger) = "0x" + value.toString(16)

    // ---- signed transactions

    private class Item(val raw: ByteArray, val payload: ByteArray, val list: List<Item>?) {
        val uint get() = BigInteger(1, payload)
    }

    private fun rlp(data: ByteArray, at: Int = 0): Item {
        val b = data[at].toInt() and 0xff
        fun length(n: Int) = BigInteger(1, data.copyOfRange(at + 1, at + 1 + n)).toInt()
        val (start, size, isList) = when {
            b < 0x80 -> Triple(at, 1, false)
            b <= 0xb7 -> Triple(at + 1, b - 0x80, false)
            b < 0xc0 -> Triple(at + 1 + (b - 0xb7), length(b - 0xb7), false)
            b <= 0xf7 -> Triple(at + 1, b - 0xc0, true)
            else -> Triple(at + 1 + (b - 0xf7), length(b - 0xf7), true)
        }
        val payload = data.copyOfRange(start, start + size)
        val children = if (!isList) null else mutableListOf<Item>().also { items ->
            var p = 0
            while (p < payload.size) items += rlp(payload, p).also { p += it.raw.size }
        }
        return Item(data.copyOfRange(at, start + size), payload, children)
    }

    private fun rlpList(items: List<ByteArray>): ByteArray {
        val body = items.fold(ByteArray(0), ByteArray::plus)
        val len = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return (if (body.size < 56) byteArrayOf((0xc0 + body.size).toByte()) else byteArrayOf((0xf7 + len.size).toByte()) + len) + body
    }

    private fun rlpUint(value: Long): ByteArray {
        val bytes = BigInteger.valueOf(value).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return if (bytes.size == 1 && bytes[0] >= 0) bytes else byteArrayOf((0x80 + bytes.size).toByte()) + bytes
    }

    private fun decode(raw: ByteArray): Tx {
        val typed = raw[0] == 2.toByte()
        val f = rlp(if (typed) raw.copyOfRange(1, raw.size) else raw).list!!
        val address = { item: Item -> item.payload.takeIf { it.isNotEmpty() }?.let { "0x" + it.hex() } }
        val hash = "0x" + keccak(raw).hex()
        return if (typed) {
            val digest = keccak(byteArrayOf(2) + rlpList(f.take(9).map { it.raw }))
            Tx(hash, sender(digest, f[10].uint, f[11].uint, f[9].uint.toInt()), address(f[5]), f[1].uint.toLong(), f[6].uint, f[7].payload,
                f[4].uint, 2, null, f[3].uint, f[2].uint, f[0].uint.toLong())
        } else {
            val v = f[6].uint.toLong()
            val chain = if (v >= 35) (v - 35) / 2 else null
            val signed = f.take(6).map { it.raw } + (chain?.let { listOf(rlpUint(it), rlpUint(0), rlpUint(0)) } ?: emptyList())
            val digest = keccak(rlpList(signed))
            Tx(hash, sender(digest, f[7].uint, f[8].uint, (if (chain != null) v - 35 - 2 * chain else v - 27).toInt()), address(f[3]),
                f[0].uint.toLong(), f[4].uint, f[5].payload, f[2].uint, 0, f[1].uint, null, null, chain)
        }
    }

    /** The address whose key made signature ([r], [s], [recoveryId]) over [digest]. */
    private fun sender(digest: ByteArray, r: BigInteger, s: BigInteger, recoveryId: Int): String {
        // A node rejects transaction signatures whose s is above half the curve order (EIP-2).
        // This stub recovers a sender from any s and uses only the low bit of the recovery id.
        val point = CURVE.curve.decodePoint(byteArrayOf((2 + (recoveryId and 1)).toByte()) + word(r))
        val rInverse = r.modInverse(CURVE.n)
        val key = ECAlgorithms.sumOfTwoMultiplies(
            CURVE.g, rInverse.multiply(BigInteger(1, digest).negate()).mod(CURVE.n), point, rInverse.multiply(s).mod(CURVE.n),
        ).normalize().getEncoded(false)
        return "0x" + keccak(key.copyOfRange(1, 65)).copyOfRange(12, 32).hex()
    }

    // ---- Blockscout v2

    fun blockscout(path: List<String>, query: Map<String, String>): Reply {
        if (path.size != 5 || path.take(3) != listOf("api", "v2", "addresses")) throw Rejected(404, "{}")
        val a = path[3].lowercase()
        val from = query["items_count"]?.toInt() ?: 0
        // token-transfers only keeps transactions sent to the contract named by the token query.
        // Without that query, no token's transfers match, while Blockscout then lists transfers of
        // every token.
        val items: List<JsonElement> = when (path[4]) {
            "transactions" -> {
                val mine = txs.values.filter { it.from == a || it.to == a }.reversed()
                (mine.filter { it.block == null } + mine.filter { it.block != null }.sortedByDescending { it.block }).map { tx ->
                    obj("hash" to tx.hash, "from" to ref(tx.from), "to" to tx.to?.let { ref(it) }, "value" to "${tx.value}",
                        "fee" to tx.block?.let { obj("type" to "actual", "value" to "${tx.gasUsed * tx.price}") },
                        "status" to tx.block?.let { if (tx.success) "ok" else "error" },
                        "result" to if (tx.block == null) "pending" else if (tx.success) "success" else "execution reverted",
                        "timestamp" to tx.block?.let { Instant.ofEpochSecond(tx.time).toString() }, "block_number" to tx.block,
                        "confirmations" to (tx.block?.let { head - it + 1 } ?: 0), "nonce" to tx.nonce)
                }
            }
            "tokens" -> tokens.filter { (it.value.balances[a] ?: BigInteger.ZERO).signum() > 0 }.map { (contract, token) ->
                obj("token" to obj("address_hash" to checksum(contract), "type" to "ERC-20", "name" to token.name,
                    "symbol" to token.symbol, "decimals" to "${token.decimals}"), "value" to "${token.balances[a]}")
            }
            "token-transfers" -> txs.values.filter { it.block != null && it.success && it.to == query["token"]?.lowercase() }.reversed()
                .sortedByDescending { it.block }.mapNotNull { tx ->
                    val (to, amount) = transferOf(tx) ?: return@mapNotNull null
                    if (tx.from != a && to != a) return@mapNotNull null
                    obj("transaction_hash" to tx.hash, "from" to ref(tx.from), "to" to ref(to),
                        "total" to obj("value" to "$amount", "decimals" to "${tokens.getValue(tx.to!!).decimals}"),
                        "token" to obj("address_hash" to checksum(tx.to), "type" to "ERC-20"),
                        "timestamp" to Instant.ofEpochSecond(tx.time).toString(), "block_number" to tx.block, "log_index" to 0)
                }
            else -> throw Rejected(404, "{}")
        }
        // Pages treat items_count as a plain offset. Blockscout's next_page_params carry cursor
        // fields such as block number and index.
        val next = if (items.size > from + PAGE) obj("items_count" to from + PAGE) else null
        return Reply.json(obj("items" to items.drop(from).take(PAGE), "next_page_params" to next))
    }

    private fun checksum(address: String) = EthereumAddress.checksum(unhex(address))
    private fun ref(address: String) = obj("hash" to checksum(address))

    companion object {
        const val ZERO_ADDRESS = "0x0000000000000000000000000000000000000000"
        const val TOKEN_TRANSFER_GAS = 51_000L
        const val FINALITY_DEPTH = 2
        const val PAGE = 50
        private val CURVE = SECNamedCurves.getByName("secp256k1")
    }
}
