/*
 * Two Compose screens for security settings: changing the app passcode and showing a wallet's
 * recovery phrase. Each one calls SecureWindow, gets its view model through a factory bound to the
 * current ViewModelStoreOwner using dependencies from LocalAppContainer, and draws from the state
 * flow it collects. The passcode screen moves from checking the current code to a
 * create-then-confirm flow, all driven by view model state, and calls onChanged once done turns
 * true. The phrase screen asks for the words only after the auth gate succeeds, and then lets the
 * user show or hide them.
 */
package com.melrora.wallet.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrora.wallet.R
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.PasscodeCreationError
import com.melrora.wallet.ui.auth.PasscodeCreationStep
import com.melrora.wallet.ui.auth.PasscodePanel
import com.melrora.wallet.ui.auth.passcodeEntryMessage
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.components.BackTopAppBar
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.LinkButton
import com.melrora.wallet.ui.components.MnemonicGrid
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import com.melrora.wallet.ui.wallets.WalletAvatar

// ── Change passcode ────────────────────────────────────────────────────────────

@Composable
fun ChangePasscodeScreen(onBack: () -> Unit, onChanged: () -> Unit) {
    SecureWindow()
    // requireNotNull throws if no store owner is provided. The view model is kept in that owner,
    // so one instance and its state are reused across recompositions instead of being rebuilt.
    val owner = requireNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    // The factory lambda only runs when the owner has no ChangePasscodeViewModel yet; later calls
    // return the existing instance.
    val factory = viewModelFactory { initializer { ChangePasscodeViewModel(container.passcodeManager, container.monotonicClock) } }
    val vm: ChangePasscodeViewModel = viewModel(viewModelStoreOwner = owner, factory = factory)
    val s by vm.state.collectAsStateWithLifecycle()

    // Keyed on s.done, the effect restarts only when done changes. onChanged therefore fires once
    // each time done becomes true, not on every recomposition.
    LaunchedEffect(s.done) { if (s.done) onChanged() }
    // The system back gesture goes to vm.back() first, and the screen leaves only when that
    // returns false. The top bar's back arrow calls onBack directly and skips this check.
    BackHandler { if (!vm.back()) onBack() }
    val verifying = s.step == ChangePasscodeStep.CURRENT
    // The CURRENT step always shows the enter-current title. After that, the creation sub-step
    // picks between the confirm title and the new-passcode title.
    val title =
        when {
            verifying -> stringResource(R.string.passcode_enter_current_title)
            s.creation.step == PasscodeCreationStep.CONFIRM -> stringResource(R.string.passcode_confirm_title)
            else -> stringResource(R.string.passcode_new_title)
        }
    // The order sets priority. While checking the current code, only the entry message counts.
    // After that, s.failed hides any WEAK or MISMATCH error. A null result means no error text is
    // shown.
    val error =
        when {
            verifying -> passcodeEntryMessage(s.entry)
            s.failed -> stringResource(R.string.error_generic)
            s.creation.error == PasscodeCreationError.WEAK -> stringResource(R.string.passcode_weak)
            s.creation.error == PasscodeCreationError.MISMATCH -> stringResource(R.string.passcode_mismatch)
            else -> null
        }

    Scaffold(topBar = { BackTopAppBar(stringResource(R.string.security_change_passcode), onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding), contentAlignment = Alignment.TopStart) {
            // While saving, the panel is swapped for a spinner, so no digits can be entered until
            // saving finishes.
            if (s.saving) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                // Entered digits and error count come from s.entry during checking and from
                // s.creation otherwise. Input is turned off only while checking, when locked out
                // or mid-verification; the creation steps keep it on.
                PasscodePanel(
                    title = title,
                    subtitle = if (!verifying && s.creation.step == PasscodeCreationStep.CONFIRM) stringResource(R.string.passcode_confirm_subtitle) else null,
                    entered = if (verifying) s.entry.entered else s.creation.entered,
                    errorCount = if (verifying) s.entry.wrongCount else s.creation.errorCount,
                    error = error,
                    onDigit = vm::onDigit,
                    onDelete = vm::onDelete,
                    modifier = Modifier.verticalScroll(rememberScrollState()).contentWidth().navigationBarsPadding().padding(vertical = 16.dp),
                    enabled = !verifying || (!s.entry.lockedOut && !s.entry.verifying),
                )
            }
        }
    }
}

