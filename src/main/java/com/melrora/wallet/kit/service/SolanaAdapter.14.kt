package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Solana adapter: builds transaction history from parsed Solana JSON-RPC transactions.
 */
class SolanaAdapter : ChainAdapter {
    private val nativeAsset: Asset

    // Source and destination of every parsed system transfer instruction.
    private fun systemTransfers(tx: JsonObject): List<Pair<String, String>> =
        (((tx["transaction"] as? JsonObject)?.get("message") as? JsonObject)
            ?.get("instructions") as? JsonArray).orEmpty().mapNotNull { ix ->
                val parsed = (ix as? JsonObject)?.get("parsed") as? JsonObject ?: return@mapNotNull null
                val type = (parsed["type"] as? JsonPrimitive)?.content
                // Other instruction types and unparsed instructions are ignored.
                if (type != "transfer" && type != "transferWithSeed") return@mapNotNull null
                val info = parsed["info"] as? JsonObject ?: return@mapNotNull null
                val src = (info["source"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val dst = (info["destination"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                src to dst
            }

    // Key of the other account whose balance moved most in the requested direction.
    private fun largestChange(
        keys: List<String>,
        pre: List<BigInteger>,
        post: List<BigInteger>,
        own: String,
        positive: Boolean,
    ): String? {
        // Indices beyond either balance list are skipped.
        val candidates =
            keys.indices.filter { it < pre.size && it < post.size && keys[it] != own }
        val best =
            candidates.maxByOrNull { i ->
                val d = post[i].subtract(pre[i])
                if (positive) d else d.negate()
            }
                ?: return null
        val change = post[best].subtract(pre[best])
        // Returns null unless the best change is strictly in the requested direction, e.g. pre
        // [10,5,7], post [4,9,7], own at index 0, positive gives index 1 (+4).
        if (change.signum() != (if (positive) 1 else -1)) return null
        return keys[best]
    }

    private fun tokenRecord(
        tx: JsonObject,
        signature: String,
        asset: Asset,
        own: String,
    ): TxRecord? {
        val meta = tx["meta"] as? JsonObject ?: return null
        val mint = asset.contract ?: return null
        val pre = tokenBalances(meta, mint, "preTokenBalances")
        val post = tokenBalances(meta, mint, "postTokenBalances")
        // Keys from both snapshots are used, so an account present only before (closed) or only
        // after (opened) still counts, with the missing side treated as zero.
        val entries = pre.keys + post.keys
        // Sums every token account of this mint owned by own, so several own accounts combine into
        // one net amount.
        val net =
            entries
                .filter { it.first == own }
                .fold(BigInteger.ZERO) { acc, key -> acc.add(tokenChange(post, pre, key)) }
        val failed = meta["err"] != null && meta["err"] != JsonNull
        val keys = accountKeys(tx)
        val payer = keys.firstOrNull() == own
        val fee = (meta["fee"] as? JsonPrimitive)?.content?.toBigIntegerOrNull()
        // A failed transaction without balance change is still kept for the fee payer.
        if (net.signum() == 0 && !(failed && payer)) return null
        val direction =
            if (net.signum() >= 0 && !(net.signum() == 0 && failed)) TxDirection.IN else TxDirection.OUT
        val counterparty =
            entries
                .filter { it.first != own }
                .firstOrNull { key ->
                    val c = tokenChange(post, pre, key)
                    // The counterparty is the first other owner whose balance moved the opposite
                    // way, and it is null if none did.
                    if (direction == TxDirection.OUT) c.signum() > 0 else c.signum() < 0
                }?.first
        return TxRecord(
            asset,
            signature,
            direction,
            net.abs(),
            if (payer && direction == TxDirection.OUT) fee else null,
            nativeAsset,
            counterparty,
            // blockTime is in seconds.
            (tx["blockTime"] as? JsonPrimitive)?.longOrNull?.times(1000),
            if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
            null,
            network.explorer.transaction(signature),
        )
    }

    // Token balances of the given mint, keyed by owner and account index.
    private fun tokenBalances(
        meta: JsonObject,
        mint: String,
        key: String,
    ): Map<Pair<String, Int>, BigInteger> =
        (meta[key] as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // Entries of other mints, or missing owner, index or amount, are dropped.
            if ((o["mint"] as? JsonPrimitive)?.content != mint) return@mapNotNull null
            val owner = (o["owner"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            val index =
                (o["accountIndex"] as? JsonPrimitive)?.longOrNull?.toInt()
                    ?: return@mapNotNull null
            val amount =
                ((o["uiTokenAmount"] as? JsonObject)?.get("amount") as? JsonPrimitive)
                    ?.content?.toBigIntegerOrNull() ?: return@mapNotNull null
            (owner to index) to amount
        }.toMap()

    /**
     * A key missing from either map counts as zero, e.g. no pre entry and post 500 gives +500.
     */
    private fun tokenChange(
        post: Map<Pair<String, Int>, BigInteger>,
        pre: Map<Pair<String, Int>, BigInteger>,
        key: Pair<String, Int>,
    ): BigInteger = (post[key] ?: BigInteger.ZERO).subtract(pre[key] ?: BigInteger.ZERO)
}
