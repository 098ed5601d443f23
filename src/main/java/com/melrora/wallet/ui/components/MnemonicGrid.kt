/*
 * Shows a recovery phrase as a grid of numbered word cells and keeps it concealed until the caller
 * sets revealed to true. The caller owns that flag: MnemonicGrid only reports taps through
 * onReveal and redraws when the flag changes. While hidden, the grid is blurred where blur works
 * or has its word text blanked otherwise, its accessibility tree shrinks to a single hidden label,
 * and an overlay with a reveal button covers it. Each word is drawn by WordCell, which gives the
 * number and word one spoken description and a per-number test tag.
 */
package com.melrora.wallet.ui.components

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.TestTags
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * Recovery phrase grid. While not revealed, the grid is rendered **blurred** (or with its words blanked
 * where blur is unsupported) and covered by a reveal prompt. Words are laid out in columns that adapt to
 * the available width and the font scale.
 */
@Composable
fun MnemonicGrid(
    words: List<String>,
    revealed: Boolean,
    onReveal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hiddenLabel = stringResource(R.string.a11y_phrase_hidden)
    val revealHint = stringResource(R.string.a11y_phrase_reveal_hint)
    // Compose's blur modifier only takes effect from Android 12 (API 31) and does nothing on older
    // versions, so this flag chooses between blurring and blanking the words.
    val supportsBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The grid sets this Box's size, and the overlay below uses matchParentSize to cover exactly
    // that area.
    Box(modifier.fillMaxWidth()) {
        // The grid itself. While hidden, the whole grid is blurred and its semantics are replaced by the
        // hidden label.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .then(
                    if (!revealed && supportsBlur) {
                        Modifier.blur(14.dp, edgeTreatment = BlurredEdgeTreatment(MaterialTheme.shapes.large))
                    } else {
                        Modifier
                    },
                ).then(if (!revealed) Modifier.clearAndSetSemantics { contentDescription = hiddenLabel } else Modifier),
        ) {
            // Three columns only when the width is at least 420dp and the font scale is at most 1.3;
            // otherwise two.
            val columns = if (maxWidth >= 420.dp && LocalDensity.current.fontScale <= 1.3f) 3 else 2
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // withIndex runs before chunked, so each cell keeps its position in the whole
                // phrase rather than in its row, and the numbering continues across rows.
                words.withIndex().chunked(columns).forEach { rowWords ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        rowWords.forEach { indexed ->
                            val number = indexed.index + 1
                            // When the renderer can't blur, hide the word text outright so it's still unseen.
                            val display = if (!revealed && !supportsBlur) "" else indexed.value
                            // The equal weight gives every cell in a row the same width, whatever
                            // the length of its word.
                            WordCell(number, display, Modifier.weight(1f))
                        }
                        // Fills out a short last row so its cells stay as wide as the ones above.
                        // For example, 11 words in 3 columns give rows of 3, 3, 3 and 2, and the
                        // last row gets one spacer.
                        repeat(columns - rowWords.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // Reveal prompt shown over the blurred grid.
        if (!revealed) {
            // The whole overlay is clickable, so a tap anywhere on the hidden grid reveals it. It
            // is partly see-through when blur works, so the blurred grid shows beneath it. Without
            // blur it is fully opaque, because the numbered cells would otherwise show through.
            Surface(
                Modifier
                    .matchParentSize()
                    .clickable(onClickLabel = revealHint, onClick = onReveal),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = if (supportsBlur) 0.55f else 1f),
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The button and the surface call the same onReveal, so both lead to the same
                    // result.
                    FilledTonalButton(onClick = onReveal, colors = neutralTonalButtonColors()) {
                        Text(stringResource(R.string.create_phrase_reveal))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.create_phrase_reveal_hint),
                        Modifier.padding(top = 8.dp).widthIn(max = 280.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws one numbered word as a single accessibility node, so a screen reader reads the number and
 * the word together instead of as two separate items.
 */
@Composable
private fun WordCell(number: Int, word: String, modifier: Modifier = Modifier) {
    // This description holds the real word even when the grid is hidden on a blur-capable device.
    // It is not announced then, because clearAndSetSemantics on the grid replaces the semantics of
    // every cell under it with the hidden label.
    val description = stringResource(R.string.a11y_phrase_word, number.toString(), word)
    Surface(
        modifier =
            modifier.clearAndSetSemantics {
                contentDescription = description
                // Tags each cell by its position in the phrase, so tests can find a given word by
                // its number.
                testTag = TestTags.phraseWord(number)
            },
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum width and the monospace font keep the words lined up when numbers change
            // from one digit to two.
            Text(
                number.toString(),
                modifier = Modifier.widthIn(min = 22.dp),
                style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Monospace),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            Text(word, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Preview(name = "light")
@Preview(name = "dark", uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun MnemonicGridPreview() {
    // Twelve words fill four rows of three or six rows of two, so neither layout needs filler
    // spacers.
    val words = List(11) { "abandon" } + "about"
    MelroraTheme {
        Surface {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shows both states one above the other, so the revealed layout can be compared
                // with the hidden one.
                MnemonicGrid(words, revealed = true, onReveal = {})
                MnemonicGrid(words, revealed = false, onReveal = {})
            }
        }
    }
}
