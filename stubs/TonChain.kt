// Stands in for TON as kit/net sees it (TonClient): the toncenter v3 API (masterchainInfo, walletInformation,
// addressInformation, jetton/wallets, runGetMethod, estimateFee, message, transactionsByMessage, transactions,
// jetton/transfers), the TonAPI v2 fallback (accounts, wallet seqno, account jettons, get-methods, message) and the
// off-chain jetton metadata a master's content links to. One small ledger: accounts (balance, status, wallet
// seqno and key), jetton masters and wallets, transactions and jetton transfers. An external message is parsed
// from its BoC: a V4R2 wallet is deployed from its state init (code hash and address checked), the Ed25519
// signature, wallet id, seqno and expiry are checked, and each internal message is delivered — a plain transfer
// (bouncing off an inactive account when bounceable), or a jetton transfer that moves the jetton balance and sends
// the notification and the excess back.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.ton.Boc
import com.melrora.wallet.kit.ton.BocParse
import com.melrora.wallet.kit.ton.Cell
import com.melrora.wallet.kit.ton.CellBuilder
import com.melrora.wallet.kit.ton.CellSlice
import com.melrora.wallet.kit.ton.TonAddress
import java.math.BigInteger
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.math.ec.rfc8032.Ed25519

class TonChain(val network: Network) {
    /** The global id masterchainInfo reports (-239 is main net). */
    var globalId = -239L

    enum class Kind { WALLET, CONTRACT, MASTER, JETTON_WALLET }

    class Account(val address: TonAddress, val kind: Kind) {
        var balance: BigInteger = BigInteger.ZERO
        var status = "uninit"
        var seqno = 0L
        var walletId = 0L
        var publicKey: ByteArray? = null
        var code: Cell? = null
        // A jetton wallet's master, owner and jetton balance.
        var master: TonAddress? = null
        var owner: TonAddress? = null
        var jettons: BigInteger = BigInteger.ZERO
    }

    class Jetton(val name: String, val symbol: String, val decimals: Int)

    class Msg(val source: TonAddress?, val destination: TonAddress, val value: BigInteger, val bounce: Boolean, val body: Cell, val bounced: Boolean = false) {
        val opcode: Long? get() = body.beginParse().takeIf { it.remainingBits >= 32 }?.uint(32)?.toLong()
    }

    class Tx(val account: TonAddress, val lt: Long, val now: Long, val trace: ByteArray, val inMsg: Msg?, val outMsgs: List<Msg>,
             val fees: BigInteger, val aborted: Boolean) {
        /**
         * The hash here is SHA-256 of the address and lt text, not the representation hash of a
         * transaction cell as on TON.
         */
        val hash: ByteArray = sha256("${account.raw}:$lt".toByteArray())
    }

    class Transfer(val tx: Tx, val source: TonAddress?, val destination: TonAddress, val amount: BigInteger, val wallet: TonAddress,
                   val master: TonAddress, val comment: String?)

    private val accounts = HashMap<TonAddress, Account>()
    private val jettons = HashMap<TonAddress, Jetton>()
    private val txs = ArrayList<Tx>()
    private val transfers = ArrayList<Transfer>()
    private val byMessage = HashMap<String, Tx>()
    private var lt = 47_000_000_000_000L
    private var seeded = 0
    private var lastNormalized = ByteArray(32)

    fun account(address: String): Account? = accounts[parse(address)]
    fun jettonBalance(master: String, owner: String): BigInteger = accounts[walletOf(parse(master), parse(owner))]?.jettons ?: BigInteger.ZERO

    /** Sends [nanoton] from the faucet to [address] (non-bounceable); an unknown address becomes an uninitialized account. */
    fun fund(address: String, nanoton: Long) = deliver(Msg(FAUCET, parse(address), BigInteger.valueOf(nanoton), false, Cell.EMPTY), seedTrace())

