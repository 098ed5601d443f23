/*
 * Renders the wallet's settings list. It reads stored settings from a view model built on the app
 * container's settings store and the wallet list from the container, and it re-reads biometric
 * availability and the app language on every resume. Rows come from three private primitives
 * (navigation row, switch row, segmented appearance row). Most taps go to caller callbacks, while
 * auto-lock opens the generic ChoiceDialog, tracked in saveable state. Turning biometrics on first
 * passes the auth gate and then runs enableBiometrics on a coroutine; turning it off skips the
 * gate.
 */
package com.melrora.wallet.ui.settings

import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Contacts
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Password
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.data.AppLanguage
import com.melrora.wallet.data.AppLanguageStore
import com.melrora.wallet.kit.security.Appearance
import com.melrora.wallet.kit.security.AutoLock
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.BiometricAvailability
import com.melrora.wallet.ui.auth.Biometrics
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.common.FiatNames
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.openAppLanguageSettings
import com.melrora.wallet.ui.components.SectionHeader
import com.melrora.wallet.ui.components.TabTopAppBar
import com.melrora.wallet.ui.components.listItemContainer
import com.melrora.wallet.ui.components.listRowSelection
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.theme.MelroraTheme
import com.melrora.wallet.ui.wallets.formatCount
import kotlinx.coroutines.launch

/** String resource for an auto-lock option. */
fun autoLockRes(value: AutoLock): Int = when (value) {
    // Exhaustive `when` used as an expression, so a new AutoLock constant will not compile until
    // it is mapped here.
    AutoLock.IMMEDIATELY -> R.string.security_auto_lock_immediately
    AutoLock.ONE_MINUTE -> R.string.security_auto_lock_1_min
    AutoLock.FIVE_MINUTES -> R.string.security_auto_lock_5_min
    AutoLock.FIFTEEN_MINUTES -> R.string.security_auto_lock_15_min
}

/** String resource for an appearance option. */
fun appearanceRes(value: Appearance): Int = when (value) {
    Appearance.SYSTEM -> R.string.settings_appearance_system
    Appearance.LIGHT -> R.string.settings_appearance_light
    Appearance.DARK -> R.string.settings_appearance_dark
}

/** String resource for a language name; null means the system default. */
fun languageNameRes(value: AppLanguage?): Int = when (value) {
    // The null branch is the system-default case, so callers can pass the stored language straight
    // through without a separate check.
    null -> R.string.settings_language_system_default
    AppLanguage.EN -> R.string.settings_language_name_en
    AppLanguage.RU -> R.string.settings_language_name_ru
    AppLanguage.UK -> R.string.settings_language_name_uk
    AppLanguage.RO -> R.string.settings_language_name_ro
    AppLanguage.ZH -> R.string.settings_language_name_zh
    AppLanguage.HI -> R.string.settings_language_name_hi
}

