/*
 * Renders the review and result screens for replacing a pending transaction, either speeding it up
 * or canceling it, all driven by one ReplaceViewModel state flow. ReplaceReviewScreen collects
 * that state and turns the one-shot flags toResult, authenticate and message into side effects,
 * acknowledging each to the view model. It shows a failure, a spinner or ReplaceContent depending
 * on whether a failure or a quote is present. Confirming calls viewModel.confirm, may pass through
 * the high-fee dialog, and reaches viewModel.send only after the auth gate approves.
 * ReplaceContent, FeeComparison and FeeRows show the replaced movement, the fee tiers and the old
 * fee against the new one, and ReplaceResultScreen shows the broadcast outcome once state.result
 * exists.
 */
package com.melrora.wallet.ui.replace

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeParameters
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.ReplacementQuote
import com.melrora.wallet.kit.service.SendWarning
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.walletErrorMessage
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.common.secureDialogPolicy
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.DetailCard
import com.melrora.wallet.ui.components.DetailRow
import com.melrora.wallet.ui.components.EmptyState
import com.melrora.wallet.ui.components.FeeTierSegmentedButton
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.feeTierRes
import com.melrora.wallet.ui.send.BroadcastResultPage
import com.melrora.wallet.ui.send.CustomFeeContext
import com.melrora.wallet.ui.send.CustomFeeSheet
import com.melrora.wallet.ui.send.CustomFeeWarningLine
import com.melrora.wallet.ui.send.feeAmountText
import com.melrora.wallet.ui.send.feeTimeText
import com.melrora.wallet.ui.send.fiatOf
import com.melrora.wallet.ui.send.highFeePercent
import com.melrora.wallet.ui.wallets.reviewWalletName
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/** Shared chrome for the speed-up and cancel review screens. */
@Composable
fun ReplaceReviewScreen(
    viewModel: ReplaceViewModel,
    onBack: () -> Unit,
    onResult: () -> Unit,
) {
    SecureWindow()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val resources = LocalResources.current
    val locale = currentLocale()
    // One snackbar host is remembered across recompositions and shared by the auth-cancel callback
    // and the message effect below.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val authGate = rememberAuthGate()
    AuthGateHost(authGate)
    // rememberSaveable keeps the custom fee sheet open across configuration changes; plain
    // remember would close it on rotation.
    var showCustomSheet by rememberSaveable { mutableStateOf(false) }
    // Any kind other than SPEED_UP takes the cancel strings for titles, bodies and the confirm
    // label.
    val speedUp = state.kind == ReplacementKind.SPEED_UP

    // The effect restarts whenever toResult changes, but only navigates on true, and it reports
    // the result as shown to the view model before calling onResult.
    LaunchedEffect(state.toResult) {
        if (state.toResult) {
            viewModel.onResultShown()
            onResult()
        }
    }
    // The string is resolved here during composition because stringResource is composable and
    // cannot be called from inside the auth callback.
    val canceledMessage = stringResource(R.string.error_auth_canceled)
    LaunchedEffect(state.authenticate) {
        if (!state.authenticate) return@LaunchedEffect
        // The request is acknowledged before prompting. The gate is asked with the SIGN reason,
        // send runs only on approval, and a refusal just shows the canceled snackbar, leaving the
        // review in place.
        viewModel.onAuthenticateHandled()
        authGate.authenticate(AuthReason.SIGN) { approved ->
            if (approved) {
                viewModel.send()
            } else {
                scope.launch { snackbarHostState.showSnackbar(canceledMessage) }
            }
        }
    }
    // Copied to a local so the when below can smart-cast to ReplaceMessage.Error; the delegated
    // state property cannot be smart-cast.
    val message = state.message
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        viewModel.onMessageShown()
        // For Insufficient, the symbol comes from the quote's fee asset first, then the record's
        // fee asset, and is empty when neither is known.
        val text = when (message) {
            ReplaceMessage.FeeChanged -> resources.getString(R.string.fee_changed)
            ReplaceMessage.Insufficient -> resources.getString(
                R.string.tx_replace_error_insufficient,
                state.quote?.feeAsset?.symbol ?: state.record?.feeAsset?.symbol.orEmpty(),
            )
            is ReplaceMessage.Error -> replaceErrorText(
                resources,
                message.error,
                locale,
                state.record?.asset,
            )
        }
        // The snackbar is launched in the composition scope rather than awaited here, so a later
        // message restarting this effect does not cancel the one already showing.
        scope.launch { snackbarHostState.showSnackbar(text) }
    }
    // Back must never abandon an in-flight broadcast: stay put while it runs.
    BackHandler(enabled = state.busy) { /* swallow */ }

    // Locals again allow smart casts inside the when branches and the slot lambdas below.
    val quote = state.quote
    val failure = state.failure
    FlowScaffold(
        title = stringResource(
            if (speedUp) R.string.tx_speed_up_title else R.string.tx_cancel_title,
        ),
        onBack = if (state.busy) null else onBack,
        snackbarHostState = snackbarHostState,
        bottomBar = when {
            // Bottom bar choice: a retryable failure such as Offline gets Retry, which reloads via
            // load. ReplacementUnavailable gets Done, which leaves the screen. A loaded quote gets
            // the confirm button, and while still loading there is no bar.
            failure != null && failure !is WalletError.ReplacementUnavailable -> {
                {
                    PrimaryButton(
                        text = stringResource(R.string.common_retry),
                        onClick = viewModel::load,
                    )
                }
            }
            failure != null -> {
                { PrimaryButton(text = stringResource(R.string.common_done), onClick = onBack) }
            }
            quote != null -> {
                {
                    // The label follows the phase: SIGNING and BROADCASTING show progress text,
                    // and every other phase shows the kind-specific confirm text.
                    val label = when (state.phase) {
                        ReplacePhase.SIGNING -> stringResource(R.string.review_signing)
                        ReplacePhase.BROADCASTING -> stringResource(R.string.review_sending)
                        else -> stringResource(
                            if (speedUp) R.string.tx_speed_up_confirm else R.string.tx_cancel_confirm,
                        )
                    }
                    // Confirm is enabled only when an option is selected and nothing is in flight;
                    // while busy it shows its loading state instead.
                    PrimaryButton(
                        text = label,
                        onClick = viewModel::confirm,
                        modifier = Modifier.rejectObscuredTouches(),
                        enabled = state.selectedOption != null && !state.busy,
                        loading = state.busy,
                    )
                }
            }
            else -> null
        },
    ) {
        // Same precedence as the bottom bar: a failure wins over a quote, and no quote yet means
        // the spinner.
        when {
            failure != null -> ReplaceFailure(failure)
            quote == null -> Box(
                modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            else ->
                ReplaceContent(
                    state = state,
                    quote = quote,
                    walletName = reviewWalletName(viewModel.walletId),
                    onSelectTier = viewModel::selectTier,
                    onCustom = { showCustomSheet = true },
                )
        }
    }

    // Read into a local so the dialog's text lambda can use it as non-null.
    val summary = state.summary
    // OK confirms the high fee and goes on to authentication; Cancel and outside dismissal
    // dismiss the dialog.
    if (state.showHighFeeDialog && summary != null) {
        // The dialog appears only when the view model raises showHighFeeDialog and a summary
        // exists, and the percentage is formatted from that summary's fee and amount.
        AlertDialog(
            onDismissRequest = viewModel::dismissHighFee,
            confirmButton = {
                TextButton(
                    onClick = viewModel::confirmHighFee,
                    modifier = Modifier.rejectObscuredTouches(),
                ) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissHighFee) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.fee_high_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.fee_high_body,
                        highFeePercent(
                            summary.feePercentOfAmount,
                            summary.fee,
                            summary.amount,
                            locale,
                        ),
                    ),
                )
            },
            properties = DialogProperties(securePolicy = secureDialogPolicy()),
        )
    }

    // The sheet needs a quote. If the quote goes null while showCustomSheet stays true, the sheet
    // disappears and comes back once a quote returns.
    if (showCustomSheet && quote != null) {
        // The view model's evaluation wins; the quote-based replacement check is the fallback.
        val context = remember(quote) {
            // Rebuilt only when the quote object changes, so recommendedCustomFee is read once per
            // quote and the evaluate lambda always captures the current quote.
            CustomFeeContext(
                quote.market,
                asset = quote.asset,
                feeAsset = quote.feeAsset,
                options = quote.options,
                recommended = viewModel.recommendedCustomFee(),
                evaluate = { custom ->
                    viewModel.evaluateCustomFee(custom)
                        ?: CustomFees.evaluateReplacement(quote, custom)
                },
            )
        }
        // Applying hands the custom fee to the view model and then closes the sheet; dismissing
        // only closes it and leaves the fee as it was.
        CustomFeeSheet(
            context = context,
            initial = state.customFee,
            feePrice = state.feePrice,
            fiat = state.fiat,
            onApply = { custom ->
                viewModel.applyCustomFee(custom)
                showCustomSheet = false
            },
            onDismiss = { showCustomSheet = false },
            securePolicy = secureDialogPolicy(),
        )
    }
}

