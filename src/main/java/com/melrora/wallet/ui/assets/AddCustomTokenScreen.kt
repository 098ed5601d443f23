/*
 * Renders a form where the user picks a network and enters a token address, while an
 * AddCustomTokenViewModel holds validation, lookup and add state. The screen collects the view
 * model's state and branches on it: input errors appear under the field, a lookup section shows
 * progress, errors or the found token, and the bottom add button takes its enablement and spinner
 * from that state. Paste, clear and QR scan all send text into the view model, which decides
 * whether the input is taken. A found token is shown as a preview card with warnings, and when it
 * is flagged as a possible impostor a checkbox sets the acknowledgement flag in the view model.
 */
package com.melrora.wallet.ui.assets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.assets.CustomTokenInput
import com.melrora.wallet.kit.assets.CustomTokenInputError
import com.melrora.wallet.kit.assets.TokenRejection
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.AssetKind
import com.melrora.wallet.kit.chains.AssetSource
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.common.readClipboardText
import com.melrora.wallet.ui.components.AddressFieldActions
import com.melrora.wallet.ui.components.AddressText
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.CurrencyIcon
import com.melrora.wallet.ui.components.DetailRow
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.NavIcon
import com.melrora.wallet.ui.components.NetworkIcon
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.QrScanner
import kotlinx.coroutines.launch

/**
 * Screen to add a custom token by its contract, mint or jetton address on a chosen network.
 */
