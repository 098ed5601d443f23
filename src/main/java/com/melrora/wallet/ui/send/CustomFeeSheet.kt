/*
 * Shows a modal bottom sheet for editing a custom network fee, with one text field for each fee
 * input the current fee market uses. Typed text is kept in saveable state for every CustomFeeField
 * entry. The market's fields are read from that state, parsed with the current locale into an
 * optional CustomFee, and a parsed fee is evaluated by the context. The evaluation's issues go to
 * the matching field's CustomFeeTextField, and its option goes to CustomFeeResult. tierRates
 * supplies the slow/fast reference rates shown under rate fields, and apply passes the parsed fee
 * to onApply only while the evaluation is valid.
 */
package com.melrora.wallet.ui.send

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.compose.ui.zIndex
import com.melrora.wallet.R
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.CustomFee
import com.melrora.wallet.kit.service.CustomFeeField
import com.melrora.wallet.kit.service.FeeMarket
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.FeeParameters
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.customFeeIssueMessage
import com.melrora.wallet.ui.common.customFeeValueText
import com.melrora.wallet.ui.common.walletErrorMessage
import com.melrora.wallet.ui.common.TestTags
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.util.Locale

/**
 * Advanced fee editor. The typed fields are parsed and evaluated through [context], showing
 * per-field errors and the resulting fee; apply is gated on the result being valid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomFeeSheet(
    context: CustomFeeContext,
    initial: CustomFee?,
    feePrice: BigDecimal?,
    fiat: FiatCurrency,
    onApply: (CustomFee) -> Unit,
    onDismiss: () -> Unit,
    securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
) {
    val locale = currentLocale()
    val resources = LocalResources.current
    // Recomputed only when the market changes, so a new context with the same market keeps the
    // same field list.
    val fields = remember(context.market) { CustomFeeInput.fields(context.market) }

    // Seeded from the existing fee, or the recommended one when there is none; the text survives
    // recomposition and configuration changes.
    val start = remember {
        (initial ?: context.recommended)?.let { CustomFeeInput.format(it, context.feeAsset, locale) } ?: emptyMap()
    }
    // One saveable slot exists per enum entry, not just per visible field, so the number and order
    // of rememberSaveable calls stays fixed even if the market's field list changes. start is
    // remembered without keys, so it seeds only the first composition; after a configuration
    // change the saved text wins over it.
    val texts = CustomFeeField.entries.associateWith { field ->
        rememberSaveable(field.name) { mutableStateOf(start[field] ?: "") }
    }

    // A new map is built each recomposition, but map equality compares contents, so the parse
    // below reruns only when some visible field's text or the locale actually changes.
    val strings = fields.associateWith { texts.getValue(it).value }
    val parsed = remember(strings, locale) {
        CustomFeeInput.parse(context.market, strings, context.feeAsset, locale)
    }

    // Null whenever parsing produced no fee, which hides the result card and per-field issues and
    // keeps apply disabled.
    val evaluation = remember(parsed.fee, context) { parsed.fee?.let { context.evaluate(it) } }

    // Skipping the partial state opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheet = rememberSheetPlacement()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = sheet.modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheet.maxWidth,
        dragHandle = { BottomSheetDefaults.DragHandle() },
        properties = ModalBottomSheetProperties(securePolicy = securePolicy),
    ) {
        // imePadding comes before verticalScroll, so the keyboard inset shrinks the scrollable
        // area and lower fields can still be scrolled above the keyboard.
        Column(
            modifier = Modifier
                .zIndex(-1f)
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
                .testTag("custom_fee_sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.fee_custom_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
            // Only the TRON market gets the explanatory note above the fields.
            if (context.market is FeeMarket.Tron) {
                Text(
                    stringResource(R.string.fee_custom_tron_note),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The index is used only to tell the last field, which gets the Done keyboard action
            // instead of Next.
            fields.forEachIndexed { index, field ->
                val issues = evaluation?.issues.orEmpty()
                val fieldIssues = issues.filter { it.field == field }
                // A parse error wins over a blocking issue; advisories follow only when neither applies.
                val parseError = parsed.errors[field]

                // Precedence example: a field whose text fails to parse as INVALID shows the
                // invalid message even if evaluation also flagged it; with no parse error, the
                // first blocking issue for that field is shown instead.
                val inlineError = parseError?.let {
                    stringResource(
                        when (it) {
                            CustomFeeInputError.EMPTY -> R.string.fee_custom_error_empty
                            CustomFeeInputError.INVALID -> R.string.fee_custom_error_invalid
                            CustomFeeInputError.TOO_LARGE -> R.string.fee_custom_error_too_large
                        },
                    )
                } ?: fieldIssues.firstOrNull { it.blocking }?.let {
                    resources.customFeeIssueMessage(it, locale, context.asset)
                }
                // Advisories are dropped while an inline error is shown, so a field never shows an
                // error and warnings at once.
                val warnings = if (inlineError != null) {
                    emptyList()
                } else {
                    fieldIssues.filter { !it.blocking }
                        .mapNotNull { resources.customFeeIssueMessage(it, locale, context.asset) }
                }

                // Writing into the shared saveable state triggers recomposition, which re-parses
                // and re-evaluates the whole set of fields.
                CustomFeeTextField(
                    field = field,
                    context = context,
                    value = texts.getValue(field).value,
                    onValueChange = { texts.getValue(field).value = it },
                    error = inlineError,
                    warnings = warnings,
                    last = index == fields.lastIndex,
                )
            }

            // Issues not tied to a field have no input to attach to. However many there are, a
            // single generic error line is shown, not their own text.
            evaluation?.issues?.firstOrNull { it.field == null }?.let {
                Text(
                    stringResource(R.string.error_generic),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The result card appears whenever the evaluation has an option, even when it is not
            // valid; the option's own error is rendered inside the card.
            evaluation?.option?.let { CustomFeeResult(context, it, feePrice, fiat) }

            TextButton(
                onClick = {
                    context.recommended?.let { recommended ->
                        val reset = CustomFeeInput.format(recommended, context.feeAsset, locale)
                        // Only the market's visible fields are reset; a field missing from the
                        // formatted map is cleared to empty text rather than left as typed.
                        fields.forEach { field ->
                            texts.getValue(field).value = reset[field] ?: ""
                        }
                    }
                },
                enabled = context.recommended != null,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.fee_custom_reset))
            }

            // Both checks are needed: a parse failure leaves evaluation null, and a parsed fee can
            // still evaluate as invalid. The click reads the same parsed fee that was evaluated in
            // this composition.
            PrimaryButton(
                text = stringResource(R.string.common_apply),
                enabled = parsed.fee != null && evaluation?.isValid == true,
                onClick = { parsed.fee?.let(onApply) },
            )
        }
    }
}

/**
 * Renders one fee input with its label, unit suffix, current-rate reference, hint, and any inline
 * error or warnings below it.
 */
