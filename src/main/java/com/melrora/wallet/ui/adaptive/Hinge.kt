package com.melrora.wallet.ui.adaptive

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.toComposeRect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A physical seam (fold or hinge) that content should not be placed across.
 *
 * [bounds] are in window coordinates. [localBounds] maps them into a
 * composable's own coordinates, using the decor view's on-screen position.
 */
class Hinge(
    val bounds: Rect,
    val vertical: Boolean,
    val halfOpened: Boolean,
    private val decorView: View,
) {
    /**
     * Where the seam falls inside [coordinates], or null when they are not attached.
     */
    fun localBounds(coordinates: LayoutCoordinates): Rect? {
        if (!coordinates.isAttached) return null
        val window = IntArray(2)
        // Window bounds become screen coordinates by adding the decor view's screen offset. For
        // example, a window at (0, 80) with a seam top of 1000 gives screen y 1080.
        decorView.getLocationOnScreen(window)
        val onScreen = coordinates.screenToLocal(
            Offset(bounds.left + window[0], bounds.top + window[1]),
        )
        // Fall back to the window-based mapping when the screen mapping is unspecified.
        val topLeft = if (onScreen.isSpecified) onScreen
            else coordinates.windowToLocal(bounds.topLeft)
        // Only the corner is mapped and the size is reused, so any layout scaling is not applied.
        return Rect(topLeft, bounds.size)
    }

    /**
     * decorView is left out of equality and hashing, so seams with the same geometry compare
     * equal.
     */
    override fun equals(other: Any?) =
        other is Hinge && other.bounds == bounds &&
            other.vertical == vertical && other.halfOpened == halfOpened

    override fun hashCode() = (bounds.hashCode() * 31 + vertical.hashCode()) * 31 + halfOpened.hashCode()
}

/**
 * The hinge for the current window posture, or null when no fold must be
 * avoided. Consumers localize [Hinge.bounds] against their own coordinates.
 */
internal val LocalHinge = compositionLocalOf<Hinge?> { null }

/** Gutter kept clear on each side of the hinge. */
internal val HingeGutter = 8.dp

/** Minimum size each side of a split needs. */
private val MinSplitSide = 120.dp

/**
 * Observes [activity]'s window layout and returns the first folding feature
 * that must be avoided as a [Hinge]; null otherwise.
 */
@Composable
internal fun rememberWindowHinge(activity: Activity): Hinge? {
    // Keyed on the activity so recomposition reuses one flow. Hinge equality leaves out the
    // captured decor view, so distinctUntilChanged compares geometry only.
    val hinges = remember(activity) {
        val decorView = activity.window.decorView
        WindowInfoTracker.getOrCreate(activity)
            .windowLayoutInfo(activity)
            .map { layoutInfo ->
                layoutInfo.displayFeatures
                    .filterIsInstance<FoldingFeature>()
                    .firstOrNull { it.mustBeAvoided() }
                    ?.let { feature ->
                        Hinge(
                            bounds = feature.bounds.toComposeRect(),
                            vertical = feature.orientation == FoldingFeature.Orientation.VERTICAL,
                            halfOpened = feature.state == FoldingFeature.State.HALF_OPENED,
                            decorView = decorView,
                        )
                    }
            }.distinctUntilChanged()
    }
    // Until the first layout info arrives, there is no hinge. Collection pauses while the
    // lifecycle is below STARTED.
    val hinge by hinges.collectAsStateWithLifecycle(initialValue = null)
    return hinge
}

/** A fold that separates the display or fully occludes content must be avoided. */
private fun FoldingFeature.mustBeAvoided(): Boolean =
    isSeparating || occlusionType == FoldingFeature.OcclusionType.FULL

/**
 * The cut this hinge carves out of a layout occupying [coordinates]: the
 * hinge bounds localized against the layout (null while detached), grown by
 * [gutter] on each side. Null unless the hinge crosses the layout and at
 * least [minSide] pixels remain on both sides.
 */
