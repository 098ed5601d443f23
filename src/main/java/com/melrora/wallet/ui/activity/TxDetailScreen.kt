/*
 * Shows the details of one transaction record and lets the user act on it. TxDetailScreen looks up
 * the asset and gets a TxDetailViewModel for the record id. It collects that model's state and
 * shows the record's content, a spinner, or an error state. TxDetailContent builds the page from
 * the record and the UI state: amount header, status banner, replacement actions, detail cards,
 * addresses, hash and explorer link. Replace and save-address requests go out through callbacks,
 * and an address-book form result comes back through formResult, which is shown as a snackbar.
 * finalityDuration and replaceUnavailableNote turn values into display text.
 */
package com.melrora.wallet.ui.activity

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxFailureReason
import com.melrora.wallet.kit.service.TxFinality
import com.melrora.wallet.kit.service.TxKind
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxReplacementRole
import com.melrora.wallet.kit.service.TxReplacements
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.ui.addressbook.AddressBookFormResult
import com.melrora.wallet.ui.addressbook.AddressBookMemoPrefill
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.copyToClipboard
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.isLargeFontScale
import com.melrora.wallet.ui.common.openUrl
import com.melrora.wallet.ui.common.rememberDateFormats
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.DetailCard
import com.melrora.wallet.ui.components.DetailRow
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.OutlineButton
import com.melrora.wallet.ui.components.SecondaryButton
import com.melrora.wallet.ui.components.StatusChip
import com.melrora.wallet.ui.components.TxDisplayStatus
import com.melrora.wallet.ui.components.displayStatus
import com.melrora.wallet.ui.components.isSuperseded
import com.melrora.wallet.ui.components.txRowAmount
import com.melrora.wallet.ui.components.txStatusRes
import com.melrora.wallet.ui.components.txTitleArg
import com.melrora.wallet.ui.components.txTitleRes
import com.melrora.wallet.ui.theme.MelroraTheme
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Entry composable for one transaction's detail page. It resolves the asset, binds a per-record
 * view model and routes its state to one of three bodies. A saved address-book entry named by
 * formResult is confirmed with a snackbar. If the asset id is unknown, it returns before drawing
 * anything, so not even the top bar or scaffold appears.
 */
