/*
 * The final onboarding pages: a biometric opt-in step and a completion step, both drawn with one
 * shared centred layout. BiometricOptInScreen reads biometric availability once and skips itself
 * when there is no hardware. Otherwise it runs enabling in a coroutine or offers only to continue,
 * and every way out of it, system back included, calls onDone. OnboardingDoneScreen picks its
 * title by whether the wallet was imported, and both back and its button lead to onEnter.
 * OutcomePage owns the layout: an icon badge, a heading, an optional body, an optional extra slot,
 * the actions and a trailing note.
 */
package com.melrora.wallet.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.melrora.wallet.R
import com.melrora.wallet.ui.auth.BiometricAvailability
import com.melrora.wallet.ui.auth.BiometricResult
import com.melrora.wallet.ui.auth.Biometrics
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.components.PrimaryButton
import com.melrora.wallet.ui.components.SecondaryButton
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

@Composable
fun BiometricOptInScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // The safe cast gives null when the host is not a FragmentActivity, and then the enable button
    // is not offered.
    val activity = LocalActivity.current as? FragmentActivity
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Read once and remembered, so enrolling a fingerprint in settings while this screen stays
    // composed does not refresh it.
    val availability = remember { Biometrics.availability(context) }
    // Replaces the default note when set, which happens only on lockout.
    var message by remember { mutableStateOf<String?>(null) }
    // Strings are resolved here in composable scope because the click coroutine runs outside
    // composition and cannot call stringResource.
    val reason = stringResource(R.string.biometrics_reason_enable)
    val usePasscode = stringResource(R.string.biometrics_use_passcode)
    val lockoutMessage = stringResource(R.string.biometrics_lockout)

    // Without biometric hardware there is nothing to set up: skip onward.
    LaunchedEffect(availability) {
        // The key is a remembered value, so this runs once on entry, after the page has already
        // composed one frame.
        if (availability == BiometricAvailability.UNAVAILABLE) onDone()
    }
    // Back counts as skipping, the same as "Not now".
    BackHandler(onBack = onDone)

    OutcomePage(
        icon = Icons.Rounded.Fingerprint,
        title = stringResource(R.string.biometrics_setup_title),
        body = when (availability) {
            // NOT_ENROLLED still gets only the Continue action, since the enable button needs
            // AVAILABLE; this body text explains that.
            BiometricAvailability.NOT_ENROLLED -> stringResource(R.string.biometrics_not_enrolled)
            else -> stringResource(R.string.biometrics_setup_body)
        },
        note = message ?: stringResource(R.string.biometrics_setup_later),
        actions = {
            if (availability == BiometricAvailability.AVAILABLE && activity != null) {
                PrimaryButton(stringResource(R.string.biometrics_enable_button), onClick = {
                    scope.launch {
                        // Each tap launches a new coroutine. Only Success moves on, so the user
                        // can try again after any other result.
                        when (Biometrics.enable(activity, container.biometricGuard, reason, usePasscode)) {
                            BiometricResult.Success -> onDone()
                            // The lockout text takes the note slot, so it shows below the buttons
                            // instead of the "set up later" hint.
                            BiometricResult.Lockout -> message = lockoutMessage
                            // Any other outcome: the user stays and may retry.
                            else -> Unit
                        }
                    }
                })
                Spacer(Modifier.height(12.dp))
                SecondaryButton(stringResource(R.string.common_not_now), onDone)
            } else {
                // Biometrics cannot be enabled here: only offer to move on.
                PrimaryButton(stringResource(R.string.common_continue), onDone)
            }
        },
    )
}

@Composable
fun OnboardingDoneScreen(imported: Boolean, onEnter: () -> Unit) {
    // Back enters the wallet just like the button, so this page never steps back into earlier
    // onboarding screens.
    BackHandler(onBack = onEnter)
    // The body is the same for import and create, and a null note leaves out both the footnote and
    // its spacer.
    OutcomePage(
        icon = Icons.Rounded.Check,
        title = stringResource(
            if (imported) R.string.import_success_title else R.string.create_success_title,
        ),
        body = stringResource(R.string.create_success_body),
        note = null,
        actions = {
            PrimaryButton(stringResource(R.string.create_success_button), onClick = onEnter)
        },
    )
}

/**
 * Icon, display title, optional body and note, and actions, centred on one
 * scrollable page.
 */
@Composable
fun OutcomePage(
    icon: ImageVector,
    title: String,
    body: String?,
    note: String?,
    modifier: Modifier = Modifier,
    iconContainer: Color = MelroraTheme.brand.accent,
    iconContent: Color = MelroraTheme.brand.onAccent,
    extra: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    // verticalScroll comes before safeDrawingPadding, so the inset padding scrolls together with
    // the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .safeDrawingPadding()
            .contentWidth()
            .padding(horizontal = Dimens.margin, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Keeps the badge clear of the top edge whatever the window height.
        Spacer(Modifier.height(48.dp))
        Surface(shape = CircleShape, color = iconContainer, contentColor = iconContent) {
            // The icon is decorative because the heading carries the meaning; 20dp of padding
            // around a 40dp icon gives an 80dp circle.
            Icon(icon, contentDescription = null, modifier = Modifier.padding(20.dp).size(40.dp))
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = title,
            style = MelroraTheme.brandType.sectionDisplay,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        if (body != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // The optional slot sits between the body and the actions; neither screen here passes one.
        extra?.invoke()
        Spacer(Modifier.height(32.dp))
        actions()
        // Placed after the actions so it reads as a footnote under the buttons.
        if (note != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
