/*
 * Holds the shared status and loading widgets. Banner maps a BannerTone to colours and an icon,
 * and adds text buttons only for label and callback pairs that are both present; EmptyState does
 * the same for its single action. LoadMoreFooter drives paging by calling onRetry whenever the
 * shown count changes while nothing is loading or failed, and otherwise shows a spinner or a retry
 * note. PlaceholderRow lays out PlaceholderBlocks, each of which pulses on its own infinite
 * transition. FeedbackPreview renders sample banners and an empty state inside the app theme.
 */
package com.melrora.wallet.ui.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.theme.MelroraTheme

/**
 * Inline notice: a tone icon, an optional [title], the [text], and optional action and dismiss
 * buttons (each shown only when both its label and its callback are given).
 */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    tone: BannerTone = BannerTone.INFO,
    title: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    dismissLabel: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Only the error tone gets its own container colours. Info, warning and offline share the
    // neutral high surface and differ only by icon.
    val (container, content) = when (tone) {
        BannerTone.ERROR -> colors.errorContainer to colors.onErrorContainer
        else -> colors.surfaceContainerHigh to colors.onSurface
    }
    // This when has no else branch, so adding a BannerTone entry fails to compile here until that
    // entry gets an icon.
    val icon = when (tone) {
        BannerTone.INFO -> Icons.Rounded.Info
        BannerTone.WARNING -> Icons.Rounded.WarningAmber
        BannerTone.ERROR -> Icons.Rounded.ErrorOutline
        BannerTone.OFFLINE -> Icons.Rounded.CloudOff
    }
    // An error banner's icon takes the brand negative colour; other tones reuse the text colour.
    val iconTint = when (tone) {
        BannerTone.ERROR -> MelroraTheme.brand.negative
        else -> content
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = container,
        contentColor = content,
    ) {
        // The Surface's content colour flows into the text and buttons below, so they follow the
        // tone.
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Each button needs both its label and its callback. A label without a callback, or a
            // callback without a label, is dropped.
            val hasAction = actionLabel != null && onAction != null
            val hasDismiss = dismissLabel != null && onDismiss != null
            if (hasAction || hasDismiss) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Dismiss comes first so that, with End arrangement, the action sits at the
                    // far right.
                    if (dismissLabel != null && onDismiss != null) {
                        TextButton(onClick = onDismiss) { Text(dismissLabel) }
                    }
                    if (actionLabel != null && onAction != null) {
                        TextButton(onClick = onAction) { Text(actionLabel) }
                    }
                }
            }
        }
    }
}

/**
 * Centred message for an empty or failed list: [icon], [title], an optional [body] and an
 * optional action button (shown only when both [actionLabel] and [onAction] are given).
 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Items are spaced 8 dp apart; the body and the action simply drop out when absent.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Decorative, since the title text states the case.
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(48.dp),
        )
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        body?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * Footer of a paged list. Each time it shows with a new [shown] count it asks for the next page;
 * while [loading] it shows a spinner, and after a [failed] page a note with a retry.
 */
@Composable
fun LoadMoreFooter(
    shown: Int,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed only on shown, so it runs on first composition and again whenever the count changes,
    // but not when loading or failed change. For example, shown going from 20 to 40 while idle
    // relaunches it and calls onRetry for the next page. After a failed page, nothing is requested
    // again until the user taps retry or shown changes.
    LaunchedEffect(shown) {
        if (!loading && !failed) onRetry()
    }
    Box(modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        // loading is checked first, so a footer that is both loading and failed shows the spinner.
        when {
            loading -> {
                // The spinner has no visible text, so it gets a spoken description.
                val description = stringResource(R.string.a11y_history_loading_more)
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp).semantics { contentDescription = description },
                    strokeWidth = 2.dp,
                )
            }
            failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.activity_load_more_error),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Uses the same callback as the automatic request, so the caller decides what a
                // retry does.
                TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
            }
            else -> TextButton(onClick = onRetry) { Text(stringResource(R.string.activity_load_more)) }
        }
    }
}

/** Skeleton of a list row (icon and two text lines) shown while a list loads. */
@Composable
fun PlaceholderRow(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40 dp square that stands in for the row's leading icon.
        PlaceholderBlock(width = 40.dp, height = 40.dp)
        Spacer(Modifier.width(16.dp))
        // The weight takes up the free width, pushing the last block to the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlaceholderBlock(width = 120.dp, height = 14.dp)
            PlaceholderBlock(width = 80.dp, height = 12.dp)
        }
        // Stands in for the trailing text at the row's end.
        PlaceholderBlock(width = 64.dp, height = 14.dp)
    }
}

/** Rounded block standing in for content that is still loading. */
@Composable
fun PlaceholderBlock(
    width: Dp,
    height: Dp,
    color: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    highlightColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    modifier: Modifier = Modifier,
) {
    // The block pulses between the two colours.
    val fill by rememberInfiniteTransition(label = "placeholder").animateColor(
        initialValue = color,
        targetValue = highlightColor,
        animationSpec = infiniteRepeatable(tween(durationMillis = 900), RepeatMode.Reverse),
        label = "placeholderFill",
    )
    // The clip comes before the background, so the pulsing fill is drawn inside the 6 dp rounded
    // corners. With 900 ms tweens in Reverse mode, one full light-to-dark-and-back cycle takes
    // 1800 ms. Each block has its own transition, which starts when the block enters the
    // composition.
    Box(
        modifier
            .size(width, height)
            .clip(RoundedCornerShape(6.dp))
            .background(fill),
    )
}

/**
 * Surface supplies the theme's background and content colour, so the banners draw against it, not
 * whatever hosts this preview.
 */
@Preview(name = "Feedback", showBackground = true)
@Composable
private fun FeedbackPreview() = MelroraTheme {
    Surface {
        // 16 dp padding and 12 dp gaps keep the samples visually apart.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Offline tone: a neutral container with the cloud-off icon, plus a title above the
            // body.
            Banner(
                text = stringResource(R.string.network_offline_body),
                tone = BannerTone.OFFLINE,
                title = stringResource(R.string.network_offline_title)
            )
            // The literal arguments fill the string's placeholders; the rest of the text comes from
            // the locale's resources.
            Banner(
                text = stringResource(R.string.receive_network_warning, "USDT", "TRON"),
                tone = BannerTone.WARNING
            )
            // Error tone: error container colours and a brand-negative icon.
            Banner(
                text = stringResource(R.string.send_contract_address_warning),
                tone = BannerTone.ERROR
            )
            // No tone is passed, so Banner's default applies; both callbacks are empty, so the buttons
            // show but tapping does nothing.
            Banner(
                text = stringResource(R.string.activity_history_unavailable, "BNB Smart Chain"),
                actionLabel = stringResource(R.string.common_view_on_explorer, "BscScan"),
                onAction = {},
                dismissLabel = stringResource(R.string.common_ok),
                onDismiss = {}
            )
            // No actionLabel or onAction is given, so no button appears.
            EmptyState(
                icon = Icons.Rounded.Info,
                title = stringResource(R.string.activity_empty_title),
                body = stringResource(R.string.activity_empty_body)
            )
        }
    }
}
