package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import com.melrora.wallet.kit.format.AddressFormatter
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * Displays a whole address in a monospaced font, emphasizing the head and tail characters and muting
 * the middle. The address is exposed as the content description.
 *
 * Below the large font scale threshold the address is kept on one line and shrunk step by step to fit,
 * down to half of its size. At or above the threshold it is rendered as regular text at its own size.
 */
@Composable
fun AddressText(
    address: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    textAlign: TextAlign? = null,
    emphasized: Int = 6,
    emphasisColor: Color = MaterialTheme.colorScheme.onSurface,
    mutedColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Rebuilt only when the address, the emphasis count or a colour changes, not on every
    // recomposition.
    val annotated =
        remember(address, emphasized, emphasisColor, mutedColor) {
            withEmphasis(address, emphasized, emphasisColor, mutedColor)
        }
    // The plain address is the content description, so it is announced as one string whatever the
    // per-character styling is.
    val semanticsModifier =
        modifier.semantics(mergeDescendants = false) {
            contentDescription = address
        }
    val raw =
        style.copy(
            fontFamily = FontFamily.Monospace,
            textAlign = textAlign ?: style.textAlign,
        )
    // At large font scale the address is not auto-sized; otherwise it shrinks on a single line, with a
    // floor of half the default size.
    val largeFontScale = LocalDensity.current.fontScale >= LARGE_FONT_SCALE_THRESHOLD
    // At large font scale the text keeps the size the scale gives it and may wrap, instead of
    // shrinking back down.
    if (largeFontScale) {
        Text(
            text = annotated,
            modifier = semanticsModifier,
            style = raw,
        )
        return
    }
    // Auto-size bounds need a concrete size. With 16.sp the floor is 8.sp, so 17 sizes from 16
    // down to 8 in 0.5.sp steps are tried.
    val defaultSize = raw.fontSize.takeIf { it.isSpecified } ?: MonoFallbackSize
    // softWrap off and one line make the text shrink to fit instead of breaking onto a second
    // line.
    BasicText(
        text = annotated,
        modifier = semanticsModifier,
        style = raw,
        softWrap = false,
        maxLines = 1,
        autoSize =
            TextAutoSize.StepBased(
                minFontSize = defaultSize * AUTO_SIZE_FLOOR_RATIO,
                maxFontSize = defaultSize,
                stepSize = AUTO_SIZE_STEP,
            ),
    )
}

/**
 * Builds an [AnnotatedString] of [address] with the head and tail in [emphasisColor] semibold and the
 * middle in [mutedColor]. If the middle part is empty, every character is emphasized.
 */
fun withEmphasis(
    address: String,
    emphasized: Int,
    emphasisColor: Color,
    mutedColor: Color,
): AnnotatedString {
    val parts = AddressFormatter.split(address, emphasized)
    val strong = SpanStyle(color = emphasisColor, fontWeight = FontWeight.SemiBold)
    val muted = SpanStyle(color = mutedColor)
    val builder = AnnotatedString.Builder()
    var index = 0
    // One span per character. An empty address gives an empty string.
    while (index < address.length) {
        val char = address[index]
        // Middle is decided by position: after the head's length and before the last tail-length
        // characters.
        val middle = index >= parts.head.length && index < address.length - parts.tail.length
        // With an empty middle part, no character is muted, even if the position test above is
        // true.
        builder.withStyle(if (middle && parts.middle.isNotEmpty()) muted else strong) {
            append(char)
        }
        index++
    }
    return builder.toAnnotatedString()
}

private val MonoFallbackSize = 16.sp

/** System font scale at or above which the address renders unshrunk at its own size. */
private const val LARGE_FONT_SCALE_THRESHOLD = 1.5f

/** Auto-size floor as a fraction of the default size. */
private const val AUTO_SIZE_FLOOR_RATIO = 0.5f

/** Step size for BasicText's auto-size. */
private val AUTO_SIZE_STEP = 0.5.sp

@Preview(name = "AddressText", showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun AddressTextPreview() {
    MelroraTheme {
        Column(modifier = Modifier.fillMaxWidth()) {
            AddressText("0x452F240c1A2b3C4d4e4f56789aBcDeF1234567890")
            Spacer(Modifier.height(12.dp))
            AddressText("TExampleAddress000000000000000001")
            Spacer(Modifier.height(12.dp))
            AddressText("TExampleAddress000000000000000002")
            AddressText("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", modifier = Modifier.padding(16.dp))
        }
    }
}
