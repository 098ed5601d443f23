package com.melrora.wallet.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.melrora.wallet.kit.net.PricePoint
import com.melrora.wallet.ui.theme.MelroraTheme
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.roundToInt

/**
 * Area/line price chart. Maps each point to (x, y) in [0..1] × [0..1], normalized across the local
 * price range so an arbitrary historical series always fills the chart height. Selection callbacks
 * tell the caller which point the user is touching, and report null once the touch ends.
 */
@Composable
fun PriceChart(
    points: List<PricePoint>,
    summary: String,
    onSelect: (PricePoint?) -> Unit,
    modifier: Modifier = Modifier,
    lineColor: Color = if (MelroraTheme.isDark) MelroraTheme.brand.accent else MaterialTheme.colorScheme.onSurface,
    fillColor: Color = MelroraTheme.brand.accent
) {
    // Recomputed only when the points list changes; it holds one (x, y) fraction pair per point,
    // or nothing when there are fewer than two points.
    val scaled = remember(points) { chartFractions(points) }
    // Keyed on points so a new series starts with no selection, and an index from a longer old
    // list can never reach the drawing code.
    val hoveredIndex = remember(points) { mutableStateOf<Int?>(null) }
    // The gesture blocks below restart only when points change, so they read the callback through
    // this state to always call the latest onSelect without restarting a gesture.
    val currentOnSelect = rememberUpdatedState(onSelect)
    // Read here because MaterialTheme can only be read in composition, and the Canvas draw lambda
    // runs outside it.
    val markerColor = MaterialTheme.colorScheme.surface
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .semantics { contentDescription = summary }
            .pointerInput(points) {
                // If this coroutine is cancelled mid-drag (points change or the chart leaves
                // composition), onDragEnd and onDragCancel may not run; the finally clears the
                // selection so the caller is not left holding a point.
                try {
                    detectDragGestures(
                        onDragStart = { offset ->
                            select(points, hoveredIndex, currentOnSelect, offset.x, size.width.toFloat())
                        },
                        onDragEnd = { hoveredIndex.value = null; currentOnSelect.value(null) },
                        onDragCancel = { hoveredIndex.value = null; currentOnSelect.value(null) },
                        onDrag = { change, _ -> select(points, hoveredIndex, currentOnSelect, change.position.x, size.width.toFloat()) }
                    )
                } finally {
                    if (hoveredIndex.value != null) {
                        hoveredIndex.value = null
                        currentOnSelect.value(null)
                    }
                }
            }
            .pointerInput(points) {
                // A separate detector handles press-and-hold: it selects on touch-down, waits
                // until release or cancellation, then clears the selection and reports null.
                detectTapGestures(
                    onPress = { offset ->
                        select(points, hoveredIndex, currentOnSelect, offset.x, size.width.toFloat())
                        tryAwaitRelease()
                        hoveredIndex.value = null
                        currentOnSelect.value(null)
                    }
                )
            }
    ) {
        // Fewer than two points gives no fractions, so nothing is drawn, not even the fill.
        if (scaled.isEmpty()) return@Canvas
        val topPad = 12.dp.toPx()
        // This is the y coordinate of the lowest plot line, not a padding size; on a 200 px tall
        // canvas with 12 px pads, the plot spans y 12 to 188.
        val bottomPad = size.height - 12.dp.toPx()
        val lineStroke = Path()
        val first = pointAt(scaled, bottomPad, topPad, 0)
        lineStroke.moveTo(first.x, first.y)
        for (i in 1 until scaled.size) {
            val p = pointAt(scaled, bottomPad, topPad, i)
            lineStroke.lineTo(p.x, p.y)
        }
        // Fill — close path back to the baseline.
        val fillPath = Path().apply {
            // The fill reuses the line and drops from its last point to the bottom-right corner,
            // then to the bottom-left, so it reaches the full canvas height below bottomPad.
            addPath(lineStroke)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        // Drawn before the stroke so the line sits on top; the gradient fades from 32% alpha at
        // the top to transparent at the bottom.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                listOf(fillColor.copy(alpha = 0.32f), fillColor.copy(alpha = 0f))
            )
        )
        drawPath(
            path = lineStroke,
            color = lineColor,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        )
        // Reading the state inside the draw block makes the Canvas redraw whenever the selection
        // changes; the marker is a vertical guide, a filled dot, a ring and a small centre dot, in
        // that order.
        hoveredIndex.value?.let { idx ->
            val p = pointAt(scaled, bottomPad, topPad, idx)
            drawLine(
                color = lineColor.copy(alpha = 0.35f),
                start = Offset(p.x, 0f),
                end = Offset(p.x, size.height),
                strokeWidth = 1.dp.toPx()
            )
            drawCircle(color = fillColor, radius = 7.dp.toPx(), center = p)
            drawCircle(color = lineColor, radius = 7.dp.toPx(), center = p, style = Stroke(width = 2.dp.toPx()))
            drawCircle(color = markerColor, radius = 2.dp.toPx(), center = p)
        }
    }
}

