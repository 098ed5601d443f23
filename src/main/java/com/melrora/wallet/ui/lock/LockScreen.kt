/*
 * Shows a full-screen lock that unlocks the wallet by passcode or, when allowed, by biometrics,
 * and offers a wallet reset for a forgotten passcode. A LockViewModel holds the entry state; the
 * view model's state and the settings store feed a PasscodePanel, and the panel's digit and delete
 * taps go back to the view model. A biometric prompt opens on its own when biometrics are usable
 * and again from a fingerprint button, and a success calls onBiometricSuccess. Two saveable flags,
 * showForgot and resetting, drive the confirmation dialog and the reset page that replaces the
 * panel.
 */
package com.melrora.wallet.ui.lock

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrora.wallet.R
import com.melrora.wallet.kit.security.WalletSettings
import com.melrora.wallet.ui.adaptive.OnePageInBook
import com.melrora.wallet.ui.auth.BiometricAvailability
import com.melrora.wallet.ui.auth.BiometricResult
import com.melrora.wallet.ui.auth.Biometrics
import com.melrora.wallet.ui.auth.PasscodePanel
import com.melrora.wallet.ui.auth.passcodeEntryMessage
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.SecureWindow
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.secureDialogPolicy
import com.melrora.wallet.ui.components.LinkButton
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * The lock screen: passcode entry with an optional biometric prompt, and a forgot-passcode path
 * that resets the wallet in place on an [OnePageInBook] page.
 */
