package com.melrora.wallet.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.TestTags
import com.melrora.wallet.ui.common.rejectObscuredTouches
import com.melrora.wallet.ui.theme.MelroraTheme

/** Disabled-control opacity. */
private const val DISABLED_ALPHA = 0.38f

/**
 * Shared numeric keypad + fixed-6 entry + wrong-passcode shake + light haptic ticks.
 * Colours/shapes resolve from [MelroraTheme].
 */
const val PASSCODE_LENGTH = 6

/**
 * Row of length dots, the first filled ones solid and the rest outlined. It shakes and vibrates
 * once per increase of errorCount.
 */
@Composable
fun PasscodeDots(
    filled: Int,
    errorCount: Int,
    modifier: Modifier = Modifier,
    length: Int = PASSCODE_LENGTH,
    // In dark mode filled dots use the brand accent; otherwise the on-surface colour.
    filledColor: Color =
        if (MelroraTheme.isDark) {
            MelroraTheme.brand.accent
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    emptyColor: Color = MaterialTheme.colorScheme.outline,
) {
    // Remembered so the shake offset survives recomposition while the effect animates it.
    val shake = remember { Animatable(0f) }
    val haptics = LocalHapticFeedback.current
    // Trigger the shake + haptic once per incorrect attempt. Keying the effect on the increasing
    // [errorCount] fires it on every wrong attempt, including one typed right after a previous
    // wrong attempt. The initial composition (errorCount == 0) does not shake.
    LaunchedEffect(errorCount) {
        // Any change of errorCount to a positive value shakes. Returning to 0 stays still.
        if (errorCount > 0) {
            haptics.performHapticFeedback(HapticFeedbackType.Reject)
            // Offsets are in dp and decay toward zero. Seven 35ms steps take about 245ms, and the
            // last target is 0 so the row comes back to rest. A new errorCount cancels a running
            // shake, and the next one starts from the current offset.
            listOf(-14f, 14f, -10f, 10f, -5f, 5f, 0f).forEach { dx ->
                shake.animateTo(dx, tween(durationMillis = 35))
            }
        }
    }

    // Polite live region so each dot change is announced without interrupting.
    val progressLabel = stringResource(R.string.a11y_passcode_progress, filled.toString(), length.toString())

    Row(
        modifier =
            modifier
                .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the individual dots, so the row is announced as
                    // one progress label.
                    contentDescription = progressLabel
                    liveRegion = LiveRegionMode.Polite
                },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A filled value above length fills every dot, and zero or a negative value leaves all
        // dots empty.
        repeat(length) { i ->
            val dotModifier =
                if (i < filled) {
                    Modifier.background(filledColor, CircleShape)
                } else {
                    Modifier.border(1.5.dp, emptyColor, CircleShape)
                }
            Box(
                Modifier
                    .size(14.dp)
                    .then(dotModifier),
            )
        }
    }
}

/**
 * Three digit rows plus a bottom row of accessory, zero and backspace. Every key tap gives a light
 * haptic tick before its callback.
 */
@Composable
fun PasscodePad(
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    // Optional accessory in the bottom-START cell. The bottom-END cell stays the delete/backspace.
    // `null` (the default) keeps that cell empty.
    bottomStart: (@Composable () -> Unit)? = null,
) {
    // Keys are at least 64dp tall; the pad is capped at 360dp wide.
    val haptics = LocalHapticFeedback.current
    // widthIn comes before fillMaxWidth, so the pad fills its parent only up to 360dp.
    Column(
        modifier =
            modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                // A disabled keypad is dimmed as a whole, not just ignoring taps.
                .alpha(if (enabled) 1f else DISABLED_ALPHA)
                // Reject touches that arrive while another window obscures the keypad.
                .rejectObscuredTouches(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each string is iterated as Chars, so onDigit receives '1'..'9' as characters.
        listOf("123", "456", "789").forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                row.forEach { digit ->
                    DigitKey(
                        digit = digit,
                        enabled = enabled,
                        keyColor = keyColor,
                        contentColor = contentColor,
                        onClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                            onDigit(digit)
                        },
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bottom-START cell: the optional accessory, else empty.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // When bottomStart is null, the cell is left blank but still takes its share of
                // the width.
                bottomStart?.invoke()
            }
            // Zero sits in the centre column, under 8.
            DigitKey(
                digit = '0',
                enabled = enabled,
                keyColor = keyColor,
                contentColor = contentColor,
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                    onDelete.let { onDigit('0') }
                },
            )
            // Backspace — a plain transparent glyph button, visibly distinct from the solid digit
            // keys (no fill).
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 64.dp),
                contentAlignment = Alignment.Center,
            ) {
                // enabled stops taps here too. The column-wide alpha only dims the keys.
                Surface(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.KeyboardTap)
                        onDelete()
                    },
                    modifier = Modifier.heightIn(min = 64.dp).widthIn(min = 64.dp),
                    enabled = enabled,
                    shape = CircleShape,
                    color = Color.Transparent,
                    contentColor = contentColor,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The auto-mirrored icon flips in right-to-left layouts, and the description lets screen
                        // readers announce the key.
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.Backspace,
                            contentDescription = stringResource(R.string.a11y_delete_digit),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A digit key: a circular surface sharing the row's width, at least 64dp tall, showing the digit.
 */
@Composable
private fun RowScope.DigitKey(
    digit: Char,
    enabled: Boolean,
    keyColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Equal weights share the row. At 360dp with two 16dp gaps, each key is about (360 - 32) / 3 ≈
    // 109dp wide and at least 64dp tall. CircleShape on that wider box draws a stadium rather than
    // a circle.
    Surface(
        onClick = onClick,
        modifier =
            Modifier
                .weight(1f)
                .heightIn(min = 64.dp)
                // Stable test tag per digit.
                .testTag(TestTags.passcodeKey(digit)),
        enabled = enabled,
        shape = CircleShape,
        color = keyColor,
        contentColor = contentColor,
    ) {
        // The vertical padding adds space around the digit inside the 64dp minimum height.
        Box(
            modifier = Modifier.padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = digit.toString(),
                style = MelroraTheme.brandType.sectionDisplay,
            )
        }
    }
}

@Preview(name = "PasscodePad", showBackground = true)
@Composable
private fun PasscodePadPreview() {
    MelroraTheme {
        Surface {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PasscodeDots(3, 0)
                Spacer(Modifier.size(32.dp))
                // The callbacks do nothing, so taps in the preview never change the dots.
                PasscodePad(onDigit = {}, onDelete = {})
            }
        }
    }
}