/**
 * Maps an error to snackbar text. Replacement-unavailable and invalid-custom-fee errors keep their
 * specific message, the listed network and node errors collapse into one load-failure string, and
 * anything else uses the general wallet error message.
 */
private fun replaceErrorText(
    resources: Resources,
    error: WalletError,
    locale: Locale,
    asset: Asset?,
): String = when (error) {
    is WalletError.ReplacementUnavailable,
    is WalletError.InvalidCustomFee -> resources.walletErrorMessage(error, locale, asset)
    // For example, Timeout or a NodeRejected of any content both show tx_replace_error_load,
    // without details.
    WalletError.Offline,
    WalletError.Timeout,
    WalletError.ServiceUnavailable,
    WalletError.RateLimited,
    WalletError.InvalidResponse,
    WalletError.WrongChain,
    is WalletError.NodeRejected -> resources.getString(R.string.tx_replace_error_load)
    else -> resources.walletErrorMessage(error, locale, asset)
}

/**
 * Full-screen failure state. ReplacementUnavailable gets the error icon and its specific message;
 * every other error gets the offline icon and the generic load text, matching the Retry button
 * shown for it.
 */
@Composable
private fun ReplaceFailure(error: WalletError) {
    val resources = LocalResources.current
    val locale = currentLocale()
    val unavailable = error is WalletError.ReplacementUnavailable
    EmptyState(
        icon = if (unavailable) Icons.Rounded.ErrorOutline else Icons.Rounded.CloudOff,
        title = stringResource(R.string.error_title),
        body = if (unavailable) {
            // Called without an asset, unlike the snackbar path, which passes the record's asset.
            resources.walletErrorMessage(error, locale)
        } else {
            stringResource(R.string.tx_replace_error_load)
        },
    )
}

