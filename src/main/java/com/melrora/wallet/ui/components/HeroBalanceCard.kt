/*
 * Draws the home screen's balance card: a branded surface with a patterned backdrop, a header row
 * with an eye toggle, and a total plus a 24-hour change line. The caller owns the hidden flag and
 * flips it through the toggle callback. HeroBalanceCard reads the reduced-motion setting once and
 * passes it to both the toggle icon and the balance area. HideableBalance turns the flag into one
 * animated mix value from 0 to 1. Each BalanceSlot uses that value to cross-fade its real content
 * with a dot mask, blurring both only while the fade is in progress.
 */
package com.melrora.wallet.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.SouthEast
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.common.rememberReducedMotion
import com.melrora.wallet.ui.theme.MelroraTheme
import com.melrora.wallet.ui.theme.DarkBrandColors

/**
 * Shared duration for the hide cross-fade, the eye icon swap and the total's change animation, so
 * they all run in step.
 */
private const val HIDE_ANIMATION_MILLIS = 220

/**
 * Peak blur radius in dp. The content reaches it fully hidden and the mask fully shown, though
 * blur is only drawn mid-transition.
 */
private const val HIDE_BLUR_DP = 12f

internal val HeroWhite = Color.White

internal val HeroMuted = Color.White.copy(alpha = 0.64f)

private val HeroNegative = DarkBrandColors.negative

private val HeroPositive = DarkBrandColors.positive

private val HeroHairline = Color.White.copy(alpha = 0.08f)

private val HeroPlaceholder = Color.White.copy(alpha = 0.08f)

private val HeroPlaceholderHighlight = Color.White.copy(alpha = 0.12f)

/**
 * Stateless. The caller must store `hidden` and update it from `onToggleHidden`, or the toggle has
 * no effect.
 */
@Composable
fun HeroBalanceCard(
    balance: HeroBalance,
    hidden: Boolean,
    onToggleHidden: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The hairline border is added only in dark theme, where the card may otherwise blend into a
    // similar dark background.
    val brand = MelroraTheme.brand
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("hero_card"),
        shape = MaterialTheme.shapes.large,
        color = brand.surfaceHero,
        contentColor = HeroWhite,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (MelroraTheme.isDark) BorderStroke(1.dp, HeroHairline) else null,
    ) {
        // The end inset is only 8dp because the IconButton brings its own touch padding. The
        // balance column adds 12dp so text ends 20dp from the edge, matching the start inset.
        Column(
            modifier = Modifier
                .brandPattern()
                .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read once here so the eye icon and the balance use the same motion mode.
            val reducedMotion = rememberReducedMotion()
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(brand.accent, CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1 fills the spare width, which pushes the toggle to the row's end.
                Text(
                    text = stringResource(R.string.home_total_balance),
                    color = HeroMuted,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                HideToggle(
                    hidden = hidden,
                    reducedMotion = reducedMotion,
                    onToggle = onToggleHidden,
                )
            }
            Column(modifier = Modifier.padding(end = 12.dp)) {
                HideableBalance(
                    balance = balance,
                    hidden = hidden,
                    reducedMotion = reducedMotion,
                )
            }
        }
    }
}

@Composable
private fun HideToggle(
    hidden: Boolean,
    reducedMotion: Boolean,
    onToggle: () -> Unit,
) {
    IconButton(
        onClick = onToggle,
        modifier = Modifier.testTag("hero_toggle"),
    ) {
        // With reduced motion the icons only fade. Otherwise each also scales between 60% and full
        // size over the same duration.
        AnimatedContent(
            targetState = hidden,
            transitionSpec = {
                if (reducedMotion) {
                    (fadeIn(tween(HIDE_ANIMATION_MILLIS)) togetherWith
                        fadeOut(tween(HIDE_ANIMATION_MILLIS)))
                } else {
                    (fadeIn(tween(HIDE_ANIMATION_MILLIS)) +
                        scaleIn(tween(HIDE_ANIMATION_MILLIS), initialScale = 0.6f)) togetherWith
                        (fadeOut(tween(HIDE_ANIMATION_MILLIS)) +
                            scaleOut(tween(HIDE_ANIMATION_MILLIS), targetScale = 0.6f))
                }
            },
            label = "heroEye",
        ) { isHidden ->
            Icon(
                imageVector = if (isHidden) {
                    Icons.Rounded.VisibilityOff
                } else {
                    Icons.Rounded.Visibility
                },
                contentDescription = stringResource(R.string.a11y_show_balance),
                tint = HeroWhite,
            )
        }
    }
}

