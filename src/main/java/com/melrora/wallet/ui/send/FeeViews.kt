/*
 * Renders the send screen's network-fee UI in Compose and supplies the text helpers behind it.
 * FeeSection reads the quote from SendUiState and shows one of three things: an error row, a
 * loading row, or, once a quote exists, the tier selector, a FeeSummaryRow and custom-fee
 * warnings. Tapping a tiered summary calls onOpenDetails; FeeDetailsSheet then lists every option
 * and reports the choice through onSelectTier before dismissing. Both views derive amounts the
 * same way: headlineFee for most chains and the maximum fee for Tron, formatted by feeAmountText
 * and priced by fiatOf, with feeTimeText and feeRateText adding the time and rate lines.
 * highFeePercent formats a fee-to-amount ratio as a locale percentage.
 */
package com.melrora.wallet.ui.send

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.format.AmountFormatter
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.CustomFeeIssue
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.FeeParameters
import com.melrora.wallet.kit.service.FeeQuote
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.customFeeIssueMessage
import com.melrora.wallet.ui.components.FeeTierSegmentedButton
import com.melrora.wallet.ui.components.SheetDragHandle
import com.melrora.wallet.ui.components.feeTierRes
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Scale used only by feeRateText to turn Dogecoin's integer koinuPerKilobyte into a per-kilobyte
 * coin figure, so 1000000 reads as 0.01.
 */
private const val DOGE_DECIMALS = 8

/**
 * EVM block time (ms) at or above which the canned EVM confirmation times apply; faster
 * EVM networks quote the live ETA instead.
 */
private const val ETHEREUM_LIKE_BLOCK_MILLIS = 10_000L

/** The canned confirmation time for a family/tier, or null when it must be quoted live. */
internal fun feeTimeRes(family: ChainFamily, tier: FeeTier): Int? = when (family) {
    ChainFamily.BITCOIN -> when (tier) {
        FeeTier.SLOW -> R.string.fee_time_btc_slow
        FeeTier.NORMAL -> R.string.fee_time_btc_normal
        FeeTier.FAST -> R.string.fee_time_btc_fast
    }
    // EVM labels are only candidates: feeTimeText discards them on networks whose blocks are
    // faster than ETHEREUM_LIKE_BLOCK_MILLIS.
    ChainFamily.EVM -> when (tier) {
        FeeTier.SLOW -> R.string.fee_time_eth_slow
        FeeTier.NORMAL -> R.string.fee_time_eth_normal
        FeeTier.FAST -> R.string.fee_time_eth_fast
    }
    // Tron returns the same label whatever the tier.
    ChainFamily.TRON -> R.string.fee_time_tron
    // These families have no canned label and always quote a live ETA.
    ChainFamily.XRP, ChainFamily.LITECOIN, ChainFamily.DOGECOIN, ChainFamily.SOLANA, ChainFamily.TON -> null
}

/**
 * A tier's localized confirmation time for this network: the canned label where one exists,
 * except on EVM networks with blocks faster than [ETHEREUM_LIKE_BLOCK_MILLIS], which state the
 * provider's estimate [etaSeconds] instead.
 */
@Composable
internal fun feeTimeText(network: Network, tier: FeeTier, etaSeconds: Long): String {
    // A null here means the family has no canned label, which forces the live-estimate path below.
    val bucketRes = feeTimeRes(network.family, tier)
    // The canned label wins for every non-EVM family that has one. EVM uses it only when blocks
    // take at least 10 s, so a 12000 ms network gets the label while a 2000 ms network falls
    // through to the live ETA.
    val byBuckets = bucketRes != null &&
        (network.family != ChainFamily.EVM || network.blockTimeMillis >= ETHEREUM_LIKE_BLOCK_MILLIS)
    if (byBuckets) return stringResource(bucketRes)
    val locale = currentLocale()
    // Keyed on locale and etaSeconds, so the MeasureFormat work reruns only when one of them
    // changes, not on every recomposition. Any failure inside runCatching becomes null instead of
    // throwing out of the composition.
    val elapsed = remember(locale, etaSeconds) {
        runCatching {
            // Round minutes up so the estimate never understates.
            val seconds = etaSeconds.coerceAtLeast(1)
            // Below two minutes the seconds are shown as they are; from 120 s up they become whole
            // minutes rounded up. For example, 125 s gives (125 + 59) / 60 = 3 min, while 90 s
            // stays 90 s, and an ETA of zero or less was clamped to 1 s just above.
            val measure = if (seconds >= 120) {
                Measure((seconds + 59) / 60, MeasureUnit.MINUTE)
            } else {
                Measure(seconds, MeasureUnit.SECOND)
            }
            // SHORT width asks the locale for its abbreviated unit form.
            MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT).format(measure)
        }.getOrNull()
    }
    // If formatting failed, the fallback is the canned label when the family has one, which can
    // only happen on fast EVM networks. Otherwise it is a clock-style elapsed time from DateUtils.
    return if (elapsed != null) {
        stringResource(R.string.fee_estimated_time, elapsed)
    } else {
        bucketRes?.let { stringResource(it) }
            ?: stringResource(R.string.fee_estimated_time, DateUtils.formatElapsedTime(etaSeconds.coerceAtLeast(1)))
    }
}

