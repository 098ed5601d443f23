/*
 * Shows a horizontally scrolling row of suggestion chips, one per word in list order, and reports
 * a tapped word through the callback without holding any state of its own. The row and each chip
 * carry screen-reader text read from string resources.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R

/** Scrollable row of word chips; tapping one passes its word to [onSelect]. */
@Composable
fun WordSuggestions(
    suggestions: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both labels are read here because stringResource is composable and cannot be called inside
    // the non-composable semantics lambdas below.
    val rowLabel = stringResource(R.string.import_suggestions)
    val chipLabel = stringResource(R.string.a11y_suggestion)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .semantics { contentDescription = rowLabel },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty list gives an empty row. Duplicate words give duplicate chips, and each passes
        // the same word back.
        suggestions.forEach { word ->
            SuggestionChip(
                onClick = { onSelect(word) },
                label = { Text(word) },
                modifier = Modifier.semantics { stateDescription = chipLabel },
            )
        }
    }
}
