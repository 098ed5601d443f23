/*
 * Renders the recipient step of a send flow, where the user picks an asset, enters a recipient
 * address and, for some networks, a memo, and sees validation, warnings and banners. Data flows
 * one way: the view model's state flow supplies validation results, warnings and dialog flags,
 * while the two text fields read and write the view model's text properties directly, and every
 * user action calls a view model method. Moving on to the amount step is driven by state: when the
 * view model sets navigation to TO_AMOUNT, the screen acknowledges it before calling onContinue.
 * Address book and asset picker sheets are held in local saveable flags, while the memo-missing
 * dialog and the lookalike sheet follow view model state. AssetRow draws the selected asset and
 * its balance as one accessibility node.
 */
package com.melrora.wallet.ui.send

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.security.WalletSettings
import com.melrora.wallet.session.Holdings
import com.melrora.wallet.ui.addressbook.AddressBookDisplay
import com.melrora.wallet.ui.addressbook.AddressBookFormResult
import com.melrora.wallet.ui.addressbook.AddressBookMemoPrefill
import com.melrora.wallet.ui.addressbook.AddressBookPickerSheet
import com.melrora.wallet.ui.addressbook.LookalikeBanner
import com.melrora.wallet.ui.addressbook.LookalikeWarningSheet
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.addressErrorMessage
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.readClipboardText
import com.melrora.wallet.ui.components.AddressFieldActions
import com.melrora.wallet.ui.components.AssetPickerSheet
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.CurrencyIcon
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.NavIcon
import com.melrora.wallet.ui.components.PrimaryButton
import kotlinx.coroutines.launch