/**
 * Shared by the summary headline, the sheet totals and the TON attached and Tron activation lines,
 * so those amounts all format alike.
 */
internal fun feeAmountText(amount: BigInteger, feeAsset: Asset, locale: Locale): String =
    DisplayFormat.amount(amount, feeAsset, locale, true)

/** The approximate fiat value of [amount] of [asset], or null when no price is known. */
internal fun fiatOf(amount: BigInteger, asset: Asset, price: BigDecimal?, fiat: FiatCurrency, locale: Locale): String? {
    // A missing price yields null, and callers then simply leave the fiat text out.
    val unit = price ?: return null
    // amount is an integer in the asset's smallest unit, and BigDecimal(amount, decimals) places
    // the decimal point. For example, 150000 with 8 decimals is 0.0015, and at a price of 60000
    // that gives 90.
    return DisplayFormat.fiat(BigDecimal(amount, asset.decimals).multiply(unit), fiat, locale)
}

/** The chain-native rate of a quote, or null where the fee is one flat total. */
@Composable
internal fun feeRateText(option: FeeOption, locale: Locale): String? = when (val p = option.parameters) {
    is FeeParameters.Bitcoin -> stringResource(R.string.fee_rate_sat_vb, p.satPerVbyte.toString())
    is FeeParameters.Dogecoin -> stringResource(
        R.string.fee_rate_doge_kb,
        AmountFormatter.format(BigInteger.valueOf(p.koinuPerKilobyte), DOGE_DECIMALS, locale),
    )
    is FeeParameters.Evm -> stringResource(R.string.fee_rate_gwei, AmountFormatter.format(p.maxFeePerGas, 9, locale, 2))
    is FeeParameters.EvmLegacy -> stringResource(R.string.fee_rate_gwei, AmountFormatter.format(p.gasPrice, 9, locale, 2))
    // One debited total at every speed: no rate to contrast.
    is FeeParameters.Tron, is FeeParameters.Xrp, is FeeParameters.Solana, is FeeParameters.Ton -> null
}

/**
 * The headline amount for an option: the network fee, plus on Solana the recipient
 * account cost ([FeeParameters.Solana.recipientAccountCost]).
 */
internal fun headlineFee(option: FeeOption): BigInteger {
    val params = option.parameters
    // Solana's headline adds the recipient account cost to the network fee, so a fee of 5000 plus
    // a cost of 2039280 gives 2044280 in the smallest unit. Every other chain shows option.fee
    // unchanged.
    return if (params is FeeParameters.Solana)
        option.fee + params.recipientAccountCost
    else
        option.fee
}

/**
 * True for TON quotes, whose final debit may differ from [headlineFee]; the headline
 * then gets an "≈" prefix.
 */
internal fun isApproximateFee(parameters: FeeParameters?): Boolean = parameters is FeeParameters.Ton

/**
 * Whether to show an "up to" line: the maximum fee exceeds the fee, except on Solana and TON.
 */
internal fun showsUpToFee(option: FeeOption): Boolean =
    option.parameters !is FeeParameters.Solana
        && option.parameters !is FeeParameters.Ton
        && option.maxFee > option.fee

/**
 * Formats amount with feeAmountText and adds the "≈ " prefix for TON parameters only; null
 * parameters or any other chain get the plain text.
 */
