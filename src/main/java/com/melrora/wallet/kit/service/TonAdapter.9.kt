package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.ton.TonAddress
import java.math.BigInteger
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

// Parses TON transactions and jetton transfers into wallet history records and works out per-trace jetton fees.
class TonAdapter(
    val network: Network,
    val native: Asset,
) : ChainAdapter {

    /**
     * A page shorter than 25 items is taken as the last one, so no cursor is returned.
     */
    private fun nextPage(items: List<JsonObject>, ltKey: String): HistoryCursor? {
        if (items.size < 25) return null
        val lt = items.last().text(ltKey)?.toBigIntegerOrNull() ?: return null
        // The cursor is one below the last item's lt, so that item is not fetched again; for
        // example, lt 1000 gives cursor 999. A negative result ends paging.
        val next = lt - BigInteger.ONE
        return if (next >= BigInteger.ZERO) HistoryCursor(next.toString()) else null
    }

    /**
     * A JSON null is also a JsonPrimitive, so it is filtered out here to give null rather than its
     * text.
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    /**
     * Input that is not valid Base64 gives null instead of throwing.
     */
    private fun hexHash(base64: String?): String? =
        base64?.let { runCatching { Base64.getDecoder().decode(it).toHex() }.getOrNull() }

    /** Parses the hex `opcode` field, with or without a 0x prefix. */
    private fun opcode(message: JsonObject): Long? =
        message.text("opcode")?.removePrefix("0x")?.toLongOrNull(16)

    private fun comment(message: JsonObject?): String? {
        val decoded = message?.obj("message_content")?.obj("decoded") ?: return null
        val text = decoded.text("comment") ?: return null
        // Only text comments are shown.
        return if (decoded.text("type") == "text_comment" || decoded.text("@type") == "text_comment") text else null
    }

    // User-friendly form of a raw address, or the raw text when it doesn't parse.
    private fun display(raw: String?, bounceable: Boolean = false): String? =
        raw?.let { TonAddress.parseOrNull(it)?.userFriendly(bounceable) ?: it }

    /**
     * A missing description or phase counts as success; only an explicit abort or a false success
     * flag marks failure.
     */
    private fun failed(tx: JsonObject): Boolean {
        val d = tx.obj("description") ?: return false
        if ((d["aborted"] as? JsonPrimitive)?.booleanOrNull == true) return true
        if ((d.obj("compute_ph")?.get("success") as? JsonPrimitive)?.booleanOrNull == false) return true
        if ((d.obj("action")?.get("success") as? JsonPrimitive)?.booleanOrNull == false) return true
        return false
    }

    /**
     * One or more history rows for a native TON transaction.
     */
    private fun tonRecords(tx: JsonObject, owner: TonAddress): List<TxRecord> {
        val hash = hexHash(tx.text("hash")) ?: return emptyList()
        // The "now" value is in seconds and is turned into milliseconds, so 5 becomes 5000.
        val time = (tx["now"] as? JsonPrimitive)?.longOrNull?.times(1000)
        val fee = tx.text("total_fees")?.toBigIntegerOrNull()
        val isFailed = failed(tx)

        val inMessage = tx.obj("in_msg")
        // An inbound message with a source makes this an incoming transfer; otherwise the outgoing
        // messages are read.
        if (inMessage?.text("source") != null) {
            // Failed incoming transactions produce no rows at all.
            if (isFailed) return emptyList()
            // These operations are not plain TON transfers.
            val op = opcode(inMessage)
            // Incoming messages with the first opcode are counted by jettonFees as returned excess
            // instead.
            if (op == 0xD53276DBL || op == 0x7362D09CL) return emptyList()
            val value = inMessage.text("value")?.toBigIntegerOrNull() ?: return emptyList()
            // Incoming value below the minimum is dropped.
            if (value < MIN_INCOMING_NANOTON) return emptyList()
            // A bounced inbound message is shown as returned.
            val bounced = (inMessage["bounced"] as? JsonPrimitive)?.booleanOrNull == true
            return listOf(txRecord(hash, time, isFailed, TxDirection.IN, value, display(inMessage.text("source")), null, comment(inMessage), 0, TxKind.TRANSFER, bounced))
        }

        val outMessages = (tx["out_msgs"] as? kotlinx.serialization.json.JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
        val records = ArrayList<TxRecord>()
        // The index is the position in out_msgs, so skipped messages leave gaps in logIndex.
        outMessages.forEachIndexed { index, out ->
            // Only messages without an operation code are TON transfers.
            val op = opcode(out)
            // An opcode of zero is still treated as a plain transfer.
            if (op != null && op != 0L) return@forEachIndexed
            val value = out.text("value")?.toBigIntegerOrNull() ?: return@forEachIndexed
            // The bounce flag picks the address form shown for the destination.
            val bounce = (out["bounce"] as? JsonPrimitive)?.booleanOrNull ?: false
            // The network fee is one number for the whole transaction, so only the first row carries it.
            records += txRecord(hash, time, isFailed, TxDirection.OUT, value, display(out.text("destination"), bounce),
                fee.takeIf { records.isEmpty() }, comment(out), index)
        }
        val jettonOut = outMessages.any { opcode(it) == 0x0F8A7EA5L }
        // A transaction without transfers still shows its fee, unless it sends jettons.
        if (records.isEmpty() && !jettonOut) {
            records += txRecord(hash, time, isFailed, TxDirection.OUT, BigInteger.ZERO, null, fee, null, 0, TxKind.NETWORK_OPERATION)
        }
        return records
    }

    private fun txRecord(
        hash: String, time: Long?, failed: Boolean, direction: TxDirection, amount: BigInteger,
        counterparty: String?, feePaid: BigInteger?, comment: String?, index: Int,
        kind: TxKind = TxKind.TRANSFER, returned: Boolean = false,
    ) = TxRecord(
        asset = native,
        txHash = hash,
        direction = direction,
        amount = amount,
        feePaid = feePaid,
        feeAsset = native,
        counterparty = counterparty,
        timestampMillis = time,
        status = if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
        explorerUrl = network.explorer.transaction(hash),
        logIndex = index,
        kind = kind,
        comment = comment,
        returned = returned,
    )

    // Per trace: TON sent along with jetton transfers plus fees, minus the excesses returned.
    private fun jettonFees(transactions: List<JsonObject>): Map<String, BigInteger> {
        val excess = HashMap<String, BigInteger>()
        val sent = HashMap<String, BigInteger>()
        for (tx in transactions) {
            val trace = tx.text("trace_id") ?: continue
            val inMessage = tx.obj("in_msg")
            if (inMessage?.text("source") != null) {
                if (opcode(inMessage) != 0xD53276DBL) continue
                // A missing value counts as zero excess.
                val value = inMessage.text("value")?.toBigIntegerOrNull() ?: BigInteger.ZERO
                excess.merge(trace, value, BigInteger::add)
                continue
            }
            val outMessages = (tx["out_msgs"] as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
            val jettonValue = outMessages.filter { opcode(it) == 0x0F8A7EA5L }
                .sumOf { it.text("value")?.toBigIntegerOrNull() ?: BigInteger.ZERO }
            if (!outMessages.none { opcode(it) == 0x0F8A7EA5L }) {
                // Each sending transaction in a trace sets the amount for that trace, replacing
                // any earlier value.
                sent[trace] = jettonValue + (tx.text("total_fees")?.toBigIntegerOrNull() ?: BigInteger.ZERO)
            }
        }
        // Traces with excess but no sending transaction are left out. For example, 50000000 sent
        // plus 10000000 in fees minus 30000000 of excess gives 30000000, and a negative result is
        // clamped to zero.
        return sent.mapValues { (trace, value) -> (value - (excess[trace] ?: BigInteger.ZERO)).orZeroIfNegative() }
    }

    private fun jettonRecord(
        item: JsonObject, asset: Asset, owner: TonAddress,
        fees: Map<String, BigInteger>,
    ): TxRecord? {
        val source = item.text("source")?.let { TonAddress.parseOrNull(it) }
        val destination = item.text("destination")?.let { TonAddress.parseOrNull(it) }
        // An address that does not parse never matches the owner. Rows where the owner is neither
        // side are skipped.
        val direction = when {
            owner == source -> if (destination == owner) TxDirection.SELF else TxDirection.OUT
            owner == destination -> TxDirection.IN
            else -> return null
        }
        val hash = hexHash(item.text("transaction_hash")) ?: return null
        val amount = item.text("amount")?.toBigIntegerOrNull() ?: return null
        val comment = item.obj("decoded_forward_payload")?.text("comment")
        val aborted = (item["transaction_aborted"] as? JsonPrimitive)?.booleanOrNull == true
        // Only outgoing transfers carry the fee of their trace.
        val fee = if (direction != TxDirection.IN) item.text("trace_id")?.let { fees[it] } else null
        return TxRecord(
            asset = asset,
            txHash = hash,
            direction = direction,
            amount = amount,
            feePaid = fee,
            feeAsset = native,
            counterparty = (if (direction == TxDirection.IN) source else destination)?.nonBounceable,
            timestampMillis = (item["transaction_now"] as? JsonPrimitive)?.longOrNull?.times(1000),
            status = if (aborted) TxStatus.FAILED else TxStatus.CONFIRMED,
            explorerUrl = network.explorer.transaction(hash),
            comment = comment,
        )
    }

}
