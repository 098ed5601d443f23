// Stands in for the XRP Ledger as kit/net sees it: rippled's JSON-RPC (XrplClient) — server_state, fee,
// account_info, deposit_authorized, submit, tx and account_tx. One small ledger: accounts (balance, sequence,
// owner count, flags) and Payment transactions. A submitted tx_blob is decoded from the binary format, its
// secp256k1 signature checked against SigningPubKey and Account, judged as rippled would (sequence, last ledger,
// fee, funds above the reserve, destination rules) and kept under SHA-512Half("TXN\0" + blob); [close] validates it.
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.xrp.XrpAddress
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner

/**
 * Keeps one in-memory XRP ledger of accounts and Payment transactions and answers rippled JSON-RPC
 * calls from it. fund and submit add pending transactions. submit first decodes the binary blob
 * and verifies the signature over every field but TxnSignature, then judges the transaction
 * against the sender's sequence plus its pending count. close re-judges each pending transaction
 * in order, drops those that neither succeed nor end in tec, and moves fees, sequences and
 * amounts.
 */
class XrplChain(val network: Network) {
    /** The network id server_state reports; null leaves it out, as main-net nodes do. */
    var networkId: Long? = null
    /** Nodes (by the index in their URL) that answer every call with the transient error `tooBusy`. */
    val busyNodes = mutableSetOf<Int>()
    var baseFee: BigInteger = BigInteger.TEN
    var reserveBase: BigInteger = BigInteger.valueOf(1_000_000)
    var reserveIncrement: BigInteger = BigInteger.valueOf(200_000)
    /** The last validated ledger. */
    var ledger = 1_000L
        private set

    class Account(var balance: BigInteger, var sequence: Long) {
        var ownerCount = 0L
        var requireDestinationTag = false
        var depositAuth = false
        var disallowIncomingXrp = false
        var disableMasterKey = false
    }

    class Tx(
        val hash: String, val account: String, val destination: String, val amount: BigInteger, val fee: BigInteger,
        val sequence: Long, val destinationTag: Long?, val lastLedger: Long, val fields: Map<String, Any?>,
    ) {
        var ledgerIndex: Long? = null
        var result = "tesSUCCESS"
        var date = 0L
    }

    private val accounts = HashMap<String, Account>()
    private val txs = LinkedHashMap<String, Tx>()
    private var seeded = 0

    fun account(address: String): Account? = accounts[address]
    fun tx(hash: String): Tx? = txs[hash.uppercase()]

    /** Pays [drops] from the genesis account to [address]; pending until [close]. */
    fun fund(address: String, drops: Long): String {
        val hash = sha512Half("seed-${++seeded}".toByteArray()).hex().uppercase()
        txs[hash] = Tx(hash, GENESIS, address, BigInteger.valueOf(drops), BigInteger.TEN, seeded.toLong(), null, Long.MAX_VALUE,
            mapOf("TransactionType" to "Payment", "Account" to GENESIS, "Destination" to address, "Amount" to "$drops", "Fee" to "10",
                "Sequence" to seeded, "Flags" to 0))
        return hash
    }

    /** Validates one ledger holding every pending transaction, in submission order, then [ledgers] - 1 empty ones. */
    fun close(ledgers: Int = 1) {
        ledger++
        for (tx in txs.values.filter { it.ledgerIndex == null }) {
            tx.result = if (tx.account == GENESIS) "tesSUCCESS" else judge(tx, accounts[tx.account]?.sequence ?: 0, ledger)
            if (tx.result != "tesSUCCESS" && !tx.result.startsWith("tec")) {
                txs.remove(tx.hash); continue
            }
            tx.ledgerIndex = ledger
            tx.date = System.currentTimeMillis() / 1000 - RIPPLE_EPOCH
            accounts[tx.account]?.let { it.balance -= tx.fee; it.sequence++ }
            if (tx.result == "tesSUCCESS") {
                accounts[tx.account]?.let { it.balance -= tx.amount }
                accounts.getOrPut(tx.destination) { Account(BigInteger.ZERO, ledger) }.balance += tx.amount
            }
        }
        ledger += ledgers - 1
    }