@Composable
fun AddCustomTokenScreen(
    prefillNetworkId: String?,
    prefillContract: String?,
    onBack: () -> Unit,
    onAdded: (Asset) -> Unit,
) {
    // checkNotNull throws an IllegalStateException if no ViewModelStoreOwner is in the
    // composition, so this screen cannot be hosted without one.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    // The key holds both prefill values, so each distinct pair gets its own instance and the same
    // pair reuses the existing one. A null interpolates as the text "null", so no prefill gives
    // "addToken:null:null". The factory runs only when no instance exists for the key.
    val vm: AddCustomTokenViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "addToken:$prefillNetworkId:$prefillContract",
        factory = viewModelFactory {
            initializer {
                AddCustomTokenViewModel(
                    prefillNetworkId = prefillNetworkId,
                    prefillContract = prefillContract,
                    service = container.walletService,
                    repository = container.repository,
                    registry = container.assetRegistry,
                    clock = container.clock,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so state read here can lag until the
    // screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved with rememberSaveable so an open scanner dialog stays open across configuration
    // changes.
    var scanning by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Resolved during composition because the paste callback runs outside composition, where
    // stringResource cannot be called.
    val clipboardEmpty = stringResource(R.string.error_clipboard_empty)

    val network = state.network
    // The add button launches vm.add() in the composition's scope and passes the result to onAdded
    // only when it is non-null, so a failed or refused add leaves the user on this screen.
    FlowScaffold(
        title = stringResource(R.string.asset_custom_title),
        onBack = onBack,
        snackbarHostState = snackbar,
        bottomBar = {
            if (state.needsAcknowledgement && !state.acknowledged) {
                // Shown only while the view model reports that acknowledgement is needed and it
                // has not yet been given.
                Text(
                    stringResource(R.string.asset_custom_ack_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            PrimaryButton(
                text = stringResource(R.string.asset_custom_add_button),
                onClick = { scope.launch { vm.add()?.let(onAdded) } },
                enabled = state.canAdd,
                loading = state.adding,
            )
        },
    ) {
        // Networks with no token standard insert an empty string into this note through orEmpty.
        Text(
            stringResource(
                R.string.asset_custom_supported_note,
                network.tokenStandard.orEmpty(),
                network.displayName,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 8.dp),
        )

        // The option list comes from vm.networks, and a pick goes straight to onNetworkChange,
        // which drives the new network and family used by every label below.
        NetworkDropdown(selected = network, options = vm.networks, onSelect = vm::onNetworkChange)
        Spacer(Modifier.height(12.dp))

        // A null inputError means no error, so the field is not marked and the supporting text
        // falls back to the generic hint.
        val inputError = state.inputError?.let { inputErrorText(it, network) }
        // Label, placeholder and the not-a-token banner below all switch on chain family in the
        // same way: SOLANA uses mint wording, TON uses jetton wording, and every other family uses
        // contract wording. The field wraps up to three lines in monospace, and autocorrect and
        // capitalization are off so the address is not altered while typing.
        OutlinedTextField(
            value = state.contract,
            onValueChange = vm::onContractChange,
            label = {
                Text(
                    stringResource(
                        when (network.family) {
                            ChainFamily.SOLANA -> R.string.asset_custom_mint_label
                            ChainFamily.TON -> R.string.asset_custom_jetton_label
                            else -> R.string.asset_custom_contract_label
                        },
                    ),
                )
            },
            placeholder = {
                Text(
                    stringResource(
                        when (network.family) {
                            ChainFamily.SOLANA -> R.string.asset_custom_mint_placeholder
                            ChainFamily.TON -> R.string.asset_custom_jetton_placeholder
                            else -> R.string.asset_custom_contract_placeholder
                        },
                        network.displayName,
                    ),
                )
            },
            isError = inputError != null,
            supportingText = { Text(inputError ?: stringResource(R.string.asset_custom_contract_hint)) },
            singleLine = false,
            maxLines = 3,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
            trailingIcon = {
                AddressFieldActions(
                    hasText = state.contract.isNotEmpty(),
                    onPaste = {
                        val text = readClipboardText(context)
                        if (text == null) {
                            // showSnackbar suspends, so it is launched in the screen's scope. A
                            // null clipboard read is reported as empty.
                            scope.launch { snackbar.showSnackbar(clipboardEmpty) }
                        } else {
                            // Pasted text goes through onContractPasted instead of
                            // onContractChange, so the view model can treat a paste apart from
                            // typing.
                            vm.onContractPasted(text)
                        }
                    },
                    onClear = { vm.onContractChange("") },
                    onScan = { scanning = true },
                    pasteLabel = stringResource(R.string.a11y_paste_contract),
                    scanLabel = stringResource(R.string.a11y_scan_contract_qr),
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        // Picks the catalog token only when the error code is IN_CATALOG and an existing asset is
        // attached. Any other error, or a missing asset, gives null and hides the enable button.
        val inCatalog = state.inputError?.takeIf { it.error == CustomTokenInputError.IN_CATALOG }?.existing
        if (inCatalog != null) {
            // enableCatalogToken is called without suspending, and the screen leaves at once
            // through onBack rather than onAdded.
            TextButton(
                onClick = {
                    vm.enableCatalogToken(inCatalog)
                    onBack()
                },
            ) {
                Text(
                    stringResource(R.string.asset_custom_enable_existing),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Idle shows nothing, Loading shows a small spinner row, NotContract, Rejected and Failed
        // show error banners, and Only Failed offers a retry wired to vm.retry. Found delegates to
        // FoundToken.
        when (val lookup = state.lookup) {
            LookupState.Idle -> Unit
            LookupState.Loading -> Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(vertical = 8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.asset_custom_loading), style = MaterialTheme.typography.bodyMedium)
            }
            // Wording follows the same SOLANA, TON or other split as the field label, and the
            // network name is inserted into the message.
            LookupState.NotContract -> Banner(
                text = stringResource(
                    when (network.family) {
                        ChainFamily.SOLANA -> R.string.asset_custom_error_not_mint
                        ChainFamily.TON -> R.string.asset_custom_error_not_jetton
                        else -> R.string.asset_custom_error_not_contract
                    },
                    network.displayName,
                ),
                tone = BannerTone.ERROR,
            )
            is LookupState.Rejected -> Banner(
                text = rejectionText(lookup, network),
                tone = BannerTone.ERROR,
            )
            is LookupState.Failed -> Banner(
                text = stringResource(R.string.asset_custom_error_network),
                tone = BannerTone.ERROR,
                actionLabel = stringResource(R.string.common_retry),
                onAction = vm::retry,
            )
            is LookupState.Found -> FoundToken(state, vm)
        }
    }

    // The scanner fills the window because usePlatformDefaultWidth is false. Dismissing the dialog
    // only clears the flag and leaves the address untouched.
    if (scanning) {
        Dialog(
            onDismissRequest = { scanning = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // A separate snackbar host lives inside the dialog so scanner messages show in the
            // dialog's own window rather than in the screen behind it.
            val scanSnackbar = remember { SnackbarHostState() }
            Scaffold(
                topBar = {
                    BackTopAppBar(
                        title = stringResource(R.string.a11y_scan_contract_qr),
                        onBack = { scanning = false },
                        navIcon = NavIcon.CLOSE,
                    )
                },
                snackbarHost = { SnackbarHost(scanSnackbar) },
                containerColor = Color.Black,
            ) { contentPadding ->
                var accepted by remember { mutableStateOf(false) }
                // The scanner can report codes repeatedly before the dialog closes. The accepted
                // flag is checked first, so after the first code vm.onScanned accepts, it is never
                // called again. A code the view model refuses (false) keeps the scanner open for
                // another try.
                QrScanner(
                    onScanned = { raw ->
                        if (!accepted && vm.onScanned(raw)) {
                            accepted = true
                            scanning = false
                        }
                    },
                    snackbar = scanSnackbar,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(contentPadding),
                )
            }
        }
    }
}

/** The found/verified token card: warnings, metadata, and the impostor guard. */
@Composable
private fun FoundToken(state: AddCustomTokenUiState, vm: AddCustomTokenViewModel) {
    // Returns without drawing anything if the lookup says Found but state.found is null.
    val found = state.found ?: return
    // Preview asset used only to render the icon, badges and balance of the looked-up token
    val asset = Asset(
        "preview",
        found.verdict.symbol,
        found.verdict.name,
        found.network,
        AssetKind.TOKEN,
        found.verdict.decimals,
        found.contract,
        null,
        null,
        found.network.tokenStandard,
        AssetSource.CUSTOM,
    )
    // The impostor banner appears only for a flagged token, while the scam warning below is shown
    // for every found token.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (found.possibleImpostor) {
            Banner(
                text = stringResource(
                    R.string.asset_custom_impostor_warning,
                    found.verdict.symbol,
                    found.network.displayName,
                ),
                tone = BannerTone.ERROR,
                title = stringResource(R.string.asset_custom_impostor_title),
            )
        }
        Banner(
            text = stringResource(R.string.asset_custom_scam_warning),
            tone = BannerTone.WARNING,
            title = stringResource(R.string.asset_custom_scam_title),
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(vertical = 8.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // The icon and badges are drawn from the preview asset, so they reflect the
                    // looked-up symbol, network and standard before anything is saved. The ring
                    // color matches the card surface.
                    CurrencyIcon(
                        asset = asset,
                        size = 44.dp,
                        showNetworkBadge = true,
                        ringColor = MaterialTheme.colorScheme.surfaceContainer,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            stringResource(R.string.asset_custom_details_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // isCustom is passed as true because the preview asset is built with
                        // AssetSource.CUSTOM.
                        AssetBadges(asset = asset, isCustom = true)
                    }
                }
                DetailRow(label = stringResource(R.string.asset_custom_field_name), value = found.verdict.name)
                DetailRow(label = stringResource(R.string.asset_custom_field_symbol), value = found.verdict.symbol)
                DetailRow(
                    label = stringResource(R.string.asset_custom_field_decimals),
                    value = found.verdict.decimals.toString(),
                )
                // The balance row appears only when the lookup returned a balance. It is formatted
                // with the preview asset and the current locale.
                found.balance?.let { balance ->
                    DetailRow(
                        label = stringResource(R.string.asset_balance),
                        value = DisplayFormat.amount(balance, asset, currentLocale(), true),
                    )
                }
                DetailRow(label = stringResource(R.string.common_network), value = found.network.displayName)
                // The contract row shows the address the lookup was made for, rendered with
                // AddressText rather than plain text.
                DetailRow(label = stringResource(R.string.asset_contract)) { AddressText(address = found.contract) }
            }
        }

        // The whole row is the toggle target with the checkbox role, so tapping the label flips
        // acknowledgement through vm.setAcknowledged. The Checkbox has no click handler of its
        // own, so one tap toggles exactly once.
        if (found.possibleImpostor) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = state.acknowledged,
                        onValueChange = vm::setAcknowledged,
                        role = Role.Checkbox,
                    )
                    .padding(vertical = 4.dp),
            ) {
                Checkbox(checked = state.acknowledged, onCheckedChange = null)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.asset_custom_ack), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Maps each input error code to a message. The when has no else branch, so a new error code will
 * not compile until it is given a message here. INVALID_ADDRESS and UNSUPPORTED_NETWORK share one
 * message naming the selected network.
 */
@Composable
private fun inputErrorText(error: CustomTokenInput.Invalid, network: Network): String = when (error.error) {
    CustomTokenInputError.EMPTY -> stringResource(R.string.asset_custom_error_address_empty)
    CustomTokenInputError.INVALID_ADDRESS,
    CustomTokenInputError.UNSUPPORTED_NETWORK,
    -> stringResource(R.string.asset_custom_error_invalid_address, network.displayName)
    // Names the network the address was detected on. A null detectedNetwork inserts an empty
    // string.
    CustomTokenInputError.OTHER_NETWORK -> stringResource(
        R.string.asset_custom_error_other_network,
        error.detectedNetwork?.displayName.orEmpty(),
    )
    CustomTokenInputError.OWN_ADDRESS -> stringResource(R.string.asset_custom_error_own_address)
    // IN_CATALOG and ALREADY_ADDED name the existing asset's symbol, or an empty string when no
    // asset is attached. ALREADY_ADDED also names the selected network.
    CustomTokenInputError.IN_CATALOG -> stringResource(
        R.string.asset_custom_error_in_catalog,
        error.existing?.symbol.orEmpty(),
    )
    CustomTokenInputError.ALREADY_ADDED -> stringResource(
        R.string.asset_custom_error_already_added,
        error.existing?.symbol.orEmpty(),
        network.displayName,
    )
}

/**
 * Checks run in order, so reason strings take priority over the error code. With error
 * INVALID_DECIMALS and decimals 40, the result is the decimals message with "40" and a fixed "36"
 * as its two arguments. With decimals null, the result is the not-a-token message naming the
 * standard. With reason "unsupported_extension", the extension message wins whatever the error is,
 * and anything unmatched gets the generic metadata message.
 */
@Composable
private fun rejectionText(lookup: LookupState.Rejected, network: Network): String {
    val verdict = lookup.result.verdict
    return when {
        verdict.reason == "unsupported_extension" -> stringResource(R.string.asset_custom_error_unsupported_extension)
        verdict.reason == "wallet_verification_failed" -> stringResource(R.string.error_jetton_wallet_verification)
        verdict.error == TokenRejection.INVALID_DECIMALS && verdict.decimals != null -> stringResource(
            R.string.asset_custom_error_decimals,
            verdict.decimals.toString(),
            "36",
        )
        verdict.error == TokenRejection.INVALID_DECIMALS -> stringResource(
            R.string.asset_custom_error_not_token,
            network.tokenStandard.orEmpty(),
        )
        else -> stringResource(R.string.asset_custom_error_metadata)
    }
}

/** Network picker for the add-token screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NetworkDropdown(selected: Network, options: List<Network>, onSelect: (Network) -> Unit) {
    // Open state lives only in this composable, so it resets when the dropdown leaves composition.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field is read-only and anchored as PrimaryNotEditable, so tapping it opens the menu
        // instead of the keyboard. onValueChange is a no-op.
        OutlinedTextField(
            value = selected.displayName,
            onValueChange = {},
            readOnly = true,
            label = { Text(stringResource(R.string.common_network)) },
            leadingIcon = { NetworkIcon(network = selected, size = 24.dp) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            shape = MaterialTheme.shapes.medium,
        )
        // Choosing an item calls onSelect and then collapses the menu. Dismissing it collapses the
        // menu without changing the selection.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { network ->
                DropdownMenuItem(
                    text = { Text(network.displayName) },
                    onClick = {
                        onSelect(network)
                        expanded = false
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                    leadingIcon = { NetworkIcon(network = network, size = 24.dp) },
                )
            }
        }
    }
}
