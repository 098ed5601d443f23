package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.net.BlockCypherTransaction
import com.melrora.wallet.kit.net.BlockbookTransaction
import com.melrora.wallet.kit.net.EsploraTransaction

import java.math.BigInteger

// UTXO transaction → owner-POV record. Each backend shares the same direction
// rules: no own input means IN, no foreign output means SELF, otherwise OUT.

/**
 * Normalize a [EsploraTransaction] to [TxRecord] from [own]'s perspective:
 * an inbound tx names the first foreign prevout address as counterparty, an
 * outbound one the first output that is not ours, a self-transfer names [own].
 *
 * Differs from [blockbookRecord] in the read source field names
 * (vin[].prevout vs vin[].addresses+isOwn) — Esplora doesn't tag addresses
 * as own/foreign, so we have to compare against [own] explicitly.
 */
fun esploraRecord(
    tx: EsploraTransaction,
    own: String,
    tip: Long?,
    asset: Asset,
    network: Network,
): TxRecord {
    val isOwnInput = { address: String? -> address == own }
    val isOwnOutput = { address: String? -> address == own }

    // Esplora gives every input's previous address and value in `prevout`,
    // so our own spend sums straight from `vin`.
    val ownSpentValue = tx.vin
        .filter { isOwnInput(it.prevout?.address) }
        .fold(BigInteger.ZERO) { acc, vin -> acc + vin.prevout!!.value }
    val ownReceivedValue = tx.vout
        .filter { isOwnOutput(it.address) }
        .fold(BigInteger.ZERO) { acc, vout -> acc + vout.value }

    // An output without an address never matches own, so it counts as foreign and adds to an OUT
    // amount.
    val foreignOutputs = tx.vout.filterNot { isOwnOutput(it.address) }
    val direction = when {
        // Direction rests only on what we spent. A tx with no own input is IN even when no output
        // pays us.
        ownSpentValue.signum() == 0 -> TxDirection.IN
        // SELF when every output pays us. E.g. we spend 10,000, the fee is 200 and all outputs
        // return 9,800 to us, so the amount is 9,800.
        foreignOutputs.isEmpty() -> TxDirection.SELF
        else -> TxDirection.OUT
    }
    val amount = when (direction) {
        TxDirection.IN, TxDirection.SELF -> ownReceivedValue
        // OUT counts only foreign outputs, so change is left out. E.g. we spend 10,000, pay 7,000
        // out, get 2,800 change and the fee is 200, so the amount is 7,000.
        TxDirection.OUT -> foreignOutputs.fold(BigInteger.ZERO) { acc, vout -> acc + vout.value }
    }
    val counterparty = when (direction) {
        TxDirection.IN -> tx.vin.firstNotNullOfOrNull { vin ->
            vin.prevout?.address?.takeIf { it != own }
        }
        TxDirection.OUT -> foreignOutputs.firstNotNullOfOrNull { it.address }
        TxDirection.SELF -> own   // send-to-self
    }
    // Confirmations are tip minus height plus one. E.g. tip 100 and height 100 give 1. A tip below
    // the block height is raised to 1, and an unknown tip or height gives null.
    val blockHeight = tx.status.blockHeight
    return TxRecord(
        asset = asset,
        hash = tx.txid,
        direction = direction,
        amount = amount,
        // an inbound tx's fee was not paid by us
        fee = if (direction != TxDirection.IN) tx.fee else null,
        feeAsset = asset,
        counterparty = counterparty,
        timestampMillis = tx.status.blockTime?.let { it * 1000 },
        status = if (tx.status.confirmed) TxStatus.CONFIRMED else TxStatus.PENDING,
        confirmations = if (!tx.status.confirmed) 0L
            else if (tip != null && blockHeight != null) (tip - blockHeight + 1).coerceAtLeast(1L)
            else null,
        explorerUrl = network.explorer.transaction(tx.txid),
    )
}

/**
 * Same rules as esploraRecord, but ownership comes from Blockbook's isOwn flag and confirmations
 * come straight from the tx, so no tip is needed.
 */