private fun Hinge.cutThrough(
    coordinates: LayoutCoordinates,
    gutter: Int,
    minSide: Int,
): HingeCut? {
    val bounds = localBounds(coordinates) ?: return null
    val width = coordinates.size.width
    val height = coordinates.size.height
    return if (vertical) {
        // Example at density 2.625: gutter 21px, minSide 315px. Hinge 1000..1020 in a 2000px-wide
        // layout gives a cut from 979 to 1041, leaving 979 and 959px on the two sides.
        val start = bounds.left.roundToInt() - gutter
        val end = bounds.right.roundToInt() + gutter
        // The hinge must overlap the layout across the split axis. An edge that only touches the
        // layout does not count.
        val crosses = bounds.bottom > 0 && bounds.top < height
        // Requiring start >= minSide also rejects a hinge lying left of or above the layout, where
        // start is negative.
        if (crosses && start >= minSide && width - end >= minSide) {
            HingeCut(vertical = true, start = start, end = end)
        } else {
            null
        }
    } else {
        val start = bounds.top.roundToInt() - gutter
        val end = bounds.bottom.roundToInt() + gutter
        val crosses = bounds.right > 0 && bounds.left < width
        if (crosses && start >= minSide && height - end >= minSide) {
            HingeCut(vertical = false, start = start, end = end)
        } else {
            null
        }
    }
}

/**
 * Places [first]/[second] on either side of the hinge when it cuts through
 * this layout with room on both sides; [splitModifier] applies only to that
 * split layout. Otherwise renders [single] in a box aligned by
 * [singleAlignment].
 */
@Composable
fun HingeSplit(
    modifier: Modifier = Modifier,
    splitModifier: Modifier = Modifier,
    singleAlignment: Alignment = Alignment.TopStart,
    single: @Composable () -> Unit,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    val hinge = LocalHinge.current
    // The positioning callback reads the hinge through this state, so it sees the newest hinge
    // instead of the one captured when the modifier was built.
    val latestHinge by rememberUpdatedState(hinge)
    // The cut comes from positioning, so it lags one pass: the first frame shows single, then the
    // callback stores a cut and recomposition switches to the split. HingeCut is a data class, so
    // storing an equal cut does not trigger another recomposition.
    var cut by remember { mutableStateOf<HingeCut?>(null) }
    val density = LocalDensity.current
    val gutterPx = with(density) { HingeGutter.roundToPx() }
    val minSidePx = with(density) { MinSplitSide.roundToPx() }
    // A cut left over from a hinge that is gone no longer applies.
    val active = if (hinge == null) {
        null
    } else {
        cut
    }

    // The tracking modifier is attached in both branches, so the cut keeps following position and
    // size changes after switching to the split and can switch back.
    val tracking = Modifier.onGloballyPositioned { coordinates ->
        cut = latestHinge?.cutThrough(coordinates, gutterPx, minSidePx)
    }

    if (active == null) {
        Box(modifier = modifier.then(tracking), contentAlignment = singleAlignment) {
            single()
        }
    } else {
        SplitLayout(
            cut = active,
            modifier = modifier.then(splitModifier).then(tracking),
            first = first,
            second = second,
        )
    }
}

/**
 * Measures [first]/[second] on either side of the hinge [cut], each within its
 * own side's bounds and centered across the split axis. For a vertical cut
 * the sides follow [MeasureScope.layoutDirection].
 */