    /** An active contract (not a wallet, not a jetton) at [address]. */
    fun contract(address: String, nanoton: Long) {
        accounts.getOrPut(parse(address)) { Account(parse(address), Kind.CONTRACT) }.apply {
            status = "active"; balance = BigInteger.valueOf(nanoton); code = CellBuilder().uint(0xC0DE, 16).build()
        }
    }

    fun freeze(address: String) { accounts.getValue(parse(address)).status = "frozen" }

    /** Deploys a jetton master at [master] whose off-chain metadata names it [name] / [symbol] with [decimals]. */
    fun jetton(master: String, name: String, symbol: String, decimals: Int) {
        accounts[parse(master)] = Account(parse(master), Kind.MASTER).apply {
            status = "active"; balance = BigInteger.valueOf(1_000_000_000); code = CellBuilder().uint(0x3E770, 20).build()
        }
        jettons[parse(master)] = Jetton(name, symbol, decimals)
    }

    /** Mints [amount] of [master]'s jetton to [owner]'s jetton wallet, as a transfer from the master. */
    fun mint(master: String, owner: String, amount: Long) {
        val jetton = parse(master)
        val wallet = jettonWallet(jetton, parse(owner))
        wallet.jettons += BigInteger.valueOf(amount)
        val tx = record(wallet.address, seedTrace(), Msg(jetton, wallet.address, BigInteger.valueOf(50_000_000), true,
            CellBuilder().uint(0x178d4519, 32).build()), emptyList(), BigInteger.valueOf(5_000_000))
        transfers += Transfer(tx, jetton, parse(owner), BigInteger.valueOf(amount), wallet.address, jetton, null)
    }

    private fun seedTrace() = sha256("seed-${++seeded}".toByteArray())

    // ---- the ledger

    private fun parse(address: String) = TonAddress.parseOrNull(address) ?: throw Rejected(400, """{"error":"invalid address"}""")

    /**
     * Jetton wallet addresses are a hash of master, owner and a label. A real master derives them
     * from the jetton wallet's state init, so these differ from the addresses found on chain.
     */
    private fun walletOf(master: TonAddress, owner: TonAddress) = TonAddress(0, sha256(master.hash + owner.hash + "jetton-wallet".toByteArray()))

    private fun jettonWallet(master: TonAddress, owner: TonAddress): Account =
        accounts.getOrPut(walletOf(master, owner)) {
            Account(walletOf(master, owner), Kind.JETTON_WALLET).apply {
                status = "active"; this.master = master; this.owner = owner; code = CellBuilder().uint(0x3E77A, 20).build()
            }
        }

    private fun record(account: TonAddress, trace: ByteArray, inMsg: Msg?, outMsgs: List<Msg>, fees: BigInteger, aborted: Boolean = false): Tx {
        lt += 1_000
        return Tx(account, lt, System.currentTimeMillis() / 1000, trace, inMsg, outMsgs, fees, aborted).also { txs += it }
    }