    /** The engine result of [tx] in ledger [open] when the sender's next sequence is [expected]. */
    private fun judge(tx: Tx, expected: Long, open: Long): String {
        val from = accounts[tx.account] ?: return "terNO_ACCOUNT"
        val to = accounts[tx.destination]
        return when {
            tx.sequence < expected -> "tefPAST_SEQ"
            tx.sequence > expected -> "terPRE_SEQ"
            tx.lastLedger < open -> "tefMAX_LEDGER"
            tx.fee < baseFee -> "telINSUF_FEE_P"
            from.balance - tx.fee - tx.amount < reserveBase + reserveIncrement * BigInteger.valueOf(from.ownerCount) -> "tecUNFUNDED_PAYMENT"
            to == null && tx.amount < reserveBase -> "tecNO_DST_INSUF_XRP"
            to != null && to.requireDestinationTag && tx.destinationTag == null -> "tecDST_TAG_NEEDED"
            // Deposit authorization refuses every payment here, while rippled still lets
            // preauthorized senders through.
            to != null && to.depositAuth -> "tecNO_PERMISSION"
            else -> "tesSUCCESS"
        }
    }

    // ---- JSON-RPC

    fun rpc(node: Int, body: String): Reply {
        val request = Json.parseToJsonElement(body).jsonObject
        val method = request.getValue("method").jsonPrimitive.content
        val params = (request["params"] as? JsonArray)?.firstOrNull()?.jsonObject ?: JsonObject(emptyMap())
        val result = if (node in busyNodes) {
            obj("error" to "tooBusy", "error_code" to 9, "error_message" to "The server is too busy to help you now.", "status" to "error")
        } else call(method, params)
        return Reply.json(obj("result" to result))
    }

    private fun call(method: String, params: JsonObject): JsonObject {
        fun text(key: String) = params[key]?.jsonPrimitive?.content
        return when (method) {
            "server_state" -> obj("status" to "success", "state" to obj(
                "server_state" to "full", "network_id" to networkId, "complete_ledgers" to "1-$ledger",
                "validated_ledger" to obj("seq" to ledger, "base_fee" to baseFee, "reserve_base" to reserveBase, "reserve_inc" to reserveIncrement),
            ))
            "fee" -> obj("status" to "success", "ledger_current_index" to ledger + 1, "drops" to obj(
                "base_fee" to "$baseFee", "minimum_fee" to "$baseFee", "median_fee" to "5000", "open_ledger_fee" to "$baseFee"))
            "account_info" -> {
                val address = text("account")!!
                val account = accounts[address]
                    ?: return obj("account" to address, "error" to "actNotFound", "error_code" to 19, "error_message" to "Account not found.", "status" to "error")
                val current = text("ledger_index") == "current"
                val pending = if (current) txs.values.count { it.ledgerIndex == null && it.account == address } else 0
                obj("status" to "success", "validated" to !current, "account_data" to obj(
                    "Account" to address, "Balance" to "${account.balance}", "OwnerCount" to account.ownerCount,
                    "Sequence" to account.sequence + pending, "Flags" to 0,
                ), "account_flags" to obj(
                    "requireDestinationTag" to account.requireDestinationTag, "depositAuth" to account.depositAuth,
                    "disallowIncomingXRP" to account.disallowIncomingXrp, "disableMasterKey" to account.disableMasterKey,
                ))
            }
            "deposit_authorized" -> obj("status" to "success", "source_account" to text("source_account"),
                "destination_account" to text("destination_account"),
                "deposit_authorized" to (accounts[text("destination_account")]?.depositAuth != true))
            "submit" -> submit(unhex(text("tx_blob")!!))
            "tx" -> {
                val tx = tx(text("transaction")!!)
                if (tx == null) {
                    val max = params["max_ledger"]?.jsonPrimitive?.longOrNull
                    return obj("error" to "txnNotFound", "error_code" to 29, "error_message" to "Transaction not found.",
                        "searched_all" to (max != null && max <= ledger), "status" to "error")
                }
                JsonObject(txJson(tx) + obj("status" to "success", "validated" to (tx.ledgerIndex != null), "ledger_index" to tx.ledgerIndex,
                    "meta" to tx.ledgerIndex?.let { meta(tx) }))
            }
            "account_tx" -> {
                val address = text("account")!!
                val limit = params["limit"]?.jsonPrimitive?.intOrNull ?: 200
                // The marker's seq here is only an offset into this address's history.
                // ledger_index_min, ledger_index_max and forward are ignored, unlike in rippled.
                val from = (params["marker"] as? JsonObject)?.get("seq")?.jsonPrimitive?.intOrNull ?: 0
                val mine = txs.values.filter { it.ledgerIndex != null && (it.account == address || it.destination == address) }.reversed()
                val page = mine.drop(from).take(limit).map { tx ->
                    obj("meta" to meta(tx), "tx" to JsonObject(txJson(tx) + obj("ledger_index" to tx.ledgerIndex)), "validated" to true)
                }
                obj("status" to "success", "account" to address, "limit" to limit, "transactions" to page,
                    "marker" to if (mine.size > from + limit) obj("ledger" to ledger, "seq" to from + limit) else null)
            }
            else -> obj("error" to "unknownCmd", "error_code" to 32, "error_message" to "Unknown method.", "status" to "error")
        }
    }