@Composable
private fun SplitLayout(
    cut: HingeCut,
    modifier: Modifier,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    // The policy captures the cut, so it is rebuilt whenever the cut changes.
    val policy = remember(cut) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Index order follows the contents list passed to Layout below.
                val firstMeasurables = measurables[0]
                val secondMeasurables = measurables[1]
                if (cut.vertical) {
                    val width = constraints.maxWidth
                    // Clamping guards against constraints that differ from the size the cut was
                    // measured against.
                    val startWidth = cut.start.coerceIn(0, width)
                    val endStart = cut.end.coerceIn(0, width)
                    // LTR: first owns 0..start, second owns end..width; RTL
                    // mirrors them.
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    // Example: width 2000, cut 979..1041. LTR gives first 979px at x=0 and second
                    // 959px at x=1041. RTL gives first 959px at 1041 and second 979px at 0.
                    val firstWidth = if (rtl) width - endStart else startWidth
                    val secondWidth = if (rtl) startWidth else width - endStart
                    val firstPlaceables =
                        firstMeasurables.map {
                            // Zero minimums let children be smaller than their side, so they can
                            // be centered. The max height is kept.
                            it.measure(constraints.copy(minWidth = 0, maxWidth = firstWidth, minHeight = 0))
                        }
                    val secondPlaceables =
                        secondMeasurables.map {
                            it.measure(constraints.copy(minWidth = 0, maxWidth = secondWidth, minHeight = 0))
                        }
                    val contentHeight =
                        (firstPlaceables + secondPlaceables).maxOfOrNull { it.height } ?: 0
                    // A fixed incoming height is used as is. Otherwise the layout wraps the
                    // tallest child within the constraints.
                    val height = if (constraints.hasBoundedHeight && constraints.minHeight == constraints.maxHeight) {
                        constraints.maxHeight
                    } else {
                        contentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
                    }
                    return layout(width, height) {
                        val firstLeft = if (rtl) endStart else 0
                        val secondLeft = if (rtl) 0 else endStart
                        firstPlaceables.forEach {
                            it.place(firstLeft, (height - it.height) / 2)
                        }
                        secondPlaceables.forEach {
                            it.place(secondLeft, (height - it.height) / 2)
                        }
                    }
                } else {
                    val width = constraints.maxWidth
                    // With unbounded height the cut is ignored: the halves stack directly, with no
                    // gutter.
                    if (!constraints.hasBoundedHeight) {
                        // Unbounded height: stack the halves without a gutter.
                        val firstPlaceables =
                            firstMeasurables.map { it.measure(constraints.copy(minHeight = 0)) }
                        val secondPlaceables =
                            secondMeasurables.map { it.measure(constraints.copy(minHeight = 0)) }
                        val firstHeight = firstPlaceables.maxOfOrNull { it.height } ?: 0
                        val secondHeight = secondPlaceables.maxOfOrNull { it.height } ?: 0
                        // The total height is the tallest first child plus the tallest second
                        // child.
                        return layout(width, firstHeight + secondHeight) {
                            firstPlaceables.forEach { it.place(0, 0) }
                            secondPlaceables.forEach { it.place(0, firstHeight) }
                        }
                    }
                    val height = constraints.maxHeight
                    // Example: height 1800, cut 860..940. First gets 0..860 and second gets
                    // 940..1800, each centered in its own band.
                    val startHeight = cut.start.coerceIn(0, height)
                    val endStart = cut.end.coerceIn(0, height)
                    val firstPlaceables =
                        firstMeasurables.map { it.measure(Constraints(0, width, 0, startHeight)) }
                    val secondPlaceables =
                        secondMeasurables.map { it.measure(Constraints(0, width, 0, height - endStart)) }
                    return layout(width, height) {
                        firstPlaceables.forEach {
                            it.place(0, (startHeight - it.height) / 2)
                        }
                        secondPlaceables.forEach {
                            it.place(0, endStart + (height - endStart - it.height) / 2)
                        }
                    }
                }
            }
        }
    }
    Layout(
        contents = listOf(first, second),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * Renders [content] alone; when a vertical hinge cuts through this layout
 * with room on both sides, [content] takes the page on the start side and
 * [aside] the page on the other side. [aside] is only composed while split.
 */
@Composable
fun OnePageInBook(
    modifier: Modifier = Modifier,
    aside: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val hinge = LocalHinge.current
    val latestHinge by rememberUpdatedState(hinge)
    var cut by remember { mutableStateOf<HingeCut?>(null) }
    val density = LocalDensity.current
    val gutterPx = with(density) { HingeGutter.roundToPx() }
    val minSidePx = with(density) { MinSplitSide.roundToPx() }
    // Only a vertical hinge splits the book.
    val activeCut = cut?.takeIf { hinge?.vertical == true && it.vertical }
    // Horizontal hinges never produce a cut here. The caller's modifier is carried inside this
    // chain.
    val tracking = modifier.onGloballyPositioned { coordinates ->
        cut = latestHinge?.takeIf { it.vertical }?.cutThrough(coordinates, gutterPx, minSidePx)
    }
    val policy = remember(activeCut) {
        object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                val contentMeasurables = measurables[0]
                val asideMeasurables = measurables[1]
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                // Unsplit, the content gets the incoming constraints, and the layout wraps its
                // largest child clamped to them. With no children it takes the minimum size.
                if (activeCut == null) {
                    val placeables = contentMeasurables.map { it.measure(constraints) }
                    val minWidth = placeables.maxOfOrNull { it.width }
                        ?.coerceIn(constraints.minWidth, width)
                        ?: constraints.minWidth
                    val minHeight = placeables.maxOfOrNull { it.height }
                        ?.coerceIn(constraints.minHeight, height)
                        ?: constraints.minHeight
                    return layout(minWidth, minHeight) {
                        placeables.forEach { it.place(0, 0) }
                    }
                }
                val rtl = layoutDirection == LayoutDirection.Rtl
                val startWidth = activeCut.start.coerceIn(0, width)
                val endStart = activeCut.end.coerceIn(0, width)
                // LTR: content page 0..start, aside endStart..width; RTL
                // mirrors them.
                val contentWidth = if (rtl) width - endStart else startWidth
                val asideWidth = if (rtl) startWidth else width - endStart
                val contentPlaceables =
                    contentMeasurables.map {
                        // Tight: the content fills its page.
                        it.measure(constraints.copy(minWidth = contentWidth, maxWidth = contentWidth))
                    }
                val asidePlaceables =
                    asideMeasurables.map {
                        it.measure(constraints.copy(minWidth = 0, maxWidth = asideWidth.coerceAtLeast(0)))
                    }
                // Bounded height fills the maximum. Otherwise the layout takes the tallest child
                // on either page.
                val layoutHeight =
                    if (constraints.hasBoundedHeight) height else (contentPlaceables + asidePlaceables).maxOfOrNull { it.height } ?: 0
                return layout(width, layoutHeight) {
                    // Pages are top-aligned, unlike SplitLayout, which centers.
                    contentPlaceables.forEach { it.place(if (rtl) endStart else 0, 0) }
                    asidePlaceables.forEach { it.place(if (rtl) 0 else endStart, 0) }
                }
            }
        }
    }
    Layout(
        contents = listOf<@Composable () -> Unit>(content, { if (activeCut != null) aside() }),
        modifier = tracking,
        measurePolicy = policy,
    )
}

