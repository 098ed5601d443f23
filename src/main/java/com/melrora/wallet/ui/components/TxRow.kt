package com.melrora.wallet.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material.icons.rounded.TimerOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxFailureReason
import com.melrora.wallet.kit.service.TxKind
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxReplacementRole
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.isLargeFontScale
import com.melrora.wallet.ui.common.rememberDateFormats
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigInteger
import java.util.Locale

/**
 * The status a history row shows. A replacement mark on the original transaction wins,
 * then a returned payment, then the record's [TxStatus] refined by [TxRecord.notFound]
 * and [TxRecord.failureReason].
 */
val TxRecord.displayStatus: TxDisplayStatus get() {
    // Only a mark whose role is ORIGINAL is read here, so the replacing transaction itself falls
    // through to its own status. The mark is checked before anything else, so it outranks a
    // returned payment and any failure reason.
    replacement?.takeIf { it.role == TxReplacementRole.ORIGINAL }?.let { mark ->
        return when (mark.kind) {
            // A settled mark shows the outcome; an unsettled one shows the replacement in progress.
            ReplacementKind.SPEED_UP ->
                if (mark.settled) TxDisplayStatus.REPLACED else TxDisplayStatus.SPEEDING_UP
            ReplacementKind.CANCEL ->
                if (mark.settled) TxDisplayStatus.CANCELED else TxDisplayStatus.CANCELING
        }
    }
    // Order matters: a returned payment shows RETURNED whatever its status, and the failure reason
    // is read only when the status is neither PENDING nor CONFIRMED.
    return when {
        returned -> TxDisplayStatus.RETURNED
        // notFound refines only a pending record; a confirmed or failed record ignores it.
        status == TxStatus.PENDING ->
            if (notFound) TxDisplayStatus.NOT_FOUND else TxDisplayStatus.PENDING
        status == TxStatus.CONFIRMED -> TxDisplayStatus.CONFIRMED
        failureReason == TxFailureReason.EXPIRED -> TxDisplayStatus.EXPIRED
        failureReason == TxFailureReason.NOT_SENT -> TxDisplayStatus.NOT_SENT
        else -> TxDisplayStatus.FAILED
    }
}

/**
 * Whether a row with this status shows its amount struck through and muted.
 */
fun TxDisplayStatus.isSuperseded(): Boolean =
    this == TxDisplayStatus.REPLACED || this == TxDisplayStatus.CANCELED || this == TxDisplayStatus.EXPIRED ||
        this == TxDisplayStatus.NOT_SENT

/**
 * Title for a row. Cancel and expiry states have their own titles; everything else is
 * titled by direction and, for outgoing transactions, by status.
 */
fun txTitleRes(record: TxRecord): Int {
    // Network operations are titled as such, whatever their direction or status.
    if (record.kind == TxKind.NETWORK_OPERATION) return R.string.tx_row_network_operation
    // States without their own title here, such as REPLACED, RETURNED and NOT_FOUND, are titled by
    // direction and raw status.
    return when (record.displayStatus) {
        TxDisplayStatus.CANCELING -> R.string.tx_row_canceling
        TxDisplayStatus.CANCELED -> R.string.tx_row_canceled
        // EXPIRED and NOT_SENT share one title but keep separate captions and icons.
        TxDisplayStatus.EXPIRED, TxDisplayStatus.NOT_SENT -> R.string.tx_row_expired
        else -> when (record.direction) {
            TxDirection.SELF -> R.string.tx_row_self
            TxDirection.IN ->
                if (record.status == TxStatus.PENDING) R.string.tx_row_receiving
                else R.string.tx_row_received
            // This when covers every TxStatus with no else branch, so a new status must be given a
            // title here.
            TxDirection.OUT -> when (record.status) {
                TxStatus.PENDING -> R.string.tx_row_sending
                TxStatus.CONFIRMED -> R.string.tx_row_sent
                TxStatus.FAILED -> R.string.tx_row_failed
            }
        }
    }
}

/** The argument for a row's title: the network's name for a network operation, otherwise
 *  the asset's symbol. */
fun txTitleArg(record: TxRecord): String =
    if (record.kind == TxKind.NETWORK_OPERATION) record.asset.network.displayName else record.asset.symbol

