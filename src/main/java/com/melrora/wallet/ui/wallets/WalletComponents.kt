/*
 * Provides small shared Compose pieces for wallet lists and the "Add wallet" bottom sheet: an
 * avatar, status badges, a tappable wallet title, localized count and error strings, and a lookup
 * of the wallet name for transaction review. Colours come only from MaterialTheme and
 * MelroraTheme.brand. AddWalletSheet builds its rows with AddWalletOption and routes each tap
 * through closeThen. That helper animates the sheet away before it calls the dismiss callback and
 * then the chosen action, in that order.
 */
package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.wallets.WalletNameError
import com.melrora.wallet.kit.wallets.WalletNames
import com.melrora.wallet.kit.wallets.WalletRegistry
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.assets.Badge
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.NumberFormat

/**
 * Drobne elementy wspólne dla list portfeli.
 * Kolory wyłącznie z motywu: żadnych własnych kolorów semantycznych.
 */

@Composable
internal fun WalletAvatar(
    active: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Active wallets use the brand accent pair, and all others use the neutral highest surface
    // container, so the fill and icon colours always switch together.
    val brand = MelroraTheme.brand
    Surface(
        modifier = modifier.size(size),
        shape = CircleShape,
        color = if (active) brand.accent else MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = if (active) brand.onAccent else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        // Padding is a quarter of the avatar size, so the default 40 dp avatar gives 10 dp on each
        // side and a 20 dp icon. The icon is decorative, so it has no content description.
        Icon(
            imageVector = Icons.Rounded.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.padding(size * 0.25f),
        )
    }
}

@Composable
internal fun NotBackedUpBadge() {
    // The warning flag marks this badge as the cautionary variant. The plain ActiveBadge leaves
    // the flag off.
    Badge(stringResource(R.string.common_wallet_not_backed_up), warning = true)
}

@Composable
internal fun ActiveBadge() {
    Badge(stringResource(R.string.settings_wallets_active))
}

@Composable
internal fun WalletBadges(
    active: Boolean,
    backedUp: Boolean,
) {
    // Emits nothing when the wallet is inactive and backed up, so no empty row takes up space. For
    // example, an active wallet that is not backed up shows both badges 6 dp apart, while an
    // inactive one shows only the warning.
    if (active || !backedUp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Active comes first, so when both badges appear their order is fixed.
            if (active) ActiveBadge()
            if (!backedUp) NotBackedUpBadge()
        }
    }
}

/** Nazwa portfela jako klikalny tytuł z rolą przycisku (etykieta dostępności:
 *  przełączenie portfela). */
@Composable
internal fun WalletTitleButton(
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used as the click label, so accessibility services announce the tap as switching wallets
    // rather than naming the title.
    val switchLabel = stringResource(R.string.a11y_switch_wallet)
    // Chevron skalowany z fontem tytułu; 24 dp, gdy rozmiar fontu nie jest w sp.
    val titleFontSize =
        LocalTextStyle.current.fontSize
    // Only sp sizes convert through density. An em or unspecified size falls through to the fixed
    // 24 dp.
    val chevronSize = if (titleFontSize.isSp) {
        with(LocalDensity.current) {
            // At font scale 1, a 22 sp title gives a 22 dp chevron. A 16 sp title gives 16 dp,
            // which the 20 dp floor below then raises to 20 dp.
            titleFontSize.toDp()
        }
    } else {
        24.dp
    }
    // The minimum interactive size applies before the clip and click, so the touch target is never
    // smaller than Material's minimum. Clipping before clickable keeps the ripple inside the small
    // shape. The end padding after clickable lies inside the tappable area.
    Row(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClickLabel = switchLabel, role = Role.Button, onClick = onClick)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The non-filling weight lets the name shrink only when space runs out, so a long name is
        // ellipsized on one line and the chevron stays visible.
        Text(
            text = name,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(chevronSize.coerceAtLeast(20.dp)),
            tint = LocalContentColor.current,
        )
    }
}

/**
 * Nazwa portfela do przeglądu transakcji: podawana tylko, gdy portfeli jest kilka
 * (w przeciwnym razie null = bez wiersza).
 * Szuka po identyfikatorze; brak dopasowania → aktywny.
 */
@Composable
internal fun reviewWalletName(walletId: String?): String? {
    val container = LocalAppContainer.current
    // Collection follows the lifecycle, so the returned name recomposes whenever the wallet
    // registry state changes.
    val state by container.wallets.state.collectAsStateWithLifecycle()
    // With only one wallet, the name is redundant, and returning null tells the caller to omit the
    // row.
    if (!state.hasSeveral) return null
    val key = walletId
    // A given id that is not found falls back to the active wallet, as does a null id. If neither
    // resolves, the result is null.
    return ((if (key != null) state.byId(key) else null) ?: state.active)?.name
}