/**
 * Hinge-derived sheet placement, from [LocalHinge] and the window size only.
 *
 * - vertical hinge with [onePageInBook]: the sheet is centered on the larger
 *   side (the left side on a tie) and capped to that side minus a gutter on
 *   each edge.
 * - horizontal hinge with [bottomHalfInTabletop]: the sheet is kept to
 *   the part of the window below the hinge and its gutter.
 * - otherwise: centered with the default cap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun rememberSheetPlacement(
    onePageInBook: Boolean = true,
    bottomHalfInTabletop: Boolean = true,
): SheetPlacement {
    val hinge = LocalHinge.current
    /**
     * Container size and hinge bounds are both window pixels, so they compare directly.
     */
    val window = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    val maxWidth = BottomSheetDefaults.SheetMaxWidth
    return remember(hinge, window, density, onePageInBook, bottomHalfInTabletop) {
        when {
            hinge == null -> {
                SheetPlacement(Modifier, maxWidth)
            }

            hinge.vertical && onePageInBook -> {
                // Both hinge edges are clamped to the window. Example: window 2200px, hinge
                // 1090..1110. Both sides are 1090px, the tie goes left, and offsetX = 0 + 545 -
                // 1100 = -555.
                val leftStart = hinge.bounds.left.coerceIn(0f, window.width.toFloat())
                val rightStart = hinge.bounds.right.coerceIn(0f, window.width.toFloat())
                val leftWidth = leftStart
                val rightWidth = window.width - rightStart
                // The larger side takes the sheet; a tie goes to the left.
                val rightHalf = rightWidth > leftWidth
                val halfWidth = if (rightHalf) rightWidth else leftWidth
                val halfStartX = if (rightHalf) rightStart else 0f
                // Keep one gutter of air on each side of the sheet.
                val gutterPx = with(density) { HingeGutter.toPx() }
                // A side narrower than two gutters yields zero width instead of a negative one.
                val sheetWidth = minOf(maxWidth, with(density) { (halfWidth - 2f * gutterPx).coerceAtLeast(0f).toDp() })
                // Shift the centered sheet onto the center of the chosen side.
                val offsetX = (halfStartX + halfWidth / 2f - window.width / 2f).roundToInt()
                SheetPlacement(
                    modifier =
                    Modifier.absoluteOffset {
                        // absoluteOffset ignores layout direction, which matches the
                        // window-coordinate left/right used above.
                        IntOffset(offsetX, 0)
                    },
                    maxWidth = sheetWidth,
                )
            }

            // Any horizontal hinge qualifies, whether half opened or flat.
            !hinge.vertical && bottomHalfInTabletop -> {
                // Leave one gutter of air below the hinge. The sheet sets its anchors within the
                // height it is given, so a height cap would hold it at the window's top: the part
                // above the hinge is padded off instead.
                val halfHeight =
                    (window.height - hinge.bounds.bottom - with(density) { HingeGutter.toPx() }).coerceAtLeast(0f)
                SheetPlacement(Modifier.padding(top = with(density) { (window.height - halfHeight).toDp() }), maxWidth)
            }

            else -> {
                SheetPlacement(Modifier, maxWidth)
            }
        }
    }
}

/** True while a horizontal hinge is published (tabletop posture). */
@Composable
fun isTabletop(): Boolean {
    val hinge = LocalHinge.current
    // The answer does not depend on whether the fold is half opened.
    return hinge != null && !hinge.vertical
}
