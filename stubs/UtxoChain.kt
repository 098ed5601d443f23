// Stands in for a Bitcoin-family chain (Bitcoin, Litecoin, Dogecoin) as its indexers show it to kit/net: the
// Esplora REST API (EsploraClient), Blockbook (BlockbookClient) and BlockCypher (BlockCypherClient). One small
// ledger of raw transactions per network: a test funds addresses and mines blocks; broadcasts are parsed, checked
// against the ledger (missing or spent inputs, outputs above inputs, BIP-125 replacement) and kept under their txid.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.encoding.Base58Check
import com.melrora.wallet.kit.encoding.SegwitAddress
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps one in-memory ledger of raw transactions per network and answers Esplora, Blockbook and
 * BlockCypher requests from it. Transactions enter only through fund, which writes a
 * coinbase-shaped transaction, and broadcast, which parses raw hex, checks its inputs against the
 * ledger and evicts replaced mempool transactions along with their descendants; mine stamps every
 * unconfirmed one with the next height. The spender map, keyed "txid:vout", is what unspent
 * outputs, outspends and conflict detection read, so add and evict keep it in step with txs. Each
 * REST handler derives balances, histories and fee estimates afresh from these two maps.
 */
class UtxoChain(val network: Network) {
    private val format = network.utxoAddressFormat!!

    /** The coin name Blockbook reports from `/api/`. */
    var coinName: String = network.displayName

    /** The going fee rate in atomic units per 1000 vbytes; fast/normal/slow estimates are 3x/2x/1x of it. */
    var feePerKb: Long = if (network.family == ChainFamily.DOGECOIN) 1_000_000 else 2_000
    var tip = 800_000L
        private set

    private val txs = LinkedHashMap<String, Tx>()
    private val spender = HashMap<String, String>()
    private var coinbases = 0

    class Out(val script: ByteArray, val value: Long, val address: String?)
    class In(val txid: String, val vout: Int, val sequence: Long)

    inner class Tx(val txid: String, val ins: List<In>, val outs: List<Out>, val size: Int, val weight: Int) {
        var height: Long? = null
        var time: Long = 0
        val coinbase get() = ins.size == 1 && ins[0].txid == ZERO
        fun prev(i: In): Out = txs.getValue(i.txid).outs[i.vout]
        val fee: Long get() = if (coinbase) 0 else ins.sumOf { prev(it).value } - outs.sumOf { it.value }
        val confirmations: Long get() = height?.let { tip - it + 1 } ?: 0
        fun inAddresses() = if (coinbase) emptyList() else ins.map { prev(it).address }
        fun touches(address: String) = outs.any { it.address == address } || address in inAddresses()
        fun spentBy(vout: Int) = spender["$txid:$vout"]?.let { txs[it] }
    }

    // ---- ledger

    /** Pays [value] to [address] from a new coinbase-style transaction, unconfirmed until [mine]. */
    fun fund(address: String, value: Long): String {
        val out = ByteArrayOutputStream()
        out.le(1, 4); out.write(1); out.write(ByteArray(32)); out.le(0xffffffffL, 4)
        out.write(5); out.write(4); out.le((++coinbases).toLong(), 4); out.le(0xffffffffL, 4)
        val script = scriptOf(address)
        out.write(1); out.le(value, 8); out.write(script.size); out.write(script); out.le(0, 4)
        return add(parse(out.toByteArray()))
    }

    /** Confirms every unconfirmed transaction in a new block, then adds [blocks] - 1 empty blocks. */
    fun mine(blocks: Int = 1) {
        tip++
        val now = System.currentTimeMillis() / 1000
        txs.values.filter { it.height == null }.forEach { it.height = tip; it.time = now }
        tip += blocks - 1
    }

    fun tx(txid: String): Tx? = txs[txid]