/**
 * `selected` highlights a matching row and marks it selected for accessibility; with null, no row
 * is highlighted. If `scrollState` is given, the caller owns the scroll position; otherwise one is
 * remembered inside the Scaffold content. `passcodeChanged` is a one-shot flag: the screen reports
 * it through `onPasscodeChangedShown` so the caller can clear it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onChangePasscode: () -> Unit,
    onRecoveryPhrase: () -> Unit,
    onLanguagePicker: () -> Unit,
    onAbout: () -> Unit,
    onReset: () -> Unit,
    onAddressBook: () -> Unit,
    passcodeChanged: Boolean,
    onPasscodeChangedShown: () -> Unit,
    onManageAssets: () -> Unit = {},
    onCurrencyPicker: () -> Unit = {},
    onWallets: () -> Unit = {},
    /** Row to show as selected; null for none. */
    selected: SettingsSection? = null,
    scrollState: ScrollState? = null,
) {
    // The container supplies the settings store, the wallet state and the biometric guard used
    // below.
    val container = LocalAppContainer.current
    // `checkNotNull` throws IllegalStateException when no store owner is provided. The factory
    // runs only when the owner has no SettingsViewModel yet. Later compositions get the cached
    // instance, which keeps the store it was first built with.
    val vm = viewModel<SettingsViewModel>(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current),
        factory = viewModelFactory { initializer { SettingsViewModel(container.settingsStore) } },
    )
    // Null until the store has produced settings. Collection pauses while the lifecycle is below
    // STARTED.
    val s by vm.settings.collectAsStateWithLifecycle()
    val wallets by container.wallets.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Null when the host activity is not a FragmentActivity. Turning biometrics on then does
    // nothing, because the enabling step needs this activity.
    val activity = LocalActivity.current as? FragmentActivity
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Saveable, so an open auto-lock dialog reopens after a configuration change.
    var dialog by rememberSaveable { mutableStateOf<SettingsDialog?>(null) }
    // Plain `remember` is enough, because the resume effect below overwrites this value every time
    // the screen resumes.
    var biometrics by remember { mutableStateOf(Biometrics.availability(ctx)) }
    // Both may change outside the app (e.g. system settings) — re-read on resume.
    var language by remember { mutableStateOf(AppLanguageStore.current(ctx)) }
    // The Unit key keeps one effect for the screen's lifetime, and its body runs on each
    // ON_RESUME. There is nothing to undo on pause, hence the empty handler.
    LifecycleResumeEffect(Unit) {
        biometrics = Biometrics.availability(ctx)
        language = AppLanguageStore.current(ctx)
        onPauseOrDispose { }
    }

    // Passcode-changed confirmation, shown once when `passcodeChanged` is set.
    val changedMsg = stringResource(R.string.passcode_changed)
    // Keyed on the flag, so the effect runs again whenever the caller changes it. The snackbar is
    // launched in the composition scope, not the effect's own coroutine. When the caller flips the
    // flag back to false, the effect is cancelled, but the pending `showSnackbar` survives.
    LaunchedEffect(passcodeChanged) {
        if (passcodeChanged) {
            onPasscodeChangedShown()
            scope.launch { snackbar.showSnackbar(changedMsg) }
        }
    }

    // Read from the container here so the switch callback can hand it to the enable and disable
    // helpers.
    val biometricGuard = container.biometricGuard

    // Enabling biometrics is gated behind an auth prompt.
    val enableReason = stringResource(R.string.biometrics_reason_enable)
    // Strings are resolved during composition because the click lambdas that use them cannot call
    // `stringResource`.
    val usePasscode = stringResource(R.string.biometrics_use_passcode)
    // Created and hosted before the early return below, so the gate's host is composed even while
    // settings are still loading.
    val authGate = rememberAuthGate()
    AuthGateHost(authGate)

    // Everything after this line is skipped while settings are null: no Scaffold, no rows and no
    // dialog.
    val cur = s ?: return  // nothing to show until the settings are loaded

    // Wired to the Scaffold through `nestedScroll`, so scrolling the column collapses the top bar
    // until it is fully hidden.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TabTopAppBar(
                title = stringResource(R.string.settings_title),
                scrollBehavior = scrollBehavior,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val scroll = scrollState ?: rememberScrollState()
        // The top and side insets are applied outside the scroll. The bottom inset plus 24dp is
        // padding inside the scroll, so the last row can still scroll clear of the bottom inset.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding.exceptBottom())
                .verticalScroll(scroll)
                .contentWidth()
                .padding(bottom = 24.dp + padding.calculateBottomPadding()),
        ) {
            // Wallets: the subtitle is the active wallet's name; the count badge appears only
            // when there is more than one wallet.
            val activeWallet = wallets.active
            // Example: one wallet gives no badge; three wallets give `formatCount(3)` as trailing
            // text.
            val walletCount = wallets.wallets.size
            NavRow(
                icon = Icons.Rounded.AccountBalanceWallet,
                title = stringResource(R.string.settings_wallets),
                supporting = activeWallet?.name,
                trailingText = if (walletCount > 1) formatCount(walletCount) else null,
                selected = selected == SettingsSection.WALLETS,
                onClick = onWallets,
            )

            // Security: passcode, biometrics, auto-lock, recovery phrase.
            SectionHeader(
                title = stringResource(R.string.settings_section_security),
                modifier = Modifier.padding(top = 8.dp),
            )
            NavRow(
                icon = Icons.Rounded.Password,
                title = stringResource(R.string.security_change_passcode),
                selected = selected == SettingsSection.CHANGE_PASSCODE,
                onClick = onChangePasscode,
            )
            // Exhaustive over BiometricAvailability, so each state gets its own supporting text.
            val biometricFooter = when (biometrics) {
                BiometricAvailability.AVAILABLE -> stringResource(R.string.security_biometrics_footer)
                BiometricAvailability.NOT_ENROLLED -> stringResource(R.string.biometrics_not_enrolled)
                BiometricAvailability.UNAVAILABLE -> stringResource(R.string.biometrics_unavailable)
            }
            val biometricsToggleTitle = stringResource(R.string.security_biometrics_toggle)
            // Shown as on only when the stored flag is on and biometrics are AVAILABLE. For
            // example, a stored true with NOT_ENROLLED shows an off, disabled switch, and the
            // stored flag is left unchanged.
            SwitchRow(
                icon = Icons.Rounded.Fingerprint,
                title = biometricsToggleTitle,
                supporting = biometricFooter,
                checked = cur.biometricsEnabled && biometrics == BiometricAvailability.AVAILABLE,
                enabled = biometrics == BiometricAvailability.AVAILABLE,
                onCheckedChange = { wantOn ->
                    if (!wantOn) {
                        // Turning off should not be gated by biometrics.
                        scope.launch { disableBiometrics(biometricGuard) }
                    } else {
                        // Without a FragmentActivity there is no prompt to show.
                        val fa = activity ?: return@SwitchRow
                        // Verify first, then enable.
                        authGate.authenticate(AuthReason.ENABLE_BIOMETRICS) { authenticated ->
                            if (authenticated) scope.launch {
                                // Runs only after the gate reports success. A failed or cancelled
                                // check leaves the setting as it is.
                                enableBiometrics(
                                    activity = fa,
                                    biometricGuard = biometricGuard,
                                    enableReason = enableReason,
                                    usePasscode = usePasscode,
                                )
                            }
                        }
                    }
                },
            )
            // Has no `selected` argument, so this row is never highlighted; it opens the local
            // dialog instead of calling out.
            NavRow(
                icon = Icons.Rounded.Timer,
                title = stringResource(R.string.security_auto_lock),
                supporting = stringResource(autoLockRes(cur.autoLock)),
                onClick = { dialog = SettingsDialog.AUTO_LOCK },
            )
            // The wallet name is shown only when there are several wallets.
            val phraseWallet = wallets.active?.takeIf { wallets.hasSeveral }
            // `takeIf` yields null with a single wallet, so the row then shows no supporting text.
            NavRow(
                icon = Icons.Rounded.Key,
                title = stringResource(R.string.settings_recovery_phrase),
                supporting = phraseWallet?.name,
                selected = selected == SettingsSection.RECOVERY_PHRASE,
                onClick = onRecoveryPhrase,
            )

            // General: manage coins, address book, fiat currency, appearance, dynamic color, language.
            SectionHeader(
                title = stringResource(R.string.settings_section_general),
                modifier = Modifier.padding(top = 16.dp),
            )
            // The only default callback parameters are used here and for currency and wallets;
            // with the defaults, these rows do nothing.
            NavRow(
                icon = Icons.Rounded.Tune,
                title = stringResource(R.string.asset_manage_title),
                selected = selected == SettingsSection.MANAGE_ASSETS,
                onClick = onManageAssets,
            )
            NavRow(
                icon = Icons.Rounded.Contacts,
                title = stringResource(R.string.settings_address_book),
                selected = selected == SettingsSection.ADDRESS_BOOK,
                onClick = onAddressBook,
            )

            // Fiat currency: shown by name in the current locale, with the code as trailing text.
            NavRow(
                icon = Icons.Rounded.Payments,
                title = stringResource(R.string.settings_fiat_currency),
                supporting = FiatNames.name(cur.fiatCurrency, currentLocale()),
                trailingText = cur.fiatCurrency.code,
                selected = selected == SettingsSection.CURRENCY,
                onClick = onCurrencyPicker,
            )

            // Segmented System / Light / Dark.
            AppearanceRow(cur.appearance, vm::setAppearance)
            // Dynamic color needs API 31 (S). On older systems the switch shows off and disabled,
            // and the stored value is kept.
            val dcSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            // `vm::setDynamicColor` receives the toggled value directly from the row.
            SwitchRow(
                icon = Icons.Rounded.Palette,
                title = stringResource(R.string.settings_dynamic_color),
                supporting = stringResource(
                    if (dcSupported) R.string.settings_dynamic_color_summary
                    else R.string.settings_dynamic_color_unavailable,
                ),
                checked = cur.dynamicColor && dcSupported,
                enabled = dcSupported,
                onCheckedChange = vm::setDynamicColor,
            )

            // Language: Android 13+ opens the system per-app language screen; older OSes fall back
            // to the in-app picker. Subtitle shows the app's language name or System default.
            NavRow(
                icon = Icons.Rounded.Language,
                title = stringResource(R.string.settings_language),
                supporting = stringResource(languageNameRes(language)),
                footer = stringResource(R.string.settings_language_footer),
                selected = selected == SettingsSection.LANGUAGE,
                onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 (API 33, TIRAMISU) and later: the new language is picked up
                        // through the resume effect when the user returns.
                        openAppLanguageSettings(ctx)
                    } else {
                        // Older systems use the caller's in-app picker.
                        onLanguagePicker()
                    }
                },
            )

            // About, then the destructive Reset row last.
            SectionHeader(
                title = stringResource(R.string.about_title),
                modifier = Modifier.padding(top = 16.dp),
            )
            NavRow(
                icon = Icons.Rounded.Info,
                title = stringResource(R.string.about_title),
                supporting = stringResource(R.string.settings_version, "0.1.0", "1"),
                selected = selected == SettingsSection.ABOUT,
                onClick = onAbout,
            )
            // Reset sits apart after a divider, tinted with the theme's negative color.
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // Built directly on ListItem rather than NavRow, to get the negative headline and icon
            // colors and to drop the chevron. Selection semantics are set only when the row is
            // selected.
            ListItem(
                modifier = Modifier
                    .listRowSelection(selected == SettingsSection.RESET)
                    .clickable(onClick = onReset)
                    .semantics { if (selected == SettingsSection.RESET) this.selected = true },
                headlineContent = { Text(stringResource(R.string.reset_title)) },
                leadingContent = { Icon(Icons.Rounded.RestartAlt, contentDescription = null) },
                colors = ListItemDefaults.colors(
                    containerColor = listItemContainer(selected == SettingsSection.RESET),
                    headlineColor = MelroraTheme.brand.negative,
                    leadingIconColor = MelroraTheme.brand.negative,
                ),
            )
        }
    }

    // Composed after the Scaffold, so the dialog appears over the whole screen. Picking an option
    // stores it and closes the dialog; dismissing closes it with no change.
    when (dialog) {
        null -> Unit
        SettingsDialog.AUTO_LOCK -> ChoiceDialog(
            title = stringResource(R.string.security_auto_lock),
            footer = stringResource(R.string.security_auto_lock_footer),
            options = AutoLock.entries,
            selected = cur.autoLock,
            label = { stringResource(autoLockRes(it)) },
            onSelect = {
                vm.setAutoLock(it)
                dialog = null
            },
            onDismiss = { dialog = null },
        )
    }
}

