/*
 * Runs the backup check for one wallet as a Compose screen whose step, bottom button and closing
 * all follow a VerifyBackupViewModel's state. The screen collects that state and the wallet list,
 * renders the body for the current step, and sends user actions back as ViewModel calls such as
 * load, continueFromPhrase, pick, save and back. state.step chooses both the step body and the
 * bottom button, so a step change shows up as new state, not as local screen state. Two effects
 * close the flow: one after a finished check, one when the wallet disappears. IntroStep draws the
 * first step from the wallet info and the load-failure flags.
 */
package com.melrora.wallet.ui.wallets

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.wallets.WalletInfo
import com.melrora.wallet.ui.auth.AuthReason
import com.melrora.wallet.ui.auth.AuthGateHost
import com.melrora.wallet.ui.auth.rememberAuthGate
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.LinkButton
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.onboarding.PhraseStep
import com.melrora.wallet.ui.onboarding.VerifyStep
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.delay

/** Brief pause so the success state shows before the flow closes. */
private const val VERIFIED_PAUSE_MILLIS = 900L

/**
 * Backup verification driven by the ViewModel's [VerifyBackupStep]: intro, reveal the mnemonic,
 * then confirm words from it.
 */
@Composable
fun VerifyBackupScreen(walletId: String, onClose: () -> Unit) {
    val container = LocalAppContainer.current
    // viewModel() returns the instance already held by the store owner, so the initializer runs
    // only on first creation, and walletId and container.wallets.phrase(walletId) are captured
    // once. checkNotNull throws if no ViewModelStoreOwner is provided here.
    val viewModel: VerifyBackupViewModel = viewModel(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current),
        factory = viewModelFactory {
            initializer {
                VerifyBackupViewModel(
                    walletId,
                    container.wallets.phrase(walletId),
                    container.walletActions,
                    container.lockManager,
                )
            }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val walletsState by container.wallets.state.collectAsStateWithLifecycle()
    // byId can yield null. The nullable wallet feeds both IntroStep and the missing-wallet effect
    // below.
    val wallet = walletsState.byId(walletId)

    // Keep the window secure whenever the flow is past the intro.
    if (state.step != VerifyBackupStep.INTRO) SecureWindow()

    // The mnemonic is only loaded after the user re-authenticates.
    val gate = rememberAuthGate()
    AuthGateHost(gate)

    // A finished verification closes the flow on its own once the success state has shown.
    LaunchedEffect(state.done) {
        // Keyed on state.done, this effect restarts whenever done changes. If the screen leaves
        // composition during the delay, the coroutine is cancelled and onClose is not called from
        // here.
        if (state.done) {
            delay(VERIFIED_PAUSE_MILLIS)
            onClose()
        }
    }
    // A missing wallet while on this screen leaves nothing to verify.
    LaunchedEffect(wallet == null) {
        // The key is the boolean, not the wallet, so this reruns only when the wallet's presence
        // flips, not on every wallet update. The !state.done check leaves closing a finished flow
        // to the effect above, so the two effects do not both call onClose at that point.
        if (wallet == null && !state.done) onClose()
    }

    // Step back through the flow rather than popping the whole screen — but the intro has nothing
    // to go back to, so only then is the platform back handling left alone.
    BackHandler(enabled = state.step != VerifyBackupStep.INTRO) { viewModel.back() }

    // Progress is derived from the enum's declaration order. If the entries are INTRO, PHRASE and
    // VERIFY in that order, PHRASE gives 2 of 3, about 0.67, and VERIFY fills the bar.
    val currentStep = state.step.ordinal + 1
    val totalSteps = VerifyBackupStep.entries.size
    val stepDescription = stringResource(
        R.string.a11y_step_progress,
        currentStep.toString(),
        totalSteps.toString(),
    )
    // The toolbar back asks the ViewModel first. Only when back() returns false does the whole
    // screen close, which differs from the system BackHandler above, disabled on the intro.
    FlowScaffold(
        title = stringResource(R.string.common_verify_backup),
        onBack = { if (!viewModel.back()) onClose() },
        bottomBar = {
            when (state.step) {
                // The mnemonic is requested only from the auth callback's success branch. A failed
                // or cancelled authentication leaves the state untouched, so the screen stays on
                // the intro.
                VerifyBackupStep.INTRO ->
                    PrimaryButton(
                        stringResource(R.string.backup_show_button),
                        onClick = {
                            // Authenticate before touching the mnemonic; load only on success.
                            gate.authenticate(AuthReason.REVEAL) { ok -> if (ok) viewModel.load() }
                        },
                        modifier = Modifier.rejectObscuredTouches(),
                        loading = state.loading,
                    )
                // Continue stays disabled until state.revealed is true. The user must uncover the
                // words through PhraseStep's toggle before the check starts.
                VerifyBackupStep.PHRASE ->
                    PrimaryButton(
                        stringResource(R.string.create_phrase_confirm_button),
                        onClick = viewModel::continueFromPhrase,
                        enabled = state.revealed,
                    )
                // saveFailed is tested before verified, so a verified check whose save failed
                // still gets the retry button. A verified check without a save failure shows no
                // bottom button at all.
                VerifyBackupStep.VERIFY -> when {
                    // Saving failed: offer a retry.
                    state.saveFailed ->
                        PrimaryButton(stringResource(R.string.common_retry), onClick = viewModel::save)
                    state.verified -> Unit
                    else ->
                        LinkButton(
                            text = stringResource(R.string.verify_show_phrase_again),
                            onClick = viewModel::showPhraseAgain,
                            modifier = Modifier.fillMaxWidth(),
                        )
                }
            }
        },
    ) {
        // stepDescription is resolved outside because stringResource is composable and cannot be
        // called inside the non-composable semantics block. The progress lambda reads currentStep
        // from the enclosing composition.
        LinearProgressIndicator(
            progress = { currentStep.toFloat() / totalSteps },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .semantics { contentDescription = stepDescription },
            trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        )
        // The body switches on the lambda's step, not on state.step. During a cross-fade the
        // outgoing step keeps drawing its own layout, while its fields still come from the current
        // state.
        AnimatedContent(
            targetState = state.step,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "verifyBackupStep",
        ) { step ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                when (step) {
                    VerifyBackupStep.INTRO -> IntroStep(wallet, state)
                    VerifyBackupStep.PHRASE -> PhraseStep(
                        words = state.words,
                        revealed = state.revealed,
                        onRevealedChange = viewModel::setRevealed,
                    )
                    VerifyBackupStep.VERIFY -> {
                        // Challenge position and total come straight from state (challengeIndex
                        // against challenges.size), so the ViewModel alone advances through the
                        // words.
                        VerifyStep(
                            challenge = state.challenge,
                            challengeIndex = state.challengeIndex,
                            challengesTotal = state.challenges.size,
                            verified = state.verified,
                            showError = state.showError,
                            onPick = viewModel::pick,
                        )
                        // A failed save is shown as an error.
                        if (state.saveFailed) {
                            // The error banner sits under the challenge in the same Column, and
                            // the retry button in the bottom bar pairs with it.
                            Banner(
                                text = stringResource(R.string.error_generic),
                                tone = BannerTone.ERROR,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun IntroStep(wallet: WalletInfo?, state: VerifyBackupUiState) {
    Spacer(Modifier.height(16.dp))
    if (wallet != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WalletAvatar(active = false, size = 32.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                text = wallet.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(16.dp))
    }

    // Announced as a heading.
    Text(
        stringResource(R.string.backup_warning_title),
        style = MelroraTheme.brandType.sectionDisplay,
        modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.home_backup_banner_body),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.backup_warning_body),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // keyInvalidated only picks the message wording. Nothing appears unless loadFailed is set, so
    // keyInvalidated alone shows no banner.
    if (state.loadFailed) {
        Spacer(Modifier.height(16.dp))
        // An invalidated key reads differently from an ordinary storage fault.
        Banner(
            text = stringResource(
                if (state.keyInvalidated) R.string.error_key_invalidated
                else R.string.error_secure_storage
            ),
            tone = BannerTone.ERROR,
        )
    }
    Spacer(Modifier.height(12.dp))
    // The warning banner is drawn last on every intro, whatever the load state.
    Banner(
        text = stringResource(R.string.create_phrase_never_digital),
        tone = BannerTone.WARNING,
    )
}
