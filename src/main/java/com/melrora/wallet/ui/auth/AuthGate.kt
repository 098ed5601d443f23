package com.melrora.wallet.ui.auth

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.fragment.app.FragmentActivity
import com.melrora.wallet.R
import com.melrora.wallet.data.BiometricGuard
import com.melrora.wallet.kit.security.WalletSettings
import com.melrora.wallet.ui.adaptive.isTabletop
import com.melrora.wallet.ui.adaptive.rememberSheetPlacement
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.secureDialogPolicy
import com.melrora.wallet.ui.components.SheetDragHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Biometric gate that falls back to passcode entry through [pending]. */
@Stable
internal class AuthGate(
    private val scope: CoroutineScope,
    private val activity: FragmentActivity?,
    private val settings: State<WalletSettings?>,
    private val guard: BiometricGuard,
    private val titleFor: (AuthReason) -> String,
    private val usePasscode: String,
) {
    /** Authentication request waiting for the passcode fallback. */
    internal var pending by mutableStateOf<PendingAuth?>(null)

    /**
     * Request authentication for [reason]. On biometric success [onResult] receives true,
     * otherwise the request is left in [pending].
     */
    fun authenticate(
        reason: AuthReason,
        allowBiometrics: Boolean = true,
        onResult: (Boolean) -> Unit,
    ) {
        scope.launch {
            // A null settings value counts as biometrics disabled, so the passcode path is used
            // until settings load.
            val useSystem =
                allowBiometrics &&
                    settings.value?.biometricsEnabled == true &&
                    activity != null &&
                    Biometrics.availability(activity) == BiometricAvailability.AVAILABLE
            if (useSystem) {
                // activity is non-null here because useSystem already required it.
                when (Biometrics.authenticate(activity!!, guard, titleFor(reason), usePasscode)) {
                    BiometricResult.Success -> {
                        onResult(true)
                        return@launch
                    }
                    // Every non-success result falls through to the passcode request below rather
                    // than reporting false.
                    BiometricResult.Lockout,
                    BiometricResult.Unavailable,
                    BiometricResult.UsePasscode,
                    -> Unit
                }
            }
            // Reached when biometrics are skipped or fail; onResult is not called here, and this
            // replaces any earlier pending request.
            pending = PendingAuth(reason, onResult)
        }
    }
}

/**
 * In-app PIN entry shown for the request held in [AuthGate.pending].
 *
 * A modal bottom sheet; dismissing it cancels the request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AuthGateHost(gate: AuthGate) {
    // With no request pending, the host draws nothing, so no sheet stays open between challenges.
    val pending = gate.pending ?: return
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Exactly one terminal path must run onResult — the sheet has independent
    // terminal events (verified vs. dismissed) and a stale one must not fire
    // after the other already did. Keyed per request so a fresh challenge
    // always starts unfinished.
    val finished = remember(pending) { mutableStateOf(false) }
    // The gate is cleared before onResult runs, so a callback that queues the next request is not
    // wiped out right after it sets it.
    val finishOnce = { success: Boolean ->
        if (!finished.value) {
            finished.value = true
            gate.pending = null
            pending.onResult(success)
        }
    }

    // remember(pending): entry state (digits, wrong count, lockout) is
    // request-scoped and must not survive into the next challenge.
    val entry = remember(pending) {
        PasscodeEntry(
            manager = container.passcodeManager,
            scope = scope,
            clock = container.monotonicClock,
            onSuccess = { finishOnce(true) },
        )
    }
    // Refresh the lockout state every time this mounts and release the
    // entry when it leaves the composition.
    DisposableEffect(entry) {
        entry.refreshLockout()
        onDispose { entry.dispose() }
    }
    val entryState by entry.state.collectAsState()

    // With no half-expanded stop, expand() and swipe-down go straight between fully open and
    // dismissed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Opens the sheet fully for each new request.
    LaunchedEffect(pending) { sheetState.expand() }

    val placement = rememberSheetPlacement()
    val tabletop = isTabletop()

    // Dismissing the sheet cancels the request.
    ModalBottomSheet(
        onDismissRequest = { finishOnce(false) },
        modifier = placement.modifier,
        sheetState = sheetState,
        sheetMaxWidth = placement.maxWidth,
        dragHandle = { SheetDragHandle() },
        properties = ModalBottomSheetProperties(securePolicy = secureDialogPolicy()),
    ) {
        // Keeps the panel beneath the drag handle.
        Box(modifier = Modifier.zIndex(-1f)) {
            // The panel shows "Enter Passcode" together with the title of the
            // flow that is asking.
            val questionBar = stringResource(R.string.passcode_enter_title)
            val challenge = stringResource(pending.reason.promptTitle)
            PasscodePanel(
                title = questionBar,
                subtitle = challenge,
                entered = entryState.entered,
                errorCount = entryState.wrongCount,
                error = passcodeEntryMessage(entryState),
                onDigit = entry::onDigit,
                onDelete = entry::onDelete,
                enabled = !entryState.lockedOut && !entryState.verifying,
                contentModifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
                modifier = if (tabletop) Modifier.fillMaxSize().navigationBarsPadding() else Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Per-host remembered [AuthGate], bound to the app settings. */
@Composable
internal fun rememberAuthGate(): AuthGate {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // This is null when the host is not a FragmentActivity; the gate is built with that null.
    val activity = LocalActivity.current as? FragmentActivity
    // Settings read as null until the store emits its first value.
    val settings = container.settingsStore.settings.collectAsState(initial = null)
    val usePasscodeTitle = stringResource(R.string.biometrics_use_passcode)
    // Titles are resolved here because stringResource only works in composition. Map equality
    // compares contents, so the gate is rebuilt only when the resolved strings change, for example
    // after a locale switch.
    val promptTitles = AuthReason.entries.associateWith { stringResource(it.promptTitle) }
    return remember(activity, promptTitles) {
        AuthGate(
            scope = scope,
            activity = activity,
            settings = settings,
            guard = container.biometricGuard,
            titleFor = { reason -> promptTitles.getValue(reason) },
            usePasscode = usePasscodeTitle,
        )
    }
}