/**
 * Body of the review once a quote exists. It describes the original transaction from
 * quote.original, then the fee choice, then the warnings.
 */
@Composable
private fun ReplaceContent(
    state: ReplaceUiState,
    quote: ReplacementQuote,
    walletName: String?,
    onSelectTier: (FeeTier) -> Unit,
    onCustom: () -> Unit,
) {
    val locale = currentLocale()
    val record = quote.original
    val speedUp = state.kind == ReplacementKind.SPEED_UP
    val feeAsset = quote.feeAsset
    val family = record.asset.network.family
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(4.dp))
        Banner(
            text = stringResource(
                if (speedUp) R.string.tx_speed_up_body else R.string.tx_cancel_body,
            ),
            tone = BannerTone.INFO,
        )
        // The movement being replaced.
        DetailCard {
            // The wallet row is omitted when no name is resolved for the wallet.
            if (walletName != null) {
                DetailRow(label = stringResource(R.string.common_wallet), value = walletName)
            }
            DetailRow(
                label = stringResource(R.string.common_amount),
                value = DisplayFormat.signedAmount(
                    record.amount, record.asset, record.direction, locale,
                ),
            )
            // The recipient row is skipped for self transfers and when there is no counterparty; a
            // matching contact name is shown above the address when counterpartyEntry is present.
            if (record.direction != TxDirection.SELF) {
                record.counterparty?.let { address ->
                    DetailRow(
                        label = stringResource(R.string.common_to),
                        helper = {
                            state.counterpartyEntry?.let { entry ->
                                androidx.compose.material3.Text(
                                    text = entry.name,
                                    style = androidx.compose.material3.MaterialTheme
                                        .typography.titleMedium,
                                )
                            }
                            AddressText(address)
                        },
                    )
                }
            }
            DetailRow(
                label = stringResource(R.string.common_network),
                value = stringResource(
                    R.string.common_asset_on_network,
                    record.asset.symbol,
                    record.asset.network.displayName,
                ),
            )
        }
        androidx.compose.material3.Text(
            text = stringResource(R.string.common_network_fee),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // Accessibility description per tier: tier name, fee and expected time.
        val tierLabels = quote.options.associate { option ->
            option.tier to stringResource(
                R.string.a11y_fee_tier,
                stringResource(feeTierRes(option.tier)),
                feeAmountText(option.fee, feeAsset, locale),
                feeTimeText(record.asset.network, option.tier, option.etaSeconds),
            )
        }
        // Tiers come in quote order; the buttons lock while busy, and the custom segment shows as
        // selected whenever a custom fee is applied.
        FeeTierSegmentedButton(
            tiers = quote.options.map { it.tier },
            selected = state.tier,
            onSelect = onSelectTier,
            descriptions = tierLabels,
            enabled = !state.busy,
            customSelected = state.customFee != null,
            onCustom = onCustom,
        )
        // Shows the original fee next to the new fee and the selected option's speed.
        FeeComparison(state, quote)
        // Insufficient funds for the selected option surface inline.
        state.selectedOption?.error?.let {
            // Any non-null error on the selected option shows this insufficient-funds text, naming
            // the fee asset's symbol.
            Banner(
                text = stringResource(R.string.tx_replace_error_insufficient, feeAsset.symbol),
                tone = BannerTone.ERROR,
            )
        }
        val summary = state.summary
        // The high-fee warning is also shown inline, independent of whether the dialog is open.
        // Custom-fee warnings after it come from the summary first, and otherwise from
        // customEvaluation only while a custom fee is applied.
        summary?.let { warningSummary ->
            if (SendWarning.HIGH_FEE in warningSummary.warnings) {
                Banner(
                    text = stringResource(
                        R.string.fee_high_body,
                        highFeePercent(
                            warningSummary.feePercentOfAmount,
                            warningSummary.fee,
                            warningSummary.amount,
                            locale,
                        ),
                    ),
                    tone = BannerTone.ERROR,
                    title = stringResource(R.string.fee_high_title),
                )
            }
        }
        (summary?.customFeeWarnings
            ?: state.customEvaluation?.takeIf { state.customFee != null }?.warnings
            ?: emptyList())
            .forEach { CustomFeeWarningLine(it, quote.asset) }
        Text(
            text = stringResource(R.string.tx_replace_fee_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    }
}

/** Original and new fee rows plus the selected option's speed. */
@Composable
private fun FeeComparison(
    state: ReplaceUiState,
    quote: ReplacementQuote,
) {
    val locale = currentLocale()
    val family = quote.original.asset.network.family
    // Speed row parts: the tier name, or custom when a custom fee is applied, then the ETA text
    // and, for Bitcoin parameters only, the sat/vB rate as a locale integer. Missing parts are
    // dropped by listOfNotNull and the rest joined with a middle dot.
    DetailCard {
        FeeRows(state, quote)
        state.selectedOption?.let { option ->
            DetailRow(
                label = stringResource(R.string.review_speed),
                value = listOfNotNull(
                    stringResource(
                        if (state.customFee != null) R.string.fee_tier_custom
                        else feeTierRes(option.tier),
                    ),
                    feeTimeText(quote.original.asset.network, option.tier, option.etaSeconds),
                    (option.parameters as? FeeParameters.Bitcoin)?.let {
                        stringResource(
                            R.string.fee_rate_sat_vb,
                            NumberFormat.getIntegerInstance(locale).format(it.satPerVbyte),
                        )
                    },
                ).joinToString(" · "),
            )
        }
    }
}

/**
 * Fee text helper: the fee in the fee asset plus an approximate fiat value when fiatOf can produce
 * one, joined by two spaces. Without a price only the native amount appears.
 */
@Composable
private fun FeeRows(
    state: ReplaceUiState,
    quote: ReplacementQuote,
) {
    val locale = currentLocale()
    val feeAsset = quote.feeAsset
    fun text(amount: BigInteger) = listOfNotNull(
        feeAmountText(amount, feeAsset, locale),
        fiatOf(amount, feeAsset, state.feePrice, state.fiat, locale)
            ?.let { "≈ $it" },
    ).joinToString("  ")

    val original = text(quote.originalFee)
    // Null when no new fee is known yet, in which case the accessibility label falls back to the
    // original fee alone.
    val updated = state.newFee?.let(::text)
    val summaryLabel = updated?.let {
        stringResource(R.string.a11y_replace_fee, original, it)
    } ?: original
    // clearAndSetSemantics replaces the rows' own semantics, so a screen reader hears the single
    // combined summaryLabel instead of each text separately.
    Column(modifier = Modifier.clearAndSetSemantics { contentDescription = summaryLabel }) {
        DetailRow(
            label = stringResource(R.string.tx_replace_original_fee),
            helper = {
                androidx.compose.material3.Text(
                    text = original,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (quote.originalMaxFee > quote.originalFee) {
                    // The up-to line appears only when the original maximum exceeds the fee
                    // actually charged; equal values show nothing extra.
                    androidx.compose.material3.Text(
                        text = stringResource(
                            R.string.fee_tron_up_to,
                            feeAmountText(quote.originalMaxFee, feeAsset, locale),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
        DetailRow(
            label = stringResource(R.string.tx_replace_new_fee),
            helper = {
                if (updated != null) {
                    // The new maximum follows the same rule: it is shown only when it is strictly
                    // greater than the new fee.
                    androidx.compose.material3.Text(
                        text = updated,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // TRON: separate max-fee exposure on the new leg.
                    state.newMaxFee
                        ?.takeIf { it > (state.newFee ?: BigInteger.ZERO) }
                        ?.let { max ->
                            androidx.compose.material3.Text(
                                text = stringResource(
                                    R.string.fee_tron_up_to,
                                    feeAmountText(max, feeAsset, locale),
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                }
            },
        )
    }
}

/** Result screen shared by both kinds; shows nothing until a result exists. */
@Composable
fun ReplaceResultScreen(
    viewModel: ReplaceViewModel,
    onDone: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Returns without composing anything until the view model holds a result.
    val result = state.result ?: return
    val speedUp = state.kind == ReplacementKind.SPEED_UP
    val title = stringResource(
        if (speedUp) R.string.result_speed_up_title else R.string.result_cancel_title,
    )
    val body = stringResource(
        if (speedUp) R.string.result_speed_up_body else R.string.result_cancel_body,
    )
    // The failure text depends on whether the original transaction won the race.
    val button = stringResource(
        if (state.lostRace) R.string.tx_replace_error_confirmed
        else R.string.tx_replace_error_rejected,
    )
    // When the original transaction won the race, the rejection text says it already confirmed and
    // the rejection reason is hidden. The explorer name is empty when the record, network or
    // explorer is missing.
    BroadcastResultPage(
        result = result,
        successTitle = title,
        successBody = body,
        rejectedBody = button,
        onDone = onDone,
        showRejectedReason = !state.lostRace,
        explorerName = state.record?.asset?.network?.explorer?.name.orEmpty(),
    )
}