    private fun txJson(tx: Tx): JsonObject = JsonObject(obj(*tx.fields.entries.map { it.key to it.value }.toTypedArray()) +
        obj("hash" to tx.hash, "date" to tx.date.takeIf { tx.ledgerIndex != null }))

    /**
     * This meta has no AffectedNodes, and TransactionIndex is always 0.
     */
    private fun meta(tx: Tx) = obj("TransactionResult" to tx.result, "TransactionIndex" to 0,
        "delivered_amount" to if (tx.result == "tesSUCCESS") "${tx.amount}" else "unavailable")

    private fun submit(blob: ByteArray): JsonObject {
        val hash = sha512Half(byteArrayOf(0x54, 0x58, 0x4E, 0x00) + blob).hex().uppercase()
        val decoded = runCatching { decode(blob) }.getOrNull()
            ?: return obj("error" to "invalidTransaction", "error_exception" to "Unsupported type", "status" to "error")
        val (fields, signing) = decoded
        // Any type other than Payment gets temBAD_SIGNATURE here, whatever its signature.
        // engine_result_code is always 0, unlike rippled, which gives each result its own code.
        val engine = if (fields["TransactionType"] != "Payment" || !verify(signing, fields)) {
            "temBAD_SIGNATURE"
        } else {
            val account = fields["Account"] as String
            val tx = Tx(hash, account, fields["Destination"] as String, BigInteger(fields["Amount"] as String),
                BigInteger(fields["Fee"] as String), (fields["Sequence"] as Long), fields["DestinationTag"] as Long?,
                fields["LastLedgerSequence"] as Long? ?: Long.MAX_VALUE, fields)
            val pending = txs.values.count { it.ledgerIndex == null && it.account == account }
            judge(tx, (accounts[account]?.sequence ?: 0) + pending, ledger + 1).also {
                // ter results such as terPRE_SEQ are dropped here, whereas rippled holds them to
                // retry.
                if ((it == "tesSUCCESS" || it.startsWith("tec")) && hash !in txs) txs[hash] = tx
            }
        }
        return obj("status" to "success", "engine_result" to engine, "engine_result_code" to 0,
            "engine_result_message" to MESSAGES[engine], "tx_blob" to blob.hex().uppercase(), "tx_json" to obj("hash" to hash))
    }

    /** Whether TxnSignature is SigningPubKey's ECDSA signature over SHA-512Half("STX\0" + [signing]) and Account is that key's. */
    private fun verify(signing: ByteArray, fields: Map<String, Any?>): Boolean {
        val key = unhex(fields["SigningPubKey"] as? String ?: return false)
        val sha = MessageDigest.getInstance("SHA-256").digest(key)
        val accountId = ByteArray(20).also { out -> RIPEMD160Digest().run { update(sha, 0, sha.size); doFinal(out, 0) } }
        // Only the master key can sign here, even with disableMasterKey set. rippled also accepts
        // a regular key or a signer list, and it refuses a disabled master key.
        if (XrpAddress.classic(accountId) != fields["Account"]) return false
        val der = ASN1Sequence.getInstance(unhex(fields["TxnSignature"] as? String ?: return false))
        val signer = ECDSASigner().apply { init(false, ECPublicKeyParameters(CURVE.curve.decodePoint(key), DOMAIN)) }
        return signer.verifySignature(sha512Half(byteArrayOf(0x53, 0x54, 0x58, 0x00) + signing),
            (der.getObjectAt(0) as ASN1Integer).value, (der.getObjectAt(1) as ASN1Integer).value)
    }

