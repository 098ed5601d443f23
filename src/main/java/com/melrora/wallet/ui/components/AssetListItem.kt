/*
 * Renders one asset holding as a Material 3 list row, with helpers that draw the selected-row
 * highlight. AssetListItem turns the Holding into display strings for the balance, fiat value and
 * 24h change. It builds one spoken description from the same strings, then fills the ListItem
 * slots: the currency icon, the asset name, a metadata column, and the balance block. The balance
 * block trails the row at normal font scales and sits under the metadata at large ones.
 * listRowSelection paints the highlight, and listItemContainer keeps the ListItem transparent so
 * that highlight stays visible. listRowContainer also colors the icon ring, so the ring matches
 * the visible background.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.session.Holding
import com.melrora.wallet.ui.assets.Badge
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.isLargeFontScale
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigDecimal
import java.math.BigInteger

/** Container color of a list row: raised when selected, plain surface otherwise. */
@Composable
@ReadOnlyComposable
fun listRowContainer(selected: Boolean): Color =
    if (selected) {
        // AssetListItem also passes this value as CurrencyIcon's ringColor, so the ring blends
        // with the highlight drawn by listRowSelection.
        MaterialTheme.colorScheme.surfaceContainerHigh
    } else {
        MaterialTheme.colorScheme.surface
    }

/**
 * Container color for the [ListItem] itself. Selected rows are transparent so
 * the background drawn by [listRowSelection] shows through.
 */
@Composable
@ReadOnlyComposable
fun listItemContainer(selected: Boolean): Color =
    if (selected) {
        Color.Transparent
    } else {
        // Unselected rows use the same surface color that listRowContainer(false) returns, so the
        // container and the icon ring agree.
        MaterialTheme.colorScheme.surface
    }

/** Draws the selected-row highlight, clipped to [SelectedRowShape]; no-op when not selected. */
@Composable
fun Modifier.listRowSelection(selected: Boolean): Modifier {
    // Unselected rows get the modifier unchanged, so no extra background is drawn behind them.
    if (!selected) return this
    val surface = MaterialTheme.colorScheme.surface
    val container = listRowContainer(true)
    // Order matters: the first background fills the full bounds, so the corners outside the clip
    // show surface color. Only the clipped area then gets the raised container color. Clipping
    // before the first background would leave those corners unpainted.
    return background(surface).clip(SelectedRowShape).background(container)
}

/**
 * Leaf list-row composable for an asset holding.
 *
 * - While the balance is loading (no amount, no error, not hidden) a
 *   [PlaceholderBlock] stands in for it; a wallet error shows a reconnect
 *   indicator next to the symbol.
 *
 * When [onClick] is null the row is non-interactive. Selected rows get a
 * highlighted container via [selected].
 */
