package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network

/**
 * Shared transaction replacement behavior.
 *
 * Applies to Bitcoin and EVM networks only.
 */
object TxReplacements {

    /** True for chains whose wallets support application-assisted replacement transactions. */
    fun supportsReplacement(network: Network): Boolean =
        network.family == ChainFamily.BITCOIN || network.family == ChainFamily.EVM

    /** True when a wallet should offer a fee-bump to the user. */
    fun canOffer(record: TxRecord): Boolean =
        record.status == TxStatus.PENDING &&
                record.direction != TxDirection.IN &&
                !record.notFound &&
                supportsReplacement(record.asset.network) &&
                record.replacement?.role != TxReplacementRole.ORIGINAL

    /** True for a pending outgoing transaction on a network that cannot replace it. */
    fun isUnreplaceablePending(record: TxRecord): Boolean =
        record.status == TxStatus.PENDING &&
                record.direction != TxDirection.IN &&
                !supportsReplacement(record.asset.network)

    /**
     * Build the replacement entry to record for a signed replacement transaction.
     * Returns null when [signed] does not replace an earlier transaction.
     */
    fun entryFor(signed: SignedTransaction, createdAtMillis: Long, accepted: Boolean = true): TxReplacementEntry? {
        // Non-replacing transactions yield no entry.
        val replacement = signed.prepared.summary.replacement ?: return null
        val original = replacement.original
        // The network id comes from the original's asset, not the signed transaction's.
        return TxReplacementEntry(
            networkId = original.asset.network.id,
            originalHash = replacement.originalHash,
            replacementHash = signed.hash,
            kind = replacement.kind,
            originalAssetId = original.asset.id,
            replacementAssetId = signed.prepared.summary.asset.id,
            createdAtMillis = createdAtMillis,
            original = original.copy(replacement = null), // stored without any earlier replacement mark
            accepted = accepted,
        )
    }

    /**
     * Apply [entries] to [records] for [asset], returning the annotated list.
     *
     * Entries are applied oldest first:
     * - rows whose hash is an entry's replacement hash get the [TxReplacementRole.REPLACEMENT] role,
     *   resolved once they are no longer pending;
     * - rows whose hash is an entry's original hash get the [TxReplacementRole.ORIGINAL] role, unless one
     *   of them is no longer pending, or no replacement row is known and the entry was not accepted;
     * - when no row carries the original hash, the entry's stored original is added as a ghost row
     *   with that mark.
     *
     * An original is resolved once one of its replacement rows, in [records] or [others], is no longer
     * pending; it then takes the first known replacement timestamp when it has none of its own.
     */
    fun annotate(
        asset: Asset,
        records: List<TxRecord>,
        entries: List<TxReplacementEntry>,
        others: List<TxRecord> = emptyList(), // further records searched for replacement rows
    ): List<TxRecord> {
        // With no entries the same list instance is returned, unannotated.
        if (entries.isEmpty()) return records
        // Works on a copy, so the caller's records list is never modified.
        val annotated = records.toMutableList()
        // Replacement rows may also be found outside [records]
        val pool = records + others
        // Sorting by creation time makes later entries overwrite earlier marks. In a chain of
        // bumps A→B→C, row B first gets REPLACEMENT from A→B, then ORIGINAL from B→C.
        for (entry in entries.sortedBy { it.createdAtMillis }) {
            // mark the replacement rows of this asset
            if (entry.replacementAssetId == asset.id) {
                // Hashes compare ignoring case, and every matching row is marked, duplicates
                // included.
                annotated.indices
                    .filter { annotated[it].hash.equals(entry.replacementHash, ignoreCase = true) }
                    .forEach { index ->
                        val position = annotated[index]
                        // Resolution of a replacement row depends only on its own status.
                        annotated[index] = position.copy(
                            replacement = TxReplacementMark(
                                kind = entry.kind,
                                role = TxReplacementRole.REPLACEMENT,
                                otherHash = entry.originalHash,
                                settled = position.status != TxStatus.PENDING,
                            ),
                        )
                    }
            }
            // mark the original rows, or add a ghost when none is listed
            if (entry.originalAssetId != asset.id) continue
            // Empty when this asset lists no row with the original hash, which leads to the ghost
            // branch.
            val originals = annotated.indices.filter { annotated[it].hash.equals(entry.originalHash, ignoreCase = true) }
            // an original that is no longer pending is left as reported
            if (originals.any { annotated[it].status != TxStatus.PENDING }) continue

            // Searches records plus others, not annotated, so ghost rows added by earlier entries
            // are never counted as replacement rows.
            val replacementRows = withHash(pool, entry.replacementHash)
            // Any non-pending replacement, CONFIRMED or FAILED alike, counts as resolution.
            val resolved = replacementRows.any { it.status != TxStatus.PENDING }
            // first timestamp found among the replacement rows
            val synthesizedAt = replacementRows.firstNotNullOfOrNull { it.timestampMillis }
            val role = TxReplacementMark(
                kind = entry.kind,
                role = TxReplacementRole.ORIGINAL,
                otherHash = entry.replacementHash,
                settled = resolved,
            )
            if (originals.isNotEmpty()) {
                // A listed original stays unmarked only when the entry was not accepted and no
                // replacement row is known. The ghost branch below has no such check.
                if (replacementRows.isEmpty() && !entry.accepted) continue
                // decorate every row carrying the replaced hash
                originals.forEach { index ->
                    val row = annotated[index]
                    // A pending replacement gives no timestamp, so an undated original stays
                    // undated until one resolves.
                    annotated[index] = row.copy(
                        // keep the row's own time, else take the resolved replacement's
                        timestampMillis = row.timestampMillis ?: if (resolved) synthesizedAt else null,
                        replacement = role,
                    )
                }
            } else {
                // The original is not listed, so add the stored copy as a ghost row
                annotated += entry.original.copy(
                    timestampMillis = entry.original.timestampMillis ?: if (resolved) synthesizedAt else null,
                    replacement = role,
                )
            }
        }
        return annotated
    }

    /**
     * Case-insensitive, so "0xAB" and "0xab" match.
     */
    private fun withHash(list: List<TxRecord>, hash: String) =
        list.filter { it.hash.equals(hash, ignoreCase = true) }
}
