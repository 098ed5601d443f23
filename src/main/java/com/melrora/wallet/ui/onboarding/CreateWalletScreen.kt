/*
 * Drives wallet creation as an ordered run of steps (acknowledgements, the phrase, then the spot
 * check), all read from one state object in CreateWalletViewModel. The screen keeps no state of
 * its own; it renders the state and sends each user action back to the view model as a method
 * reference. Both the bottom bar and the body branch on state.step on every recomposition. Back
 * from the system or the scaffold goes to the view model first, and leaves the flow only when
 * there is no earlier step. The window is secured once the phrase can be shown, and onboarding
 * hands off when verified turns true.
 */
package com.melrora.wallet.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.containerViewModel
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.Banner
import com.melrora.wallet.ui.components.BannerTone
import com.melrora.wallet.ui.components.FlowScaffold
import com.melrora.wallet.ui.components.LinkButton
import com.melrora.wallet.ui.components.MnemonicGrid
import com.melrora.wallet.ui.components.OutlineButton
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import java.text.NumberFormat

/**
 * Creates a wallet: acknowledgements, the new recovery phrase, then a spot check of three words.
 *
 * In onboarding the checked phrase is staged and [onConfirmed] moves on to the passcode. With
 * [addWallet] the phrase is saved as another wallet, which then becomes the active one.
 */
@Composable
fun CreateWalletScreen(
    onBack: () -> Unit,
    onConfirmed: () -> Unit,
    addWallet: Boolean = false,
) {
    // The container supplies the view model's inputs: addWallet decides whether it gets
    // walletActions::addCreated or null as its save action. Below, the screen branches on
    // viewModel.addsWallet, not on the addWallet parameter.
    val viewModel: CreateWalletViewModel = containerViewModel { container ->
        CreateWalletViewModel(
            container.onboarding,
            addWallet = if (addWallet) container.walletActions::addCreated else null,
        )
    }
    // Every branch below reads this one snapshot, and collection pauses while the lifecycle is
    // below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The phrase is on screen from the phrase step on.
    if (state.step != CreateStep.INTRO) SecureWindow()

    // Keyed on verified, the effect reruns only when that flag changes. A change back to false
    // reruns it but does nothing. onVerifiedHandled is called before onConfirmed so the view model
    // is told first.
    LaunchedEffect(state.verified) {
        // In add mode the saved wallet becomes active and the shell moves to it, so only
        // onboarding hands off here.
        if (state.verified && !viewModel.addsWallet) {
            viewModel.onVerifiedHandled()
            onConfirmed()
        }
    }
    // back() returning false means there is no earlier step, so the flow is left.
    val goBack = { if (!viewModel.back()) onBack() }
    // The same goBack lambda serves the scaffold's back action, so both paths step back through
    // the flow in the same way.
    BackHandler(onBack = goBack)

    // ordinal is zero-based, hence the +1. For example, if the entries are INTRO, PHRASE and
    // VERIFY, the intro shows step 1 of 3 and a progress of 1/3, about 0.33.
    val currentStep = state.step.ordinal + 1
    val totalSteps = CreateStep.entries.size
    // The step numbers go into the accessibility text as plain toString output, not formatted for
    // the locale.
    val stepDescription = stringResource(
        R.string.a11y_step_progress,
        currentStep.toString(),
        totalSteps.toString(),
    )
    FlowScaffold(
        title = stringResource(R.string.create_title),
        onBack = goBack,
        bottomBar = {
            when (state.step) {
                // Continue stays disabled until allAcknowledged is true.
                CreateStep.INTRO -> PrimaryButton(
                    stringResource(R.string.common_continue),
                    viewModel::continueFromIntro,
                    enabled = state.allAcknowledged,
                )
                // Enabled follows revealed as it is now, so hiding the phrase again disables the
                // button.
                CreateStep.PHRASE -> PrimaryButton(
                    stringResource(R.string.create_phrase_confirm_button),
                    viewModel::continueFromPhrase,
                    enabled = state.revealed,
                )
                // The order of the cases decides precedence. Saving shows a loading button with an
                // empty action, then a failure offers retry, then a verified state offers nothing.
                // The link buttons appear only when none of these holds.
                CreateStep.VERIFY -> when {
                    state.saving -> PrimaryButton(stringResource(R.string.create_generating), {}, loading = true)
                    state.addFailure != null -> PrimaryButton(stringResource(R.string.common_retry), viewModel::retryAdd)
                    // Nothing is offered after a passed check. Onboarding moves on through the
                    // effect above.
                    state.verified -> Unit
                    else -> {
                        LinkButton(
                            stringResource(R.string.verify_show_phrase_again),
                            viewModel::showPhraseAgain,
                            Modifier.fillMaxWidth(),
                        )
                        // Only a wallet added from the app may skip the check and stay unbacked.
                        if (viewModel.addsWallet) {
                            LinkButton(stringResource(R.string.common_skip), viewModel::skipVerification, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        },
    ) {
        // The fraction is currentStep over totalSteps, so the bar is full on the last step.
        LinearProgressIndicator(
            progress = { currentStep.toFloat() / totalSteps },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .semantics { contentDescription = stepDescription },
            trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        )
        when (state.step) {
            CreateStep.INTRO -> IntroStep(state, viewModel::toggleAcknowledgement)
            CreateStep.PHRASE -> PhraseStep(
                words = state.words,
                revealed = state.revealed,
                onRevealedChange = viewModel::setRevealed,
            )
            CreateStep.VERIFY -> {
                VerifyStep(
                    challenge = state.challenge,
                    challengeIndex = state.challengeIndex,
                    challengesTotal = state.challenges.size,
                    verified = state.verified,
                    showError = state.showError,
                    onPick = viewModel::pick,
                )
                // The failure is copied into a local val because state is a delegated property,
                // which Kotlin cannot smart cast. The copy lets the when below test it without
                // null checks.
                val failure = state.addFailure
                if (failure != null) {
                    Spacer(Modifier.height(16.dp))
                    Banner(
                        text = when (failure) {
                            // The number in the limit message goes through the integer
                            // NumberFormat for currentLocale, so its digits and grouping follow
                            // the locale.
                            AddWalletFailure.LimitReached -> stringResource(
                                R.string.error_wallet_limit_reached,
                                NumberFormat.getIntegerInstance(currentLocale()).format(20),
                            )
                            AddWalletFailure.Failed -> stringResource(R.string.create_error)
                        },
                        tone = BannerTone.ERROR,
                    )
                }
            }
        }
    }
}

/**
 * Shows the intro heading and body, then one toggleable row per acknowledgement. Each row is
 * checked when its index is in state.acknowledged, and a tap passes only that index to onToggle.
 * The hint below stays visible until allAcknowledged is true.
 */
@Composable
private fun IntroStep(state: CreateWalletUiState, onToggle: (Int) -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.create_intro_title),
        style = MelroraTheme.brandType.sectionDisplay,
        modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.create_intro_body),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(24.dp))
    Text(
        stringResource(R.string.create_ack_heading),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    // Indices 0 until ACKNOWLEDGEMENTS, in this order.
    listOf(R.string.create_ack_secret, R.string.create_ack_loss, R.string.create_ack_offline)
        .forEachIndexed { index, text ->
            val checked = index in state.acknowledged
            // The whole row is the toggle target and a single accessibility node with the checkbox
            // role. The Checkbox gets a null onCheckedChange, so it only shows the state and does
            // not take clicks itself.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle(index) })
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = checked, onCheckedChange = null)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(text), style = MaterialTheme.typography.bodyLarge)
            }
        }
    // This hint pairs with the disabled Continue button, so the user sees why it cannot be
    // pressed.
    if (!state.allAcknowledged) {
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.create_ack_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The recovery phrase, hidden until revealed, with the warnings about keeping it offline. */
@Composable
fun PhraseStep(words: List<String>, revealed: Boolean, onRevealedChange: (Boolean) -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.create_phrase_title),
        style = MelroraTheme.brandType.sectionDisplay,
        modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.create_phrase_subtitle),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(20.dp))
    // The grid can only ask to reveal, passing true. Hiding comes only from the link below, which
    // exists only while the phrase is revealed.
    MnemonicGrid(words = words, revealed = revealed, onReveal = { onRevealedChange(true) })
    if (revealed) {
        LinkButton(stringResource(R.string.create_phrase_hide), { onRevealedChange(false) })
    }
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.backup_no_copy_note),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(12.dp))
    Banner(text = stringResource(R.string.create_phrase_never_digital), tone = BannerTone.WARNING)
}