@Composable
fun TxDetailScreen(
    assetId: String,
    recordId: String,
    onBack: () -> Unit,
    onReplace: (TxRecord, ReplacementKind) -> Unit = { _, _ -> },
    onSaveAddress: (String, String) -> Unit = { _, _ -> },
    formResult: String? = null,
    onFormResultShown: () -> Unit = {},
) {
    val container = LocalAppContainer.current
    val chain = container.repository.asset(assetId) ?: return
    // Throws if no ViewModelStoreOwner is provided, because the view model below must be stored
    // somewhere.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    // Keying by recordId gives each record its own view model in the owner's store. Without the
    // key, a second record opened under the same owner would reuse the first record's model. The
    // initializer runs only when no model exists yet for that key.
    val viewModel: TxDetailViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = recordId,
        factory = viewModelFactory {
            initializer {
                TxDetailViewModel(chain, recordId, container.repository, container.addressBook, container.walletService)
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Re-runs whenever formResult changes. A null or non-saved result yields no id and ends the
    // effect at once.
    LaunchedEffect(formResult) {
        val id = AddressBookFormResult.savedId(formResult) ?: return@LaunchedEffect
        // The result is acknowledged before the entry lookup, so it is consumed even when the
        // entry can no longer be found.
        onFormResultShown()
        val entry = container.addressBook.entry(id) ?: return@LaunchedEffect
        // The snackbar runs in the remembered scope rather than the effect's own coroutine. A
        // formResult change restarts this effect and cancels its coroutine, which would otherwise
        // cut the snackbar short.
        scope.launch { snackbar.showAddressSavedSnackbar(resources, entry) }
    }
    Scaffold(
        topBar = { BackTopAppBar(stringResource(R.string.tx_title), onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val record = state.record
        // A loaded record wins even while loading is still true. The spinner shows only while no
        // record exists yet, and the error state covers a finished load with no record.
        when {
            record != null -> TxDetailContent(
                record = record,
                state = state,
                snackbar = snackbar,
                padding = padding,
                onReplace = { kind -> onReplace(record, kind) },
                onSaveAddress = { onSaveAddress(record.asset.network.id, it) },
            )
            state.loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> EmptyState(
                Icons.Rounded.SearchOff,
                stringResource(R.string.error_title),
                stringResource(R.string.asset_history_error),
                Modifier.padding(padding),
            )
        }
    }
}

/**
 * Lays out one record. Status and amount come first, then banners and replacement actions. Detail,
 * address and hash cards follow, and the explorer link comes last. Snackbars for copy and link
 * failures share the caller's host.
 */
@Composable
private fun TxDetailContent(
    record: TxRecord,
    state: TxDetailUiState,
    snackbar: SnackbarHostState,
    padding: PaddingValues,
    onReplace: (ReplacementKind) -> Unit,
    onSaveAddress: (String) -> Unit,
) {
    val ownAddress = state.ownAddress
    val locale = currentLocale()
    val formats = rememberDateFormats()
    val context = LocalContext.current
    val dark = MelroraTheme.isDark
    val scope = rememberCoroutineScope()
    val hashCopied = stringResource(R.string.common_hash_copied)
    val linkFailed = stringResource(R.string.error_link_open_failed)
    val hashLabel = stringResource(R.string.common_transaction_hash)
    // Own address and counterparty are placed by direction; a SELF transfer shows the own address
    // on both sides. Either side may be null, and a null side is shown as unknown.
    val (from, to) = when (record.direction) {
        TxDirection.IN -> record.counterparty to ownAddress
        TxDirection.OUT -> ownAddress to record.counterparty
        TxDirection.SELF -> ownAddress to ownAddress
    }
    // Bottom padding is left out of the outer padding and added inside the scrolled content
    // instead. The last items can then scroll clear of the bottom inset instead of being clipped
    // by it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding.exceptBottom())
            .verticalScroll(rememberScrollState())
            .contentWidth()
            .padding(horizontal = Dimens.margin)
            .padding(top = 8.dp, bottom = 8.dp + padding.calculateBottomPadding()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val displayStatus = record.displayStatus
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StatusChip(displayStatus)
            Spacer(Modifier.height(12.dp))
            // A superseded record's amount is struck through and muted. Only a confirmed inbound
            // amount takes the positive brand color, so a pending inbound one stays in the plain
            // surface color.
            Text(
                txRowAmount(record, locale, true),
                style = if (displayStatus.isSuperseded()) {
                    MelroraTheme.brandType.displayAmount.copy(textDecoration = TextDecoration.LineThrough)
                } else {
                    MelroraTheme.brandType.displayAmount
                },
                color = when {
                    displayStatus.isSuperseded() -> MaterialTheme.colorScheme.onSurfaceVariant
                    record.direction == TxDirection.IN && record.status == TxStatus.CONFIRMED -> MelroraTheme.brand.positive
                    else -> MaterialTheme.colorScheme.onSurface
                },
            )
            Text(stringResource(txTitleRes(record), txTitleArg(record)), style = MaterialTheme.typography.titleMedium)
        }
        // Each display status maps to at most one banner; CONFIRMED shows none.
        when (displayStatus) {
            TxDisplayStatus.REPLACED -> Banner(stringResource(R.string.tx_replaced_note), tone = BannerTone.INFO)
            TxDisplayStatus.CANCELED -> Banner(stringResource(R.string.tx_canceled_note), tone = BannerTone.INFO)
            TxDisplayStatus.PENDING, TxDisplayStatus.SPEEDING_UP, TxDisplayStatus.CANCELING ->
                Banner(stringResource(R.string.tx_pending_note), tone = BannerTone.INFO)
            // A failed token transfer gets an error note that names the fee asset's symbol; any
            // other failure reason uses the generic failure note.
            TxDisplayStatus.FAILED -> if (record.failureReason == TxFailureReason.TOKEN_TRANSFER_FAILED) {
                Banner(
                    stringResource(R.string.tx_token_transfer_failed_note, record.feeAsset.symbol),
                    tone = BannerTone.ERROR,
                )
            } else {
                Banner(stringResource(R.string.tx_failed_note), tone = BannerTone.ERROR)
            }
            TxDisplayStatus.EXPIRED -> Banner(stringResource(R.string.tx_expired_note), tone = BannerTone.INFO)
            TxDisplayStatus.NOT_SENT -> Banner(stringResource(R.string.tx_not_sent_note), tone = BannerTone.INFO)
            TxDisplayStatus.RETURNED -> Banner(stringResource(R.string.tx_returned_note), tone = BannerTone.INFO)
            TxDisplayStatus.NOT_FOUND -> Banner(stringResource(R.string.tx_not_found_note), tone = BannerTone.WARNING)
            TxDisplayStatus.CONFIRMED -> Unit
        }
        // Replacement actions take precedence. The network-specific "cannot replace" note appears
        // only when actions cannot be offered and the record counts as an unreplaceable pending
        // one.
        if (TxReplacements.canOffer(record)) {
            PendingActions(onReplace = onReplace)
        } else if (TxReplacements.isUnreplaceablePending(record)) {
            Banner(stringResource(replaceUnavailableNote(record.asset.network.family)), tone = BannerTone.INFO)
        }

        // A replaced original links to the transaction that replaced it.
        record.replacement
            ?.takeIf { it.role == TxReplacementRole.ORIGINAL }
            ?.let { link ->
                val linkLabel = stringResource(R.string.tx_view_replacement)
                // Opens the explorer page for the linked hash. A snackbar reports the failure only
                // when openUrl returns false.
                OutlineButton(linkLabel, onClick = {
                    if (!openUrl(context, record.asset.network.explorer.transaction(link.otherHash), dark)) {
                        scope.launch { snackbar.showSnackbar(linkFailed) }
                    }
                })
            }

        DetailCard {
            DetailRow(stringResource(R.string.common_status), value = stringResource(txStatusRes(displayStatus)))
            // The finality row appears only when the state has a finality value. Finalizing shows
            // its typical seconds through finalityDuration.
            state.finality?.let { finality ->
                DetailRow(
                    label = stringResource(R.string.tx_finality_label),
                    value = when (finality) {
                        is TxFinality.Final -> stringResource(R.string.tx_finality_final)
                        is TxFinality.Finalizing -> stringResource(
                            R.string.tx_finality_finalizing,
                            finalityDuration(finality.typicalSeconds, locale),
                        )
                    },
                    modifier = Modifier.testTag("tx_finality"),
                )
            }
            // Rows with optional data, such as the date here and the confirmations, tag and memo
            // below, are omitted when their value is null.
            record.timestampMillis?.let { DetailRow(stringResource(R.string.common_date), value = formats.dateTime(it)) }
            // A network operation moves no amount; only its fee is shown.
            if (record.kind != TxKind.NETWORK_OPERATION) {
                DetailRow(stringResource(R.string.common_amount), value = DisplayFormat.amount(record.amount, record.asset, locale, true))
            }
            // Without a known fee, an inbound transfer notes that the sender paid it.
            DetailRow(
                stringResource(R.string.common_network_fee),
                value = record.fee?.let { DisplayFormat.amount(it, record.feeAsset, locale, true) }
                    ?: stringResource(if (record.direction == TxDirection.IN) R.string.tx_fee_paid_by_sender else R.string.common_unknown),
            )
            DetailRow(stringResource(R.string.common_network), value = record.asset.network.displayName)
            if (record.asset.isToken) {
                DetailRow(
                    stringResource(R.string.tx_token),
                    value = stringResource(R.string.common_asset_on_network, record.asset.symbol, record.asset.network.displayName),
                )
            }
            state.confirmations?.let { DetailRow(stringResource(R.string.tx_confirmations), value = it.toString()) }
            record.destinationTag?.let { DetailRow(stringResource(R.string.send_destination_tag_label), value = it.toString()) }
            record.comment?.let { DetailRow(stringResource(R.string.send_memo_label), value = it) }
        }

        // The address book's name is shown only above the address that equals the counterparty, so
        // the own address is never labeled with the entry's name.
        DetailCard {
            DetailRow(stringResource(R.string.common_from)) {
                from?.let {
                    if (from == record.counterparty) state.counterpartyEntry?.let { entry -> Text(entry.name, style = MaterialTheme.typography.titleMedium) }
                    AddressText(it)
                } ?: Text(stringResource(R.string.common_unknown))
            }
            DetailRow(stringResource(R.string.common_to)) {
                to?.let {
                    if (to == record.counterparty) state.counterpartyEntry?.let { entry -> Text(entry.name, style = MaterialTheme.typography.titleMedium) }
                    AddressText(it)
                } ?: Text(stringResource(R.string.common_unknown))
            }
            // return@DetailCard leaves only this card's content lambda. A record with no
            // counterparty therefore shows no save button even when saving is allowed.
            if (state.canSaveCounterparty) {
                val counterparty = record.counterparty ?: return@DetailCard
                // The memo prefill is offered before onSaveAddress, so it is already set when the
                // save flow starts. Only outbound records prefill a memo, and the destination tag
                // wins over the comment. For example, an outbound record with tag 42 and a comment
                // prefills "42", while an inbound one prefills null.
                TextButton(
                    onClick = {
                        AddressBookMemoPrefill.offer(
                            networkId = record.asset.network.id,
                            address = counterparty,
                            memo = if (record.direction == TxDirection.OUT) record.destinationTag?.toString() ?: record.comment else null,
                        )
                        onSaveAddress(counterparty)
                    },
                    modifier = Modifier.padding(horizontal = 4.dp).heightIn(min = 48.dp),
                    content = saveToAddressBookContent,
                )
            }
        }

        DetailCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the hash take the remaining width, keeping room for the copy
                // button at the row's end.
                DetailRow(stringResource(R.string.common_transaction_hash), Modifier.weight(1f)) {
                    Text(record.hash, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
                }
                // The copied snackbar appears only when copyToClipboard returns true.
                IconButton(onClick = {
                    if (copyToClipboard(context, hashLabel, record.hash)) scope.launch { snackbar.showSnackbar(hashCopied) }
                }, content = copyHashIcon)
            }
        }
        // Opens the record's own explorerUrl, unlike the replacement link above, which builds its
        // URL from the other hash.
        OutlineButton(
            stringResource(R.string.common_view_on_explorer, record.asset.network.explorer.name),
            onClick = {
                if (!openUrl(context, record.explorerUrl, dark)) {
                    scope.launch { snackbar.showSnackbar(linkFailed) }
                }
            },
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Card holding the speed-up and cancel buttons for a record that can still be replaced. Each
 * button reports its ReplacementKind through onReplace.
 */
@Composable
private fun PendingActions(onReplace: (ReplacementKind) -> Unit) {
    DetailCard {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.tx_pending_actions_note), style = MaterialTheme.typography.bodyMedium)
            // The buttons are lambdas that take a Modifier, so the same button can be placed
            // either stacked or weighted within a row.
            val speedUp: @Composable (Modifier) -> Unit = { modifier ->
                SecondaryButton(
                    text = stringResource(R.string.tx_speed_up_button),
                    onClick = { onReplace(ReplacementKind.SPEED_UP) },
                    modifier = modifier.testTag("tx_speed_up"),
                )
            }
            val cancel: @Composable (Modifier) -> Unit = { modifier ->
                OutlineButton(
                    text = stringResource(R.string.tx_cancel_button),
                    onClick = { onReplace(ReplacementKind.CANCEL) },
                    modifier = modifier.testTag("tx_cancel"),
                )
            }
            // Large font scales stack the actions; otherwise they share one row equally.
            if (isLargeFontScale()) {
                speedUp(Modifier)
                cancel(Modifier)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    speedUp(Modifier.weight(1f))
                    cancel(Modifier.weight(1f))
                }
            }
        }
    }
}

/** Locale-formatted finality duration: whole hours, rounded-up minutes from two minutes on, otherwise seconds (at least one). */
fun finalityDuration(seconds: Long, locale: Locale): String {
    // Zero or negative input is treated as one second, so the result is never "0 sec".
    val value = seconds.coerceAtLeast(1L)
    return when {
        // Hours are used only for exact multiples. For example, 7200 gives 2 hours, while 5400
        // falls through to minutes as (5400 + 59) / 60 = 90.
        value >= 3_600 && value % 3_600 == 0L -> MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
            .format(Measure(value / 3_600, MeasureUnit.HOUR))
        // From 120 seconds on, minutes are rounded up by adding 59 before dividing. For example,
        // 121 becomes (121 + 59) / 60 = 3, and 3601 becomes 61, while 119 stays as 119 seconds.
        value >= 120 -> MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
            .format(Measure((value + 59) / 60, MeasureUnit.MINUTE))
        else -> MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT)
            .format(Measure(value, MeasureUnit.SECOND))
    }
}

