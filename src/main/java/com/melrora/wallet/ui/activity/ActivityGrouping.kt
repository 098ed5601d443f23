package com.melrora.wallet.ui.activity

import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure transformations feeding the Activity list: dedupe the multi-asset projection, split pending
 * from final, and bucket by calendar day.
 */
object ActivityGrouping {

    /**
     * Flattens one record list per asset into a single, de-duplicated, sorted history.
     *
     * A transaction touching a tracked token surfaces once per involved asset (the native leg and
     * every token leg), so we dedupe on [TxRecord.id]. The native leg of a token transfer carries a
     * zero value, so we drop zero-value native records that share a hash with a token record.
     *
     * Pending entries (PENDING status or no timestamp) float to the top; everything else sorts
     * newest-first.
     */
    fun merge(histories: Collection<List<TxRecord>>): List<TxRecord> {
        val flat = histories.flatten()
        // Hashes are lowercased on both sides so that hex hashes differing only in case still pair
        // up.
        val tokenHashes = flat.filter { it.asset.isToken }
            .map { it.hash.lowercase() }.toSet()
        val decoded = flat.filterNot {
            // Only zero-amount native records are dropped. A native leg with a nonzero amount
            // stays even when a token record shares its hash.
            !it.asset.isToken && it.amount.signum() == 0 && it.hash.lowercase() in tokenHashes
        }
        // distinctBy keeps the copy from the earliest history list. Pending rows sort first
        // because false < true. A null timestamp counts as Long.MAX_VALUE, so timeless rows lead
        // the pending group.
        return decoded.distinctBy { it.id }.sortedWith(
            compareBy<TxRecord> { !isPending(it) }
                .thenByDescending { it.timestampMillis ?: Long.MAX_VALUE },
        )
    }

    /** Splits [records] into the top Pending section (if any) and day-bucketed final sections. */
    fun sections(records: List<TxRecord>, zone: ZoneId): List<ActivitySection> {
        val pending = records.filter(::isPending)
        // Finalized records always have a timestamp, so the 0L fallback below never applies.
        // groupBy keeps the input order within each day.
        val finalized = records.filterNot(::isPending)
        val daySections = finalized
            .groupBy { Instant.ofEpochMilli(it.timestampMillis ?: 0L).atZone(zone).toLocalDate() }
            .toSortedMap(compareByDescending<LocalDate> { it })
            .map { (day, rows) -> ActivitySection(ActivitySectionKey.Day(day), rows) }
        return buildList {
            if (pending.isNotEmpty()) add(ActivitySection(ActivitySectionKey.Pending, pending))
            addAll(daySections)
        }
    }

    internal fun isPending(record: TxRecord): Boolean =
        record.status == TxStatus.PENDING || record.timestampMillis == null
}