/**
 * One spot check: which word of the phrase to pick ([challenge] position is 1-based) among its
 * choices. Shows the success line once [verified].
 */
@Composable
fun VerifyStep(
    challenge: VerifyChallenge?,
    challengeIndex: Int,
    challengesTotal: Int,
    verified: Boolean,
    showError: Boolean,
    onPick: (String) -> Unit,
) {
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.verify_title),
        style = MelroraTheme.brandType.sectionDisplay,
        modifier = Modifier.semantics { heading() },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.verify_subtitle),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(24.dp))
    // verified wins over a pending challenge. When it is false and challenge is null, only the
    // title and subtitle are drawn.
    if (verified) {
        Text(
            stringResource(R.string.verify_success),
            style = MaterialTheme.typography.titleMedium,
            color = MelroraTheme.brand.positive,
        )
    } else if (challenge != null) {
        // challengeIndex is zero-based, so the first of three challenges reads 1 of 3.
        Text(
            stringResource(R.string.verify_progress, (challengeIndex + 1).toString(), challengesTotal.toString()),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // position is shown as it stands, since it is already one-based.
        Text(
            stringResource(R.string.verify_word_number, challenge.position.toString()),
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(16.dp))
        // Each button passes its own word to onPick. Deciding whether it is correct, and setting
        // showError, is left to the caller.
        challenge.choices.forEach { word ->
            OutlineButton(word, { onPick(word) })
            Spacer(Modifier.height(8.dp))
        }
        // The error line sits under the choices and only appears while a challenge is pending and
        // not yet verified.
        if (showError) {
            Text(
                stringResource(R.string.verify_error),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