    /** Accepts a raw transaction as a node would, or throws [Rejected] with the node's reason. */
    fun broadcast(rawHex: String): String {
        val tx = runCatching { parse(unhex(rawHex.trim())) }.getOrElse { throw rejection("TX decode failed") }
        if (tx.txid in txs) return tx.txid
        val conflicts = LinkedHashSet<Tx>()
        // Unlike a node, this checks no script or signature and sets no minimum relay fee, so a
        // zero fee passes. Coinbase outputs can also be spent at once rather than after 100
        // confirmations.
        for (input in tx.ins) {
            txs[input.txid]?.outs?.getOrNull(input.vout) ?: throw rejection("bad-txns-inputs-missingorspent")
            val other = spender["${input.txid}:${input.vout}"]?.let { txs.getValue(it) } ?: continue
            if (other.height != null) throw rejection("bad-txns-inputs-missingorspent")
            conflicts += other
        }
        if (tx.fee < 0) throw rejection("bad-txns-in-belowout")
        if (conflicts.isNotEmpty()) {
            if (!conflicts.all { c -> c.ins.any { it.sequence < 0xfffffffeL } }) throw rejection("txn-mempool-conflict")
            // BIP-125 also asks for a higher fee rate than each replaced transaction and caps
            // evictions at 100. Here only the absolute-fee rule is checked, with an increment of
            // one atomic unit per vbyte.
            if (tx.fee < conflicts.sumOf { it.fee } + (tx.weight + 3) / 4) throw rejection("insufficient fee")
            conflicts.forEach { evict(it) }
        }
        return add(tx)
    }

    private fun add(tx: Tx): String {
        txs[tx.txid] = tx
        if (!tx.coinbase) tx.ins.forEach { spender["${it.txid}:${it.vout}"] = tx.txid }
        return tx.txid
    }

    private fun evict(tx: Tx) {
        txs.remove(tx.txid)
        tx.ins.forEach { spender.remove("${it.txid}:${it.vout}") }
        tx.outs.indices.mapNotNull { tx.spentBy(it) }.forEach { evict(it) }
    }

    private fun rejection(reason: String) = Rejected(400, reason)

    /** Transactions touching [address]: unconfirmed newest first, then confirmed newest first. */
    private fun history(address: String): List<Tx> {
        val mine = txs.values.filter { it.touches(address) }.reversed()
        return mine.filter { it.height == null } + mine.filter { it.height != null }.sortedByDescending { it.height }
    }

    /** Unspent outputs paying [address], skipping those already spent in the mempool. */
    private fun unspent(address: String) =
        txs.values.flatMap { tx -> tx.outs.withIndex().filter { it.value.address == address && tx.spentBy(it.index) == null }.map { tx to it } }

    /** Balance of [address] counting only transactions for which [counted] holds. */
    private fun balance(address: String, counted: (Tx) -> Boolean): Long =
        txs.values.filter(counted).sumOf { tx ->
            tx.outs.filter { it.address == address }.sumOf { it.value } -
                tx.inAddresses().withIndex().filter { it.value == address }.sumOf { tx.prev(tx.ins[it.index]).value }
        }

    private fun rate(blocks: Int) = feePerKb * (if (blocks <= 2) 3 else if (blocks <= 6) 2 else 1)

    // ---- Esplora (EsploraClient; fee estimates as mempool.space serves them)

    fun esplora(method: String, path: List<String>, body: String): Reply {
        val perVb = (feePerKb + 999) / 1000
        return when {
            method == "POST" && path == listOf("tx") -> Reply.text(broadcast(body))
            path == listOf("blocks", "tip", "height") -> Reply.text(tip.toString())
            path == listOf("v1", "fees", "recommended") ->
                Reply.json(obj("fastestFee" to 3 * perVb, "halfHourFee" to 2 * perVb, "hourFee" to perVb, "minimumFee" to 1))
            // Esplora returns many more confirmation targets than these five.
            path == listOf("fee-estimates") -> Reply.json(json(listOf(1, 2, 3, 6, 144).associate { "$it" to rate(it) / 1000.0 }))
            path.size >= 2 && path[0] == "address" -> {
                val a = path[1]
                when (path.drop(2)) {
                    emptyList<String>() -> Reply.json(obj(
                        "address" to a,
                        "chain_stats" to stats(a) { it.height != null },
                        "mempool_stats" to stats(a) { it.height == null },
                    ))
                    listOf("utxo") -> Reply.json(json(unspent(a).map { (tx, out) ->
                        obj("txid" to tx.txid, "vout" to out.index, "value" to out.value.value, "status" to esploraStatus(tx))
                    }))
                    listOf("txs") -> history(a).let { all ->
                        Reply.json(json((all.filter { it.height == null } + all.filter { it.height != null }.take(25)).map { esploraTx(it) }))
                    }
                    else -> if (path.size == 5 && path[2] == "txs" && path[3] == "chain") {
                        val confirmed = history(a).filter { it.height != null }
                        val after = confirmed.indexOfFirst { it.txid == path[4] }
                        Reply.json(json(confirmed.drop(after + 1).take(25).map { esploraTx(it) }))
                    } else throw Rejected(404, "not found")
                }
            }
            path.size >= 2 && path[0] == "tx" -> {
                val tx = txs[path[1]] ?: throw Rejected(404, "Transaction not found")
                when (path.drop(2)) {
                    emptyList<String>() -> Reply.json(esploraTx(tx))
                    listOf("status") -> Reply.json(esploraStatus(tx))
                    listOf("outspends") -> Reply.json(json(tx.outs.indices.map { i ->
                        tx.spentBy(i)?.let { obj("spent" to true, "txid" to it.txid, "vin" to it.ins.indexOfFirst { x -> x.txid == tx.txid && x.vout == i }, "status" to esploraStatus(it)) }
                            ?: obj("spent" to false)
                    }))
                    else -> throw Rejected(404, "not found")
                }
            }
            else -> throw Rejected(404, "not found")
        }
    }