@Composable
private fun CustomFeeTextField(
    field: CustomFeeField,
    context: CustomFeeContext,
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    warnings: List<String>,
    last: Boolean,
) {
    val locale = currentLocale()
    val resources = LocalResources.current
    val market = context.market
    // These `when` expressions over CustomFeeField are exhaustive, so adding an entry requires a
    // branch here and in the hint, suffix and reference blocks.
    val labelRes = when (field) {
        CustomFeeField.FEE_RATE -> R.string.fee_custom_fee_rate
        CustomFeeField.MAX_FEE -> R.string.fee_custom_max_fee
        CustomFeeField.PRIORITY_FEE -> R.string.fee_custom_priority_fee
        CustomFeeField.GAS_PRICE -> R.string.fee_custom_gas_price
        CustomFeeField.GAS_LIMIT -> R.string.fee_custom_gas_limit
        CustomFeeField.FEE_LIMIT -> R.string.fee_custom_tron_fee_limit
    }
    // FEE_LIMIT is the only field without a hint.
    val hint = when (field) {
        CustomFeeField.FEE_RATE -> stringResource(
            if (market is FeeMarket.Dogecoin) R.string.fee_custom_doge_hint else R.string.fee_custom_btc_hint,
        )
        CustomFeeField.MAX_FEE -> stringResource(R.string.fee_custom_max_fee_hint)
        CustomFeeField.PRIORITY_FEE -> stringResource(R.string.fee_custom_priority_fee_hint)
        CustomFeeField.GAS_PRICE -> stringResource(R.string.fee_custom_gas_price_hint)
        CustomFeeField.GAS_LIMIT -> stringResource(R.string.fee_custom_gas_limit_hint)
        CustomFeeField.FEE_LIMIT -> null
    }
    // Units follow the market and field: the fee rate is shown per kB for Dogecoin and per vbyte
    // otherwise, the three gas price fields are in gwei, gas limit has no unit, and the TRON fee
    // limit uses the fee asset's symbol.
    val suffix = when (field) {
        CustomFeeField.FEE_RATE -> stringResource(
            if (market is FeeMarket.Dogecoin) R.string.fee_unit_doge_kb else R.string.fee_unit_sat_vb,
        )
        CustomFeeField.MAX_FEE, CustomFeeField.PRIORITY_FEE, CustomFeeField.GAS_PRICE ->
            stringResource(R.string.fee_unit_gwei)
        CustomFeeField.GAS_LIMIT -> null
        CustomFeeField.FEE_LIMIT -> context.feeAsset.symbol
    }
    // Slow/fast rates beside each rate field; Max fee shows the network base fee instead.
    val reference = when (field) {
        // Shown only when both a SLOW and a FAST option carry parameters matching this field;
        // otherwise tierRates returns null and the line is omitted.
        CustomFeeField.FEE_RATE, CustomFeeField.PRIORITY_FEE, CustomFeeField.GAS_PRICE ->
            tierRates(context.options, field)?.let { (slow, fast) ->
                stringResource(
                    R.string.fee_custom_current_rates,
                    resources.customFeeValueText(slow, field, locale, context.asset),
                    resources.customFeeValueText(fast, field, locale, context.asset),
                )
            }
        // Only EVM markets expose a base fee, so other markets show no reference under Max fee.
        CustomFeeField.MAX_FEE -> (market as? FeeMarket.Evm)?.let {
            stringResource(
                R.string.fee_custom_base_fee,
                resources.customFeeValueText(it.baseFeePerGas, field, locale),
            )
        }
        // The gas estimate is formatted as a locale-grouped integer, e.g. 21000 reads "21,000" in
        // an English locale.
        CustomFeeField.GAS_LIMIT -> (market as? FeeMarket.Evm)?.let {
            stringResource(
                R.string.fee_custom_gas_estimate,
                NumberFormat.getIntegerInstance(locale).format(it.minimumGasLimit),
            )
        }
        CustomFeeField.FEE_LIMIT -> null
    }
    // Integer-only fields get a number pad, the others a decimal one.
    val integerOnly = CustomFeeInput.decimals(field, context.feeAsset) == 0
    // Next moves focus to the following field, and Done on the last one ends input.
    val keyboardOptions = KeyboardOptions(
        keyboardType = if (integerOnly) KeyboardType.Number else KeyboardType.Decimal,
        imeAction = if (last) ImeAction.Done else ImeAction.Next,
    )
    val negative = MelroraTheme.brand.negative
    // The test tag lowercases the field name with Locale.ROOT, so tags do not change under locales
    // with special casing rules such as Turkish dotted i.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(labelRes)) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(TestTags.customFeeField(field.name.lowercase(Locale.ROOT))),
        singleLine = true,
        isError = error != null,
        suffix = suffix?.let { u -> { Text(u) } },
        keyboardOptions = keyboardOptions,
        shape = MaterialTheme.shapes.medium,
        supportingText = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Polite live regions so screen readers announce rejections and advisories.
                error?.let {
                    // The inline error comes first among the supporting lines, above warnings,
                    // reference and hint.
                    Text(
                        it,
                        modifier =
                            Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                    )
                }
                // Each warning row merges its icon and text into one accessibility node. The icon
                // has no content description because the text carries the meaning.
                warnings.forEach { warning ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.WarningAmber,
                            contentDescription = null,
                            tint = negative,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            text = warning,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                // The reference and hint lines always follow any error or warnings.
                reference?.let { Text(it) }
                hint?.let { Text(it) }
            }
        },
    )
}