// ── Recovery phrase ────────────────────────────────────────────────────────────

@Composable
fun RecoveryPhraseScreen(onBack: () -> Unit, walletId: String? = null) {
    SecureWindow()
    val container = LocalAppContainer.current
    val owner = requireNotNull(LocalViewModelStoreOwner.current)
    val factory = viewModelFactory {
        // A null walletId uses the active wallet's phrase, and any other value looks the phrase up
        // by id. The view model is built once per owner, so the phrase source is fixed when the
        // view model is first created.
        initializer { RecoveryPhraseViewModel(if (walletId == null) container.wallets.activePhrase() else container.wallets.phrase(walletId), container.lockManager) }
    }
    val vm: RecoveryPhraseViewModel = viewModel(viewModelStoreOwner = owner, factory = factory)
    val s by vm.state.collectAsStateWithLifecycle()
    val walletsState by container.wallets.state.collectAsStateWithLifecycle()
    // This is the same selection as for the phrase. The result can be null when no active wallet
    // exists or the id is not found, and then the header row is skipped.
    val wallet = if (walletId == null) walletsState.active else walletsState.byId(walletId)
    // Authenticate before revealing the phrase.
    val gate = rememberAuthGate()
    AuthGateHost(gate)

    FlowScaffold(
        title = stringResource(R.string.backup_title),
        onBack = onBack,
        bottomBar = {
            if (s.words == null) {
                // vm.load() runs only when the auth callback reports success, so the words are
                // never asked for without passing the gate. The button shows s.loading while the
                // load is in progress.
                PrimaryButton(stringResource(R.string.backup_show_button), { gate.authenticate(AuthReason.REVEAL) { if (it) vm.load() } }, modifier = Modifier.rejectObscuredTouches(), loading = s.loading)
            } else {
                PrimaryButton(stringResource(R.string.common_done), onBack)
            }
        },
    ) {
        Spacer(Modifier.height(16.dp))
        // The wallet header appears only when more than one wallet exists or a specific wallet was
        // requested, because then the user needs to see which phrase this is.
        if (wallet != null && (walletsState.hasSeveral || walletId != null)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WalletAvatar(wallet.id == walletsState.activeId, size = 32.dp)
                Spacer(Modifier.width(12.dp))
                Text(wallet.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(16.dp))
        }
        Text(stringResource(R.string.backup_warning_title), style = MelroraTheme.brandType.sectionDisplay, modifier = Modifier.semantics { heading() })
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.backup_warning_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(20.dp))

        val words = s.words
        // Non-null words mean loading succeeded. The grid gets s.revealed and turns it on through
        // onReveal, and the hide link can only turn it back off once it is on.
        if (words != null) {
            MnemonicGrid(words = words, revealed = s.revealed, onReveal = { vm.setRevealed(true) })
            if (s.revealed) {
                LinkButton(stringResource(R.string.create_phrase_hide), { vm.setRevealed(false) }, Modifier.align(Alignment.CenterHorizontally))
            }
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.backup_no_copy_note), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else if (s.error) {
            Banner(
                text = stringResource(
                    if (s.keyInvalidated) R.string.error_key_invalidated else R.string.error_secure_storage,
                ),
                tone = BannerTone.ERROR,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(12.dp))
        // This warning shows in every state, whether or not the phrase has been loaded.
        Banner(text = stringResource(R.string.create_phrase_never_digital), tone = BannerTone.WARNING)
    }
}
