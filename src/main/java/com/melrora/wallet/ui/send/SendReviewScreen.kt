/*
 * Builds the review page of the send flow from SendViewModel's state. The page has a details card
 * for amount, recipient, memo and network, a fee card, warning banners, an optional recipient-risk
 * checkbox, and a confirm button whose label follows the signing phase. Tapping confirm goes
 * through confirm(), which either lets the view model raise the high-fee dialog or runs
 * authentication; only an approved prompt calls viewModel.send. Navigation requests and
 * review-time messages arrive in the state and are acknowledged to the view model before the
 * screen acts, so each is handled once. While the state is busy, back presses are swallowed and
 * the scaffold gets no back action.
 */
package com.melrora.wallet.ui.send

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.service.SendWarning
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.common.secureDialogPolicy
import com.melrora.wallet.ui.common.walletErrorMessage
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.DetailCard
import com.melrora.wallet.ui.components.DetailRow
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.feeTierRes
import com.melrora.wallet.ui.wallets.reviewWalletName
import kotlinx.coroutines.launch

/**
 * Review step of the send flow: what is sent, to whom and at what fee. Confirming asks for the
 * high-fee acknowledgement when needed, then authentication, then signs and broadcasts.
 */
@Composable
fun SendReviewScreen(viewModel: SendViewModel, onBack: () -> Unit, onResult: () -> Unit) {
    SecureWindow()
    // The State object is kept beside the delegated value so confirm can read the latest state at
    // tap time, not the value captured when the button was composed.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Resources and locale are captured here for use inside the message effect, where composable
    // lookups are not allowed.
    val resources = LocalResources.current
    val locale = currentLocale()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val authGate = rememberAuthGate()
    AuthGateHost(authGate)
    // Resolved here because stringResource cannot be called inside the auth callback.
    val canceledText = stringResource(R.string.error_auth_canceled)
    // Only an approved prompt sends; a declined one just shows a snackbar.
    val authenticateAndSend: () -> Unit = {
        authGate.authenticate(AuthReason.SIGN) { approved ->
            if (approved) viewModel.send() else scope.launch { snackbar.showSnackbar(canceledText) }
        }
    }

    // Each navigation request is acknowledged before navigating, so it fires once.
    LaunchedEffect(state.navigation) {
        // Reads state.navigation again rather than the effect's key, so it gets the current value.
        // Any value other than these two falls through to else and does nothing.
        when (val navigation = state.navigation) {
            SendNavigation.TO_RESULT -> {
                viewModel.onNavigated(navigation)
                onResult()
            }
            // Returns to the amount step through onBack, the same callback the scaffold's back
            // action uses.
            SendNavigation.BACK_TO_AMOUNT -> {
                viewModel.onNavigated(navigation)
                onBack()
            }
            else -> Unit
        }
    }
    // Messages raised on review are shown here; those for the editing phase belong to the amount
    // screen.
    val message = state.message
    // Keyed on the message alone. The phase is read at the moment the effect runs, not when the
    // message was raised.
    LaunchedEffect(message) {
        // During EDITING the message is left unconsumed so the amount screen can show it.
        if (message == null || state.phase == SendPhase.EDITING) return@LaunchedEffect
        // Consuming the message changes the key and restarts this effect. The snackbar is
        // therefore launched in scope, because the restart would cancel a call made inside the
        // effect.
        viewModel.onMessageShown()
        // The when has no else, so a new SendMessage case fails to compile until it is mapped to
        // text here.
        val text = when (message) {
            SendMessage.FeeChanged -> resources.getString(R.string.fee_changed)
            SendMessage.Expired -> resources.getString(R.string.review_expired)
            is SendMessage.Error -> resources.walletErrorMessage(message.error, locale, state.asset)
        }
        scope.launch { snackbar.showSnackbar(text) }
    }
    // Back must never abandon a signing or broadcast in flight.
    BackHandler(enabled = state.busy) { /* swallow */ }

    // Copied into a local so a null check smart-casts it for both the body and the dialog.
    val summary = state.summary
    // While busy, onBack is passed as null. The confirm button is enabled only when a summary
    // exists and no recipient acknowledgement is outstanding, and it shows loading while busy.
    FlowScaffold(
        title = stringResource(R.string.review_title),
        onBack = if (state.busy) null else onBack,
        snackbarHostState = snackbar,
        bottomBar = {
            PrimaryButton(
                text = when (state.phase) {
                    // The label moves from signing to sending as the phase advances; any other
                    // phase shows the confirm label.
                    SendPhase.SIGNING -> stringResource(R.string.review_signing)
                    SendPhase.BROADCASTING -> stringResource(R.string.review_sending)
                    else -> stringResource(R.string.review_confirm_button)
                },
                onClick = { confirm(viewModel, authenticateAndSend, stateHolder) },
                modifier = Modifier.rejectObscuredTouches(),
                enabled = summary != null && !state.needsRecipientAcknowledgement,
                loading = state.busy,
            )
        },
    ) {
        // When there is no summary the body renders empty, while the scaffold and the disabled
        // button still show.
        if (summary == null) return@FlowScaffold
        val asset = summary.asset
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Spacer(Modifier.height(4.dp))
            DetailCard {
                // The wallet row appears only when reviewWalletName returns a name.
                reviewWalletName(viewModel.walletId)?.let {
                    DetailRow(label = stringResource(R.string.common_wallet), value = it)
                }
                // The amount and its fiat estimate are joined by two spaces. listOfNotNull drops
                // the estimate when fiatOf returns null, so the row then holds just the amount.
                DetailRow(
                    label = stringResource(R.string.review_you_send),
                    value = listOfNotNull(
                        DisplayFormat.amount(summary.amount, asset, locale, true),
                        fiatOf(summary.amount, asset, state.price, state.fiat, locale)?.let { "≈ $it" },
                    ).joinToString("  "),
                )
                // When the state has a recipient entry, its name is shown above the address;
                // otherwise only the address appears.
                DetailRow(
                    label = stringResource(R.string.common_to),
                    helper = {
                        state.recipientEntry?.let { Text(it.name, style = MaterialTheme.typography.titleMedium) }
                        AddressText(summary.to)
                    },
                )
                // A destination tag takes precedence over a comment. With tag 12345 and a comment
                // both set, the row shows "12345". The row appears only when memoKind is also
                // known, because memoKind picks the label.
                val memo = summary.destinationTag?.toString() ?: summary.comment
                val memoKind = state.memoKind
                if (memo != null && memoKind != null) {
                    DetailRow(label = memoRowLabel(memoKind), value = memo)
                }
                // The payment label and payment message rows appear only when the state carries
                // them.
                state.paymentLabel?.let { DetailRow(label = stringResource(R.string.review_payment_label), value = it) }
                state.paymentMessage?.let { DetailRow(label = stringResource(R.string.review_payment_message), value = it) }
                DetailRow(
                    label = stringResource(R.string.common_network),
                    value = stringResource(R.string.common_asset_on_network, asset.symbol, summary.network.displayName),
                )
            }
            DetailCard {
                // The fee is formatted in the fee asset, which can differ from the sent asset, and
                // priced with feePrice rather than price.
                DetailRow(
                    label = stringResource(R.string.common_network_fee),
                    value = listOfNotNull(
                        feeAmountText(summary.fee, summary.feeAsset, locale),
                        fiatOf(summary.fee, summary.feeAsset, state.feePrice, state.fiat, locale)?.let { "≈ $it" },
                    ).joinToString("  "),
                    // The costs the summary carries beside the fee, in the fee step's words.
                    helper = {
                        summary.recipientAccountCost?.takeIf { it.signum() > 0 }?.let {
                            // Formatted with the fee asset's decimals, with the sent asset's
                            // symbol passed as the second format argument. A zero or negative cost
                            // is skipped, and so is a non-positive l1Fee below.
                            FeeLine(stringResource(R.string.fee_sol_token_account, AmountFormatter.format(it, summary.feeAsset.decimals, locale), asset.symbol))
                        }
                        summary.attachedAmount?.let { FeeLine(stringResource(R.string.fee_ton_jetton_attached, feeAmountText(it, summary.feeAsset, locale))) }
                        if (summary.deploysWallet) FeeLine(stringResource(R.string.fee_ton_wallet_activation))
                        summary.l1Fee?.takeIf { it.signum() > 0 }?.let { FeeLine(stringResource(R.string.fee_l1_data_fee, feeAmountText(it, summary.feeAsset, locale))) }
                    },
                )
                // A custom fee overrides the tier label, whatever tier the summary holds.
                DetailRow(
                    label = stringResource(R.string.review_speed),
                    value = stringResource(
                        if (summary.customFee != null) R.string.fee_tier_custom else feeTierRes(summary.tier),
                    ),
                )
                DetailRow(
                    label = stringResource(R.string.review_estimated_time),
                    value = feeTimeText(summary.network, summary.tier, summary.etaSeconds),
                )
                // The total row appears only when the summary provides a total.
                summary.total?.let {
                    DetailRow(
                        label = stringResource(R.string.review_total_with_fee),
                        value = DisplayFormat.amount(it, asset, locale, true),
                    )
                }
            }
            // The banner text gets the fee's share of the amount from highFeePercent, which
            // receives feePercentOfAmount along with the fee and the amount.
            if (SendWarning.HIGH_FEE in summary.warnings) {
                Banner(
                    text = stringResource(
                        R.string.fee_high_body,
                        highFeePercent(summary.feePercentOfAmount, summary.fee, summary.amount, locale),
                    ),
                    tone = BannerTone.ERROR,
                    title = stringResource(R.string.fee_high_title),
                )
            }
            // Each custom-fee warning gets its own line, in the order the summary lists them.
            summary.customFeeWarnings.forEach { CustomFeeWarningLine(it, asset) }
            if (SendWarning.RECIPIENT_DISALLOWS_XRP in summary.warnings) {
                Banner(text = stringResource(R.string.send_xrp_incoming_disallowed_warning), tone = BannerTone.WARNING)
            }
            if (SendWarning.RECIPIENT_PROGRAM_ADDRESS in summary.warnings) {
                Banner(text = stringResource(R.string.send_sol_program_address_warning), tone = BannerTone.ERROR)
            }
            // A risky recipient must be acknowledged before the confirm button is enabled.
            if (summary.requiresRecipientConfirmation) {
                // The whole row is toggleable with the checkbox role, and the Checkbox has a null
                // onCheckedChange. A tap anywhere on the row therefore flips the acknowledgement,
                // and accessibility services see one control. Toggling is disabled while busy.
                Row(
                    modifier = Modifier.toggleable(
                        value = state.recipientRiskAcknowledged,
                        enabled = !state.busy,
                        role = Role.Checkbox,
                        onValueChange = viewModel::setRecipientRiskAcknowledged,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = state.recipientRiskAcknowledged, onCheckedChange = null)
                    Text(stringResource(R.string.review_recipient_ack), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The expiry notice shows only for a summary with an expiry time; no remaining time is
            // computed here.
            if (summary.expiresAtMillis != null) {
                Text(
                    stringResource(R.string.review_expires_in),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                stringResource(R.string.review_address_check),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Sending anyway acknowledges the fee and goes on to authentication.
    if (state.showHighFeeDialog && summary != null) {
        // Tapping outside the dialog and tapping the cancel button both call dismissHighFee. The
        // body repeats the banner's text, and the dialog window's secure policy comes from
        // secureDialogPolicy.
        AlertDialog(
            onDismissRequest = viewModel::dismissHighFee,
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.confirmHighFee()
                        authenticateAndSend()
                    },
                    modifier = Modifier.rejectObscuredTouches(),
                ) { Text(stringResource(R.string.fee_high_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissHighFee) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.fee_high_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.fee_high_body,
                        highFeePercent(summary.feePercentOfAmount, summary.fee, summary.amount, locale),
                    ),
                )
            },
            properties = DialogProperties(securePolicy = secureDialogPolicy()),
        )
    }
}

/**
 * Reads [state] when tapped, not when composed: an unacknowledged high fee opens its dialog
 * through send(), otherwise authentication runs.
 */
private fun confirm(viewModel: SendViewModel, authenticateAndSend: () -> Unit, state: State<SendUiState>) {
    // If needsHighFeeConfirmation is true, send() is called with no prompt shown. If it is false,
    // authenticateAndSend runs, and send() waits for approval.
    if (state.value.needsHighFeeConfirmation) viewModel.send() else authenticateAndSend()
}