    private fun stats(address: String, counted: (Tx) -> Boolean) = obj(
        "funded_txo_sum" to txs.values.filter(counted).sumOf { tx -> tx.outs.filter { it.address == address }.sumOf { it.value } },
        "spent_txo_sum" to txs.values.filter(counted).sumOf { tx ->
            tx.inAddresses().withIndex().filter { it.value == address }.sumOf { tx.prev(tx.ins[it.index]).value }
        },
        "tx_count" to txs.values.filter(counted).count { it.touches(address) },
    )

    private fun esploraStatus(tx: Tx) =
        if (tx.height == null) obj("confirmed" to false) else obj("confirmed" to true, "block_height" to tx.height, "block_time" to tx.time)

    private fun esploraTx(tx: Tx) = obj(
        "txid" to tx.txid,
        "vin" to tx.ins.map { input ->
            if (tx.coinbase) obj("txid" to input.txid, "vout" to input.vout, "prevout" to null, "sequence" to input.sequence, "is_coinbase" to true)
            else tx.prev(input).let { prev ->
                obj("txid" to input.txid, "vout" to input.vout, "sequence" to input.sequence, "is_coinbase" to false,
                    "prevout" to obj("scriptpubkey" to prev.script.hex(), "scriptpubkey_address" to prev.address, "value" to prev.value))
            }
        },
        "vout" to tx.outs.map { obj("scriptpubkey" to it.script.hex(), "scriptpubkey_address" to it.address, "value" to it.value) },
        "size" to tx.size, "weight" to tx.weight, "fee" to tx.fee, "status" to esploraStatus(tx),
    )

    // ---- Blockbook (BlockbookClient)

    fun blockbook(method: String, path: List<String>, query: Map<String, String>, body: String): Reply = when {
        path == listOf("api") -> Reply.json(obj("blockbook" to obj("coin" to coinName, "inSync" to true, "bestHeight" to tip),
            "backend" to obj("chain" to "main", "blocks" to tip)))
        method == "POST" && path == listOf("api", "v2", "sendtx") ->
            try { Reply.json(obj("result" to broadcast(body))) } catch (e: Rejected) { throw Rejected(400, obj("error" to e.body).toString()) }
        path.size == 4 && path.take(3) == listOf("api", "v2", "address") -> {
            val a = path[3]
            val own = history(a)
            val confirmed = balance(a) { it.height != null }
            // Blockbook also reports totalReceived, totalSent and unconfirmedTxs, which are left
            // out here.
            val common = arrayOf("address" to a, "balance" to "$confirmed", "unconfirmedBalance" to "${balance(a) { true } - confirmed}", "txs" to own.size)
            if (query["details"] == "txs") {
                val page = query["page"]?.toInt() ?: 1
                val size = query["pageSize"]?.toInt() ?: 25
                val pages = maxOf(1, (own.size + size - 1) / size)
                Reply.json(obj(*common, "page" to page, "totalPages" to pages, "itemsOnPage" to size,
                    "transactions" to own.drop((page - 1) * size).take(size).map { blockbookTx(it, a) }))
            } else Reply.json(obj(*common))
        }
        path.size == 4 && path.take(3) == listOf("api", "v2", "utxo") -> Reply.json(json(unspent(path[3]).map { (tx, out) ->
            obj("txid" to tx.txid, "vout" to out.index, "value" to "${out.value.value}", "height" to tx.height, "confirmations" to tx.confirmations)
        }))
        path.size == 4 && path.take(3) == listOf("api", "v2", "tx") ->
            Reply.json(blockbookTx(txs[path[3]] ?: throw Rejected(400, obj("error" to "txid ${path[3]} not found").toString()), null))
        path.size == 4 && path.take(3) == listOf("api", "v2", "estimatefee") ->
            Reply.json(obj("result" to BigDecimal.valueOf(rate(path[3].toInt())).movePointLeft(8).toPlainString()))
        else -> throw Rejected(404, "{}")
    }