// ---------------------------------------------------------------------------------------------------
// Row primitives — selection tint comes from the shared `listRowSelection` / `listItemContainer` helpers.
// ---------------------------------------------------------------------------------------------------

/** A tappable navigation/dialog row with a trailing chevron, optional trailing text, and `footer` supporting copy. */
@Composable
private fun NavRow(
    icon: ImageVector,
    title: String,
    supporting: String? = null,
    trailingText: String? = null,
    footer: String? = null,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // `selected` is set in semantics only when true, so unselected rows carry no selected state.
    ListItem(
        modifier = Modifier
            .listRowSelection(selected)
            .clickable(onClick = onClick)
            .semantics { if (selected) this.selected = true },
        headlineContent = { Text(title) },
        supportingContent = if (supporting != null || footer != null) {
            {
                // Stacks the supporting line above the smaller footer; either one may be absent.
                Column {
                    if (supporting != null) Text(supporting)
                    if (footer != null) {
                        Text(
                            footer,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        } else {
            // With neither text present, no supporting slot is passed, so ListItem lays out as a
            // single-line row.
            null
        },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The optional trailing text sits to the left of the chevron, centred vertically
                // with it.
                if (trailingText != null) {
                    Text(trailingText, style = MaterialTheme.typography.labelLarge)
                }
                // Decorative only; the auto-mirrored icon points the other way in right-to-left
                // layouts.
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
            }
        },
        colors = ListItemDefaults.colors(containerColor = listItemContainer(selected)),
    )
}

/** A switch row with optional supporting text. */
@Composable
private fun SwitchRow(
    icon: ImageVector,
    title: String,
    supporting: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle, with Role.Switch. The inner Switch gets a null callback, so it
    // only displays state and takes no input of its own. When `enabled` is false, both the row and
    // the switch ignore taps.
    ListItem(
        modifier = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        headlineContent = { Text(title) },
        supportingContent = supporting?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}

/** System / Light / Dark, rendered as a Material segmented-button row. */
@Composable
private fun AppearanceRow(selected: Appearance, onSelect: (Appearance) -> Unit) {
    // The header ListItem has no click handler; only the segmented buttons below it change the
    // value.
    Column {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_appearance)) },
            leadingContent = { Icon(Icons.Rounded.Contrast, contentDescription = null) },
        )
        // The start padding of 56dp indents the buttons past the leading-icon column of the header
        // row.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, end = 16.dp, bottom = 8.dp),
        ) {
            // Buttons follow enum declaration order. `itemShape` gets the index and total, so with
            // three entries index 0 gets the rounded start, index 2 the rounded end, and index 1
            // square sides.
            Appearance.entries.forEachIndexed { index, appearance ->
                SegmentedButton(
                    selected = appearance == selected,
                    onClick = { onSelect(appearance) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = Appearance.entries.size),
                    label = {
                        Text(
                            text = stringResource(appearanceRes(appearance)),
                            textAlign = TextAlign.Center,
                        )
                    },
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------------
// Selection dialog — a scrollable radio list.
// ---------------------------------------------------------------------------------------------------

@Composable
fun <T> ChoiceDialog(
    title: String,
    footer: String?,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    /** Optional secondary text shown right-aligned on each row (e.g. a currency's symbol). */
    trailing: ((T) -> String)? = null,
) {
    // Generic single-choice list. Options are matched to `selected` with `==`, so if nothing
    // equals it, no radio is checked. `label` is composable so it can resolve string resources.
    // Picking an option only calls `onSelect`; closing is up to the caller. The Close button and
    // outside taps both call `onDismiss`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .selectableGroup(),
            ) {
                // Each row is one selectable target with the RadioButton role, at least 48dp tall.
                // The enclosing `selectableGroup` presents the rows to accessibility services as
                // one group.
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = option == selected,
                                role = Role.RadioButton,
                                onClick = { onSelect(option) },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null callback leaves clicks to the row's `selectable`, so tapping
                        // anywhere on the row selects the option.
                        RadioButton(
                            selected = option == selected,
                            onClick = null,
                        )
                        // `weight(1f)` lets the label take the free width, which pushes any
                        // trailing text to the row's end.
                        Text(
                            text = label(option),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The trailing text is only shown when the caller passes a `trailing`
                        // function; the auto-lock dialog passes none.
                        if (trailing != null) {
                            Text(
                                text = trailing(option),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
                // The footer sits inside the scrolling column, so it scrolls with the options
                // instead of staying pinned.
                if (footer != null) {
                    Text(
                        text = footer,
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