private fun select(
    points: List<PricePoint>,
    hoveredIndex: MutableState<Int?>,
    currentOnSelect: State<(PricePoint?) -> Unit>,
    x: Float,
    width: Float
) {
    // A zero width would divide by zero; with fewer than two points there is no chart to pick
    // from.
    if (points.size < 2 || width <= 0f) return
    val frac = (x / width).coerceIn(0f, 1f)
    // Rounds to the nearest point, matching x = i / (size - 1) in chartFractions; with 5 points,
    // width 400 and x 130, frac is 0.325, times 4 is 1.3, giving index 1.
    val index = (frac * (points.size - 1)).roundToInt()
    hoveredIndex.value = index
    currentOnSelect.value(points[index])
}

/** Pure helper: ([t], [priceFraction]) pairs in [0..1]. */
fun chartFractions(points: List<PricePoint>): List<Pair<Float, Float>> {
    // Also keeps the t division below from dividing by zero.
    if (points.size < 2) return emptyList()
    val minPrice = points.minOf { it.price }
    val maxPrice = points.maxOf { it.price }
    val span = maxPrice.subtract(minPrice)
    return points.mapIndexed { i, p ->
        val t = i.toFloat() / (points.size - 1)
        // A flat series has zero span, so every point is placed at mid-height instead of dividing
        // by zero.
        val v = if (span.signum() == 0) 0.5f else {
            // With min 100, max 200 and price 150 this gives 0.5; the MathContext is needed
            // because a non-terminating quotient such as 1/3 throws without it.
            p.price.subtract(minPrice).divide(span, MathContext.DECIMAL64).toFloat()
        }
        t to v
    }
}

private fun DrawScope.pointAt(
    fractions: List<Pair<Float, Float>>,
    bottomPad: Float,
    topPad: Float,
    i: Int
): Offset {
    val x = fractions[i].first * size.width
    // Flips the axis so fraction 0 lands on bottomPad and 1 on topPad; with pads 12 and 188,
    // fraction 0.5 gives 188 - 0.5 × 176 = 100.
    val y = bottomPad - fractions[i].second * (bottomPad - topPad)
    return Offset(x, y)
}

@Preview(name = "Chart — light", showBackground = true)
@Composable
private fun PriceChartPreview() {
    // 168 points whose prices vary as 83,000 plus ((hour × 37) mod 61) × 40, so they stay between
    // 83,000 and 85,400.
    val points = (0 until 168).map { hour ->
        PricePoint(hour * 3_600_000L, BigDecimal(83_000 + hour * 37 % 61 * 40))
    }
    MelroraTheme {
        Surface {
            PriceChart(points = points, summary = "", onSelect = { }, modifier = Modifier.padding(16.dp))
        }
    }
}