fun blockbookRecord(
    tx: BlockbookTransaction,
    own: String,
    asset: Asset,
    network: Network,
): TxRecord {
    // an entry is ours when flagged as such or when it names exactly our address
    fun mine(isOwn: Boolean, addresses: List<String>) = isOwn || addresses == listOf(own)

    val ownSpentValue = tx.vin
        .filter { mine(it.isOwn, it.addresses) }
        .fold(BigInteger.ZERO) { acc, vin -> acc + vin.value }
    val ownReceivedValue = tx.vout
        .filter { mine(it.isOwn, it.addresses) }
        .fold(BigInteger.ZERO) { acc, vout -> acc + vout.value }

    // An entry listing several addresses, one of them ours, counts as foreign unless it carries
    // the isOwn flag.
    val foreignOutputs = tx.vout.filterNot { mine(it.isOwn, it.addresses) }
    val direction = when {
        ownSpentValue.signum() == 0 -> TxDirection.IN
        foreignOutputs.isEmpty() -> TxDirection.SELF
        else -> TxDirection.OUT
    }
    val amount = when (direction) {
        TxDirection.IN, TxDirection.SELF -> ownReceivedValue
        TxDirection.OUT -> foreignOutputs.fold(BigInteger.ZERO) { acc, vout -> acc + vout.value }
    }
    val counterparty = when (direction) {
        // The counterparty is the sender: the first foreign address of an
        // input that is not flagged as ours.
        TxDirection.IN -> tx.vin.firstNotNullOfOrNull { vin ->
            if (vin.isOwn) null else vin.addresses.firstOrNull { it != own }
        }
        // Takes the first address of the first foreign output that has any address.
        TxDirection.OUT -> foreignOutputs.firstNotNullOfOrNull { it.addresses.firstOrNull() }
        TxDirection.SELF -> own
    }
    // A tx with zero confirmations is PENDING and gets no timestamp.
    val confirmed = tx.confirmations > 0
    return TxRecord(
        asset = asset,
        hash = tx.txid,
        direction = direction,
        amount = amount,
        fee = if (direction != TxDirection.IN) tx.fees else null,
        feeAsset = asset,
        counterparty = counterparty,
        timestampMillis = if (confirmed) tx.blockTime?.let { it * 1000 } else null,
        status = if (confirmed) TxStatus.CONFIRMED else TxStatus.PENDING,
        confirmations = tx.confirmations,
        explorerUrl = network.explorer.transaction(tx.txid),
    )
}

/**
 * [blockbookRecord]'s twin for the BlockCypher-style read — same
 * [TxRecord] shape on the way out, same direction/counterparty rules, just a
 * different source of fees/addresses/timestamps (BlockCypher's own field names).
 */
fun blockCypherRecord(
    tx: BlockCypherTransaction,
    own: String,
    asset: Asset,
    network: Network,
): TxRecord {
    // only an entry naming exactly our address counts as ours
    fun mine(addresses: List<String>?) = addresses == listOf(own)

    // Entries with null addresses are never ours.
    val ownSpentValue = tx.inputs
        .filter { mine(it.addresses) }
        .fold(BigInteger.ZERO) { acc, input -> acc + input.outputValue }
    val ownReceivedValue = tx.outputs
        .filter { mine(it.addresses) }
        .fold(BigInteger.ZERO) { acc, output -> acc + output.value }

    val foreignOutputs = tx.outputs.filterNot { mine(it.addresses) }
    val direction = when {
        ownSpentValue.signum() == 0 -> TxDirection.IN
        foreignOutputs.isEmpty() -> TxDirection.SELF
        else -> TxDirection.OUT
    }
    val amount = when (direction) {
        TxDirection.IN, TxDirection.SELF -> ownReceivedValue
        TxDirection.OUT -> foreignOutputs.fold(BigInteger.ZERO) { acc, output -> acc + output.value }
    }
    val counterparty = when (direction) {
        // the sender is the first input address that is not ours
        TxDirection.IN -> tx.inputs.firstNotNullOfOrNull { input ->
            input.addresses?.firstOrNull { it != own }
        }
        TxDirection.OUT -> foreignOutputs.firstNotNullOfOrNull { it.addresses?.firstOrNull() }
        TxDirection.SELF -> own
    }
    // A tx with a negative block height stays PENDING with 0 confirmations, even if its
    // confirmations count is positive.
    val confirmed = tx.confirmations > 0 && tx.blockHeight >= 0
    return TxRecord(
        asset = asset,
        hash = tx.hash,
        direction = direction,
        amount = amount,
        fee = if (direction != TxDirection.IN) tx.fees else null,
        feeAsset = asset,
        counterparty = counterparty,
        // only a confirmed tx has a timestamp
        timestampMillis = if (confirmed) tx.confirmedAtMillis else null,
        status = if (confirmed) TxStatus.CONFIRMED else TxStatus.PENDING,
        confirmations = if (confirmed) tx.confirmations else 0L,
        explorerUrl = network.explorer.transaction(tx.hash),
    )
}