    /** Applies an external message to its wallet, or says why it is not accepted. */
    private fun external(root: Cell): String? {
        val s = root.beginParse()
        if (s.uint(2).toInt() != 0b10 || s.address() != null) return "not an inbound external message"
        val destination = s.address() ?: return "no destination"
        s.coins()
        val init = if (s.bit()) (if (s.bit()) s.ref() else return "inline state init") else null
        val body = if (s.bit()) s.ref() else s.rest()
        var wallet = accounts[destination]
        if (wallet?.status != "active") {
            init ?: return "account is not initialized and the message carries no state init"
            if (TonAddress(0, init.hash) != destination) return "state init does not match the address"
            val i = init.beginParse()
            if (i.bit() || i.bit() || !i.bit()) return "unexpected state init"
            val code = i.ref()
            if (!i.bit()) return "state init without data"
            val data = i.ref().beginParse()
            if (code.hash.hex() != V4R2_CODE_HASH) return "unknown wallet code"
            if (wallet?.status == "frozen") return "account is frozen"
            wallet = accounts.getOrPut(destination) { Account(destination, Kind.WALLET) }
            wallet.seqno = data.uint(32).toLong(); wallet.walletId = data.uint(32).toLong(); wallet.publicKey = data.bytes(32)
            wallet.code = code
        }
        val b = body.beginParse()
        val signature = b.bytes(64)
        val signing = b.rest()
        if (!Ed25519.verify(signature, 0, wallet.publicKey ?: return "not a wallet", 0, signing.hash, 0, 32)) return "bad signature"
        val m = signing.beginParse()
        if (m.uint(32).toLong() != wallet.walletId) return "wrong wallet id"
        if (m.uint(32).toLong() <= System.currentTimeMillis() / 1000) return "message expired"
        if (m.uint(32).toLong() != wallet.seqno) return "wrong seqno"
        if (m.uint(8).toInt() != 0) return "unsupported wallet operation"
        val compute = IN_FWD_FEE + (if (init != null && wallet.status != "active") DEPLOY_FEE else BigInteger.ZERO) + STORAGE_FEE + GAS_FEE
        if (wallet.balance < compute) return "not enough balance to pay for the message"
        // Accepted: the wallet is active now, its seqno moves on and the compute fees are paid.
        wallet.status = "active"
        wallet.seqno++
        wallet.balance -= compute
        val out = ArrayList<Msg>()
        while (m.remainingRefs > 0) {
            val mode = m.uint(8).toInt()
            val msg = internal(m.ref(), destination)
            // Only mode 128 is told apart. Every other mode has the forward fee charged on top of
            // the value, as mode 1 does on TON, where without it the fee comes out of the value.
            val value = if (mode and 128 != 0) wallet.balance - FWD_FEE else msg.value
            val cost = if (mode and 128 != 0) wallet.balance else value + FWD_FEE
            if (value.signum() < 0 || cost > wallet.balance) continue
            wallet.balance -= cost
            out += Msg(destination, msg.destination, value, msg.bounce, msg.body)
        }
        val trace = root.hash
        val tx = record(destination, trace, null, out, compute + FWD_FEE * BigInteger.valueOf(out.size.toLong()))
        val normalized = CellBuilder().bits("10").address(null).address(destination).coins(BigInteger.ZERO).bit(false).bit(true).ref(body).build()
        byMessage[normalized.hash.hex()] = tx
        lastNormalized = normalized.hash
        byMessage[root.hash.hex()] = tx
        out.forEach { deliver(it, trace) }
        return null
    }

    private fun internal(cell: Cell, source: TonAddress): Msg {
        val s = cell.beginParse()
        check(!s.bit()) { "not an internal message" }
        s.bit()
        val bounce = s.bit()
        s.bit(); s.address()
        val destination = s.address()!!
        val value = s.coins()
        check(!s.bit()) { "extra currencies" }
        s.coins(); s.coins(); s.uint(64); s.uint(32)
        check(!s.bit()) { "state init in an internal message" }
        return Msg(source, destination, value, bounce, if (s.bit()) s.ref() else s.rest())
    }

    /** Delivers an internal message: a jetton transfer to a jetton wallet, otherwise a plain credit (or a bounce). */
    private fun deliver(msg: Msg, trace: ByteArray) {
        val target = accounts[msg.destination]
        if (target?.kind == Kind.JETTON_WALLET && msg.opcode == OP_JETTON_TRANSFER) return jettonTransfer(target, msg, trace)
        if (target?.status != "active" && msg.bounce) {
            record(msg.destination, trace, msg, emptyList(), BigInteger.ZERO, aborted = true)
            // The bounced body holds only the 0xFFFFFFFF prefix. On TON it also carries the start
            // of the original body, so the op of a bounced message cannot be read from it here.
            val back = Msg(msg.destination, msg.source!!, msg.value - BOUNCE_FEE, false, CellBuilder().uint(0xFFFFFFFFL, 32).build(), bounced = true)
            accounts[back.destination]?.let { it.balance += back.value }
            record(back.destination, trace, back, emptyList(), BigInteger.ZERO)
            return
        }
        val account = target ?: Account(msg.destination, Kind.WALLET).also { accounts[msg.destination] = it }
        if (account.status == "nonexist") account.status = "uninit"
        account.balance += msg.value
        record(msg.destination, trace, msg, emptyList(), BigInteger.ZERO)
    }

