/*
 * Shows a screen where a recovery phrase is typed or pasted and then imported, either during
 * onboarding or as an extra wallet. The factory picks which add path ImportWalletViewModel gets,
 * and the screen draws the view model's state: saving, error, suggestions, word count and
 * imported. When imported turns true, the view model is told and then onImported runs. A Duplicate
 * error turns the main button into a switch to the existing wallet. That switch runs
 * switchToDuplicateWallet in a coroutine, and a local flag blocks Back until the switch ends.
 */
package com.melrora.wallet.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.AppContainer
import com.melrora.wallet.R
import com.melrora.wallet.kit.wallets.WalletInfo
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.clearClipboard
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.readClipboardText
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.WordSuggestions
import java.text.NumberFormat
import kotlinx.coroutines.launch

/**
 * Recovery-phrase import. A pasted phrase is cleared from the clipboard
 * right after it is read.
 *
 * @param addWallet when true the phrase is added as another wallet through
 * the wallet actions; otherwise it is imported through onboarding and
 * [onImported] is called once done.
 */
@Composable
fun ImportWalletScreen(
    onClose: () -> Unit,
    onImported: () -> Unit,
    addWallet: Boolean = false,
) {
    SecureWindow()
    val container = LocalAppContainer.current
    // In add mode the view model adds the wallet through the wallet actions.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    // The initializer runs only when the owner holds no ImportWalletViewModel yet. A change to
    // addWallet after that does not rebuild the view model.
    val factory = viewModelFactory {
        initializer {
            if (addWallet) {
                // The bound reference container.walletActions::add is taken when the initializer
                // runs. The view model then calls it instead of the onboarding import.
                ImportWalletViewModel(container.onboarding, container.walletActions::add)
            } else {
                ImportWalletViewModel(container.onboarding)
            }
        }
    }
    // Scoping to the nearest store owner keeps the same instance, with its typed text and state,
    // across recompositions.
    val viewModel: ImportWalletViewModel =
        viewModel(viewModelStoreOwner = owner, factory = factory)
    // The state is read as a delegated property, so every read of state below recomposes when the
    // flow emits. Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Set while switching to the duplicate wallet.
    val duplicateSwitching = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // This string is resolved during composition because the paste onClick lambda runs outside
    // composition, where stringResource cannot be called.
    val clipboardEmptyText = stringResource(R.string.error_clipboard_empty)

    // Hand off once the import has finished.
    LaunchedEffect(state.imported) {
        // The effect also runs once with false on first composition, so the check is needed. The
        // view model is told before onImported runs.
        if (state.imported) {
            viewModel.onImportedHandled()
            onImported()
        }
    }
    // errorText stays null when state.error is null. That keeps isError false and lets the
    // supporting text fall back to the word count.
    val resources = LocalResources.current
    val numberLocale = currentLocale()
    // The state carries the error reason and its arguments; the text is
    // localised here.
    val errorText = state.error?.let { engineError ->
        when (engineError) {
            // For a WordCount error with count 13, the argument is the plain string "13" from
            // toString. It is not formatted for the locale like the limit below.
            ImportError.Empty -> resources.getString(R.string.import_error_empty)
            is ImportError.WordCount ->
                resources.getString(R.string.import_error_word_count, engineError.count.toString())
            is ImportError.UnknownWord ->
                resources.getString(R.string.import_error_unknown_word, engineError.position.toString())
            ImportError.Checksum -> resources.getString(R.string.import_error_checksum)
            is ImportError.Duplicate ->
                resources.getString(R.string.import_error_duplicate, engineError.wallet.name)
            is ImportError.AddFailed -> when (val failure = engineError.failure) {
                // Count formatted for the current locale.
                AddWalletFailure.LimitReached -> resources.getString(
                    R.string.error_wallet_limit_reached,
                    NumberFormat.getIntegerInstance(numberLocale).format(20),
                )
                AddWalletFailure.Failed -> resources.getString(R.string.import_error_failed)
            }
        }
    }
    // This is non-null only for a Duplicate error. It swaps the import button for the switch
    // button below.
    val duplicate = (state.error as? ImportError.Duplicate)?.wallet
    // Block Back while the mnemonic is in use or the duplicate switcher runs.
    BackHandler(enabled = state.saving || duplicateSwitching.value) {}

    // onBack is null while saving or switching. Together with the BackHandler above, this stops
    // both the toolbar and the system Back from leaving.
    FlowScaffold(
        title = stringResource(R.string.import_title),
        onBack = if (state.saving || duplicateSwitching.value) null else onClose,
        snackbarHostState = snackbar,
        bottomBar = {
            if (state.suggestions.isNotEmpty()) {
                // The suggestion bar appears only while there are suggestions. A tap passes the
                // chosen word to onSuggestion.
                WordSuggestions(
                    suggestions = state.suggestions,
                    onSelect = viewModel::onSuggestion,
                )
            }
            if (duplicate != null) {
                PrimaryButton(
                    text = stringResource(R.string.import_duplicate_switch),
                    onClick = {
                        if (container.wallets.state.value.activeId == duplicate.id) {
                            onClose()
                        } else {
                            // The flag is set before the launch, so the button shows loading and
                            // Back is blocked from the same frame.
                            duplicateSwitching.value = true
                            scope.launch {
                                // The scope is cancelled when the screen leaves composition. The
                                // finally in switchToDuplicateWallet still clears the flag.
                                switchToDuplicateWallet(container, duplicate, duplicateSwitching)
                            }
                        }
                    },
                    loading = duplicateSwitching.value,
                )
            } else {
                // While saving, the label changes to the importing text and loading is set.
                // Clearing focus first closes the keyboard before import starts.
                PrimaryButton(
                    text = stringResource(
                        if (state.saving) R.string.import_importing else R.string.import_button,
                    ),
                    onClick = {
                        focusManager.clearFocus()
                        viewModel.import()
                    },
                    loading = state.saving,
                )
            }
        },
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.import_field_label),
            // Section title — heading semantics for TalkBack.
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.import_subtitle),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        // The field is bound to viewModel.text, a value with its own text, and not to the state
        // flow. Each edit goes straight to onTextChange, and the field is disabled while saving.
        OutlinedTextField(
            value = viewModel.text,
            onValueChange = viewModel::onTextChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.saving,
            label = { Text(stringResource(R.string.import_field_label)) },
            placeholder = { Text(stringResource(R.string.import_field_placeholder)) },
            minLines = 4,
            shape = MaterialTheme.shapes.medium,
            isError = errorText != null,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Done,
                keyboardType = KeyboardType.Password,
            ),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                viewModel.import()
            }),
            supportingText = {
                Text(
                    errorText
                        ?: stringResource(R.string.import_word_count, state.wordCount.toString()),
                )
            },
        )
        // Paste is always shown. Clear appears only when the field holds text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The clipboard is read only on this tap and cleared after a paste.
            TextButton(
                onClick = {
                    val pasted = readClipboardText(context)
                    if (pasted == null) {
                        // showSnackbar suspends, so it needs the coroutine. Clipboard text that is
                        // null gets this message and changes nothing in the field.
                        scope.launch { snackbar.showSnackbar(clipboardEmptyText) }
                    } else {
                        // The phrase is handed to the view model before the clipboard is cleared.
                        viewModel.onPaste(pasted)
                        clearClipboard(context)
                    }
                },
            ) { Text(stringResource(R.string.common_paste)) }
            // viewModel.text.text is the raw string of the field's value. An empty field hides
            // Clear.
            if (viewModel.text.text.isNotEmpty()) {
                TextButton(
                    onClick = viewModel::clear,
                ) { Text(stringResource(R.string.common_clear)) }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The warning banner is always shown, whatever the state.
        Banner(
            text = stringResource(R.string.import_safety_note),
            tone = BannerTone.WARNING,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Makes the duplicate [wallet] the active one; [switching] is cleared once the switch has ended. */
private suspend fun switchToDuplicateWallet(
    container: AppContainer,
    wallet: WalletInfo,
    switching: MutableState<Boolean>,
) {
    // The finally clears the flag on success, on an exception from switchTo and on cancellation.
    // Any exception still reaches the launching scope.
    try {
        container.walletActions.switchTo(wallet)
    } finally {
        switching.value = false
    }
}
