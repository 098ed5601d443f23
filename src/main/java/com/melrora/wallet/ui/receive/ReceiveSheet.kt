/*
 * Shows a modal bottom sheet with the receive address for one asset, as a QR code, copyable text,
 * a share action and network warnings. ReceiveSheet looks up the asset and collects the accounts,
 * wallets and Solana-pending flows. It then shows either a progress state or ReceiveContent,
 * loading account state once per network and address for the XRP, Solana and TON families only.
 * ReceiveContent lays the pieces out either in one scrolling column or split across two hinge
 * panels. ReceiveDetails and ReceiveNetworkNotes turn the asset and that optional account state
 * into the copy and share buttons and the banners that must sit next to the address.
 */
package com.melrora.wallet.ui.receive

import android.icu.text.ListFormatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.session.walletResult
import com.melrora.wallet.ui.adaptive.HingeSplit
import com.melrora.wallet.ui.adaptive.isTabletop
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.copyToClipboard
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.isLargeFontScale
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.CurrencyIcon
import com.melrora.wallet.ui.components.NetworkIcon
import com.melrora.wallet.ui.components.QrCard
import com.melrora.wallet.ui.components.neutralTonalButtonColors
import com.melrora.wallet.ui.send.coinNumber
import kotlinx.coroutines.delay

/**
 * Families whose receive notes depend on the loaded account state.
 */
private val ACCOUNT_NOTE_FAMILIES = setOf(ChainFamily.XRP, ChainFamily.SOLANA, ChainFamily.TON)

/**
 * The asset id must resolve in the repository. The accounts value may be null until loaded, and a
 * null onChangeAsset makes the asset row read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiveSheet(
    assetId: String,
    onChangeAsset: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    val container = LocalAppContainer.current
    val repository = container.repository
    // An unknown id returns before ModalBottomSheet is composed, so no sheet appears and this
    // function never calls onDismiss.
    val asset = repository.asset(assetId) ?: return
    val accounts by repository.accounts.collectAsStateWithLifecycle()
    val wallets by container.wallets.state.collectAsStateWithLifecycle()
    val solanaPending by repository.solanaPathPending.collectAsStateWithLifecycle()
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The placement supplies both the sheet's modifier and its maximum width, and both are passed
    // to ModalBottomSheet below.
    val placement = rememberSheetPlacement(onePageInBook = false, bottomHalfInTabletop = false)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = placement.modifier,
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        // The address is null both while accounts is still null and when the loaded accounts have
        // no entry for this asset; the second branch below treats both cases the same way.
        val address = accounts?.forAsset(asset)?.address
        Column(
            Modifier.fillMaxWidth().zIndex(-1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order matters: the Solana-pending check comes first, so the preparing message
            // wins even when an address is already known.
            when {
                // The Solana account is still being prepared: show progress
                // instead of an address.
                solanaPending && asset.network.family == ChainFamily.SOLANA -> {
                    Column(
                        Modifier.fillMaxWidth().padding(48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.receive_sol_preparing),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
                address == null -> {
                    // No account for this asset yet.
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(48.dp))
                }
                else -> {
                    // Loaded per network and address and shared by every panel.
                    val accountState by produceState<AccountState?>(
                        null,
                        asset.network.id,
                        address
                    ) {
                        // Families outside ACCOUNT_NOTE_FAMILIES skip the lookup and keep a null
                        // state, so ReceiveNetworkNotes shows only its state-free notes for them.
                        value = if (asset.network.family !in ACCOUNT_NOTE_FAMILIES) {
                            null
                        } else {
                            // A null accounts value also yields null. Because the produceState
                            // keys are only the network id and the address, a new accounts value
                            // with the same address does not start a new lookup.
                            accounts?.let {
                                // A failed lookup clears the state instead of propagating the
                                // error. The notes reflect the account state at load time and do
                                // not update while the sheet stays open.
                                walletResult { container.walletService.accountState(asset.network, it) }.getOrNull()
                            }
                        }
                    }
                    // A null active wallet, or one without a name, hides the wallet pill in
                    // ReceiveDetails.
                    ReceiveContent(asset, address, onChangeAsset, wallets.active?.name, accountState)
                }
            }
        }
    }
}

/**
 * Per-family reminders shown under the network warning on receive.
 */