/** Status caption for a raw [TxStatus]. */
fun txStatusRes(status: TxStatus): Int = when (status) {
    TxStatus.PENDING -> R.string.tx_status_pending
    TxStatus.CONFIRMED -> R.string.tx_status_confirmed
    TxStatus.FAILED -> R.string.tx_status_failed
}

/**
 * Status caption at the display axis ([TxDisplayStatus]). An unsettled replacement shows
 * its progress (SPEEDING_UP/CANCELING); once settled it shows the outcome (REPLACED/CANCELED).
 */
fun txStatusRes(status: TxDisplayStatus): Int = when (status) {
    TxDisplayStatus.CANCELING -> R.string.tx_status_canceling
    TxDisplayStatus.CANCELED -> R.string.tx_status_canceled
    TxDisplayStatus.EXPIRED -> R.string.tx_status_expired
    TxDisplayStatus.NOT_SENT -> R.string.tx_status_not_sent
    TxDisplayStatus.PENDING -> R.string.tx_status_pending
    TxDisplayStatus.CONFIRMED -> R.string.tx_status_confirmed
    TxDisplayStatus.FAILED -> R.string.tx_status_failed
    TxDisplayStatus.SPEEDING_UP -> R.string.tx_status_speeding_up
    TxDisplayStatus.REPLACED -> R.string.tx_status_replaced
    TxDisplayStatus.RETURNED -> R.string.tx_status_returned
    TxDisplayStatus.NOT_FOUND -> R.string.tx_status_not_found
}

/** Icon at the display axis. */
internal fun txStatusIcon(status: TxDisplayStatus): ImageVector = when (status) {
    // CANCELING reuses the pending clock, and NOT_SENT reuses the canceled block icon.
    TxDisplayStatus.CANCELING, TxDisplayStatus.PENDING -> Icons.Rounded.Schedule
    TxDisplayStatus.CANCELED -> Icons.Rounded.Block
    TxDisplayStatus.EXPIRED -> Icons.Rounded.TimerOff
    TxDisplayStatus.NOT_SENT -> Icons.Rounded.Block
    TxDisplayStatus.CONFIRMED -> Icons.Rounded.CheckCircle
    TxDisplayStatus.FAILED -> Icons.Rounded.ErrorOutline
    TxDisplayStatus.SPEEDING_UP -> Icons.Rounded.Bolt
    TxDisplayStatus.REPLACED -> Icons.Rounded.SwapHoriz
    TxDisplayStatus.RETURNED -> Icons.AutoMirrored.Rounded.Undo
    TxDisplayStatus.NOT_FOUND -> Icons.Rounded.SearchOff
}

/**
 * A PENDING display status always comes with a PENDING raw status, so the clock branch covers it.
 * Confirmed rows get direction arrows, and SELF falls through to SyncAlt.
 */
private fun txIcon(record: TxRecord): ImageVector {
    val display = record.displayStatus
    return when {
        // Any status other than plain pending or confirmed uses its status icon instead of
        // a direction arrow.
        display != TxDisplayStatus.PENDING && display != TxDisplayStatus.CONFIRMED -> txStatusIcon(display)
        record.status == TxStatus.PENDING -> Icons.Rounded.Schedule
        record.direction == TxDirection.IN -> Icons.Rounded.ArrowDownward
        record.direction == TxDirection.OUT -> Icons.Rounded.ArrowUpward
        else -> Icons.Rounded.SyncAlt
    }
}

/**
 * Signed amount text for a row. A network operation shows its fee as an outgoing amount
 * (zero when the fee is unknown); any other transaction shows its amount signed by direction.
 */
internal fun txRowAmount(record: TxRecord, locale: Locale, full: Boolean = false): String =
    if (record.kind == TxKind.NETWORK_OPERATION) {
        // The fee is formatted in feeAsset, which need not be the record's asset, and is always
        // signed as outgoing.
        DisplayFormat.signedAmount(record.fee ?: BigInteger.ZERO, record.feeAsset, TxDirection.OUT, locale, full)
    } else {
        DisplayFormat.signedAmount(record.amount, record.asset, record.direction, locale, full)
    }

/**
 * Transaction summary row: title, amount, status or time, network and an optional
 * counterparty name. [selected] tonally marks the row (see [listItemContainer]).
 */
