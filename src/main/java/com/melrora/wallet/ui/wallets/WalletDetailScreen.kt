/*
 * Renders one wallet's detail page from a view model looked up under a per-wallet key, and hands
 * every navigation to callbacks from the host. Wallet data comes from `state`, while the rename
 * dialog runs on the separate `rename` flow. The screen itself keeps the dialog's open flag and
 * the typed draft, and passes each edit and the save request to the view model. The view model
 * reports errors, saving and done back through `rename`. When `rename.done` turns true, the dialog
 * closes, the view model is told, and a snackbar confirms the rename.
 */
package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * One wallet: name with a rename dialog, badges, and links to its private keys, recovery phrase,
 * backup check and deletion; the Solana address path it derives with.
 */
@Composable
fun WalletDetailScreen(
    walletId: String,
    onBack: () -> Unit,
    onPrivateKeys: () -> Unit,
    onRecoveryPhrase: () -> Unit,
    onVerifyBackup: () -> Unit,
    onDelete: () -> Unit,
) {
    // The key contains the wallet id, so each wallet gets its own view model instance; the factory
    // lambda receives the container and takes its `wallets` and `walletActions` from it.
    val vm = containerViewModel(key = "wallet:$walletId") { WalletDetailViewModel(walletId, it.wallets, it.walletActions) }
    val state by vm.state.collectAsStateWithLifecycle()
    val rename by vm.rename.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The open flag and the draft are `rememberSaveable`, so an open rename dialog and its typed
    // text survive a configuration change; the text field reads the draft from here, not from the
    // view model.
    var renaming by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    // The snackbar text is resolved here during composition, because the effect below runs in a
    // coroutine where `stringResource` cannot be called.
    val renamed = stringResource(R.string.settings_wallet_renamed)

    // A wallet that is gone (deleted elsewhere) leaves nothing to show.
    val wallet = state.wallet
    // While the wallet is null, the effect keyed on `Unit` calls `onBack` once, and the early
    // return skips the whole page, including the dialog.
    if (wallet == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // The effect reruns each time `done` changes, and only the pass where it is true does
    // anything. `renaming` is cleared before `showSnackbar`, which suspends while the snackbar is
    // shown, so the dialog closes at once instead of waiting for the snackbar.
    LaunchedEffect(rename.done) {
        if (rename.done) {
            renaming = false
            vm.onRenameClosed()
            snackbar.showSnackbar(renamed)
        }
    }

    Scaffold(
        topBar = { BackTopAppBar(title = wallet.name, onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .contentWidth(),
        ) {
            // The supporting slot is left out only when the wallet is inactive and already backed
            // up; in every other case `WalletBadges` receives both flags.
            ListItem(
                leadingContent = { WalletAvatar(active = state.active) },
                headlineContent = { Text(wallet.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = if (!state.active && wallet.backedUp) null else {
                    { WalletBadges(active = state.active, backedUp = wallet.backedUp) }
                },
            )
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The draft is reset to the current name before the dialog opens, so an edit that was
            // cancelled earlier does not reappear; `startRename` runs before the dialog is shown.
            DetailLink(stringResource(R.string.settings_wallet_rename)) {
                draft = wallet.name
                vm.startRename()
                renaming = true
            }
            DetailLink(stringResource(R.string.settings_wallet_private_keys), onClick = onPrivateKeys)
            DetailLink(stringResource(R.string.settings_recovery_phrase), onClick = onRecoveryPhrase)
            DetailLink(stringResource(R.string.common_verify_backup), onClick = onVerifyBackup)
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_wallet_solana_path)) },
                supportingContent = {
                    Column {
                        // The label is chosen by string equality on the stored path. Null selects
                        // the pending text. A value equal to
                        // `Networks.SOLANA.derivationPath.toString()` selects the second text. Any
                        // other non-null string falls to the `else` label, and that includes a
                        // path that differs from the default only in formatting.
                        Text(
                            stringResource(
                                when (wallet.solanaPath) {
                                    null -> R.string.settings_wallet_solana_path_pending
                                    Networks.SOLANA.derivationPath.toString() -> R.string.settings_wallet_solana_path_phantom
                                    else -> R.string.settings_wallet_solana_path_trust
                                },
                            ),
                        )
                        // The footer is always shown below the label, whichever path branch was
                        // chosen.
                        Text(
                            stringResource(R.string.settings_wallet_solana_path_footer),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
            )
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // A tap only calls `onDelete`; this screen asks for no confirmation.
            ListItem(
                modifier = Modifier.clickable(onClick = onDelete),
                headlineContent = { Text(stringResource(R.string.settings_wallet_delete)) },
                colors = ListItemDefaults.colors(headlineColor = MelroraTheme.brand.negative),
            )
        }
    }

    // The dialog is composed after the Scaffold, so it is drawn above it. `close` is shared by
    // dismissal and the Cancel button, so both clear the flag and notify the view model. Save only
    // passes the draft to `saveName` and is disabled while `rename.saving` is true, which blocks a
    // second submit. The dialog stays open until the effect above sees `done`, and on a validation
    // error it stays open with the text from `walletNameErrorText`.
    if (renaming) {
        val close = {
            renaming = false
            vm.onRenameClosed()
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.settings_wallet_rename_title)) },
            text = {
                val error = rename.error
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        vm.onDraftChange(it)
                    },
                    label = { Text(stringResource(R.string.settings_wallet_name_field)) },
                    placeholder = { Text(stringResource(R.string.settings_wallet_name_placeholder)) },
                    isError = error != null,
                    supportingText = if (error == null) null else { { Text(walletNameErrorText(error)) } },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.saveName(draft) }, enabled = !rename.saving) {
                    Text(stringResource(R.string.common_save))
                }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/**
 * A clickable list row with a trailing arrow; the icon has no content description because the
 * row's title already labels it.
 */
@Composable
private fun DetailLink(title: String, onClick: () -> Unit) {
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(title) },
        trailingContent = { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null) },
    )
}