@Composable
private fun ReceiveNetworkNotes(asset: Asset, accountState: AccountState?) {
    val locale = currentLocale()
    val network = asset.network
    // The notes are collected first and drawn afterwards. For example, XRP with a non-activated
    // account gives the no-tag note plus the reserve note, while an activated account or a null
    // state gives only the no-tag note.
    val notes = buildList {
        when (network.family) {
            ChainFamily.XRP -> {
                // This note is added for every XRP asset, whatever the account state.
                add(stringResource(R.string.receive_xrp_no_tag_note))
                (accountState as? AccountState.Xrp)?.takeIf { !it.activated }?.let {
                    // The reserve is formatted with coinNumber for this network and the current
                    // locale, and it appears only when the loaded state is the XRP variant and
                    // reports the account as not activated.
                    add(stringResource(R.string.receive_xrp_reserve_note, coinNumber(it.baseReserve, network, locale)))
                }
            }
            ChainFamily.SOLANA -> {
                // Only for the native asset while the balance is zero.
                (accountState as? AccountState.Solana)
                    ?.takeIf { !asset.isToken && it.balance.signum() == 0 }
                    ?.let {
                        // Token assets never get this note, and neither does a null or non-Solana
                        // state, even when the balance is zero.
                        add(stringResource(R.string.receive_sol_min_note, coinNumber(it.rentExemptMinimum, network, locale)))
                    }
            }
            // TON always gets two notes, and a third when the loaded TON state reports the account
            // as not deployed.
            ChainFamily.TON -> {
                add(stringResource(R.string.receive_ton_address_format_note))
                add(stringResource(R.string.receive_ton_no_memo_note))
                (accountState as? AccountState.Ton)
                    ?.takeIf { !it.deployed }
                    ?.let { add(stringResource(R.string.receive_ton_inactive_note)) }
            }
            else -> Unit
        }
    }
    // Each banner is preceded by an 8dp spacer so the notes stack under the network warning; an
    // empty list draws nothing at all.
    for (note in notes) {
        Spacer(Modifier.height(8.dp))
        Banner(note, tone = BannerTone.INFO)
    }
}

/**
 * The accountState default of null gives the same result as a family without account notes: only
 * the state-free notes are shown.
 */
@Composable
private fun ReceiveContent(
    asset: Asset,
    address: String,
    onChangeAsset: (() -> Unit)?,
    walletName: String?,
    accountState: AccountState? = null
) {
    // In tabletop posture the split fills the whole sheet and clears the navigation bar; otherwise
    // it only fills the width.
    val tabletop = isTabletop()
    // A single accessible label is used for the QR in both layouts.
    val qrLabel = stringResource(R.string.a11y_qr_code, asset.symbol)
    // One scrolling column, or the QR on the photo panel and the address and
    // actions on the details panel.
    HingeSplit(
        modifier = if (tabletop) Modifier.fillMaxSize().navigationBarsPadding() else Modifier.fillMaxWidth(),
        single = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ReceiveHeader(
                    asset = asset,
                    onChangeAsset = onChangeAsset
                )
                Spacer(Modifier.height(16.dp))
                ReceiveNetworkLabel(asset)
                // In the single column the QR takes 82% of the column width.
                QrCard(address, qrLabel, Modifier.fillMaxWidth(0.82f))

                Spacer(Modifier.height(16.dp))
                ReceiveDetails(asset, address, walletName, accountState)
            }
        },
        first = {
            BoxWithConstraints(
                Modifier.fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // Square that fits the panel width and its height less 36dp, never below 120dp.
                val maxSide = minOf(maxWidth, maxHeight - 36.dp).coerceAtLeast(120.dp)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ReceiveNetworkLabel(asset)
                    // The QR width is maxSide. For example, a 400×300dp panel gives min(400, 264)
                    // = 264dp, while a 400×140dp panel gives min(400, 104) = 104dp, which is
                    // raised to 120dp.
                    QrCard(address, qrLabel, Modifier.width(maxSide))
                }
            }
        },
        second = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The details panel repeats the header but not the network label, which stays
                // beside the QR on the first panel.
                ReceiveHeader(
                    asset = asset,
                    onChangeAsset = onChangeAsset
                )
                Spacer(Modifier.height(16.dp))
                ReceiveDetails(asset, address, walletName, accountState)
            }
        }
    )
}

/** The screen title and the chosen asset and network. */
@Composable
private fun ReceiveHeader(asset: Asset, onChangeAsset: (() -> Unit)?) {
    // assetLine is used both as the visible headline and inside the spoken description set below.
    val assetLine = stringResource(R.string.common_asset_on_network, asset.symbol, asset.network.displayName)
    Text(
        stringResource(R.string.receive_title_asset, asset.symbol),
        modifier = Modifier.semantics(mergeDescendants = false) { heading() },
        style = MaterialTheme.typography.titleLarge
    )
    Spacer(Modifier.height(12.dp))
    // The label serves as the overline and as the prefix of the merged content description.
    val changeLabel = stringResource(R.string.receive_asset_and_network)
    // Clickable only when the caller offers an asset change.
    Surface(
        onClick = { onChangeAsset?.invoke() },
        enabled = onChangeAsset != null,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Read out as one sentence instead of the separate overline and headline.
        Box(
            Modifier.clearAndSetSemantics { contentDescription = "$changeLabel: $assetLine" },
            contentAlignment = Alignment.TopStart
        ) {
            // The chevron appears only when onChangeAsset is set, matching the enabled flag on the
            // Surface.
            ListItem(
                headlineContent = { Text(assetLine, style = MaterialTheme.typography.titleMedium) },
                overlineContent = { Text(changeLabel) },
                leadingContent = {
                    CurrencyIcon(asset, ringColor = MaterialTheme.colorScheme.surfaceContainer)
                },
                trailingContent = if (onChangeAsset != null) {
                    { Icon(Icons.Rounded.ChevronRight, contentDescription = null) }
                } else {
                    null
                },
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
            )
        }
    }
}

