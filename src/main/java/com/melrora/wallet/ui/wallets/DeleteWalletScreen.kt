/*
 * Renders a confirmation screen that deletes one wallet once the user has typed a confirmation
 * word and passed an authentication check. A view model built for this walletId from the app
 * container handles the deletion. The screen watches two sources: the container's wallet list
 * decides what is shown and which banners appear, while the view model's state decides when the
 * screen exits or blocks Back. The flow is: type the word, press the button, authenticate, call
 * viewModel.delete, wait for outcome DELETED, then call onDeleted. A saved copy of the wallet
 * keeps the page drawn after its row disappears.
 */
package com.melrora.wallet.ui.wallets

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.DestructiveButton
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.lock.TypedConfirmation
import com.melrora.wallet.ui.lock.resetConfirmationMatches
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * A full-screen destructive confirmation to delete a wallet.
 *
 * The delete button is enabled only once the confirmation word has been typed, and it asks
 * the [AuthGate][com.melrora.wallet.ui.auth.AuthGate] before calling
 * [DeleteWalletViewModel.delete].
 *
 * While [DeleteWalletUiState.deleting] is true, the system Back button is disabled.
 */
@Composable
fun DeleteWalletScreen(
    walletId: String,
    onCancel: () -> Unit,
    onDeleted: () -> Unit,
) {
    val container = LocalAppContainer.current
    // checkNotNull throws IllegalStateException when no owner is in the composition; the view
    // model lives in that owner's store.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val factory = viewModelFactory {
        // Runs only when the owner's store has no DeleteWalletViewModel yet, so recompositions
        // reuse the existing instance and its state.
        initializer {
            DeleteWalletViewModel(walletId, container.wallets, container.walletActions)
        }
    }
    val viewModel: DeleteWalletViewModel = viewModel(viewModelStoreOwner = owner, factory = factory)
    val state by viewModel.state.collectAsStateWithLifecycle()
    val walletsState by container.wallets.state.collectAsStateWithLifecycle()
    // This turns null once the wallet leaves the list, which happens on a successful delete.
    val wallet = walletsState.byId(walletId)
    // Keeps the last seen wallet so the screen still renders after the wallet is removed.
    var shown by remember { mutableStateOf(wallet) }
    // SideEffect runs after every successful composition and updates the copy only with non-null
    // values, so a removed wallet never clears it.
    SideEffect { if (wallet != null) shown = wallet }
    val authGate = rememberAuthGate()
    AuthGateHost(authGate)

    // The exact word the user must type to unlock the button, resolved from the
    // locale's string.
    val confirmationWord = stringResource(R.string.settings_wallet_delete_confirm_word)
    // rememberSaveable keeps the typed text across configuration changes, so the user does not
    // have to type it again after a rotation.
    var typed by rememberSaveable { mutableStateOf("") }
    // Both conditions are needed: a list of size 1 whose only wallet is a different one gives
    // false.
    val isLast = walletsState.wallets.size == 1 && wallet != null

    // Success exit: the wallet row is already gone by the time this fires, so this can't be
    // inferred from `wallet == null`.
    LaunchedEffect(state.outcome) {
        // Keyed on outcome, so this fires once each time the outcome changes to DELETED, not on
        // every recomposition.
        if (state.outcome == DeleteOutcome.DELETED) onDeleted()
    }
    // Guard against an already-deleted/not-found wallet opening this screen directly.
    LaunchedEffect(wallet == null, state.deleting) {
        // After a successful delete, wallet is null and deleting is false, but outcome is DELETED,
        // so this skips onCancel and leaves the exit to onDeleted.
        if (wallet == null && !state.deleting && state.outcome == null) onCancel()
    }
    // Back is disabled while the delete is in progress.
    BackHandler(enabled = state.deleting) { /* no-op */ }

    // When no wallet has ever been seen, composition stops here; the effects above are already
    // registered, so the guard at 93 can still call onCancel.
    val displayed = shown ?: return
    FlowScaffold(
        title = stringResource(R.string.settings_wallet_delete),
        onBack = if (state.deleting) null else onCancel,
        bottomBar = {
            DestructiveButton(
                stringResource(R.string.settings_wallet_delete),
                {
                    // delete runs only after a successful authentication; a refusal leaves the
                    // state and the typed text unchanged.
                    authGate.authenticate(AuthReason.DELETE_WALLET) { ok ->
                        if (ok) viewModel.delete()
                    }
                },
                Modifier.rejectObscuredTouches(),
                resetConfirmationMatches(typed, confirmationWord),
                state.deleting,
            )
        },
    ) {
        Spacer(Modifier.height(16.dp))
        Surface(
            shape = CircleShape,
            color = MelroraTheme.brand.negative.copy(alpha = 0.12f),
            contentColor = MelroraTheme.brand.negative,
        ) {
            Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Warning, contentDescription = null, modifier = Modifier)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.settings_wallet_delete_title, displayed.name),
            style = MelroraTheme.brandType.sectionDisplay,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.settings_wallet_delete_body),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Reads the saved copy, so the not-backed-up warning stays visible even after the live row
        // is gone.
        if (!displayed.backedUp) {
            Spacer(Modifier.height(16.dp))
            Banner(
                text = stringResource(R.string.settings_wallet_delete_not_backed_up),
                tone = BannerTone.ERROR,
            )
        }
        // isLast is based on the live list, so this note disappears once the wallet is removed.
        if (isLast) {
            Spacer(Modifier.height(16.dp))
            Banner(
                text = stringResource(R.string.settings_wallet_delete_last_note),
                tone = BannerTone.WARNING,
            )
        }

        Spacer(Modifier.height(24.dp))
        TypedConfirmation(
            word = confirmationWord,
            typed = typed,
            onTypedChange = { typed = it },
            enabled = !state.deleting,
            failure = if (state.failed) {
                stringResource(R.string.settings_wallet_delete_failed)
            } else {
                null
            },
        )
    }
}
