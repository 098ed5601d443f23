/*
 * Drives the private-key export page through the stages of PrivateKeysViewModel. AUTH offers
 * authentication, WARNING requires a checkbox before the keys are shown, LOADING shows a spinner,
 * LIST shows one PrivateKeyItem per key, and ERROR offers a retry. The view model is keyed per
 * wallet and decides which stage comes next; the screen only forwards user actions to it, mostly
 * through remembered callback objects. Revealed keys are tracked in state by PrivateKeyRow.
 * Copying a key sends it to the container's sensitive clipboard and shows a snackbar. rowTitle and
 * rowNote map each row to its strings.
 */
package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.kit.keys.ExportedPrivateKey
import com.melrora.wallet.kit.keys.PrivateKeyRow
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * Authenticate, read the warning and acknowledge it, then the wallet's per-chain private keys,
 * each hidden until revealed and copyable. Leaving the screen, or locking, asks for
 * authentication again.
 */
@Composable
fun PrivateKeysScreen(walletId: String, onBack: () -> Unit) {
    SecureWindow()
    val container = LocalAppContainer.current
    // Keyed by wallet id, so each wallet gets its own view model, and the keys of one wallet never
    // appear under another.
    val vm = containerViewModel(key = "keys:$walletId") {
        PrivateKeysViewModel(it.wallets.phrase(walletId), WalletSolanaPathProvider(it, walletId), it.lockManager)
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val gate = rememberAuthGate()
    AuthGateHost(gate)
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved during composition so the copy handler can use it both as the clipboard label and
    // as the snackbar text.
    val copied = stringResource(R.string.backup_private_keys_copied)

    // Disposal outside a configuration change drops the keys and requires authentication again.
    DisposableEffect(vm) { PrivateKeysDisposeResult(activity, vm) }

    FlowScaffold(
        title = stringResource(R.string.backup_private_keys_title),
        onBack = onBack,
        snackbarHostState = snackbar,
        bottomBar = {
            when (state.stage) {
                // A declined prompt does nothing, which leaves the stage at AUTH so the button can
                // be tapped again.
                PrivateKeysStage.AUTH -> PrimaryButton(
                    text = stringResource(R.string.backup_private_keys_show_button),
                    onClick = { gate.authenticate(AuthReason.PRIVATE_KEYS) { ok -> if (ok) vm.onAuthenticated() } },
                    modifier = Modifier.rejectObscuredTouches(),
                )
                // Enabled only after the acknowledgement is ticked. The callback is remembered per
                // view model, so the button gets the same instance across recompositions.
                PrivateKeysStage.WARNING -> PrimaryButton(
                    text = stringResource(R.string.backup_private_keys_show_button),
                    onClick = remember(vm) { ShowKeysCallback(vm) },
                    modifier = Modifier.rejectObscuredTouches(),
                    enabled = state.acknowledged,
                )
                // Retry appears only in the ERROR stage; LOADING and LIST have no bottom button.
                PrivateKeysStage.ERROR -> PrimaryButton(
                    text = stringResource(R.string.common_retry),
                    onClick = remember(vm) { RetryCallback(vm) },
                )
                PrivateKeysStage.LOADING, PrivateKeysStage.LIST -> Unit
            }
        },
    ) {
        Spacer(Modifier.height(16.dp))
        when (state.stage) {
            PrivateKeysStage.AUTH -> {
                Text(
                    stringResource(R.string.backup_private_keys_hint),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            PrivateKeysStage.WARNING -> {
                Text(
                    stringResource(R.string.backup_private_keys_warning_title),
                    style = MelroraTheme.brandType.sectionDisplay,
                    modifier = Modifier.semantics { heading() },
                )
                Spacer(Modifier.height(12.dp))
                // Three warning lines, each prefixed with a bullet character, drawn in this order.
                listOf(
                    R.string.backup_private_keys_warning_control,
                    R.string.backup_private_keys_warning_never_ask,
                    R.string.backup_private_keys_warning_no_paste,
                ).forEach { line ->
                    Text(
                        "• " + stringResource(line),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Remembered per view model so the toggleable row gets the same callback across
                // recompositions.
                val onAcknowledged = remember(vm) { AcknowledgedCallback(vm) }
                // Because the row is toggleable and the Checkbox callback is null, a tap anywhere
                // on the row flips the acknowledgement, and accessibility services report one
                // checkbox.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = state.acknowledged, onValueChange = onAcknowledged, role = Role.Checkbox)
                        .padding(vertical = 4.dp),
                ) {
                    Checkbox(checked = state.acknowledged, onCheckedChange = null)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.backup_private_keys_ack), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // LOADING shows only a centered spinner.
            PrivateKeysStage.LOADING -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            PrivateKeysStage.LIST -> {
                Banner(text = stringResource(R.string.backup_private_keys_screenshot_body), tone = BannerTone.WARNING)
                Spacer(Modifier.height(8.dp))
                val onToggle = remember(vm) { ToggleRevealedCallback(vm) }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The reveal state is looked up by row, so keys that share a row reveal and
                    // hide together. Copy reads the key with reveal() even while the key is
                    // hidden.
                    state.keys.forEach { key ->
                        PrivateKeyItem(
                            key = key,
                            revealed = key.row in state.revealed,
                            onToggle = { onToggle(key.row) },
                            onCopy = {
                                container.sensitiveClipboard.copy(copied, key.reveal())
                                scope.launch { showCopiedNotice(snackbar, copied) }
                            },
                        )
                    }
                }
                // When the Solana path is still pending, a note appears under the list.
                if (state.solanaPending) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.settings_wallet_solana_path_pending),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // An invalidated key gets its own message; any other failure gets the generic error
            // text.
            PrivateKeysStage.ERROR -> Banner(
                text = stringResource(if (state.keyInvalidated) R.string.error_key_invalidated else R.string.backup_private_keys_error),
                tone = BannerTone.ERROR,
            )
        }
    }
}

/**
 * Draws one key: the title and optional note on the left, reveal and copy buttons on the right,
 * and the key or a mask underneath.
 */
@Composable
private fun PrivateKeyItem(
    key: ExportedPrivateKey,
    revealed: Boolean,
    onToggle: () -> Unit,
    onCopy: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text the width that is left over, which pushes the two buttons
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(stringResource(rowTitle(key.row)), style = MaterialTheme.typography.titleMedium)
                rowNote(key.row)?.let {
                    Text(stringResource(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The icon and its description flip with revealed, so the button announces the action
            // it will take.
            IconButton(onClick = onToggle) {
                Icon(
                    if (revealed) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = stringResource(
                        if (revealed) R.string.a11y_private_key_hide_hint else R.string.a11y_private_key_reveal_hint,
                    ),
                )
            }
            IconButton(onClick = onCopy) {
                Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(R.string.a11y_copy_private_key))
            }
        }
        if (revealed) {
            Text(key.reveal(), style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
        } else {
            // The mask is always 24 bullets, whatever the key's length. Screen readers get
            // hiddenLabel instead of the bullets.
            val hiddenLabel = stringResource(R.string.a11y_private_key_hidden)
            Text(
                "•".repeat(24),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { contentDescription = hiddenLabel },
            )
        }
    }
}

/**
 * The when has no else, so a new PrivateKeyRow value fails to compile until it gets a title here
 * and a note entry in rowNote.
 */
private fun rowTitle(row: PrivateKeyRow): Int = when (row) {
    PrivateKeyRow.BITCOIN -> R.string.backup_private_keys_row_bitcoin
    PrivateKeyRow.LITECOIN -> R.string.backup_private_keys_row_litecoin
    PrivateKeyRow.DOGECOIN -> R.string.backup_private_keys_row_dogecoin
    PrivateKeyRow.EVM -> R.string.backup_private_keys_row_evm
    PrivateKeyRow.TRON -> R.string.backup_private_keys_row_tron
    PrivateKeyRow.XRP -> R.string.backup_private_keys_row_xrp
    PrivateKeyRow.SOLANA -> R.string.backup_private_keys_row_solana
    PrivateKeyRow.TON -> R.string.backup_private_keys_row_ton
}

/**
 * Null means no note line is drawn. DOGECOIN is the only row without a note.
 */
private fun rowNote(row: PrivateKeyRow): Int? = when (row) {
    PrivateKeyRow.BITCOIN -> R.string.backup_private_keys_note_bitcoin
    PrivateKeyRow.LITECOIN -> R.string.backup_private_keys_note_litecoin
    PrivateKeyRow.DOGECOIN -> null
    PrivateKeyRow.EVM -> R.string.backup_private_keys_note_evm
    PrivateKeyRow.TRON -> R.string.backup_private_keys_note_tron
    PrivateKeyRow.XRP -> R.string.backup_private_keys_note_xrp
    PrivateKeyRow.SOLANA -> R.string.backup_private_keys_note_solana
    PrivateKeyRow.TON -> R.string.backup_private_keys_note_ton
}