/** The network the QR is encoded for. */
@Composable
private fun ReceiveNetworkLabel(asset: Asset) {
    // This label sits directly above the QR card in both layouts, so the network appears next to
    // the code it applies to.
    Row(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        NetworkIcon(asset.network, 20.dp)
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.network_name_label, asset.network.displayName),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/** The copyable address and the warnings that must sit next to it. */
@Composable
private fun ReceiveDetails(asset: Asset, address: String, walletName: String?, accountState: AccountState?) {
    // The context is captured here for the clipboard and share calls made from the button click
    // handlers.
    val context = LocalContext.current
    var copied by remember { mutableStateOf(false) }
    // The effect is keyed on copied, so setting it to true starts a 2 second timer that flips it
    // back. A second tap while it is still true does not restart the timer: with taps 1.5 s apart,
    // the check icon reverts 0.5 s after the second tap.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2_000)
            copied = false
        }
    }
    // The share text combines the symbol, the network's display name and the address, so the
    // recipient of the share sees the network as well.
    val shareText = stringResource(
        R.string.receive_share_text,
        asset.symbol,
        asset.network.displayName,
        address
    )
    // The pill and its 12dp gap are skipped together when there is no wallet name.
    if (walletName != null) {
        WalletNamePill(walletName)
        Spacer(Modifier.height(12.dp))
    }
    Text(
        stringResource(R.string.receive_your_address, asset.symbol),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(6.dp))
    // The address is shown centered in titleMedium style through AddressText.
    AddressText(address, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    val copyLabel = stringResource(R.string.receive_copy_address)

    // The buttons are lambdas that take a Modifier, so the same button is reused with full width
    // in the stacked layout and with equal weight in the row.
    val copyButton: @Composable (Modifier) -> Unit = { modifier ->
        FilledTonalButton(
            onClick = {
                copyToClipboard(context, copyLabel, address)
                copied = true
            },
            modifier = modifier.heightIn(min = 52.dp),
            colors = neutralTonalButtonColors()
        ) {
            Icon(
                if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy,
                contentDescription = null
            )
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(
                    when (copied) {
                        // The label follows the copied flag, just as the icon above switches
                        // between check and copy.
                        true -> R.string.common_copied
                        else -> R.string.common_copy
                    }
                )
            )
        }
    }

    // The function is called by its full name because the local value shareText has the same name.
    val shareButton: @Composable (Modifier) -> Unit = { modifier ->
        OutlinedButton(
            onClick = { com.melrora.wallet.ui.common.shareText(context, shareText) },
            modifier = modifier.heightIn(min = 52.dp),
            content = {
                Icon(
                    Icons.Rounded.Share,
                    contentDescription = null
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(
                        R.string.receive_share_address
                    )
                )
            }
        )
    }
    // Stacked under a large font scale, side by side otherwise.
    if (isLargeFontScale()) {
        // With a large font scale, each button gets the full width and the two are stacked 12dp
        // apart.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            copyButton(Modifier.fillMaxWidth())
            shareButton(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row into two halves with a 12dp gap between them.
            copyButton(Modifier.weight(1f))
            shareButton(Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(16.dp))

    // The network warning is shown for every asset, before any family-specific notes.
    Banner(
        text = stringResource(R.string.receive_network_warning, asset.symbol, asset.network.displayName),
        tone = BannerTone.WARNING,
        title = stringResource(R.string.receive_network_warning_title)
    )

    // The family notes follow the warning, each with its own leading spacer.
    ReceiveNetworkNotes(asset, accountState)

    // For token assets, this note names the symbol of the network's native asset from
    // Assets.nativeOf.
    if (asset.isToken) {
        Spacer(Modifier.height(8.dp))
        Banner(
            text = stringResource(
                R.string.receive_token_fee_note,
                asset.symbol,
                Assets.nativeOf(asset.network).symbol
            ),
            tone = BannerTone.INFO
        )
    }
    // Other networks on which this same address is valid.
    val familyNetworks = Networks.sharingAddress(asset.network)
    // This banner appears only when more than one network comes back for this address.
    if (familyNetworks.size > 1) {
        val locale = currentLocale()
        // Joined with the locale's list formatting rather than a fixed separator.
        val names = remember(familyNetworks, locale) {
            // The list is remembered per network list and locale. The ICU ListFormatter adds the
            // locale's separators and conjunction, giving for example "A, B, and C" in English.
            ListFormatter.getInstance(locale).format(familyNetworks.map { it.displayName })
        }
        Spacer(Modifier.height(8.dp))
        Banner(
            text = stringResource(R.string.receive_evm_same_address, names, asset.network.displayName),
            tone = BannerTone.INFO
        )
    }
}

/**
 * The name of the active wallet, shown above the address.
 */
@Composable
private fun WalletNamePill(name: String) {
    // The icon's content description and the name are merged into one accessibility node, and a
    // long name is cut to one line with an ellipsis.
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Rounded.AccountBalanceWallet,
                contentDescription = stringResource(R.string.common_wallet),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                name,
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