    /** The fields of a binary transaction, and its bytes without TxnSignature (what was signed). */
    private fun decode(blob: ByteArray): Pair<Map<String, Any?>, ByteArray> {
        val fields = LinkedHashMap<String, Any?>()
        val signing = java.io.ByteArrayOutputStream()
        var at = 0
        fun byte() = blob[at++].toInt() and 0xff
        fun uint(size: Int): Long = (0 until size).fold(0L) { acc, _ -> (acc shl 8) or byte().toLong() }
        fun length(): Int {
            val b1 = byte()
            return when {
                b1 <= 192 -> b1
                b1 <= 240 -> 193 + (b1 - 193) * 256 + byte()
                else -> 12481 + (b1 - 241) * 65536 + byte() * 256 + byte()
            }
        }
        fun bytes(size: Int) = blob.copyOfRange(at, at + size).also { at += size }
        while (at < blob.size) {
            val start = at
            val header = byte()
            var type = header shr 4
            var field = header and 0x0f
            if (type == 0) type = byte()
            if (field == 0) field = byte()
            val name = FIELDS[type to field] ?: error("field $type/$field")
            fields[name] = when (type) {
                1 -> if (name == "TransactionType") TYPES[uint(2).toInt()] else uint(2)
                2 -> uint(4)
                6 -> uint(8).let { require(it ushr 63 == 0L && (it shr 62) and 1L == 1L); "${it and 0x3fffffffffffffffL}" }
                7 -> bytes(length()).hex().uppercase()
                8 -> XrpAddress.classic(bytes(length()))
                else -> error("type $type")
            }
            if (name != "TxnSignature") signing.write(blob, start, at - start)
        }
        return fields to signing.toByteArray()
    }

    companion object {
        const val GENESIS = "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh"
        const val RIPPLE_EPOCH = 946_684_800L
        private val FIELDS = mapOf(
            (1 to 2) to "TransactionType", (2 to 2) to "Flags", (2 to 3) to "SourceTag", (2 to 4) to "Sequence",
            (2 to 14) to "DestinationTag", (2 to 27) to "LastLedgerSequence", (6 to 1) to "Amount", (6 to 8) to "Fee",
            (7 to 3) to "SigningPubKey", (7 to 4) to "TxnSignature", (8 to 1) to "Account", (8 to 3) to "Destination",
        )
        private val TYPES = mapOf(0 to "Payment", 3 to "AccountSet", 12 to "SignerListSet")
        private val MESSAGES = mapOf(
            "tesSUCCESS" to "The transaction was applied. Only final in a validated ledger.",
            "tefPAST_SEQ" to "This sequence number has already passed.",
            "terPRE_SEQ" to "Missing/inapplicable prior transaction.",
            "tefMAX_LEDGER" to "Ledger sequence too high.",
            "telINSUF_FEE_P" to "Fee insufficient.",
            "terNO_ACCOUNT" to "The source account does not exist.",
            "tecUNFUNDED_PAYMENT" to "Insufficient XRP balance to send.",
            "tecNO_DST_INSUF_XRP" to "Destination does not exist. Too little XRP sent to create it.",
            "tecDST_TAG_NEEDED" to "A destination tag is required.",
            "tecNO_PERMISSION" to "No permission to perform requested operation.",
            "temBAD_SIGNATURE" to "Malformed: Bad signature.",
        )
        private val CURVE = SECNamedCurves.getByName("secp256k1")
        private val DOMAIN = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)

        fun sha512Half(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data).copyOf(32)
    }
}