    private fun blockbookTx(tx: Tx, own: String?) = obj(
        "txid" to tx.txid,
        "vin" to if (tx.coinbase) emptyList() else tx.ins.mapIndexed { n, input ->
            val prev = tx.prev(input)
            obj("n" to n, "txid" to input.txid, "vout" to input.vout, "addresses" to listOfNotNull(prev.address), "isAddress" to true,
                "isOwn" to (own != null && prev.address == own), "value" to "${prev.value}")
        },
        "vout" to tx.outs.mapIndexed { n, out ->
            obj("value" to "${out.value}", "n" to n, "addresses" to listOfNotNull(out.address), "isAddress" to true,
                "isOwn" to (own != null && out.address == own), "hex" to out.script.hex())
        },
        "blockHeight" to (tx.height ?: -1), "confirmations" to tx.confirmations, "blockTime" to tx.time.takeIf { tx.height != null },
        "fees" to "${tx.fee}", "value" to "${tx.outs.sumOf { it.value }}",
    )

    // ---- BlockCypher (BlockCypherClient)

    fun blockCypher(method: String, path: List<String>, query: Map<String, String>, body: String): Reply = when {
        path.isEmpty() -> Reply.json(obj("name" to "${network.id}.main", "height" to tip,
            "high_fee_per_kb" to rate(1), "medium_fee_per_kb" to rate(6), "low_fee_per_kb" to rate(12)))
        method == "POST" && path == listOf("txs", "push") -> {
            val hex = Json.parseToJsonElement(body).jsonObject.getValue("tx").jsonPrimitive.content
            val txid = try { broadcast(hex) } catch (e: Rejected) { throw Rejected(400, obj("error" to e.body).toString()) }
            Reply(201, obj("tx" to blockCypherTx(txs.getValue(txid))).toString())
        }
        path.size == 2 && path[0] == "txs" -> Reply.json(blockCypherTx(txs[path[1]] ?: throw Rejected(404, obj("error" to "Transaction not found").toString())))
        path.size >= 2 && path[0] == "addrs" -> {
            val a = path[1]
            when (path.drop(2)) {
                listOf("balance") -> Reply.json(obj("address" to a, "balance" to balance(a) { it.height != null },
                    "unconfirmed_balance" to balance(a) { it.height == null }, "final_balance" to balance(a) { true }))
                listOf("full") -> {
                    val before = query["before"]?.toLong()
                    val all = history(a).filter { before == null || (it.height != null && it.height!! < before) }
                    val limit = query["limit"]?.toInt() ?: 50
                    Reply.json(obj("address" to a, "txs" to all.take(limit).map { blockCypherTx(it) }, "hasMore" to (all.size > limit)))
                }
                emptyList<String>() -> {
                    val refs = unspent(a).map { (tx, out) ->
                        tx to obj("tx_hash" to tx.txid, "tx_input_n" to -1, "tx_output_n" to out.index, "value" to out.value.value,
                            "confirmations" to tx.confirmations, "spent" to false, "script" to out.value.script.hex())
                    }
                    Reply.json(obj("address" to a, "final_balance" to balance(a) { true },
                        "txrefs" to refs.filter { it.first.height != null }.map { it.second },
                        "unconfirmed_txrefs" to refs.filter { it.first.height == null }.map { it.second }, "hasMore" to false))
                }
                else -> throw Rejected(404, "{}")
            }
        }
        else -> throw Rejected(404, "{}")
    }

