/*
 * Builds the screen that wipes the app through the session's reset, gated by a typed confirmation
 * word and, optionally, by authentication. A view model held under a fixed key owns the reset and
 * exposes `resetting` and `failed` state. That state sets the button label, whether back is
 * offered, whether the field can be edited and which error text appears. The button's enablement
 * and the field's mismatch hint both call `resetConfirmationMatches`, so they always judge the
 * input the same way.
 */
package com.melrora.wallet.ui.lock

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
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
import com.melrora.wallet.ui.components.NavIcon
import com.melrora.wallet.ui.theme.MelroraTheme

/** Whether [typed] equals the confirmation [word], ignoring surrounding whitespace and case. */
fun resetConfirmationMatches(typed: String, word: String): Boolean =
    typed.trim().equals(word.trim(), ignoreCase = true)

/**
 * Destructive reset of the app through the session. Two gates precede it: authentication
 * through the auth gate when [requireAuthentication] is set, and a confirmation word the user
 * must type.
 */
@Composable
fun ResetWalletPage(
    requireAuthentication: Boolean,
    onCancel: () -> Unit,
) {
    // Fails fast with IllegalStateException when this page is composed without any
    // ViewModelStoreOwner in scope.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    // The fixed key "reset" returns the same instance for this owner on every recomposition and
    // configuration change, so a running reset and its outcome survive them. The factory runs only
    // when no instance exists yet for that key.
    val viewModel: ResetWalletViewModel = viewModel(
        viewModelStoreOwner = owner,
        key = "reset",
        factory = viewModelFactory {
            // The view model receives only the bound `resetApp` reference, not the container.
            initializer { ResetWalletViewModel(container.session::resetApp) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val authGate = rememberAuthGate()
    AuthGateHost(authGate)

    // The word comes from resources, so the word the user must type follows the current locale.
    val confirmWord = stringResource(R.string.reset_confirm_word)
    // Survives configuration changes and saved-state restoration, so a half-typed word isn't lost
    // on rotation.
    var typed by rememberSaveable { mutableStateOf("") }
    // Example: with word "RESET", typing " reset " trims to "reset", which matches ignoring case,
    // so this is true.
    val confirmed = resetConfirmationMatches(typed, confirmWord)

    // While `resetting` is true, null is passed instead of `onCancel`, so the scaffold gets no
    // cancel action in the middle of a reset.
    FlowScaffold(
        title = stringResource(R.string.reset_title),
        onBack = if (state.resetting) null else onCancel,
        navIcon = if (requireAuthentication) NavIcon.BACK else NavIcon.CLOSE,
        bottomBar = {
            DestructiveButton(
                text = stringResource(
                    if (state.resetting) R.string.reset_in_progress else R.string.reset_confirm_button,
                ),
                onClick = remember(requireAuthentication, authGate, viewModel) {
                    {
                        // With authentication required, `reset` runs only from the callback and
                        // only when `ok` is true. A failed or dismissed prompt leaves the state
                        // untouched.
                        if (requireAuthentication) {
                            authGate.authenticate(AuthReason.RESET) { ok -> if (ok) viewModel.reset() }
                        } else {
                            viewModel.reset()
                        }
                    }
                },
                enabled = confirmed,
                running = state.resetting,
                modifier = Modifier.rejectObscuredTouches(),
            )
        },
    ) {
        Spacer(Modifier.height(16.dp))
        // Tinted disc marking the destructive action.
        val danger = MelroraTheme.brand.negative
        // The background is the negative brand colour at 12% alpha, and the icon is tinted with
        // that colour at full strength.
        Surface(
            shape = CircleShape,
            color = danger.copy(alpha = 0.12f),
            contentColor = danger,
        ) {
            // The icon is decorative, so it has no description. The heading and body text below
            // carry the meaning.
            Icon(
                Icons.Rounded.DeleteForever,
                contentDescription = null,
                modifier = Modifier.padding(12.dp).size(28.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // Marked as a heading so accessibility services can jump to it.
        Text(
            text = stringResource(R.string.reset_warning_title),
            style = MelroraTheme.brandType.sectionDisplay,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.reset_warning_body),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        Banner(text = stringResource(R.string.reset_backup_reminder), tone = BannerTone.WARNING)
        Spacer(Modifier.height(24.dp))

        // The field is locked while a reset runs. The failure message is passed only when the view
        // model reports `failed`.
        TypedConfirmation(
            word = confirmWord,
            typed = typed,
            onTypedChange = { typed = it },
            enabled = !state.resetting,
            failure = if (state.failed) stringResource(R.string.reset_failed) else null,
        )
    }
}

/**
 * Type-the-word confirmation field. The mismatch hint shows only once the trimmed input is at
 * least as long as [word] and still doesn't match; [failure] takes precedence over it.
 */
@Composable
fun TypedConfirmation(
    word: String,
    typed: String,
    onTypedChange: (String) -> Unit,
    enabled: Boolean,
    failure: String? = null,
) {
    // Example with word "RESET": typing "RES" is 3 characters, fewer than 5, so no hint. Typing
    // "RESTE" is 5 characters and doesn't match, so the hint shows. Whitespace-only input never
    // shows it. Only the typed side is trimmed before the length check.
    val mismatch = typed.isNotBlank() && !resetConfirmationMatches(typed, word) &&
        typed.trim().length >= word.length
    Text(
        text = stringResource(R.string.reset_confirm_instruction, word),
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = typed,
        onValueChange = onTypedChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = { Text(stringResource(R.string.reset_confirm_placeholder, word)) },
        supportingText = {
            when {
                // The order of the `when` branches gives `failure` precedence. With neither
                // condition true, the supporting slot stays empty.
                failure != null -> Text(failure)
                mismatch -> Text(stringResource(R.string.reset_confirm_mismatch))
            }
        },
        isError = failure != null || mismatch,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )
}
