package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.net.TonWalletState
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.ton.TonOutMessage
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal class TonAdapter(
    private val client: TonClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
    private val native: Asset,
) : ChainAdapter {

    private companion object {
        /**
         * 100_000_000 nanoton is 0.1 TON.
         */
        val MIN_INCOMING_NANOTON = BigInteger.valueOf(100_000_000L)
    }

    private suspend fun localRecords(
        asset: Asset,
        account: Account,
        owner: TonAddress,
        transactions: List<JsonObject>,
        transfers: List<JsonObject>,
        indexedHashes: Set<String>,
    ): List<TxRecord> {
        val log = sentLog ?: return emptyList()
        val entries = log.forAsset(asset.id)
            .filter { it.networkId == network.id && TonAddress.sameAccount(it.from, account.address) }
            .filter { it.indexedHash == null || it.indexedHash !in indexedHashes }
        if (entries.isEmpty()) return emptyList()
        val out = ArrayList<TxRecord>(entries.size)
        var liveChecks = 0
        var currentSeqno: Long? = null
        val now = context.clock.nowMillis() / 1000
        for (entry in entries) {
            var status = TxStatus.valueOf(entry.status)
            var fee = entry.fee.toBigIntegerOrNull()
            // An unknown failure reason becomes null instead of throwing. The status, by contrast,
            // must be a valid TxStatus name.
            var reason = entry.failureReason?.let { raw ->
                runCatching { TxFailureReason.valueOf(raw) }.getOrNull()
            }
            var bounced = false
            var deploySent = false
            // The explorer link points at the account until a transaction hash is known.
            var explorerUrl = network.explorer.address(account.address)
            entry.indexedHash?.let { explorerUrl = network.explorer.transaction(it) }

            // At most two pending entries per call are checked against the network, which bounds
            // the requests made for one listing; later pending entries stay as logged.
            if (status == TxStatus.PENDING && liveChecks < 2) {
                liveChecks++
                val live = try {
                    client.transactionsByMessage(entry.hash).firstOrNull()
                } catch (e: NetworkException) {
                    // A network failure is treated like "not found yet", so the entry falls
                    // through to the expiry and seqno checks.
                    null
                }
                when {
                    live != null -> {
                        val txHash = hexHash(text(live, "hash"))
                        val traceId = text(live, "trace_id")
                        // If the live transaction has no parseable total_fees, the fee stays as
                        // logged.
                        fee = text(live, "total_fees")?.toBigIntegerOrNull() ?: fee
                        status = if (failed(live)) TxStatus.FAILED else TxStatus.CONFIRMED
                        if (status == TxStatus.CONFIRMED && entry.jettonMaster != null &&
                            traceId != null
                        ) {
                            // An aborted jetton transfer in the same trace fails the send.
                            val transfer = transfers.firstOrNull { text(it, "trace_id") == traceId }
                            if ((transfer?.get("transaction_aborted") as? JsonPrimitive)
                                    ?.booleanOrNull == true
                            ) {
                                status = TxStatus.FAILED
                                reason = TxFailureReason.TOKEN_TRANSFER_FAILED
                            }
                        }
                        if (status == TxStatus.CONFIRMED && entry.jettonMaster == null &&
                            traceId != null
                        ) {
                            // A bounced incoming message in the same trace marks the send as returned.
                            bounced = transactions.any {
                                text(it, "trace_id") == traceId &&
                                    (obj(it, "in_msg")?.get("bounced") as? JsonPrimitive)
                                        ?.booleanOrNull == true
                            }
                        }
                        log.settle(entry.hash, status, fee, reason.takeIf { status == TxStatus.FAILED }, txHash)
                        txHash?.let { explorerUrl = network.explorer.transaction(it) }
                    }
                    else -> {
                        val validUntil = entry.validUntil
                        val age = context.clock.nowMillis() - entry.createdAtMillis
                        // `now` is in seconds and `age` in milliseconds. A message with
                        // valid_until 1000 counts as expired only once now reaches 1061, 60
                        // seconds after its deadline.
                        val bySeqno = validUntil != null && validUntil != 0xFFFF_FFFFL &&
                            now > validUntil + 60
                        if (bySeqno) {
                            status = TxStatus.FAILED
                            fee = BigInteger.ZERO
                            reason = TxFailureReason.EXPIRED
                            log.settle(entry.hash, status, fee, reason)
                        } else {
                            // valid_until 0xFFFFFFFF sets no time limit; such an entry turns
                            // stale after ten minutes.
                            deploySent = validUntil != null && validUntil == 0xFFFF_FFFFL &&
                                age > 10 * 60_000L
                            // The seqno check waits until the entry is over a minute old, giving
                            // the message time to land before it is judged unsent.
                            if (deploySent || age > 60_000L) {
                                // A wallet seqno past the entry's own means the message was never sent.
                                val ourSeqno = entry.seqno
                                if (ourSeqno != null) {
                                    // The wallet seqno is fetched at most once per call and shared
                                    // across entries. A failed fetch is not cached, so the next
                                    // entry retries it.
                                    val nowSeqno = currentSeqno
                                        ?: runCatching { client.walletState(account.address).seqno }
                                            .getOrNull()
                                            ?.also { currentSeqno = it }
                                    // The comparison is strict: a wallet seqno equal to the
                                    // entry's own leaves the entry pending.
                                    if (nowSeqno != null && nowSeqno > ourSeqno) {
                                        status = TxStatus.FAILED
                                        fee = BigInteger.ZERO
                                        reason = TxFailureReason.NOT_SENT
                                        log.settle(entry.hash, status, fee, reason)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The record is keyed by the indexed hash when one exists. It carries no timestamp
            // while still pending.
            out += TxRecord(
                asset,
                entry.indexedHash ?: entry.hash,
                TxDirection.OUT,
                entry.amount.toBigIntegerOrNull() ?: BigInteger.ZERO,
                fee,
                native,
                entry.to,
                status.takeIf { it != TxStatus.PENDING }
                    ?.let { entry.settledAtMillis ?: entry.createdAtMillis },
                status,
                null,
                explorerUrl,
                failureReason = reason.takeIf { status == TxStatus.FAILED },
                comment = entry.comment,
                bounced = bounced,
                createdAtMillis = entry.createdAtMillis,
                deploySegnoRejected = deploySent && status == TxStatus.PENDING,
            )
        }
        // This drops records whose message hash already appears among the indexed hashes, not only
        // the entries already excluded by indexedHash.
        return out.filter { it.hash !in indexedHashes }
    }

    private class Plan(
        val state: TonWalletState,
        val messages: List<TonOutMessage>,
        val expected: BigInteger,
        val estimated: Boolean,
        val jettonBalance: BigInteger?,
        val deploy: Boolean,
    )
}
