package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.math.BigDecimal
import java.math.BigInteger

class SolanaAdapter(
    private val client: SolanaRpcClient,
    private val nativeAsset: Asset,
) : ChainAdapter {

    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        // A null status (unknown signature) and "confirmed" or "processed" are all treated as
        // still finalizing.
        val status = client.read { client.signatureStatusesAt(it, listOf(record.hash)) }.firstOrNull()
        when (status?.confirmationStatus) {
            "finalized" -> TxFinality.Final()
            else -> TxFinality.Finalizing(network.finalitySeconds)
        }
    } catch (e: NetworkException) { throw WalletException(e.toWalletError(), e) }

    /** Collects the account keys of a transaction, including loaded address-table addresses when present. */
    private fun accountKeys(tx: JsonObject): List<String> {
        val message = ((tx["transaction"] as? JsonObject)?.get("message") as? JsonObject) ?: return emptyList()
        val keys = (message["accountKeys"] as? JsonArray).orEmpty().map {
            when (it) { is JsonPrimitive -> it.content; is JsonObject -> (it["pubkey"] as? JsonPrimitive)?.content.orEmpty(); else -> "" }
        }
        // Object entries mean the key list already contains the table-loaded addresses, so
        // appending them again would duplicate keys.
        val isJsonParsedWithSplit = (message["accountKeys"] as? JsonArray).orEmpty().any { it is JsonObject }
        if (isJsonParsedWithSplit) return keys
        // "json" encoding: loaded (address-table) addresses are appended after static keys.
        val loaded = (tx["meta"] as? JsonObject)?.get("loadedAddresses") as? JsonObject
        val writable = (loaded?.get("writable") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        val readonly = (loaded?.get("readonly") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
        // This order must match preBalances/postBalances, whose positions are looked up by the key
        // index.
        return keys + writable + readonly
    }

    private fun lamportsList(meta: JsonObject, field: String): List<BigInteger> =
        (meta[field] as? JsonArray).orEmpty().map {
            (it as? JsonPrimitive)?.content?.let { text -> BigDecimal(text).toBigInteger() } ?: BigInteger.ZERO
        }

    private fun solRecord(tx: JsonObject, signature: String, own: String): TxRecord? {
        val meta = tx["meta"] as? JsonObject ?: return null
        val keys = accountKeys(tx)
        val idx = keys.indexOf(own)
        if (idx < 0) return null
        val pre = lamportsList(meta, "preBalances")
        val post = lamportsList(meta, "postBalances")
        // Returns no record rather than failing when the balance arrays are shorter than the key
        // list.
        if (idx >= pre.size || idx >= post.size) return null
        val delta = post[idx] - pre[idx]
        val failed = meta["err"] != null && meta["err"] !is JsonNull
        val fee = (meta["fee"] as? JsonPrimitive)?.content?.toBigIntegerOrNull() ?: BigInteger.ZERO
        val time = ((tx["blockTime"] as? JsonPrimitive)?.longOrNull)?.times(1000)
        val transfers = systemTransfers(tx)

        // Index 0 is the fee payer, whose balance also drops by the fee, so the fee is added back
        // to isolate the value moved: pre 1,000,000, post 994,000, fee 5,000 gives delta -6,000
        // and net -1,000, an OUT of 1,000.
        if (idx == 0) {
            // Fee payer: net = delta + fee (delta is negative when value left).
            val net = delta + fee
            return when {
                net < BigInteger.ZERO -> {
                    val to = transfers.firstOrNull { it.first == own }?.second ?: largestChange(keys, pre, post, own, positive = true)
                    recordOf(signature, time, failed, TxDirection.OUT, net.negate(), to, fee)
                }
                net > BigInteger.ZERO -> {
                    // Incoming amounts below the minimum are not recorded.
                    if (net < MIN_INCOMING_LAMPORTS) null
                    else {
                        val from = transfers.firstOrNull { it.second == own }?.first
                        recordOf(signature, time, failed, TxDirection.IN, net, from, fee)
                    }
                }
                // A failed transaction still charges the fee, so net is zero, and it is recorded
                // as a zero-amount OUT so the fee shows up.
                failed -> recordOf(signature, time, failed, TxDirection.OUT, BigInteger.ZERO, null, fee)
                else -> null
            }
        } else {
            // Other accounts only produce a record for successful credits at or above the minimum,
            // with no fee because they did not pay it.
            return if (delta > BigInteger.ZERO && delta >= MIN_INCOMING_LAMPORTS && !failed) {
                // Without a matching transfer, the first key (the fee payer) is taken as the
                // sender.
                val from = transfers.firstOrNull { it.second == own }?.first ?: keys.firstOrNull()
                recordOf(signature, time, failed, TxDirection.IN, delta, from, null)
            } else null
        }
    }

    private fun recordOf(
        signature: String, time: Long?, failed: Boolean, direction: TxDirection, amount: BigInteger,
        counterparty: String?, feePaid: BigInteger?,
    ) = TxRecord(
        nativeAsset, signature, direction, amount, feePaid,
        nativeAsset, counterparty, time,
        if (failed) TxStatus.FAILED else TxStatus.CONFIRMED,
        null,
        network.explorer.transaction(signature),
    )
}