/**
 * Uses locale-aware grouping, e.g. 1234 renders as "1,234" under an English locale.
 */
@Composable
internal fun formatCount(value: Int): String =
    NumberFormat
        .getIntegerInstance(currentLocale())
        .format(value)

/** Komunikat o osiągniętym limicie portfeli (20). */
@Composable
internal fun walletLimitText(): String =
    stringResource(
        R.string.error_wallet_limit_reached,
        formatCount(WalletRegistry.MAX_WALLETS),
    )

/**
 * The when is an exhaustive expression over the enum, so adding a WalletNameError constant stops
 * compilation until it gets a message here.
 */
@Composable
internal fun walletNameErrorText(error: WalletNameError): String =
    when (error) {
        WalletNameError.EMPTY ->
            stringResource(R.string.settings_wallet_error_name_empty)

        // The limit is formatted through formatCount, so its digits follow the same locale as the
        // surrounding text.
        WalletNameError.TOO_LONG ->
            stringResource(
                R.string.settings_wallet_error_name_too_long,
                formatCount(WalletNames.MAX_LENGTH),
            )

        WalletNameError.INVALID_CHARACTERS ->
            stringResource(R.string.settings_wallet_error_name_invalid)
    }

/**
 * Arkusz „Dodaj portfel”: utworzenie nowego lub import istniejącego portfela.
 * Przy osiągniętym limicie pokazuje tylko komunikat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddWalletSheet(
    canAdd: Boolean,
    onCreate: () -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height, and hide() then
    // animates directly to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val placement = rememberSheetPlacement()
    // The placement helper supplies both the modifier and the maximum width, keeping the sheet's
    // position and width in step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = placement.modifier,
        sheetState = sheetState,
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Przewijalny korpus arkusza.
        Column(
            modifier =
                Modifier
                    .zIndex(-1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Marked as a heading, so screen readers can jump to the sheet title.
            Text(
                text = stringResource(R.string.common_add_wallet),
                style = MaterialTheme.typography.titleLarge,
                modifier =
                    Modifier
                        .padding(horizontal = 24.dp)
                        .semantics { heading() },
            )
            Spacer(Modifier.height(8.dp))
            // At the limit, the body shows only the informational banner. Neither option is
            // offered, and the user leaves by dismissing the sheet.
            if (!canAdd) {
                Banner(
                    walletLimitText(),
                    modifier = Modifier.padding(16.dp),
                    tone = BannerTone.INFO,
                )
            } else {
                // Both options share one sheet state and one scope. The sheet hides first, and
                // only then do the dismiss and create callbacks run.
                AddWalletOption(
                    icon = Icons.Rounded.Add,
                    title = stringResource(R.string.welcome_create_button),
                    subtitle = stringResource(R.string.home_add_wallet_create_subtitle),
                    onClick = { scope.closeThen(sheetState, onDismiss, onCreate) },
                )
                AddWalletOption(
                    icon = Icons.Rounded.Restore,
                    title = stringResource(R.string.welcome_import_button),
                    subtitle = stringResource(R.string.home_add_wallet_import_subtitle),
                    onClick = { scope.closeThen(sheetState, onDismiss, onImport) },
                )
                Text(
                    text = stringResource(R.string.home_add_wallet_passcode_note),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Chowa arkusz, a po zakończeniu animacji zamyka go i wykonuje akcję. */
@OptIn(ExperimentalMaterial3Api::class)
private fun CoroutineScope.closeThen(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    action: () -> Unit,
) {
    // invokeOnCompletion fires whether hide finishes or is cancelled. onDismiss always runs before
    // the action, so the caller can drop the sheet from composition before the next flow starts.
    launch { sheetState.hide() }.invokeOnCompletion {
        onDismiss()
        action()
    }
}

@Composable
private fun AddWalletOption(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // Padding comes before the clip, so the rounded, clickable row is inset 8 dp from the sheet
    // edges and its ripple follows the medium shape.
    ListItem(
        headlineContent = { Text(title, style = MaterialTheme.typography.titleMedium) },
        modifier =
            Modifier
                .padding(horizontal = 8.dp)
                .clip(MaterialTheme.shapes.medium)
                .clickable(role = Role.Button, onClick = onClick),
        supportingContent = { Text(subtitle) },
        leadingContent = {
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceContainerHighest,
            ) {
                // 10 dp padding around a 24 dp icon gives a 44 dp circle. The title text already
                // describes the row, so the icon has no description.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.padding(10.dp).size(24.dp))
            }
        },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    )
}