    private fun jettonTransfer(wallet: Account, msg: Msg, trace: ByteArray) {
        val s = msg.body.beginParse()
        s.uint(32); s.uint(64)
        val amount = s.coins()
        val to = s.address()!!
        val response = s.address()
        if (s.bit()) s.ref()
        val forwardTon = s.coins()
        val payload = if (s.remainingBits > 0 && s.bit()) s.ref() else s.rest()
        val comment = payload.beginParse().takeIf { it.remainingBits >= 32 && it.uint(32).signum() == 0 }?.let { String(it.rest().getDataBytes()) }
        val ok = msg.source == wallet.owner && wallet.jettons >= amount && msg.value >= forwardTon + JETTON_FEES
        if (!ok) {
            val tx = record(wallet.address, trace, msg, emptyList(), JETTON_FEES, aborted = true)
            transfers += Transfer(tx, wallet.owner, to, amount, wallet.address, wallet.master!!, comment)
            deliver(Msg(wallet.address, msg.source!!, msg.value - JETTON_FEES, false, CellBuilder().uint(0xFFFFFFFFL, 32).build(), bounced = true), trace)
            return
        }
        wallet.jettons -= amount
        val receiver = jettonWallet(wallet.master!!, to)
        receiver.jettons += amount
        val internalTransfer = Msg(wallet.address, receiver.address, msg.value - JETTON_FEES / BigInteger.TWO, true, CellBuilder().uint(0x178d4519, 32).build())
        val tx = record(wallet.address, trace, msg, listOf(internalTransfer), JETTON_FEES / BigInteger.TWO)
        transfers += Transfer(tx, wallet.owner, to, amount, wallet.address, wallet.master!!, comment)
        // The notification and excess bodies carry only their opcode. They lack the query id, and
        // the notification also lacks the amount, sender and forward payload a real jetton wallet
        // writes.
        val notify = Msg(receiver.address, to, forwardTon, false, CellBuilder().uint(OP_NOTIFICATION, 32).build())
        val excess = response?.let { Msg(receiver.address, it, msg.value - JETTON_FEES - forwardTon, false, CellBuilder().uint(OP_EXCESSES, 32).build()) }
        record(receiver.address, trace, internalTransfer, listOfNotNull(notify.takeIf { forwardTon.signum() > 0 }, excess), JETTON_FEES / BigInteger.TWO)
        if (forwardTon.signum() > 0) deliver(notify, trace)
        excess?.let { deliver(it, trace) }
    }

    // ---- toncenter v3 and TonAPI v2