@Composable
fun LockScreen() {
    SecureWindow()
    val container = LocalAppContainer.current
    // The key "lock" makes later compositions reuse the stored instance, so the factory lambda
    // runs only when no view model exists under that key.
    val viewModel: LockViewModel = viewModel(key = "lock") { LockViewModel(container.passcodeManager, container.lockManager, container.monotonicClock) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Until the store emits, the biometric flags read here come from a default-constructed
    // WalletSettings, so canUseBiometrics can change once real settings arrive.
    val settings by container.settingsStore.settings.collectAsStateWithLifecycle(initialValue = WalletSettings())
    // This is null when the host activity is not a FragmentActivity, and then canUseBiometrics is
    // false.
    val activity = LocalActivity.current as? FragmentActivity
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Evaluated once, not on every recomposition.
    val biometricsDeviceReady = remember { Biometrics.availability(context) == BiometricAvailability.AVAILABLE }
    // All three conditions must hold, and a change to any of them recomputes this value and
    // restarts the keyed effect below.
    val canUseBiometrics = settings.biometricsEnabled && biometricsDeviceReady && activity != null
    // Screen-lifetime message from the last biometric prompt.
    var biometricMessage by remember { mutableStateOf<String?>(null) }
    // Forgot-passcode dialog and the in-place wallet reset page.
    var showForgot by rememberSaveable { mutableStateOf(false) }
    var resetting by rememberSaveable { mutableStateOf(false) }
    // These strings are resolved during composition because promptBiometrics reads them inside a
    // coroutine, where composable lookups cannot run.
    val reason = stringResource(R.string.biometrics_reason_unlock)
    val cancel = stringResource(R.string.biometrics_use_passcode)
    val lockoutMessage = stringResource(R.string.biometrics_lockout)
    val biometricsInvalidated = stringResource(R.string.lock_biometrics_changed)

    // Launches the prompt in the screen's remembered scope, not in an effect's scope, so a restart
    // of the keyed effect does not cancel a prompt that is already open.
    fun promptBiometrics() {
        if (!canUseBiometrics) return
        scope.launch {
            // The guard above passes only when activity is non-null, so the non-null assertion
            // relies on that check.
            when (Biometrics.authenticate(activity!!, container.biometricGuard, reason, cancel)) {
                BiometricResult.Success -> viewModel.onBiometricSuccess()
                // The message lives in plain remember state, so it lasts until the screen leaves
                // composition and is lost on a configuration change. Any result other than Success
                // or Lockout leaves the passcode entry as it is.
                BiometricResult.Lockout -> biometricMessage = lockoutMessage
                else -> Unit
            }
        }
    }

    // Runs once each time the screen enters composition: it first drops focus, forcing it off any
    // focused field, and then tells the view model that the screen is shown.
    LaunchedEffect(Unit) {
        focusManager.clearFocus(force = true)
        viewModel.onShown()
    }
    // Prompts biometrics on entry; the fingerprint button below replays the prompt.
    LaunchedEffect(canUseBiometrics) {
        if (canUseBiometrics) {
            promptBiometrics()
        }
    }
    // Back leaves the reset page, otherwise sends the app to the background.
    BackHandler {
        if (resetting) {
            resetting = false
        } else {
            activity?.moveTaskToBack(true)
        }
    }

    MelroraTheme(darkTheme = true) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The reset page replaces the passcode panel entirely, and its callback clears
            // resetting to bring the panel back.
            if (resetting) {
                OnePageInBook(modifier = Modifier.fillMaxSize()) {
                    ResetWalletPage(false) { resetting = false }
                }
            } else Box(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                contentAlignment = Alignment.Center,
            ) {
                // The error line takes the first non-null of three sources: the view model's
                // passcode message, then the last biometric message, then the
                // invalidated-biometrics notice. For example, a passcode message hides a biometric
                // lockout message until it becomes null. Input is disabled while locked out or
                // while a passcode is being verified.
                PasscodePanel(
                    title = stringResource(if (state.lockedOut) R.string.lock_locked_out_title else R.string.passcode_enter_title),
                    subtitle = if (state.lockedOut) stringResource(R.string.lock_locked_out_body) else null,
                    entered = state.entered,
                    errorCount = state.wrongCount,
                    error = passcodeEntryMessage(state) ?: biometricMessage
                        ?: biometricsInvalidated.takeIf { settings.biometricsInvalidated },
                    onDigit = viewModel::onDigit,
                    onDelete = viewModel::onDelete,
                    modifier = Modifier.verticalScroll(rememberScrollState()).contentWidth().padding(vertical = 16.dp),
                    enabled = !state.lockedOut && !state.verifying,
                    icon = {
                        // In light mode the mark is tinted to onBackground; the dark variant is drawn as is.
                        val dark = MelroraTheme.isDark
                        Image(
                            painter = painterResource(if (dark) R.drawable.brand_mark_on_dark else R.drawable.brand_mark),
                            contentDescription = stringResource(R.string.a11y_logo),
                            modifier = Modifier.height(48.dp),
                            colorFilter = if (dark) null else ColorFilter.tint(MaterialTheme.colorScheme.onBackground),
                        )
                        Spacer(Modifier.height(24.dp))
                    },
                    topContent = if (canUseBiometrics) {
                        {
                            // The fingerprint button is composed only when canUseBiometrics is
                            // true, since topContent is null otherwise, and it opens the same
                            // guarded prompt again.
                            FilledTonalIconButton(
                                onClick = ::promptBiometrics,
                                modifier = Modifier.padding(4.dp),
                            ) {
                                Icon(Icons.Rounded.Fingerprint, contentDescription = stringResource(R.string.biometrics_unlock_button), modifier = Modifier.size(28.dp))
                            }
                        }
                    } else null,
                    bottomContent = {
                        // Offered regardless of lockout state.
                        Spacer(Modifier.height(8.dp))
                        LinkButton(stringResource(R.string.passcode_forgot), { showForgot = true })
                    },
                )
            }
        }
        // The confirm button closes the dialog and sets resetting in one click, which swaps the
        // panel for the reset page. Both flags are saveable, so the dialog or the reset page
        // survives recreation.
        if (showForgot) {
            // The dialog follows the same secure-window policy as the screen.
            AlertDialog(
                onDismissRequest = { showForgot = false },
                confirmButton = {
                    TextButton(onClick = { showForgot = false; resetting = true }) {
                        Text(
                            stringResource(R.string.reset_title),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showForgot = false }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                },
                title = { Text(stringResource(R.string.passcode_forgot)) },
                text = { Text(stringResource(R.string.passcode_forgot_body_reset_app)) },
                properties = DialogProperties(securePolicy = secureDialogPolicy()),
            )
        }
    }
}