@Composable
fun TxRow(
    record: TxRecord,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDate: Boolean = false,
    selected: Boolean = false,
    /** Name of the counterparty, appended to the row's subtitle and spoken description;
     *  null leaves it out. */
    counterpartyName: String? = null,
) {
    val locale = currentLocale()
    val brand = MelroraTheme.brand
    val formats = rememberDateFormats()
    val title = stringResource(txTitleRes(record), txTitleArg(record))
    val amount = txRowAmount(record, locale)
    // One resolved status drives the icon, the caption and the spoken description.
    val display = record.displayStatus
    val statusText = stringResource(txStatusRes(display))
    // A null timestamp gives no time. The caption then falls back to the status, and the undated
    // description is used.
    val time = record.timestampMillis?.let { if (showDate) formats.dateTime(it) else formats.time(it) }
    // Only confirmed rows trade the status caption for the time, so every other state stays
    // visible. The spoken description always carries the status text.
    val caption = if (display == TxDisplayStatus.CONFIRMED && time != null) time else statusText
    val rowDescription = if (time != null) {
        stringResource(R.string.a11y_tx_row, title, amount, statusText, time)
    } else {
        stringResource(R.string.a11y_tx_row_undated, title, amount, statusText)
    }
    // The counterparty goes after a comma so that it is read last, after the time.
    val description = counterpartyName?.let { "$rowDescription, $it" } ?: rowDescription
    // With a large font scale the amount moves from the trailing slot under the title.
    val large = isLargeFontScale()
    // Failed or superseded → muted; inbound confirmed → positive; everything else neutral.
    val amountColor = when {
        // Muting checks the raw FAILED status as well as superseded display states, so every
        // failed record is muted whatever it displays.
        record.status == TxStatus.FAILED || display.isSuperseded() -> MaterialTheme.colorScheme.onSurfaceVariant
        record.direction == TxDirection.IN && record.status == TxStatus.CONFIRMED -> brand.positive
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Superseded amounts are struck through.
    val amountStyle = if (display.isSuperseded()) {
        // copy keeps every other property of the numeric style and adds only the strike-through.
        MelroraTheme.brandType.numericMedium.copy(textDecoration = TextDecoration.LineThrough)
    } else {
        MelroraTheme.brandType.numericMedium
    }
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.titleMedium) },
        supportingContent = {
            Column {
                // The amount appears in exactly one place: here under a large font, otherwise in
                // the trailing slot.
                if (large) Text(amount, style = amountStyle, color = amountColor)
                // listOfNotNull drops a null counterparty, so no stray separator is left. The
                // caption and network name are always present.
                Text(
                    listOfNotNull(caption, record.asset.network.displayName, counterpartyName)
                        .joinToString(" \u00b7 "),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        leadingContent = {
            val currency = record.asset
            // The activity icon is tinted negative for failed transactions; the asset's
            // icon sits in the bottom-end corner.
            val activityTint = if (display == TxDisplayStatus.FAILED) brand.negative
                else MaterialTheme.colorScheme.onSurface
            Box(contentAlignment = Alignment.TopStart) {
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The tint follows the display status, so a failed record shown as
                        // EXPIRED, NOT_SENT or a settled replacement is not tinted negative. The
                        // amount colour, by contrast, uses the raw status.
                        Icon(txIcon(record), contentDescription = null, tint = activityTint, modifier = Modifier.size(20.dp))
                    }
                }
                // The offset pushes the asset icon 4dp past the circle's bottom-end corner so that
                // it overlaps the edge.
                CurrencyIcon(
                    currency,
                    Modifier.align(Alignment.BottomEnd).offset(x = 4.dp, y = 4.dp),
                    18.dp,
                    false,
                )
            }
        },
        trailingContent = if (large) {
            // A null trailing slot lets the headline and supporting text take the full width.
            null
        } else {
            {
                Text(
                    amount,
                    style = amountStyle,
                    color = amountColor,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        },
        colors = ListItemDefaults.colors(containerColor = listItemContainer(selected)),
        // The row is announced as one sentence: its description, a button role and,
        // when selected, the selected state.
        modifier = modifier.listRowSelection(selected).clickable(onClick = onClick).clearAndSetSemantics {
            // clearAndSetSemantics drops the children's semantics, so the texts inside are not
            // read separately and the icons carry no description of their own.
            contentDescription = description
            role = Role.Button
            // Selected is left unset rather than set to false, so unselected rows announce no
            // selection state.
            if (selected) this.selected = true
        },
    )
}