    fun api(kind: String, method: String, path: List<String>, query: Map<String, String>, body: String): Reply {
        val request = if (method == "POST" && body.isNotBlank()) Json.parseToJsonElement(body).jsonObject else JsonObject(emptyMap())
        fun field(key: String) = request[key]?.jsonPrimitive?.content
        val route = path.joinToString("/")
        // masterchainInfo always reports the same masterchain seqno, which never moves on as
        // transactions are recorded.
        val answer: Any = if (kind == "toncenter-v3") when (route) {
            "masterchainInfo" -> obj("last" to obj("workchain" to -1, "shard" to "8000000000000000", "seqno" to 45_000_000, "global_id" to globalId))
            "walletInformation" -> state(query.getValue("address")).let { a ->
                obj("balance" to "${a?.balance ?: 0}", "status" to (a?.status ?: "nonexist"), "wallet_type" to a?.takeIf { it.kind == Kind.WALLET }?.let { "wallet v4 r2" },
                    "seqno" to a?.takeIf { it.status == "active" && it.kind == Kind.WALLET }?.seqno, "wallet_id" to a?.walletId,
                    "last_transaction_lt" to txs.lastOrNull { it.account == a?.address }?.lt?.toString())
            }
            "addressInformation" -> state(query.getValue("address")).let { a ->
                obj("balance" to "${a?.balance ?: 0}", "status" to (a?.status ?: "nonexist"),
                    "code" to a?.code?.takeIf { a.status == "active" }?.let { Boc.serializeBase64(it) }, "frozen_hash" to null)
            }
            "jetton/wallets" -> obj("jetton_wallets" to jettonWallets(query.getValue("owner_address"), query["jetton_address"]).map { w ->
                obj("address" to raw(w.address), "balance" to "${w.jettons}", "owner" to raw(w.owner!!), "jetton" to raw(w.master!!),
                    "last_transaction_lt" to txs.lastOrNull { it.account == w.address }?.lt?.toString())
            })
            "runGetMethod" -> getMethod(field("address")!!, field("method")!!,
                (request["stack"] as? JsonArray)?.firstOrNull()?.jsonObject?.get("value")?.jsonPrimitive?.content?.let { cell(Base64.getDecoder().decode(it)) })
                .let { (code, stack) -> obj("gas_used" to 2_000, "exit_code" to code, "stack" to stack.map { (type, value) ->
                    obj("type" to type, "value" to if (value is Cell) Boc.serializeBase64(value) else num(value as BigInteger))
                }) }
            "estimateFee" -> {
                // Fees come from fixed constants and the count of out-message references. Unlike
                // toncenter, message sizes and the destination's fees are not taken into account.
                val outs = (cell(Base64.getDecoder().decode(field("body")!!)).refs.size).toLong()
                val deploy = field("init_code") != null
                obj("source_fees" to obj("in_fwd_fee" to IN_FWD_FEE + if (deploy) DEPLOY_FEE else BigInteger.ZERO, "storage_fee" to STORAGE_FEE,
                    "gas_fee" to GAS_FEE, "fwd_fee" to FWD_FEE * BigInteger.valueOf(outs)), "destination_fees" to emptyList<Any>())
            }
            "message" -> {
                val root = cell(Base64.getDecoder().decode(field("boc")!!))
                // The message takes effect before the reply returns, while on TON it lands in a
                // later block and its transactions appear only after some delay.
                external(root)?.let { throw Rejected(500, obj("error" to "cannot apply external message to current state : $it", "code" to 500).toString()) }
                obj("message_hash" to b64(root.hash), "message_hash_norm" to b64(lastNormalized))
            }
            "transactionsByMessage" -> obj("transactions" to listOfNotNull(byMessage[messageKey(query.getValue("msg_hash"))]?.let(::txJson)))
            "transactions" -> {
                val account = parse(query.getValue("account"))
                obj("transactions" to txs.filter { it.account == account && query["end_lt"]?.let { end -> it.lt <= end.toLong() } != false }
                    .sortedByDescending { it.lt }.take(query["limit"]?.toInt() ?: 10).map(::txJson))
            }
            "jetton/transfers" -> {
                val owner = parse(query.getValue("owner_address"))
                val master = parse(query.getValue("jetton_master"))
                // query_id is always 0 in the answer, whatever the transfer message carried.
                obj("jetton_transfers" to transfers.filter { (it.source == owner || it.destination == owner) && it.master == master }
                    .filter { t -> query["end_lt"]?.let { t.tx.lt <= it.toLong() } != false }
                    .sortedByDescending { it.tx.lt }.take(query["limit"]?.toInt() ?: 10).map { t ->
                        obj("query_id" to "0", "source" to t.source?.let(::raw), "destination" to raw(t.destination), "amount" to "${t.amount}",
                            "source_wallet" to raw(t.wallet), "jetton_master" to raw(t.master), "transaction_hash" to b64(t.tx.hash),
                            "transaction_lt" to "${t.tx.lt}", "transaction_now" to t.tx.now, "transaction_aborted" to t.tx.aborted,
                            "trace_id" to b64(t.tx.trace), "decoded_forward_payload" to t.comment?.let { obj("type" to "text_comment", "comment" to it) })
                    })
            }
            else -> throw Rejected(404, "{}")
        } else when {
            route == "blockchain/message" -> {
                external(cell(Base64.getDecoder().decode(field("boc")!!)))?.let { throw Rejected(500, obj("error" to it).toString()) }
                obj()
            }
            path.size == 2 && path[0] == "accounts" -> state(path[1]).let { a ->
                obj("address" to (a?.address ?: parse(path[1])).let(::raw), "balance" to (a?.balance ?: BigInteger.ZERO), "status" to (a?.status ?: "nonexist"))
            }
            path.size == 3 && path[0] == "wallet" && path[2] == "seqno" -> obj("seqno" to (state(path[1])?.seqno ?: 0))
            path.size == 3 && path[0] == "accounts" && path[2] == "jettons" -> obj("balances" to jettonWallets(path[1], null).map { w ->
                obj("balance" to "${w.jettons}", "wallet_address" to obj("address" to raw(w.address)), "jetton" to obj("address" to raw(w.master!!)))
            })
            path.size == 5 && path[0] == "blockchain" && path[3] == "methods" ->
                getMethod(path[2], path[4], query["args"]?.let { CellBuilder().address(parse(it)).build() }).let { (code, stack) ->
                    obj("success" to (code == 0), "exit_code" to code, "stack" to stack.map { (type, value) ->
                        obj("type" to type, type to if (value is Cell) Boc.serialize(value).hex() else num(value as BigInteger))
                    })
                }
            else -> throw Rejected(404, "{}")
        }
        return Reply.json(json(answer))
    }