    private fun blockCypherTx(tx: Tx) = obj(
        "hash" to tx.txid, "block_height" to (tx.height ?: -1), "fees" to tx.fee, "confirmations" to tx.confirmations,
        "confirmed" to tx.height?.let { Instant.ofEpochSecond(tx.time).toString() }, "received" to Instant.now().toString(),
        "inputs" to if (tx.coinbase) emptyList() else tx.ins.map { input ->
            val prev = tx.prev(input)
            obj("prev_hash" to input.txid, "output_index" to input.vout, "output_value" to prev.value,
                "addresses" to listOfNotNull(prev.address), "sequence" to input.sequence)
        },
        "outputs" to tx.outs.map { obj("value" to it.value, "addresses" to listOfNotNull(it.address), "script" to it.script.hex()) },
    )

    // ---- raw transactions and scripts

    /** Parses a serialized transaction (with or without segwit witnesses); the txid leaves the witnesses out. */
    private fun parse(raw: ByteArray): Tx {
        val buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val stripped = ByteArrayOutputStream()
        fun take(n: Int, keep: Boolean = true) = ByteArray(n).also { buf.get(it); if (keep) stripped.write(it) }
        fun varInt(keep: Boolean = true): Int {
            val first = take(1, keep)[0].toInt() and 0xff
            return when (first) {
                0xfd -> ByteBuffer.wrap(take(2, keep)).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xffff
                0xfe -> ByteBuffer.wrap(take(4, keep)).order(ByteOrder.LITTLE_ENDIAN).int
                else -> first
            }
        }
        fun uint(n: Int) = take(n).foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xff) shl (8 * i)) }
        take(4)
        val segwit = raw[4] == 0.toByte() && raw[5] == 1.toByte()
        if (segwit) take(2, keep = false)
        val ins = List(varInt()) {
            val prev = take(32).reversedArray().hex()
            val vout = uint(4).toInt()
            take(varInt())
            In(prev, vout, uint(4))
        }
        val outs = List(varInt()) {
            val value = uint(8)
            val script = take(varInt())
            Out(script, value, addressOf(script))
        }
        if (segwit) repeat(ins.size) { repeat(varInt(keep = false)) { take(varInt(keep = false), keep = false) } }
        take(4)
        require(!buf.hasRemaining())
        val base = stripped.toByteArray()
        return Tx(sha256(sha256(base)).reversedArray().hex(), ins, outs, raw.size, base.size * 3 + raw.size)
    }

    private fun scriptOf(address: String): ByteArray = (format.classify(address) as AddressValidation.Valid).bitcoin!!.scriptPubKey

    private fun addressOf(s: ByteArray): String? {
        val op = s.map { it.toInt() and 0xff }
        return when {
            s.size == 22 && op[0] == 0 && op[1] == 20 || s.size == 34 && op[0] == 0 && op[1] == 32 ->
                format.bech32Hrp?.let { SegwitAddress.encode(it, 0, s.copyOfRange(2, s.size)) }
            s.size == 34 && op[0] == 0x51 && op[1] == 32 -> format.bech32Hrp?.let { SegwitAddress.encode(it, 1, s.copyOfRange(2, 34)) }
            s.size == 25 && op[0] == 0x76 && op[1] == 0xa9 && op[2] == 20 && op[23] == 0x88 && op[24] == 0xac ->
                Base58Check.encode(byteArrayOf(format.p2pkhVersion.toByte()) + s.copyOfRange(3, 23))
            s.size == 23 && op[0] == 0xa9 && op[1] == 20 && op[22] == 0x87 ->
                Base58Check.encode(byteArrayOf(format.p2shVersion.toByte()) + s.copyOfRange(2, 22))
            else -> null
        }
    }

    private fun ByteArrayOutputStream.le(value: Long, bytes: Int) = repeat(bytes) { write((value shr (8 * it)).toInt() and 0xff) }

    private companion object {
        const val ZERO = "0000000000000000000000000000000000000000000000000000000000000000"
    }
}