/**
 * Summarises the evaluated fee option: the amount, its fiat value and timing, any ceiling above
 * the amount, and the option's error.
 */
@Composable
private fun CustomFeeResult(
    context: CustomFeeContext,
    option: FeeOption,
    feePrice: BigDecimal?,
    fiat: FiatCurrency,
) {
    val locale = currentLocale()
    val resources = LocalResources.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The whole card is one merged polite live region, so a changed amount or error is
        // announced as a unit.
        Column(
            Modifier.padding(16.dp).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                stringResource(R.string.common_network_fee),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // TRON signs a budget, so its ceiling is the headline and reads "up to".
            val isTron = option.parameters is FeeParameters.Tron
            // For TRON the headline is maxFee rather than fee, and the fiat estimate below is
            // computed from that same headline value.
            val headline = if (isTron) option.maxFee else option.fee
            val amountText = feeAmountText(headline, context.feeAsset, locale)
            Text(
                if (isTron) stringResource(R.string.fee_tron_up_to, amountText) else amountText,
                style = MaterialTheme.typography.titleMedium,
            )
            // listOfNotNull drops any part that is null, such as a missing fiat value, so the
            // separator appears only between parts that are present.
            val meta = listOfNotNull(
                fiatOf(headline, context.feeAsset, feePrice, fiat, locale)?.let { "≈ $it" },
                feeTimeText(context.asset.network, option.tier, option.etaSeconds),
            ).joinToString(" · ")
            Text(
                meta,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // An EVM ceiling above what is taken is surfaced.
            if (!isTron && option.maxFee > option.fee) {
                // Example: an EVM option with fee 0.0021 and maxFee 0.0035 shows a second, smaller
                // "up to 0.0035" line. When the two are equal, nothing extra is shown.
                Text(
                    stringResource(R.string.fee_tron_up_to, feeAmountText(option.maxFee, context.feeAsset, locale)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The option's error is rendered inside the card in the error colour, beneath the
            // amount and timing.
            option.error?.let {
                Text(
                    resources.walletErrorMessage(it, locale, context.asset),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** The slow/fast rates of [field] across [options], for the in-field current-rate reference.
 *  Native units, so they match the field beside them. */
private fun tierRates(options: List<com.melrora.wallet.kit.service.FeeOption>, field: CustomFeeField): Pair<BigInteger, BigInteger>? {
    // Takes the first option of the given tier and reads only the parameter that matches field. A
    // parameter type that does not match the field, or a missing tier, gives null. Bitcoin and
    // Dogecoin rates are longs, widened to BigInteger so every branch returns the same type.
    fun rate(tier: FeeTier): BigInteger? =
        when (val p = options.firstOrNull { it.tier == tier }?.parameters) {
            is FeeParameters.Bitcoin -> if (field == CustomFeeField.FEE_RATE) BigInteger.valueOf(p.satPerVbyte) else null
            is FeeParameters.Dogecoin -> if (field == CustomFeeField.FEE_RATE) BigInteger.valueOf(p.koinuPerKilobyte) else null
            is FeeParameters.Evm -> if (field == CustomFeeField.PRIORITY_FEE) p.maxPriorityFeePerGas else null
            is FeeParameters.EvmLegacy -> if (field == CustomFeeField.GAS_PRICE) p.gasPrice else null
            else -> null
        }
    // Both tiers must resolve: slow 3 sat/vB and fast 12 give (3, 12), while a missing FAST option
    // makes the whole result null.
    return rate(FeeTier.SLOW)?.let { slow -> rate(FeeTier.FAST)?.let { fast -> slow to fast } }
}