    /** Off-chain jetton metadata that a master's content URI points at. */
    fun metadata(master: String): Reply {
        val jetton = jettons[parse(master)] ?: throw Rejected(404, "{}")
        return Reply.json(obj("name" to jetton.name, "symbol" to jetton.symbol, "decimals" to "${jetton.decimals}", "image" to null))
    }

    private fun state(address: String) = accounts[parse(address)]

    private fun jettonWallets(owner: String, master: String?): List<Account> = accounts.values.filter {
        it.kind == Kind.JETTON_WALLET && it.owner == parse(owner) && (master == null || it.master == parse(master))
    }.sortedBy { it.address.raw }

    /** A get-method's exit code and stack (type to value: a BigInteger or a Cell). */
    private fun getMethod(address: String, method: String, argument: Cell?): Pair<Int, List<Pair<String, Any>>> {
        val account = accounts[parse(address)]?.takeIf { it.status == "active" } ?: return -13 to emptyList()
        val slice = { a: TonAddress -> "slice" to CellBuilder().address(a).build() }
        return when {
            account.kind == Kind.MASTER -> when (method) {
                "get_jetton_data" -> {
                    val uri = "${ChainStandIn.BASE}/ton/meta/${account.address.bounceable}"
                    // Total supply is a fixed number here, not the sum minted by mint.
                    0 to listOf("num" to BigInteger.valueOf(1_000_000_000_000), "num" to BigInteger.ONE.negate(), slice(FAUCET),
                        "cell" to CellBuilder().uint(1, 8).bytes(uri.toByteArray()).build(), "cell" to CellBuilder().uint(0x3E77A, 20).build())
                }
                "get_wallet_address" -> {
                    val owner = argument?.beginParse()?.address() ?: return 9 to emptyList()
                    0 to listOf(slice(walletOf(account.address, owner)))
                }
                else -> 11 to emptyList()
            }
            account.kind == Kind.JETTON_WALLET && method == "get_wallet_data" ->
                0 to listOf("num" to account.jettons, slice(account.owner!!), slice(account.master!!), "cell" to account.code!!)
            method == "seqno" && account.kind == Kind.WALLET -> 0 to listOf("num" to BigInteger.valueOf(account.seqno))
            else -> 11 to emptyList()
        }
    }

