/*
 * Lets the user choose a passcode during onboarding, driven entirely by a PasscodeSetupViewModel
 * whose commit action is the container session's commitWallet. The screen collects the view
 * model's state and shows either a saving spinner or a PasscodePanel with the entered digits, the
 * error count and at most one error message. Digit and delete presses go to the view model. Back
 * presses go to the view model in the confirm step, and system back also goes there while saving.
 * When state.done becomes true, the screen reports back to the view model and then calls
 * onCreated.
 */
package com.melrora.wallet.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melrora.wallet.R
import com.melrora.wallet.ui.auth.PasscodeCreationError
import com.melrora.wallet.ui.auth.PasscodeCreationStep
import com.melrora.wallet.ui.auth.PasscodePanel
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.components.BackTopAppBar

/**
 * The "choose a passcode" screen of onboarding, shared by wallet creation and wallet import.
 *
 * Whether the wallet is imported comes from the container's onboarding state; it picks the
 * progress text and the failure message ([importing] switches both).
 *
 * Once the view model reports the wallet as saved, [onCreated] is called.
 */
@Composable
fun PasscodeSetupScreen(
    onClose: (() -> Unit)?,
    onCreated: () -> Unit,
) {
    SecureWindow()
    val container = LocalAppContainer.current
    val importing = container.onboarding.imported
    // The view model is scoped to the current ViewModelStoreOwner, and checkNotNull throws if
    // there is none. The initializer runs only when no instance is stored yet, so commit is bound
    // to the session of the container seen at first creation.
    val vm: PasscodeSetupViewModel = viewModel(
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current),
        factory = viewModelFactory {
            initializer { PasscodeSetupViewModel(commit = container.session::commitWallet) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()

    // The effect restarts each time done changes but acts only on true. It reports the completion
    // to the view model before calling onCreated.
    LaunchedEffect(state.done) {
        if (state.done) {
            vm.onDoneHandled()
            onCreated()
        }
    }

    // System back steps back from the confirm step and is also captured while saving.
    BackHandler(enabled = state.creation.step == PasscodeCreationStep.CONFIRM || state.saving) {
        vm.back()
    }

    val confirming = state.creation.step == PasscodeCreationStep.CONFIRM
    // Checks run in priority order: key invalidation, then save failure, then weak, then mismatch.
    // For example, if keyInvalidated and failed are both true, only the key message is shown. The
    // result is null when no case applies.
    val error = when {
        state.keyInvalidated -> stringResource(R.string.error_key_invalidated)
        state.failed -> stringResource(
            if (importing) R.string.import_error_failed else R.string.create_error,
        )
        state.creation.error == PasscodeCreationError.WEAK -> stringResource(R.string.passcode_weak)
        state.creation.error == PasscodeCreationError.MISMATCH ->
            stringResource(R.string.passcode_mismatch)
        else -> null
    }

    // The Scaffold padding is applied and then consumed, so inset modifiers further down, such as
    // navigationBarsPadding, only add insets the Scaffold did not already cover.
    Scaffold(
        topBar = {
            BackTopAppBar(
                null,
                // No way back mid-save — the wallet is being written.
                onBack = if (state.saving) {
                    null
                } else if (confirming) {
                    { vm.back(); Unit }
                } else {
                    // In the create step, back is whatever the caller passed, and that may itself
                    // be null.
                    onClose
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The spinner replaces the panel entirely, so no digit or delete input can reach the
            // view model during a save.
            if (state.saving) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The progress text depends on importing.
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(
                            if (importing) R.string.import_importing else R.string.create_generating,
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // Title and subtitle are the only things that differ between the create and
                // confirm steps.
                val title = stringResource(
                    if (confirming) R.string.passcode_confirm_title else R.string.passcode_create_title,
                )
                val subtitle = stringResource(
                    if (confirming) R.string.passcode_confirm_subtitle else R.string.passcode_create_subtitle,
                )
                // The entered digits and error count come straight from the creation state, so the
                // panel only displays what the view model holds.
                val entered = state.creation.entered
                val errorCount = state.creation.errorCount
                // Not keyed on the step: one panel serves both steps, only the text changes.
                PasscodePanel(
                    title = title,
                    subtitle = subtitle,
                    entered = entered,
                    errorCount = errorCount,
                    error = error,
                    onDigit = vm::onDigit,
                    onDelete = vm::onDelete,
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .contentWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 0.dp, vertical = 16.dp),
                )
            }
        }
    }
}