@Composable
private fun HideableBalance(
    balance: HeroBalance,
    hidden: Boolean,
    reducedMotion: Boolean,
) {
    // A single 0..1 value drives every slot, so the total and change line hide and reveal
    // together. 1 means fully masked.
    val mix by animateFloatAsState(
        targetValue = if (hidden) 1f else 0f,
        animationSpec = tween(HIDE_ANIMATION_MILLIS, easing = FastOutSlowInEasing),
        label = "heroHide",
    )
    // With reduced motion the mask cross-fades without blur.
    val blurDp = if (reducedMotion) 0f else HIDE_BLUR_DP
    // The placeholder shows only when nothing is known yet. A refresh that still has an old total
    // keeps showing that total instead of flashing placeholders.
    val loading = balance.loading && balance.total == null
    val hiddenDescription = stringResource(R.string.a11y_balance_hidden)
    // While hidden, the whole subtree's semantics are replaced by one description, so screen
    // readers cannot read the amounts that are still composed underneath at zero alpha.
    Box(
        modifier = if (hidden) {
            Modifier.clearAndSetSemantics {
                contentDescription = hiddenDescription
            }
        } else {
            Modifier
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            BalanceSlot(
                style = MelroraTheme.brandType.heroBalance,
                mix = mix,
                blurDp = blurDp,
                mask = "••••••",
            ) {
                when {
                    loading -> PlaceholderBlock(
                        width = 180.dp,
                        height = 36.dp,
                        color = HeroPlaceholder,
                        highlightColor = HeroPlaceholderHighlight,
                    )
                    // A finished load with no total shows the unavailable message in muted style
                    // rather than an empty slot.
                    balance.total == null -> Text(
                        text = stringResource(R.string.common_price_unavailable),
                        color = HeroMuted,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    else -> AnimatedAmount(
                        total = balance.total,
                        reducedMotion = reducedMotion,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            BalanceSlot(
                style = MaterialTheme.typography.bodyMedium,
                mix = mix,
                blurDp = blurDp,
                mask = "••••",
                maskColor = HeroMuted,
            ) {
                // If not loading and there is no change, the slot draws nothing, but BalanceSlot
                // still keeps its line height, so the card does not jump.
                when {
                    loading -> PlaceholderBlock(
                        width = 96.dp,
                        height = 14.dp,
                        color = HeroPlaceholder,
                        highlightColor = HeroPlaceholderHighlight,
                    )
                    balance.change != null -> ChangeLine(
                        change = balance.change,
                        magnitude = balance.changeDescription ?: balance.change,
                        sign = balance.changeSign,
                    )
                }
            }
        }
    }
}

/**
 * Stacks three layers in one Box: an invisible sizing text, the real content and the mask. Content
 * alpha is 1 - mix and mask alpha is mix. Example: at mix 0.25 with blurDp 12, content is 75%
 * opaque with 3dp blur, and the mask is 25% opaque with 9dp blur.
 */
@Composable
private fun BalanceSlot(
    style: TextStyle,
    mix: Float,
    blurDp: Float,
    mask: String,
    maskColor: Color = HeroWhite,
    content: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // Invisible, unannounced text in the slot's style that reserves one line of height, so the
        // slot keeps its size when the content is empty or shorter than the mask.
        Text(
            text = "0",
            style = style,
            modifier = Modifier
                .alpha(0f)
                .clearAndSetSemantics {},
        )
        Box(
            modifier = Modifier
                .graphicsLayer { alpha = 1f - mix }
                .then(
                    if (blurDp > 0f && mix > 0f && mix < 1f) {
                        Modifier.blur(
                            radius = (blurDp * mix).dp,
                            edgeTreatment = BlurredEdgeTreatment.Unbounded,
                        )
                    } else {
                        Modifier
                    },
                ),
        ) { content() }
        // maxLines 1 keeps the mask on one line so it cannot grow past the height reserved above.
        Text(
            text = mask,
            style = style,
            maxLines = 1,
            color = maskColor,
            modifier = Modifier
                .graphicsLayer { alpha = mix }
                .then(
                    if (blurDp > 0f && mix > 0f && mix < 1f) {
                        Modifier.blur(
                            radius = ((1f - mix) * blurDp).dp,
                            edgeTreatment = BlurredEdgeTreatment.Unbounded,
                        )
                    } else {
                        Modifier
                    },
                )
                .clearAndSetSemantics {},
        )
    }
}

/** Animates changes of the total with a vertical slide and fade. */
@Composable
private fun AnimatedAmount(
    total: String,
    reducedMotion: Boolean,
) {
    // The description holds the current total and sits on the container, so it stays correct while
    // old and new values overlap mid-animation.
    val description = stringResource(R.string.a11y_total_balance, total)
    AnimatedContent(
        targetState = total,
        transitionSpec = {
            if (reducedMotion) {
                (fadeIn(tween(HIDE_ANIMATION_MILLIS)) togetherWith
                    fadeOut(tween(HIDE_ANIMATION_MILLIS))) using SizeTransform(clip = false)
            } else {
                (slideInVertically(tween(HIDE_ANIMATION_MILLIS)) { it / 3 } +
                    fadeIn(tween(HIDE_ANIMATION_MILLIS))) togetherWith
                    (slideOutVertically(tween(HIDE_ANIMATION_MILLIS)) { -it / 3 } +
                        fadeOut(tween(HIDE_ANIMATION_MILLIS))) using SizeTransform(clip = false)
            }
        },
        label = "heroTotal",
        modifier = Modifier
            .testTag("hero_total")
            .semantics {
                contentDescription = description
            },
    ) { value ->
        Text(
            text = value,
            color = HeroWhite,
            style = MelroraTheme.brandType.heroBalance,
        )
    }
}

@Composable
private fun ChangeLine(
    change: String,
    magnitude: String,
    sign: Int,
) {
    // Sign picks color, arrow and spoken wording together. Zero gives muted color, no arrow, and
    // speaks the visible text.
    val color = when {
        sign > 0 -> HeroPositive
        sign < 0 -> HeroNegative
        else -> HeroMuted
    }
    val changeText = stringResource(R.string.home_change_24h, change)
    // Direction is conveyed by an arrow and the spoken description, not by color alone.
    val description = when {
        sign > 0 -> stringResource(R.string.a11y_change_up, magnitude)
        sign < 0 -> stringResource(R.string.a11y_change_down, magnitude)
        else -> changeText
    }
    // The row's merged description replaces the icon and text, so the direction comes from the
    // up/down string rather than the arrow.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = description
        },
    ) {
        if (sign != 0) {
            Icon(
                imageVector = if (sign > 0) Icons.Rounded.NorthEast else Icons.Rounded.SouthEast,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(16.dp),
            )
        }
        Text(text = changeText, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Builds the backdrop in drawBehind, so it is redrawn with the card's size and adds no layout. A
 * path of slanted tiles covers the area from 38% of the width to the right edge. Tiles fade in
 * through a horizontal gradient, and a radial glow is drawn over them at the bottom-right corner.
 */
fun Modifier.brandPattern(): Modifier = drawBehind {
    // At density 1, cell is 22px, base is about 9.9px (tile edge height), vertical is about 22.7px
    // (row step) and horizontal is 38.5px (column step).
    val cell = 22.dp.toPx()
    val base = 54.5f * cell / 121f
    val vertical = 125f * cell / 121f
    val horizontal = 1.75f * cell
    val emboss = Path()
    var col = 0
    var ox = size.width * 0.38f
    // Both loops run one cell past the far edges, and rows start one cell above the top, so tiles
    // partly outside the bounds are still drawn and the pattern has no gaps at the edges.
    while (ox < size.width + cell) {
        // Odd columns shift down by half a row step, staggering the tiles.
        val xOffset = if (col % 2 == 1) vertical / 2f else 0f
        var oy = -cell + xOffset
        while (oy < size.height + cell) {
            // Each tile is a parallelogram: its top edge rises toward the right by half a cell,
            // and both vertical sides are base tall.
            emboss.moveTo(ox, oy)
            emboss.lineTo(ox + cell, oy + cell / 2f)
            emboss.lineTo(ox + cell, oy + cell / 2f + base)
            emboss.lineTo(ox, oy + base)
            emboss.close()
            oy += vertical
        }
        col += 1
        ox += horizontal
    }
    // The gradient starts where the tiles start, so tiles are invisible at the left and reach 7%
    // white at the right edge.
    drawPath(
        path = emboss,
        brush = Brush.horizontalGradient(
            colors = listOf(Color.White.copy(alpha = 0f), Color.White.copy(alpha = 0.07f)),
            startX = size.width * 0.38f,
            endX = size.width,
        ),
    )
    // Radial glow anchored at the bottom-right corner.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFFA9F610).copy(alpha = 0.16f), Color.Transparent),
            center = Offset(size.width, size.height),
            radius = size.minDimension * 0.9f,
        ),
        radius = size.minDimension * 0.9f,
        center = Offset(size.width, size.height),
    )
}

// region Previews

@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
private fun HeroBalanceCardPreview() {
    // Sample data shows a rising change with a spoken description, rendered in the brand theme.
    MelroraTheme {
        HeroBalanceCard(
            balance = HeroBalance(
                total = "$128,420.75",
                change = "+$2,140.32 (1.7%)",
                changeSign = 1,
                changeDescription = "plus 2,140 dollars and 32 cents, 1.7 percent",
            ),
            hidden = false,
            onToggleHidden = {},
        )
    }
}

// endregion