    private fun messageKey(hash: String): String? =
        hash.takeIf { it.length == 64 }?.lowercase() ?: runCatching { Base64.getDecoder().decode(hash.replace('-', '+').replace('_', '/')).hex() }.getOrNull()

    /**
     * orig_status is always active, even for a deploying wallet's first transaction, where TON
     * reports uninit.
     */
    private fun txJson(tx: Tx) = obj(
        "account" to raw(tx.account), "hash" to b64(tx.hash), "lt" to "${tx.lt}", "now" to tx.now, "trace_id" to b64(tx.trace),
        "total_fees" to "${tx.fees}", "orig_status" to "active", "end_status" to (accounts[tx.account]?.status ?: "nonexist"),
        "description" to obj("type" to "ord", "aborted" to tx.aborted, "destroyed" to false,
            "compute_ph" to obj("skipped" to false, "success" to !tx.aborted, "exit_code" to if (tx.aborted) 47 else 0),
            "action" to obj("success" to !tx.aborted, "result_code" to 0)),
        "in_msg" to (tx.inMsg?.let(::msgJson) ?: obj("source" to null, "destination" to raw(tx.account), "value" to null)),
        "out_msgs" to tx.outMsgs.map(::msgJson),
    )

    private fun msgJson(msg: Msg): JsonObject {
        val comment = msg.body.beginParse().takeIf { msg.opcode == 0L }?.let { it.uint(32); String(it.rest().getDataBytes()) }
        // The message hash is SHA-256 of the body hash and value bytes, not the representation
        // hash of the message cell that TON reports.
        return obj("hash" to b64(sha256(msg.body.hash + msg.value.toByteArray())), "source" to msg.source?.let(::raw),
            "destination" to raw(msg.destination), "value" to "${msg.value}", "fwd_fee" to "$FWD_FEE", "bounce" to msg.bounce,
            "bounced" to msg.bounced, "opcode" to msg.opcode?.let { "0x%08x".format(it) },
            "message_content" to obj("body" to Boc.serializeBase64(msg.body),
                "decoded" to comment?.let { obj("type" to "text_comment", "comment" to it) }))
    }

    private fun cell(boc: ByteArray): Cell = (Boc.parse(boc) as? BocParse.Valid)?.root ?: throw Rejected(400, """{"error":"invalid boc"}""")
    private fun raw(address: TonAddress) = "${address.workchain}:${address.hash.hex().uppercase()}"
    private fun num(value: BigInteger) = (if (value.signum() < 0) "-0x" else "0x") + value.abs().toString(16)
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** The rest of this slice — its remaining bits and references — as a cell of its own. */
    private fun CellSlice.rest(): Cell {
        val builder = CellBuilder()
        while (remainingBits > 0) builder.bit(bit())
        while (remainingRefs > 0) builder.ref(ref())
        return builder.build()
    }

    companion object {
        /** The faucet that funds test accounts and administers jettons. */
        val FAUCET = TonAddress(0, ByteArray(32) { 0x0f })
        /** Representation hash of the wallet V4R2 code cell. */
        const val V4R2_CODE_HASH = "feb5ff6820e2ff0d9483e7e0d62c817d846789fb4ae580c878866d959dabd5c0"
        const val OP_JETTON_TRANSFER = 0x0f8a7ea5L
        const val OP_NOTIFICATION = 0x7362d09cL
        const val OP_EXCESSES = 0xd53276dbL
        val IN_FWD_FEE: BigInteger = BigInteger.valueOf(1_000_000)
        val DEPLOY_FEE: BigInteger = BigInteger.valueOf(1_500_000)
        val STORAGE_FEE: BigInteger = BigInteger.valueOf(1_000)
        val GAS_FEE: BigInteger = BigInteger.valueOf(3_308_000)
        val FWD_FEE: BigInteger = BigInteger.valueOf(400_000)
        val BOUNCE_FEE: BigInteger = BigInteger.valueOf(1_200_000)
        val JETTON_FEES: BigInteger = BigInteger.valueOf(15_000_000)
    }
}
