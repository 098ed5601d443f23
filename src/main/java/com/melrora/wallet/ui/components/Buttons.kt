/*
 * Gives the app's buttons one shape. The full-width variants share a 52 dp minimum height and hand
 * their label to ButtonContent, which puts a spinner or an icon before the text. PrimaryButton and
 * DestructiveButton take a busy flag that both disables the button and turns on the spinner, so a
 * tap can't be repeated while work runs. SecondaryButton takes its neutral colours from
 * neutralTonalButtonColors, and LinkButton keeps the text button's own size.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * A minimum rather than a fixed height, so larger font scales can grow the button.
 */
private val ButtonHeight = 52.dp

/** Full-width filled button for the main action; [loading] shows a spinner and blocks taps. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    // loading overrides enabled: the button takes no taps while the spinner shows, whatever the
    // caller passes.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = ButtonHeight),
        enabled = enabled && !loading,
    ) {
        ButtonContent(text, loading, icon)
    }
}

/** Full-width tonal button for a second action next to [PrimaryButton]. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Uses the neutral colours defined below, so it can sit beside a PrimaryButton without a
    // second accent colour.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = ButtonHeight),
        enabled = enabled,
        colors = neutralTonalButtonColors(),
    ) {
        ButtonContent(text, false, icon)
    }
}

/** Full-width outlined button. */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = ButtonHeight),
        enabled = enabled,
    ) {
        // No icon and no busy state, so the outlined button only ever shows its text.
        ButtonContent(text, false, null)
    }
}

/** Full-width button in the negative colour for an action that destroys data. */
@Composable
fun DestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    running: Boolean = false,
) {
    // running works like PrimaryButton's loading flag. The container takes the brand negative
    // colour, with onError used for the text.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = ButtonHeight),
        enabled = enabled && !running,
        colors = ButtonDefaults.buttonColors(
            containerColor = MelroraTheme.brand.negative,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        ButtonContent(text, running, null)
    }
}

/** Borderless text button. */
@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Has no width or height rule, so it sizes itself to its text.
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text)
    }
}

/** Tonal button colours in neutral surface tones rather than the accent container. */
@Composable
fun neutralTonalButtonColors(): ButtonColors = ButtonDefaults.filledTonalButtonColors(
    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    contentColor = MaterialTheme.colorScheme.onSurface,
)

/**
 * Lays out the inside of a button row: a spinner or an icon, then the label. The spinner wins when
 * both are possible. The label always stays, so the button keeps its text and roughly its width
 * while busy.
 */
@Composable
private fun ButtonContent(text: String, loading: Boolean, icon: ImageVector?) {
    if (loading) {
        // Tinted with the current content colour so it matches the label, including the dimmed
        // colour of the disabled state that loading causes.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        )
        Spacer(Modifier.width(12.dp))
    } else if (icon != null) {
        // Decorative, because the label already names the action for screen readers.
        Icon(icon, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    }
    Text(text)
}
