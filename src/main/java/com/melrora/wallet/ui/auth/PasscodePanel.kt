/*
 * Builds the passcode entry screen from plain values. Callers compute the title, the number of
 * filled dots, the error count and the message, and they get key presses back through onDigit and
 * onDelete. PasscodePanel stacks its parts in a fixed column centred in a Box.
 * passcodeEntryMessage turns a PasscodeEntryState into the text that the caller passes back in as
 * error. The panel holds no state of its own, so every change on screen comes from the caller
 * recomposing it with new arguments.
 */
package com.melrora.wallet.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.DisplayFormat
import com.melrora.wallet.ui.common.currentLocale
import com.melrora.wallet.ui.components.PasscodeDots
import com.melrora.wallet.ui.components.PasscodePad

/**
 * Passcode entry: title and subtitle, the dots for the [entered] digits (shaking on each new
 * [errorCount]), the [error] line, and the keypad.
 */
@Composable
internal fun PasscodePanel(
    title: String,
    subtitle: String?,
    entered: Int,
    errorCount: Int,
    error: String?,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentModifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    topContent: (@Composable () -> Unit)? = null,
    bottomContent: (@Composable () -> Unit)? = null,
) {
    // The caller's modifier sizes the outer Box, which centres the column. contentModifier goes to
    // the column itself, with the horizontal margin applied after it.
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = contentModifier.padding(horizontal = Dimens.margin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon?.invoke()
            // Marked as a heading so screen readers can jump straight to it.
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            // The 8 dp gap belongs to the subtitle, so with no subtitle the title sits directly
            // above the 24 dp gap before the dots.
            if (subtitle != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(24.dp))
            // entered sets how many dots are filled. errorCount is handed through unchanged, so a
            // caller that wants the dots to react again must pass a new count rather than the same
            // one.
            PasscodeDots(filled = entered, errorCount = errorCount)
            Spacer(Modifier.height(16.dp))
            // The line is always laid out, so the keypad does not jump when a message appears.
            Text(
                text = error ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            // Caller extras go between the message line and the keypad, so they push the keypad
            // down rather than the dots.
            topContent?.invoke()
            Spacer(Modifier.height(16.dp))
            // enabled reaches only the keypad; the dots and the message line keep showing while
            // input is blocked.
            PasscodePad(onDigit = onDigit, onDelete = onDelete, enabled = enabled)
            bottomContent?.invoke()
        }
    }
}

/**
 * The line under the dots for [state]: the lockout countdown, the attempts left, a plain
 * wrong-passcode notice, or null.
 */
@Composable
internal fun passcodeEntryMessage(state: PasscodeEntryState): String? = when {
    // The branch order sets priority: a lockout countdown hides the attempts count, and the
    // attempts count hides the plain notice. For example, attemptsLeft = 2 with wrongCount = 3
    // gives the attempts line.
    state.lockedOut ->
        stringResource(R.string.lock_try_again_in, DisplayFormat.countdown(state.lockedOutMillis, currentLocale()))
    state.attemptsLeft != null -> stringResource(R.string.passcode_attempts_left, state.attemptsLeft.toString())
    // A wrong count left over after a success yields no message.
    state.wrongCount > 0 && !state.succeeded -> stringResource(R.string.passcode_wrong)
    else -> null
}

/** Sample passcode panel with three attempts left and no-op handlers, on a default surface. */
@Composable
private fun PasscodePanelPreview() {
    // Two dots filled, an error count of zero and a three-attempts line, all passed by position
    // with empty key handlers.
    Surface {
        PasscodePanel(
            stringResource(R.string.passcode_enter_title),
            null,
            2,
            0,
            stringResource(R.string.passcode_attempts_left, "3"),
            { },
            { },
        )
    }
}
