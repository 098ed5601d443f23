/*
 * Renders the amount step of the send flow from the state that SendViewModel publishes, and
 * forwards each user action back to the view model. The view model owns all amount, fee and
 * navigation logic; this screen only turns that state into error text, a converted amount and
 * notes. Going to Review is driven by state: the screen sees TO_REVIEW, acknowledges it, then
 * calls onReview. Two saved flags control the fee-details sheet and the custom-fee sheet, and the
 * details sheet can hand off to the custom one.
 */
package com.melrora.wallet.ui.send

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.FeeParameters
import com.melrora.wallet.kit.service.SendDraft
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.walletErrorMessage
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigDecimal
import kotlinx.coroutines.launch

/** Amount step of the send flow: destination summary, amount entry and fee selection. */
@Composable
fun SendAmountScreen(viewModel: SendViewModel, onBack: () -> Unit, onReview: () -> Unit) {
    // Collection follows the lifecycle, so updates stop while the screen is below STARTED and
    // resume afterwards.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val resources = LocalResources.current
    val locale = currentLocale()
    val focus = LocalFocusManager.current
    // The snackbar queue is kept across recompositions, but it is not saveable, so a snackbar in
    // progress is lost when the activity is recreated.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both sheet flags use rememberSaveable, so an open sheet is open again after a configuration
    // change.
    var showFeeSheet by rememberSaveable { mutableStateOf(false) }
    var showCustomSheet by rememberSaveable { mutableStateOf(false) }

    // Tell the ViewModel on every resume, e.g. after returning from Review.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.onReviewClosed() }
    // The navigation request is cleared before onReview runs. If TO_REVIEW were still set when
    // this composable re-entered composition, the effect would launch again and push Review a
    // second time.
    LaunchedEffect(state.navigation) {
        if (state.navigation == SendNavigation.TO_REVIEW) {
            viewModel.onNavigated(SendNavigation.TO_REVIEW)
            onReview()
        }
    }

    // Error messages raised while editing are consumed and shown in a snackbar.
    val message = state.message
    // The message text is resolved here in composition, because the effect below is keyed only on
    // the message and does not read resources or locale itself.
    val pasteError = (message as? SendMessage.Error)?.error
    val pasteErrorText = pasteError?.let { resources.walletErrorMessage(it, locale, state.asset) }
    // Errors are consumed only while editing. The snackbar runs in the screen's scope, not the
    // effect's scope: if onMessageShown clears the message, the key change cancels this effect,
    // and a snackbar shown inside it would be cancelled too.
    LaunchedEffect(message) {
        if (message is SendMessage.Error && state.phase == SendPhase.EDITING) {
            viewModel.onMessageShown()
            pasteErrorText?.let { scope.launch { snackbar.showSnackbar(it) } }
        }
    }

    val asset = state.asset
    val fiatMode = state.amountMode == AmountMode.FIAT
    val amountError = state.amountError
    // An error stays hidden until the view model sets showAmountError or the user has typed
    // something, and an Empty error only shows through the flag. For example, a blank field with
    // Empty stays quiet, while typing "0" yields Zero and shows at once.
    val errorVisible = amountError != null &&
        (state.showAmountError || (state.amountInput.isNotBlank() && amountError !is AmountError.Empty))
    // Any AmountError type not listed maps to null, which leaves the field unmarked.
    val errorText = if (errorVisible) when {
        amountError is AmountError.Empty -> resources.getString(R.string.error_amount_empty)
        amountError is AmountError.Invalid -> resources.getString(R.string.error_amount_invalid)
        // The decimal limit names the currency being typed: the fiat code in fiat mode, the asset
        // symbol otherwise.
        amountError is AmountError.TooManyDecimals -> resources.getString(
            R.string.error_amount_decimals,
            if (fiatMode) state.fiat.code else asset.symbol,
            amountError.decimals.toString(),
        )
        amountError is AmountError.Zero -> resources.getString(R.string.error_amount_zero)
        amountError is AmountError.Insufficient ->
            resources.getString(R.string.error_amount_insufficient, asset.symbol)
        amountError is AmountError.Unconfirmed -> resources.getString(R.string.error_amount_unconfirmed)
        // When the fee coin has a price but the token does not, a token-specific wording is used;
        // the same rule appears in the note below.
        amountError is AmountError.NoPrice ->
            if (state.feePrice != null && asset.isToken) {
                resources.getString(R.string.send_fiat_unavailable_token, asset.symbol)
            } else {
                resources.getString(R.string.send_fiat_unavailable)
            }
        amountError is AmountError.Wallet -> resources.walletErrorMessage(amountError.error, locale, asset)
        else -> null
    } else {
        null
    }
    // Null, zero or negative amounts give no converted line.
    val amount = state.amount?.takeIf { it.signum() > 0 }
    // state.amount is an integer in the asset's smallest unit, scaled by asset.decimals. For
    // example, 150000000 with 8 decimals is 1.5, and at a price of 2000 it shows as 3000 in fiat.
    // In fiat mode the crypto amount is shown instead, and with no price nothing is shown.
    val otherSide = when {
        amount == null -> null
        fiatMode -> DisplayFormat.amount(amount, asset, locale, true)
        else -> state.price
            ?.let { BigDecimal(amount, asset.decimals).multiply(it) }
            ?.let { DisplayFormat.fiat(it, state.fiat, locale) }
    }

    // The Review button clears focus first, which closes the keyboard, and then asks the view
    // model to review. It shows loading while the phase is PREPARING.
    FlowScaffold(
        title = stringResource(R.string.send_title_asset, asset.symbol),
        onBack = onBack,
        snackbarHostState = snackbar,
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.send_review_button),
                onClick = {
                    focus.clearFocus()
                    viewModel.review()
                },
                loading = state.phase == SendPhase.PREPARING,
            )
        },
        controls = {
            Spacer(Modifier.height(24.dp))
            FeeSection(
                state = state,
                feePrice = state.feePrice,
                onSelectTier = viewModel::selectTier,
                onRetry = viewModel::retryFee,
                onOpenDetails = { showFeeSheet = true },
                onCustom = { showCustomSheet = true },
            )
        },
        content = {
            Spacer(Modifier.height(8.dp))
            val address = state.recipient.address
            if (address != null) {
                // The recipient card is drawn only once an address is known.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = stringResource(R.string.common_to),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // A contact name appears only when the recipient matches an address-book
                        // entry.
                        state.recipientEntry?.let {
                            Text(text = it.name, style = MaterialTheme.typography.titleMedium)
                        }
                        Text(
                            text = AddressFormatter.shorten(address, 10, 8),
                            style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                        )
                        // memoKind comes from the network. Without it, no memo line is shown even
                        // if memo fields hold values.
                        val memoKind = state.memoKind
                        if (memoKind != null) {
                            // A destination tag takes precedence over a comment, while memoKind
                            // alone picks the label wording.
                            val memoValue =
                                state.memo.destinationTag?.toString() ?: state.memo.comment
                            if (memoValue != null) {
                                Text(
                                    text = stringResource(
                                        if (memoKind == NetworkMemo.DestinationTag) {
                                            R.string.settings_address_book_tag_value
                                        } else {
                                            R.string.settings_address_book_comment_value
                                        },
                                        memoValue,
                                    ),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // This spacing exists only together with the card, so the amount field sits at the
                // top when no address is known.
                Spacer(Modifier.height(16.dp))
            }

            OutlinedTextField(
                value = viewModel.amountText,
                onValueChange = viewModel::onAmountChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MelroraTheme.brandType.displayAmount,
                isError = errorText != null,
                label = { Text(stringResource(R.string.common_amount)) },
                placeholder = { Text("0") },
                suffix = {
                    Text(
                        text = if (fiatMode) state.fiat.code else asset.symbol,
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
                supportingText = {
                    if (errorText != null) {
                        // A polite live region lets accessibility services announce a changed
                        // error without interrupting speech in progress.
                        Text(text = errorText, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                shape = MaterialTheme.shapes.medium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spacer takes the weight when there is no conversion, which keeps the toggle
                // and the MAX chip at the end of the row.
                if (otherSide != null) {
                    Text(
                        text = "≈ $otherSide",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Switching modes needs a price to convert with, so the toggle is disabled without
                // one.
                IconButton(
                    onClick = viewModel::toggleAmountMode,
                    enabled = state.price != null,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.SwapVert,
                        contentDescription = if (fiatMode) {
                            stringResource(R.string.a11y_switch_to_crypto, asset.symbol)
                        } else {
                            stringResource(R.string.a11y_switch_to_fiat, state.fiat.code)
                        },
                    )
                }
                // The chip's selected state mirrors sendMax, so it reflects max mode however that
                // mode was set.
                FilterChip(selected = state.sendMax, onClick = viewModel::useMax, label = { Text("MAX") })
            }

            val parameters = state.selectedFee?.parameters
            state.available?.let { available ->
                Text(
                    text = stringResource(
                        if (parameters is FeeParameters.Xrp) {
                            // XRP wording is chosen from the selected fee's parameters and labels
                            // the available figure as the amount after the reserve.
                            R.string.send_xrp_available_after_reserve
                        } else {
                            R.string.send_available
                        },
                        DisplayFormat.amount(available, asset, locale, true),
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (parameters is FeeParameters.Xrp && parameters.reserve.signum() > 0) {
                // The reserve note is shown only for a positive reserve, formatted in the
                // network's coin.
                Text(
                    text = stringResource(
                        R.string.asset_xrp_reserve_note,
                        coinNumber(parameters.reserve, asset.network, locale),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (parameters is FeeParameters.Solana && !asset.isToken && !state.sendMax &&
                parameters.rentExemptMinimum.signum() > 0
            ) {
                // The rent note applies only to native SOL sends of a positive amount short of
                // max; a token send or a max send does not show it.
                Text(
                    text = stringResource(
                        R.string.send_sol_rent_note,
                        coinNumber(parameters.rentExemptMinimum, asset.network, locale),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            state.pendingAmount?.let { pending ->
                Text(
                    text = stringResource(
                        R.string.send_available_pending,
                        DisplayFormat.amount(pending, asset, locale, true),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val note = when {
                // The first matching case wins. For example, a native max send shows the fee note
                // even when no price is known.
                state.sendMax && !asset.isToken -> stringResource(R.string.send_max_fee_note)
                state.amountFromQr -> stringResource(R.string.send_scan_amount_filled)
                state.price == null && state.feePrice != null && asset.isToken ->
                    stringResource(R.string.send_fiat_unavailable_token, asset.symbol)
                state.price == null -> stringResource(R.string.send_fiat_unavailable)
                else -> null
            }
            if (note != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only show recipient notes that belong to the current address.
            val recipientState = state.recipientState
                ?.takeIf { state.recipientStateFor == state.recipient.address }
            if (recipientState != null) {
                // Recipient notes are hidden while the stored notes belong to an earlier address.
                Spacer(Modifier.height(12.dp))
                RecipientStateNotes(recipientState, asset)
            }
        },
    )
    // The details sheet is drawn only while a tiered quote exists; without one the flag can stay
    // set while nothing is shown.
    if (showFeeSheet) {
        val quote = state.fee.quote
        if (quote != null && quote.isTiered) {
            // Choosing custom from the details sheet closes it and opens the custom sheet in the
            // same event, so the two sheets never stack.
            FeeDetailsSheet(
                state = state,
                feePrice = state.feePrice,
                onSelectTier = viewModel::selectTier,
                onDismiss = { showFeeSheet = false },
                onCustom = {
                    showFeeSheet = false
                    showCustomSheet = true
                },
            )
        }
    }
    val feeQuote = state.fee.quote
    val market = feeQuote?.market
    // The custom sheet needs a quote with market data and network support; if any of these is
    // missing, the flag alone shows nothing.
    if (showCustomSheet && feeQuote != null && market != null && state.customFeeSupported) {
        // The context is rebuilt only when a new quote arrives, so the recommended fee is read
        // once per quote. The evaluator asks the view model first, and if it returns null it falls
        // back to CustomFees.evaluate with a fresh draft for the quote's asset.
        val context = remember(feeQuote) {
            CustomFeeContext(
                market,
                feeQuote.asset,
                feeQuote.feeAsset,
                feeQuote.options,
                viewModel.recommendedCustomFee(),
            ) { custom ->
                viewModel.evaluateCustomFee(custom)
                    ?: CustomFees.evaluate(feeQuote, SendDraft(feeQuote.asset), custom)
            }
        }
        // Applying hands the fee to the view model before closing the sheet; dismissing closes it
        // without changing the fee.
        CustomFeeSheet(
            context = context,
            initial = state.customFee,
            feePrice = state.feePrice,
            fiat = state.fiat,
            onApply = {
                viewModel.applyCustomFee(it)
                showCustomSheet = false
            },
            onDismiss = { showCustomSheet = false },
        )
    }
}