internal fun feeHeadlineText(
    amount: BigInteger,
    feeAsset: Asset,
    parameters: FeeParameters?,
    locale: Locale,
): String {
    val text = feeAmountText(amount, feeAsset, locale)
    return if (isApproximateFee(parameters)) "≈ " + text else text
}

/**
 * The extra network-cost lines a quote may carry: on Solana the token account cost and the
 * priority fee, on TON the attached amount and the wallet activation. [explain] adds a note
 * under each line.
 */
@Composable
internal fun NetworkFeeLines(
    parameters: FeeParameters,
    asset: Asset,
    feeAsset: Asset,
    explain: Boolean,
    recipientAccountCost: BigInteger? = null,
) {
    val locale = currentLocale()
    if (parameters is FeeParameters.Solana) {
        // An explicit cost overrides the one carried by the quote.
        val cost = recipientAccountCost ?: parameters.recipientAccountCost
        // Each cost line appears only for a strictly positive amount, so zero costs add nothing to
        // the layout. Notes are added only when explain is true.
        if (cost.signum() > 0) FeeLine(
            stringResource(
                R.string.fee_sol_token_account,
                AmountFormatter.format(cost, feeAsset.decimals, locale),
                asset.symbol,
            ),
            if (explain) stringResource(R.string.fee_sol_token_account_note, asset.symbol) else null,
        )
        // Shown only above zero, with its hint as the explained note.
        if (parameters.priorityFee.signum() > 0) FeeLine(
            stringResource(R.string.fee_sol_priority_fee, AmountFormatter.format(parameters.priorityFee, feeAsset.decimals, locale)),
            if (explain) stringResource(R.string.fee_sol_priority_fee_hint) else null,
        )
    } else if (parameters is FeeParameters.Ton) {
        // The TON attached amount goes through feeAmountText, while the Solana lines above format
        // raw decimals through AmountFormatter.
        if (parameters.attached.signum() > 0) FeeLine(
            stringResource(R.string.fee_ton_jetton_attached, feeAmountText(parameters.attached, feeAsset, locale)),
            if (explain) stringResource(R.string.fee_ton_jetton_attached_note, feeAsset.symbol) else null,
        )
        // Wallet activation is a flag rather than an amount, so this line carries no figure.
        if (parameters.deploysWallet) FeeLine(
            stringResource(R.string.fee_ton_wallet_activation),
            if (explain) stringResource(R.string.fee_ton_wallet_activation_note) else null,
        )
    }
}

/**
 * A two-level text block for cost lines. The main text is drawn in onSurface, with an optional
 * note beneath it in the muted onSurfaceVariant, and the block sits 6 dp below the previous
 * content.
 */