/**
 * Picks the note explaining why a pending record cannot be replaced on the given chain family.
 * With no else branch, this when expression must list every ChainFamily, so a new family will not
 * compile until it is mapped here.
 */
@StringRes
private fun replaceUnavailableNote(family: ChainFamily): Int =
    when (family) {
        ChainFamily.XRP -> R.string.tx_replace_note_xrp
        ChainFamily.LITECOIN -> R.string.tx_replace_note_ltc
        ChainFamily.DOGECOIN -> R.string.tx_replace_note_doge
        ChainFamily.SOLANA -> R.string.tx_replace_note_sol
        ChainFamily.TON -> R.string.tx_replace_note_ton
        // These families share the Tron note.
        ChainFamily.TRON, ChainFamily.BITCOIN, ChainFamily.EVM -> R.string.tx_replace_tron_note
    }

// Static content of the save-to-address-book button and the copy-hash icon.

private val saveToAddressBookContent: @Composable RowScope.() -> Unit = @Composable {
    // The icon's contentDescription is null because the text label beside it already describes the
    // button.
    Icon(
        imageVector = Icons.Rounded.BookmarkAdd,
        contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.common_save_to_address_book))
}

private val copyHashIcon: @Composable () -> Unit = @Composable {
    // Unlike the save button's icon, this one carries a description because it is the button's
    // only content.
    Icon(
        imageVector = Icons.Rounded.ContentCopy,
        contentDescription = stringResource(R.string.a11y_copy_hash),
    )
}
