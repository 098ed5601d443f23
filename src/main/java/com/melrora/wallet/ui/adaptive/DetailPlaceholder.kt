/*
 * Fills its space with a background-coloured surface and stacks, centred, a brand mark, then an
 * optional hint, then an optional action, each added only when supplied. MelroraTheme.isDark picks
 * the mark's image, alpha and tint. A preview shows the hint-only case.
 */
package com.melrora.wallet.ui.adaptive

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.melrora.wallet.R
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * Empty state for the detail pane when no item is selected.
 * @param action an optional call-to-action shown beneath the hint.
 */
@Composable
fun DetailPlaceholder(
    hint: String?,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand mark: dedicated dark variant at reduced alpha, or tinted with the outline colour in light mode.
            val dark = MelroraTheme.isDark
            // A null content description keeps the mark out of accessibility output, so screen
            // readers hear only the hint and action.
            Image(
                painter = painterResource(if (dark) R.drawable.brand_mark_on_dark else R.drawable.brand_mark),
                contentDescription = null,
                modifier = Modifier.height(44.dp),
                alpha = if (dark) 0.72f else 1f,
                colorFilter = if (dark) null else ColorFilter.tint(MaterialTheme.colorScheme.outline),
            )
            // The spacer sits inside the branch, so a null hint leaves no empty gap under the
            // mark.
            if (hint != null) {
                Spacer(Modifier.height(16.dp))
                // Capping the width at 320dp makes long hints wrap into a centred block instead of
                // spanning a wide pane.
                Text(
                    text = hint,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 320.dp),
                )
            }
            // The action follows the hint, or the mark when the hint is null, after a 20dp gap.
            if (action != null) {
                Spacer(Modifier.height(20.dp))
                action()
            }
        }
    }
}

@Preview
@Composable
private fun DetailPlaceholderPreview() {
    MelroraTheme {
        // No action is passed, so the preview shows only the mark and the hint.
        DetailPlaceholder(hint = "Select an asset")
    }
}