@Composable
fun AssetListItem(
    holding: Holding,
    fiat: FiatCurrency,
    hidden: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // The same locale feeds every DisplayFormat call below, so the amount, fiat value and percent
    // use consistent formatting.
    val locale = currentLocale()
    val asset = holding.asset
    // Display strings for the balance, fiat value and 24h change.
    val balanceText =
        when {
            // Hidden takes precedence over everything, so a loaded amount or an error never leaks
            // through when balances are masked.
            hidden -> "••••••"
            // A null amount falls to the dash. On screen a loading row shows the placeholder
            // instead, but the dash still reaches the spoken description through a11yBalance.
            holding.amount != null -> DisplayFormat.amount(holding.amount, asset, locale)
            else -> "—"
        }
    val valueText =
        when {
            // Hiding also suppresses the fiat value, so the fiat/change line disappears and the
            // description falls back to the price-unavailable string.
            hidden -> null
            holding.fiatValue != null -> DisplayFormat.fiat(holding.fiatValue, fiat, locale)
            else -> null
        }
    // The change string is built even for hidden or unpriced rows. It is only drawn inside the
    // fiat line, so it never shows without a fiat value.
    val changeText = holding.change24hPercent?.let { DisplayFormat.percentChange(it, locale) }
    // Screen readers hear a hidden-state phrase instead of the bullet characters.
    val a11yBalance = if (hidden) stringResource(R.string.a11y_balance_hidden) else balanceText
    // The label is shared by the visible frozen line and the description. For example, a frozen,
    // hidden, unpriced row is described as name, network, hidden phrase and price-unavailable
    // text, with the frozen label appended after a space.
    val frozenLabel = stringResource(R.string.asset_token_frozen)
    // One coherent description for the whole row: silent icons replaced by
    // words, the hidden placeholder replaced by a spoken state.
    val rowDescription =
        stringResource(
            R.string.a11y_asset_row,
            asset.name,
            asset.network.displayName,
            a11yBalance,
            valueText ?: stringResource(R.string.common_price_unavailable),
        ).let { if (holding.frozen) "$it $frozenLabel" else it }
    // The brand palette supplies the positive and negative tones used for the 24h change and for
    // the frozen indicator.
    val semanticColors = MelroraTheme.brand
    // Read once, so the alignment choice inside balanceContent and the choice of slot for it in
    // ListItem always agree.
    val isLargeFont = isLargeFontScale()

    // Shared by the two layouts: balance plus fiat value with 24h change.
    // Start-aligned at large font scales, end-aligned otherwise.
    val balanceContent: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isLargeFont) Alignment.Start else Alignment.End,
        ) {
            // Text is shown when masked, loaded or errored. Only the loading state, with no
            // amount, no error and not hidden, gets the placeholder. An error with a null amount
            // shows the dash.
            if (hidden || holding.amount != null || holding.error != null) {
                Text(
                    text = balanceText,
                    style = MelroraTheme.brandType.numericMedium,
                    textAlign = if (isLargeFont) TextAlign.Start else TextAlign.End,
                )
            } else {
                PlaceholderBlock(width = 64.dp, height = 18.dp)
            }
            // The whole fiat line is omitted when valueText is null, that is, when hidden or when
            // the holding has no fiatValue.
            valueText?.let { fiatText ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = fiatText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    changeText?.let { change ->
                        val sign = DisplayFormat.changeSign(holding.change24hPercent!!)
                        val changeColor =
                            when {
                                sign > 0 -> semanticColors.positive
                                sign < 0 -> semanticColors.negative
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        Text(
                            text = change,
                            style = MaterialTheme.typography.bodySmall,
                            color = changeColor,
                        )
                    }
                }
            }
        }
    }

    // The selection background comes before alpha in the chain, so a disabled, selected row dims
    // its content while the highlight keeps full strength.
    ListItem(
        modifier =
            modifier
                .listRowSelection(selected)
                .then(
                    if (onClick != null) {
                        // A disabled row keeps its place and click modifier but ignores taps. A
                        // null onClick adds no click handling at all.
                        Modifier.clickable(enabled = enabled, onClick = onClick)
                    } else {
                        Modifier
                    },
                ).alpha(if (enabled) 1f else DISABLED_ALPHA)
                // Replace the children's semantics with one row description.
                .clearAndSetSemantics {
                    contentDescription = rowDescription
                    if (onClick != null) {
                        // The Button role is only announced when the row actually reacts to
                        // clicks.
                        role = Role.Button
                    }
                    if (!enabled) {
                        disabled()
                    }
                    if (selected) {
                        // The qualifier is needed because the selected parameter shadows the
                        // semantics property of the same name.
                        this.selected = true
                    }
                },
        colors =
            ListItemDefaults.colors(
                containerColor = listItemContainer(selected),
            ),
        leadingContent = {
            CurrencyIcon(asset = asset, ringColor = listRowContainer(selected))
        },
        headlineContent = { Text(asset.name, style = MaterialTheme.typography.titleMedium) },
        supportingContent = {
            Column(horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The reconnect icon depends only on the error, so it appears even when an
                    // amount is present, as in the offline preview.
                    if (holding.error != null) {
                        // Decorative; the row's semantics are cleared.
                        Icon(
                            imageVector = Icons.Rounded.CloudOff,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                    // For assets where needsNetworkBadge is true, the network's display name
                    // replaces the symbol on this line.
                    Text(
                        text = if (needsNetworkBadge(asset)) asset.network.displayName else asset.symbol,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (asset.isCustom) {
                        // Custom assets always carry the unverified badge next to the symbol or
                        // network name.
                        Badge(stringResource(R.string.asset_badge_unverified), true)
                    }
                }
                // The frozen line is purely visual here; its meaning reaches screen readers
                // through the label appended to rowDescription.
                if (holding.frozen) {
                    // Frozen indicator in the brand negative tone.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.AcUnit,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = semanticColors.negative,
                        )
                        Text(
                            text = frozenLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = semanticColors.negative,
                        )
                    }
                }
                // At large font scales the balance moves below the metadata
                // instead of trailing the row.
                if (isLargeFont) balanceContent()
            }
        },
        trailingContent = if (isLargeFont) null else balanceContent,
    )
}

// Alpha applied to the row when it is disabled.
private const val DISABLED_ALPHA = 0.38f

/**
 * Previews three states: fully priced, offline error with a loaded amount, and a loaded amount
 * with no price data.
 */
@Preview(name = "AssetListItem", showBackground = true)
@Composable
private fun AssetListItemPreview() = MelroraTheme {
    Surface {
        Column {
            // A fully priced holding: price, fiat value and 24h change set, error null.
            Holding(
                asset = Assets.BTC,
                amount = BigInteger("1523400"),
                error = null,
                price = BigDecimal("83965"),
                fiatValue = BigDecimal("1279.13"),
                change24hPercent = BigDecimal("-0.24"),
            ).also { AssetListItem(holding = it, fiat = FiatCurrency.USD, hidden = false, onClick = { }) }
            // A price lookup that failed offline: error is set and every price field stays null.
            Holding(
                asset = Assets.USDT_TRC20,
                amount = BigInteger("98500000"),
                error = WalletError.Offline,
                price = null,
                fiatValue = null,
                change24hPercent = null,
            ).also { AssetListItem(holding = it, fiat = FiatCurrency.USD, hidden = false, onClick = { }) }
            // Amount loaded with no error and no price: the balance text shows, the fiat line is
            // omitted, and the description uses the price-unavailable string.
            Holding(
                asset = Assets.ETH,
                amount = BigInteger("420000000000000000"),
                error = null,
                price = null,
                fiatValue = null,
                change24hPercent = null,
            ).also {
                AssetListItem(
                    holding = it,
                    fiat = FiatCurrency.USD,
                    hidden = false,
                    onClick = { },
                )
            }
        }
    }
}