@Composable
internal fun FeeLine(text: String, note: String? = null) {
    Column(Modifier.padding(top = 6.dp)) {
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (note != null) {
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * One fee presentation for single-rate and tiered chains: the selected fee, time and
 * fiat value; tiered chains disclose alternatives through the Details sheet.
 */
@Composable
internal fun FeeSection(
    state: SendUiState,
    feePrice: BigDecimal?,
    onSelectTier: (FeeTier) -> Unit,
    onRetry: () -> Unit,
    onOpenDetails: () -> Unit,
    onCustom: () -> Unit = {},
) {
    val locale = currentLocale()
    // quote and error together pick one of three states: an error row when there is no quote and
    // an error, a spinner when there is no quote yet, and otherwise the full fee display.
    val quote = state.fee.quote
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.common_network_fee), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        // The error row is shown only while no quote exists; once a quote is present, an error is
        // not displayed in this section.
        if (quote == null && state.fee.error != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.send_fee_error),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                // onRetry is the only action offered in the error state.
                TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
            }
        } else if (quote == null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.send_fee_loading), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Only tiered quotes get the segmented tier selector; single-rate quotes go straight
            // to the summary.
            if (quote.isTiered) {
                // Builds one spoken description per tier, joining the tier name, fee amount and
                // confirmation time, keyed by tier for the segmented button. If two options share
                // a tier, the later one's label wins.
                val a11yLabels = quote.options.associate { option ->
                    option.tier to stringResource(
                        R.string.a11y_fee_tier,
                        stringResource(feeTierRes(option.tier)),
                        feeAmountText(option.fee, quote.feeAsset, locale),
                        feeTimeText(state.asset.network, option.tier, option.etaSeconds),
                    )
                }
                // Preset tiers, plus a Custom entry where custom fees are supported.
                FeeTierSegmentedButton(
                    tiers = quote.options.map { it.tier },
                    selected = state.tier,
                    onSelect = onSelectTier,
                    descriptions = a11yLabels,
                    customSelected = state.customFee != null,
                    onCustom = if (state.customFeeSupported) onCustom else null,
                )
            }
            // With a quote, the summary always appears and shows the option selected in state.
            FeeSummaryRow(quote, state, feePrice, onOpenDetails)
            // Single-rate chains show the Custom action below the summary, plus a reset
            // back to the quoted fee once a custom fee is set.
            if (!quote.isTiered && state.customFeeSupported) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The test tag lets UI tests find the single-rate Custom action.
                    TextButton(onClick = onCustom, modifier = Modifier.testTag("fee_custom")) {
                        Text(stringResource(R.string.fee_tier_custom))
                    }
                    if (state.customFee != null) {
                        // Reset selects the first quoted option's tier. The lambda is remembered
                        // per onSelectTier and quote, so it keeps its identity across
                        // recompositions.
                        val firstTier = remember(onSelectTier, quote) { { onSelectTier(quote.options.first().tier) } }
                        TextButton(onClick = firstTier) { Text(stringResource(R.string.fee_custom_reset)) }
                    }
                }
            }
            // Warnings from customEvaluation show only while a custom fee is set, so an evaluation
            // left over after a reset is not rendered.
            val customWarnings = if (state.customFee != null) state.customEvaluation?.warnings else null
            customWarnings?.forEach { issue -> CustomFeeWarningLine(issue, state.asset) }
            // With a quote already on screen, a refresh in progress adds a small loading line
            // instead of replacing the quote.
            if (state.fee.loading) {
                Text(
                    stringResource(R.string.send_fee_loading),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // This disclaimer sits outside the branches, so it shows in the error, loading and loaded
        // states alike.
        Text(
            stringResource(R.string.fee_paid_to_network),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun CustomFeeWarningLine(issue: CustomFeeIssue, asset: Asset) {
    val resources = LocalResources.current
    val locale = currentLocale()
    // customFeeIssueMessage turns the issue into localized text for this asset and locale.
    val message = resources.customFeeIssueMessage(issue, locale, asset)
    // An issue with no message renders no row at all.
    if (message == null) return
    Row(
        // Warning icon and text are one announcement.
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Rounded.WarningAmber,
            // The merged text carries the meaning.
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MelroraTheme.brand.negative,
        )
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The selected-option summary: the headline fee (for Solana including the recipient account
 * cost), its fiat value and time, and the chain-specific lines. Tiered chains open the details
 * on tap; single-rate chains read as one merged row.
 */
@Composable
private fun FeeSummaryRow(quote: FeeQuote, state: SendUiState, feePrice: BigDecimal?, onOpenDetails: () -> Unit) {
    val locale = currentLocale()
    // A selected fee in state, custom or preset, takes precedence; otherwise the option for the
    // current tier is looked up in the quote.
    val option = state.selectedFee ?: quote.option(state.tier)
    val isCustom = state.customFee != null
    // Non-null only for Tron, which switches the headline, the fiat base and the notes to the
    // maximum fee.
    val tronParams = option.parameters as? FeeParameters.Tron
    // Tron: a zero maximum reads as free, otherwise "up to" the maximum.
    val headline = if (tronParams != null) {
        // A maxFee of zero shows the free text; anything above zero shows the up-to wording with
        // that maximum.
        if (option.maxFee.signum() == 0) stringResource(R.string.fee_tron_free)
        else stringResource(R.string.fee_tron_up_to, feeAmountText(option.maxFee, quote.feeAsset, locale))
    } else {
        // Other chains show headlineFee, so Solana includes the recipient account cost and TON
        // gets the ≈ prefix.
        feeHeadlineText(headlineFee(option), quote.feeAsset, option.parameters, locale)
    }
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // A tiered summary acts as a button to the details sheet; a single-rate summary merges its
        // children into one accessibility node instead.
        val tiered = quote.isTiered
        ListItem(
            headlineContent = { Text(headline, style = MaterialTheme.typography.titleMedium) },
            modifier = when {
                tiered -> Modifier.clickable(onClick = onOpenDetails)
                else -> Modifier.semantics(mergeDescendants = true) {}
            }.testTag("fee_summary"),
            supportingContent = {
                Column {
                    // Fiat is priced on the same figure as the headline: the maximum for Tron,
                    // headlineFee otherwise.
                    val feeForFiat = if (tronParams != null) option.maxFee else headlineFee(option)
                    val fiat = fiatOf(feeForFiat, quote.feeAsset, feePrice, state.fiat, locale)
                    val time = feeTimeText(state.asset.network, option.tier, option.etaSeconds)
                    val approximatePrefix = if (fiat != null) "≈ $fiat" else null
                    val customPrefix = if (isCustom) stringResource(R.string.fee_tier_custom) else null
                    // Parts join with " · " and nulls drop out. A custom fee with a known price
                    // gives three segments (custom label, "≈ fiat", time), while no price and no
                    // custom fee leave only the time.
                    Text(listOfNotNull(customPrefix, approximatePrefix, time).joinToString(" · "))
                    // Non-Tron chains add an up-to line when maxFee exceeds the fee, reusing the
                    // Tron up-to string; Tron already states its maximum in the headline.
                    if (tronParams == null && showsUpToFee(option)) {
                        Text(
                            stringResource(R.string.fee_tron_up_to, feeAmountText(option.maxFee, quote.feeAsset, locale)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Chain-specific lines first, then the L1 data fee.
                    NetworkFeeLines(option.parameters, state.asset, quote.feeAsset, explain = !tiered)
                    // Only FeeParameters.Evm carries l1Fee; EvmLegacy parameters and a zero fee
                    // produce no line.
                    val l1 = (option.parameters as? FeeParameters.Evm)?.l1Fee?.takeIf { it.signum() > 0 }
                    if (l1 != null) FeeLine(stringResource(R.string.fee_l1_data_fee, feeAmountText(l1, quote.feeAsset, locale)))
                    // Tron notes come last, after the generic lines.
                    if (tronParams != null) TronFeeNotes(tronParams, quote.feeAsset, state.asset.isToken)
                }
            },
            trailingContent = if (tiered) ({ Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) }) else null,
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        )
    }
}

/** Tron notes: the account activation fee and, for tokens, the energy note. */
@Composable
private fun TronFeeNotes(params: FeeParameters.Tron, feeAsset: Asset, isToken: Boolean) {
    val locale = currentLocale()
    // The activation line appears only when the activation fee is positive.
    if (params.activationFee.signum() > 0) {
        FeeLine(stringResource(R.string.fee_tron_activation, feeAmountText(params.activationFee, feeAsset, locale)))
    }
    // The energy note is shown only for token transfers and carries no figure.
    if (isToken) Text(
        stringResource(R.string.fee_tron_energy_note),
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Bottom sheet listing every fee option with its time, rate and total, plus a Custom entry
 * where custom fees are supported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FeeDetailsSheet(
    state: SendUiState,
    feePrice: BigDecimal?,
    onSelectTier: (FeeTier) -> Unit,
    onDismiss: () -> Unit,
    onCustom: () -> Unit = {},
) {
    // Without a quote the function returns before composing the sheet.
    val quote = state.fee.quote ?: return
    val locale = currentLocale()
    // skipPartiallyExpanded opens the sheet fully rather than stopping at a partial height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // rememberSheetPlacement supplies the modifier and maximum width that the sheet uses.
    val placement = rememberSheetPlacement()
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = placement.modifier,
        sheetState = sheetState,
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { SheetDragHandle() },
    ) {
        // The scrolling list is drawn beneath the sheet's other layers.
        Column(
            Modifier
                .zIndex(-1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
                .selectableGroup(),
        ) {
            Text(
                stringResource(R.string.fee_speed_title),
                Modifier.padding(horizontal = 24.dp).semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(8.dp))
            quote.options.forEach { option ->
                val params = option.parameters as? FeeParameters.Tron
                // Same amount rule as the summary: Tron lists its maximum, and other chains use
                // headlineFee.
                val amount = if (params != null) option.maxFee else headlineFee(option)
                // A preset row reads as selected only when its tier matches state.tier and no
                // custom fee is set.
                val selected = option.tier == state.tier && state.customFee == null
                // Choosing a row reports the tier and then closes the sheet. The handler is
                // remembered per option, so each row keeps a stable lambda.
                val select = remember(onSelectTier, option, onDismiss) {
                    {
                        onSelectTier(option.tier)
                        onDismiss()
                    }
                }
                ListItem(
                    // Single-rate chains have no speed to choose, so no radio button.
                    leadingContent = if (quote.isTiered) ({
                        // onClick is null because the row's selectable modifier handles taps,
                        // which keeps a single touch target.
                        RadioButton(selected = selected, onClick = null)
                    }) else null,
                    headlineContent = {
                        Text(
                            if (quote.isTiered) stringResource(feeTierRes(option.tier))
                            else stringResource(R.string.common_network_fee),
                        )
                    },
                    supportingContent = {
                        // Each option shows its time and rate beside its total.
                        Column {
                            // Each row shows its time, its rate when the chain has one, any Tron
                            // notes, and the network lines without explanations.
                            Text(feeTimeText(state.asset.network, option.tier, option.etaSeconds))
                            feeRateText(option, locale)?.let { Text(it) }
                            if (params != null) TronFeeNotes(params, quote.feeAsset, state.asset.isToken)
                            NetworkFeeLines(option.parameters, state.asset, quote.feeAsset, explain = false)
                        }
                    },
                    trailingContent = {
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                if (params != null) {
                                    stringResource(R.string.fee_tron_up_to, feeAmountText(amount, quote.feeAsset, locale))
                                } else {
                                    feeAmountText(amount, quote.feeAsset, locale)
                                },
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The fiat line is left out when no price is known.
                            fiatOf(amount, quote.feeAsset, feePrice, state.fiat, locale)?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    },
                    // The whole row is the radio control.
                    modifier = Modifier.selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = select,
                    ),
                )
            }
            // Custom entry, selected while a custom fee is in use.
            if (state.customFeeSupported) {
                // The Custom row reflects state.selectedFee only while a custom fee is set;
                // otherwise it shows the prompt and an arrow.
                val custom = state.selectedFee.takeIf { state.customFee != null }
                // Tapping calls onCustom and, unlike the preset rows, does not dismiss the sheet
                // here.
                ListItem(
                    leadingContent = { RadioButton(selected = custom != null, onClick = null) },
                    headlineContent = { Text(stringResource(R.string.fee_tier_custom)) },
                    supportingContent = {
                        Column {
                            if (custom != null) {
                                // Same time and rate lines as the preset rows.
                                Text(feeTimeText(state.asset.network, custom.tier, custom.etaSeconds))
                                feeRateText(custom, locale)?.let { Text(it) }
                            } else {
                                Text(stringResource(R.string.fee_custom_title))
                            }
                        }
                    },
                    trailingContent = if (custom != null) ({
                        // The custom fee and its fiat value.
                        Column(horizontalAlignment = Alignment.End) {
                            Text(
                                feeAmountText(custom.fee, quote.feeAsset, locale),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            fiatOf(custom.fee, quote.feeAsset, feePrice, state.fiat, locale)?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }) else ({ Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) }),
                    modifier = Modifier.selectable(
                        selected = custom != null,
                        role = Role.RadioButton,
                        onClick = onCustom,
                    ),
                )
            }
        }
    }
}

/**
 * Formats a fee-to-amount ratio as a locale percentage with at most one fraction digit.
 */
internal fun highFeePercent(
    percent: BigDecimal?,
    fee: BigInteger,
    amount: BigInteger,
    locale: Locale,
): String {
    // A supplied percent is used as it is. Otherwise the value is fee × 100 / amount, rounded
    // half-up to one decimal: a fee of 3 on an amount of 40 gives 7.5, and a fee of 1 on 3 gives
    // 33.3.
    val value = percent ?: run {
        if (amount.signum() > 0) {
            BigDecimal(fee).multiply(BigDecimal(100))
                .divide(BigDecimal(amount), 1, RoundingMode.HALF_UP)
        } else {
            // A zero or negative amount is not divided, and the value falls back to 25.
            BigDecimal(25)
        }
    }
    // The percent formatter multiplies by 100, so the value is first shifted two places left: 7.5
    // becomes 0.075 and prints as 7.5%.
    return NumberFormat.getPercentInstance(locale)
        .apply { maximumFractionDigits = 1 }
        .format(value.movePointLeft(2))
}
