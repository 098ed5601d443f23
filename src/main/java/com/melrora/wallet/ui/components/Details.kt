/*
 * Draws the read-only detail blocks. DetailCard gives a rounded surface whose column holds
 * DetailRows, SectionHeader titles a group of rows, and StatusChip shows a transaction status as a
 * coloured icon with a caption. Rows and headers both pad 16 dp sideways, so headings line up with
 * the row labels inside a card.
 */
package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.melrora.wallet.ui.theme.MelroraTheme

/** Rounded card grouping [DetailRow]s. */
@Composable
fun DetailCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // The card adds only vertical padding; each DetailRow supplies its own 16 dp side padding.
        Column(Modifier.padding(vertical = 8.dp), content = content)
    }
}

/** A [label] over its [value] and/or the [helper] content. */
@Composable
fun DetailRow(
    label: String,
    modifier: Modifier = Modifier,
    value: String? = null,
    helper: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Label, value and helper are stacked 2 dp apart. With value null, the row shows just the
    // label and whatever the helper draws.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        value?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        // The helper runs in this column's scope, so its children stack under the value with the
        // same spacing.
        helper?.invoke(this)
    }
}

/** Heading above a group of rows. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // Heading semantics let screen readers move between groups of rows.
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { heading() },
    )
}

/** Pill with the icon and caption of a transaction's [status]. */
@Composable
fun StatusChip(status: TxDisplayStatus, modifier: Modifier = Modifier) {
    val brand = MelroraTheme.brand
    // Only confirmed and failed statuses get a brand colour; any other status uses the neutral
    // variant tone.
    val tint = when (status) {
        TxDisplayStatus.CONFIRMED -> brand.positive
        TxDisplayStatus.FAILED -> brand.negative
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is decorative; the caption next to it carries the status for accessibility.
            Icon(txStatusIcon(status), contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
            Text(stringResource(txStatusRes(status)), style = MaterialTheme.typography.labelLarge)
        }
    }
}