@Suppress("LongMethod", "LongParameterList")
@Composable
fun SendRecipientScreen(
    viewModel: SendViewModel,
    onClose: () -> Unit,
    onScan: () -> Unit,
    onContinue: () -> Unit,
    onAddToAddressBook: (networkId: String, prefillAddress: String?) -> Unit = { _, _ -> },
    formResult: String? = null,
    onFormResultShown: () -> Unit = {},
) {
    // Collection follows the lifecycle, so state updates stop arriving while the screen is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val resources = LocalResources.current
    val container = LocalAppContainer.current
    // Remembered so the same snackbar host survives recomposition; every snackbar on this screen
    // goes through it.
    val snackbar = remember { SnackbarHostState() }
    // Click callbacks and effects launch snackbars here because showSnackbar suspends.
    val scope = rememberCoroutineScope()
    // Saveable, so an open sheet stays open after a configuration change.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    var showBook by rememberSaveable { mutableStateOf(false) }
    // Resolved during composition because the onPaste lambda below is not composable and cannot
    // call stringResource.
    val clipboardEmpty = stringResource(R.string.error_clipboard_empty)
    // An address book entry was saved from this screen: confirm it in a snackbar.
    LaunchedEffect(formResult) {
        // Only a result that carries a saved entry id goes on; null or any other result ends the
        // effect.
        val savedId = AddressBookFormResult.savedId(formResult) ?: return@LaunchedEffect
        // The result is reported as consumed before the snackbar is shown. If the caller then
        // changes formResult, the effect restarts and returns early, so the confirmation is not
        // shown twice.
        onFormResultShown()
        // If the id no longer resolves to an entry, no snackbar is shown. It is launched in the
        // screen scope, so a restart of this effect does not cancel it.
        container.addressBook.entry(savedId)?.let { saved ->
            scope.launch { snackbar.showSnackbar(resources.getString(R.string.settings_address_book_saved, saved.name)) }
        }
    }
    // Keyed on the navigation value, so the effect runs only when that value changes.
    LaunchedEffect(state.navigation) {
        if (state.navigation == SendNavigation.TO_AMOUNT) {
            // Acknowledged before onContinue, so the view model can clear the event and a later
            // TO_AMOUNT counts as a new key change instead of being missed.
            viewModel.onNavigated(SendNavigation.TO_AMOUNT)
            onContinue()
        }
    }

    val asset = state.asset
    val errorText =
        if (!state.showRecipientError) {
            null
        } else {
            // WrongNetwork names both the network detected from the input and the asset's network.
            // Invalid is formatted from the raw input text.
            when (val recipientState = state.recipient.error) {
                null -> null
                RecipientError.Empty -> resources.getString(R.string.error_address_empty)
                is RecipientError.WrongNetwork ->
                    resources.getString(
                        R.string.error_address_wrong_network,
                        recipientState.detected.displayName,
                        asset.network.displayName,
                    )
                is RecipientError.Invalid ->
                    resources.addressErrorMessage(
                        recipientState.error,
                        null,
                        asset.network,
                        state.recipientInput,
                    )
            }
        }
    val locale = currentLocale()
    // Formatted with the current locale.
    val memoErrorText = state.memoError?.let { resources.memoErrorMessage(it, locale) }
    // Appears only when the recipient matches a saved entry and also parsed to an address; if
    // either is missing it is null and no hint is shown.
    val savedName =
        state.recipientEntry?.let { entry ->
            val address = state.recipient.address ?: return@let null
            // Entry name followed by the shortened address.
            resources.getString(
                R.string.common_named_address,
                entry.name,
                AddressBookDisplay.shortAddress(address),
            )
        }
    // The screen title includes the asset symbol, and Back closes the whole flow.
    FlowScaffold(
        title = stringResource(R.string.send_title_asset, asset.symbol),
        onBack = onClose,
        navIcon = NavIcon.CLOSE,
        snackbarHostState = snackbar,
        bottomBar = {
            PrimaryButton(
                text = stringResource(R.string.common_continue),
                // Disabled while the Solana path is being prepared.
                onClick = viewModel::continueToAmount,
                enabled = !state.waitingForSolanaPath,
            )
        },
    ) {
        // Tapping the asset row opens the asset picker sheet below.
        Spacer(Modifier.height(8.dp))
        AssetRow(
            asset = asset,
            state = state,
            onClick = { showPicker = true },
        )

        Spacer(Modifier.height(16.dp))

        // The text comes from viewModel.recipientText, not from the collected state. Parsed
        // results such as the address and error arrive separately through state.
        OutlinedTextField(
            value = viewModel.recipientText,
            onValueChange = viewModel::onRecipientChange,
            modifier = Modifier.fillMaxWidth().testTag("recipient_field"),
            label = { Text(stringResource(R.string.send_recipient_label)) },
            placeholder = {
                Text(
                    stringResource(
                        R.string.send_recipient_placeholder,
                        asset.network.displayName,
                    ),
                )
            },
            trailingIcon = {
                AddressFieldActions(
                    hasText = viewModel.recipientText.isNotEmpty(),
                    onPaste = {
                        val text = readClipboardText(context)
                        if (text == null) {
                            // Shown in the screen scope because this callback is not a coroutine.
                            scope.launch { snackbar.showSnackbar(clipboardEmpty) }
                        } else {
                            // Pasted text goes through its own entry point instead of
                            // onRecipientChange.
                            viewModel.onRecipientPasted(text)
                        }
                    },
                    onClear = { viewModel.onRecipientChange("") },
                    onScan = onScan,
                    onAddressBook = { showBook = true },
                    addressBookEnabled = state.addressBookReady,
                )
            },
            supportingText = {
                if (errorText != null) {
                    // Error indicates itself with semantics via isError=true; no glyph.
                    Text(errorText)
                } else if (savedName != null) {
                    // A saved contact is neutral, so it uses the normal text colour.
                    Text(
                        savedName,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            },
            isError = errorText != null,
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Next,
                ),
            keyboardActions = KeyboardActions(onNext = { viewModel.continueToAmount() }),
            shape = MaterialTheme.shapes.medium,
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
            maxLines = 4,
        )

        // This inline banner shows whenever a lookalike is known. The full warning sheet further
        // down also needs showLookalikeWarning and an entered address.
        state.lookalike?.let { saved ->
            Spacer(Modifier.height(4.dp))
            LookalikeBanner(entry = saved)
        }

        // The memo field exists only when the view model reports a memo kind for the current
        // recipient or asset.
        state.memoKind?.let { kind ->
            Spacer(Modifier.height(12.dp))
            MemoField(
                kind = kind,
                value = viewModel.memoText,
                onValueChange = viewModel::onMemoChange,
                error = memoErrorText,
                locked = state.memoLocked,
                // Note shown when the recipient address carries its own tag.
                note = xAddressNote(state.recipient),
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { viewModel.continueToAmount() }),
            )
        }

        // Progress shown while the recipient's on-chain state is being checked.
        if (state.recipientStateLoading) {
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.common_loading),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // A verdict is shown only for the address it describes; one for an
        // address already replaced is ignored.
        state
            .recipientState
            ?.takeIf { state.recipientStateFor == state.recipient.address }
            ?.let { notes ->
                Spacer(Modifier.height(8.dp))
                // Notes are rendered against the selected asset.
                RecipientStateNotes(notes, asset)
            }
        // Shown alongside the disabled Continue button so the reason for the wait is visible.
        if (state.waitingForSolanaPath) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(text = stringResource(R.string.receive_sol_preparing), style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(16.dp))

        // The save button appears only when the view model allows the current recipient to be
        // saved.
        if (state.canSaveRecipient) {
            TextButton(
                onClick = {
                    // Prefill the save form with the entered tag, then open it.
                    val tag = state.memo.destinationTag?.toString() ?: state.memo.comment
                    AddressBookMemoPrefill.offer(asset.network.id, state.recipient.address, tag)
                    onAddToAddressBook(asset.network.id, state.recipient.address)
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.common_save_to_address_book)) }
            // Keeps the following banners spaced from the button.
            Spacer(Modifier.height(8.dp))
        }

        // Both warnings can appear together. An own-address match is a warning, while a token
        // contract address is shown in the stronger error tone.
        if (RecipientWarning.OWN_ADDRESS in state.recipient.warnings) {
            Banner(text = stringResource(R.string.send_own_address_warning), tone = BannerTone.WARNING)
            Spacer(Modifier.height(8.dp))
        }
        // Checked separately from the own-address warning, so both banners can show at once.
        if (RecipientWarning.TOKEN_CONTRACT in state.recipient.warnings) {
            Banner(text = stringResource(R.string.send_contract_address_warning), tone = BannerTone.ERROR)
            Spacer(Modifier.height(8.dp))
        }
        // Always shown, naming the asset symbol and its network.
        Banner(
            text =
                stringResource(
                    R.string.receive_network_warning,
                    asset.symbol,
                    asset.network.displayName,
                ),
            tone = BannerTone.INFO,
        )
    }

    // The address book is collected only while this sheet is open, so the entries flow is observed
    // only during that time.
    if (showBook) {
        // Entries are passed with the asset's network, so the sheet can narrow them to it.
        val entries by container.addressBook.entries.collectAsStateWithLifecycle()
        AddressBookPickerSheet(
            network = asset.network,
            entries = entries,
            onPick = {
                showBook = false
                viewModel.onAddressBookPicked(it)
            },
            onAdd = {
                showBook = false
                onAddToAddressBook(asset.network.id, null)
            },
            onDismiss = { showBook = false },
        )
    }

    // The memo-missing dialog needs both a memo kind and the view model flag; either one alone
    // shows nothing.
    state.memoKind?.let { kind ->
        if (state.showMemoMissingDialog) {
            MemoMissingDialog(
                kind,
                viewModel::confirmNoMemo,
                viewModel::dismissMemoMissing,
            )
        }
    }

    // Copied into locals so the null checks below smart-cast for the sheet arguments.
    val lookalike = state.lookalike
    val enteredAddress = state.recipient.address
    // The sheet offers three exits: switch to the saved address, continue with the entered one, or
    // dismiss.
    if (state.showLookalikeWarning && lookalike != null && enteredAddress != null) {
        LookalikeWarningSheet(
            entered = enteredAddress,
            saved = lookalike,
            family = asset.network.family,
            onUseSaved = viewModel::useSavedLookalike,
            onContinue = viewModel::acknowledgeLookalike,
            onDismiss = viewModel::dismissLookalikeWarning,
        )
    }

    // Portfolio and settings are collected only while the picker is open.
    if (showPicker) {
        // Balances come from the repository's portfolio.
        val portfolio by container.repository.portfolio.collectAsStateWithLifecycle()
        // WalletSettings() is used until the settings flow emits, so balances follow its default
        // hideBalances value until the stored settings arrive.
        val settings by container.settingsStore.settings.collectAsStateWithLifecycle(initialValue = WalletSettings())
        // Rebuilt on each recomposition from the asset list, current portfolio and fiat currency.
        val rows =
            Holdings.build(
                assets = container.repository.assets,
                state = portfolio,
                fiat = state.fiat,
            )
        // Picking closes the sheet first and then hands the holding to the view model.
        AssetPickerSheet(
            holdings = rows,
            fiat = state.fiat,
            hidden = settings.hideBalances,
            onPick = {
                showPicker = false
                viewModel.selectAsset(it)
            },
            onDismiss = { showPicker = false },
            // Frozen holdings cannot be picked.
            pickable = { !it.frozen },
        )
    }
}

