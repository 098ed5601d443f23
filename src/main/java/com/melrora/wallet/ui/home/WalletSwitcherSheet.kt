/*
 * Shows a modal bottom sheet of the user's wallets, driven by the state of a
 * WalletSwitcherViewModel. The sheet has a heading, a note when totals are hidden, one row per
 * wallet, and then add-wallet and manage rows. The state flow is collected with lifecycle
 * awareness, so collection pauses while the screen is below the started state. A tap on a wallet
 * that is not active starts the switch in the container's app scope and then dismisses the sheet.
 * The add and manage rows only call the host's callbacks and leave dismissal and navigation to the
 * host.
 */
package com.melrora.wallet.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.SheetDragHandle
import com.melrora.wallet.ui.wallets.WalletAvatar
import com.melrora.wallet.ui.wallets.WalletSwitcherViewModel
import com.melrora.wallet.ui.wallets.walletLimitText
import kotlinx.coroutines.launch

/**
 * The wallet switcher over the home screen: one row per wallet with its total, the active one
 * checked, then add-wallet and manage-wallets rows. Tapping another wallet switches to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun WalletSwitcherSheet(
    onDismiss: () -> Unit,
    onAddWallet: () -> Unit,
    onManage: () -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory lambda's argument supplies the wallets, settings store and repository that the
    // view model reads from.
    val viewModel = containerViewModel { WalletSwitcherViewModel(it.wallets, it.settingsStore, it.repository) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val locale = currentLocale()
    // The placement supplies both the sheet's modifier and its maximum width, so the sheet's size
    // follows whatever rememberSheetPlacement decides for the current window.
    val placement = rememberSheetPlacement()
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = placement.modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { SheetDragHandle() },
    ) {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Text(
                    text = stringResource(R.string.home_wallet_switcher_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier =
                    Modifier.padding(horizontal = 24.dp).padding(
                        bottom = 8.dp,
                    ).semantics { heading() },
                )
            }
            // This note is the only sign that totals are withheld, because hidden rows lose their
            // supporting line entirely.
            if (state.hidden) {
                item {
                    Text(
                        text = stringResource(R.string.home_wallet_switcher_totals_hidden),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    )
                }
            }
            // Wallet ids serve as item keys, so they must be unique: LazyColumn rejects repeated
            // keys.
            items(state.rows, key = { it.wallet.id }) { row ->
                val active = row.wallet.id == state.activeId
                // Totals stay off while balances are hidden or still being read.
                val total = when {
                    // The order of the branches matters. Hiding or loading wins even when totals
                    // are known. For example, hidden=false, loadingTotals=false and totals=null
                    // falls through to the "unknown" text.
                    state.hidden || state.loadingTotals -> null
                    row.totals != null -> DisplayFormat.fiat(row.totals.total, state.fiat, locale)
                    else -> stringResource(R.string.home_wallet_total_unknown)
                }
                // A null total becomes a null supportingContent, which drops the second line
                // instead of showing an empty one.
                ListItem(
                    headlineContent = { Text(row.wallet.name) },
                    supportingContent = total?.let { { Text(it) } },
                    leadingContent = { WalletAvatar(active) },
                    trailingContent = if (active) {
                        {
                            // Only the active row gets a trailing check. The row's headline text
                            // already names the wallet, so the icon carries no description of its
                            // own.
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    } else {
                        // A null trailing slot leaves inactive rows without reserved space on the
                        // right.
                        null
                    },
                    modifier = Modifier.clickable {
                        // The switch runs in the app scope, so closing the sheet does not cancel it.
                        if (!active) container.appScope.launch { container.walletActions.switchTo(row.wallet) }
                        // Dismissal happens for every tap, so tapping the active wallet just
                        // closes the sheet without switching.
                        onDismiss()
                    },
                )
            }
            // When state.canAdd is false, the row shows the wallet-limit text and its click is
            // disabled, so onAddWallet cannot fire.
            item {
                // A null content description keeps screen readers from announcing the icon on its
                // own.
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.common_add_wallet)) },
                    supportingContent = if (state.canAdd) null else ({ Text(text = walletLimitText()) }),
                    leadingContent = { Icon(imageVector = Icons.Rounded.Add, contentDescription = null) },
                    modifier = Modifier.clickable(enabled = state.canAdd, onClick = onAddWallet),
                )
            }
            item {
                // This row is always enabled and calls onManage without dismissing the sheet
                // itself.
                ListItem(
                    headlineContent = { Text(text = stringResource(R.string.home_wallet_switcher_manage)) },
                    leadingContent = { Icon(imageVector = Icons.Rounded.Settings, contentDescription = null) },
                    trailingContent = {
                        Icon(imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
                    },
                    modifier = Modifier.clickable(onClick = onManage),
                )
            }
        }
    }
}