// Clickable only when [onClick] is set.
@Composable
fun AssetRow(
    asset: Asset,
    state: SendUiState,
    onClick: (() -> Unit)?,
) {
    // Announced as one description: headline plus available balance.
    val locale = currentLocale()
    // Also used as the visible headline, so the spoken text and the shown text match.
    val headline = stringResource(R.string.common_asset_on_network, asset.symbol, asset.network.displayName)
    // Null when the state has no balance, which also removes the supporting line below.
    val available =
        state.balance?.let {
            stringResource(R.string.send_available, DisplayFormat.amount(it, asset, locale, true))
        }
    // With a headline H and balance text A this gives "H. A"; with no balance it is just H.
    val label = listOfNotNull(headline, available).joinToString(". ")
    // Surface disables clicks when there is no handler, so onClick?.invoke() runs only when
    // clickable.
    Surface(
        onClick = { onClick?.invoke() },
        modifier = Modifier.fillMaxWidth(),
        enabled = onClick != null,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Clears the children's semantics and sets the joined label, so a screen reader announces
        // the row once instead of reading each text and the icon separately.
        Box(modifier = Modifier.clearAndSetSemantics { contentDescription = label }) {
            // The container colour matches the Surface and the icon ring, so the row reads as one
            // block.
            ListItem(
                leadingContent = {
                    CurrencyIcon(
                        asset,
                        ringColor = MaterialTheme.colorScheme.surfaceContainer,
                    )
                },
                headlineContent = { Text(headline) },
                supportingContent = available?.let { { Text(it) } },
                trailingContent =
                    if (onClick != null) {
                        { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
                    } else {
                        // No chevron when the row is not clickable.
                        null
                    },
                colors =
                    ListItemDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ),
            )
        }
    }
}
