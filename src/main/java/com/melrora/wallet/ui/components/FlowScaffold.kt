package com.melrora.wallet.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrora.wallet.R
import com.melrora.wallet.ui.adaptive.HingeGutter
import com.melrora.wallet.ui.adaptive.LocalHinge
import com.melrora.wallet.ui.common.Dimens
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import kotlin.ranges.coerceAtLeast

/**
 * Shared scaffold for full-screen flows:
 * pinned top bar, sticky bottom action bar, snackbar host, and a center-constrained scrollable
 * body — so each screen only declares its content.
 */
/**
 * When true, [BackTopAppBar] hides its back arrow ([NavIcon.BACK]); a close icon stays visible.
 */
val LocalDetailBackHidden = compositionLocalOf { false }

/**
 * Back top bar for a drill-in screen: a single-line title, an optional trailing [actions] slot, and
 * a leading [navIcon] control (a back arrow by default) that calls [onBack].
 *
 * The leading control is shown only when [onBack] is non-null, and the back arrow is also hidden
 * while [LocalDetailBackHidden] is true. Trailing [actions] always show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopAppBar(
    title: String?,
    onBack: (() -> Unit)?,
    navIcon: NavIcon = NavIcon.BACK,
    actions: @Composable RowScope.() -> Unit = {},
) = BackTopAppBarImpl(title, onBack, navIcon, actions, scrollBehavior = null)

/**
 * Variant that passes [scrollBehavior] to the app bar. Apply [scrollBehavior]'s `nestedScroll` to the
 * matching body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopAppBar(
    title: String?,
    onBack: (() -> Unit)?,
    scrollBehavior: TopAppBarScrollBehavior,
    navIcon: NavIcon = NavIcon.BACK,
    actions: @Composable RowScope.() -> Unit = {},
) = BackTopAppBarImpl(title, onBack, navIcon, actions, scrollBehavior)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackTopAppBarImpl(
    title: String?,
    onBack: (() -> Unit)?,
    navIcon: NavIcon,
    actions: @Composable RowScope.() -> Unit,
    scrollBehavior: TopAppBarScrollBehavior?,
) {
    // Only the back arrow obeys `LocalDetailBackHidden`. A close icon still shows whenever
    // `onBack` is non-null.
    val detailBackHidden = navIcon == NavIcon.BACK && LocalDetailBackHidden.current
    TopAppBar(
        title = {
            if (title != null) {
                Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        },
        navigationIcon = {
            if (onBack != null && !detailBackHidden) {
                IconButton(onClick = onBack) {
                    when (navIcon) {
                        NavIcon.BACK -> Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.common_back))
                        NavIcon.CLOSE -> Icon(Icons.Rounded.Close, stringResource(R.string.common_close))
                    }
                }
            }
        },
        actions = actions,
        scrollBehavior = scrollBehavior,
    )
}

/**
 * Top bar for a tab screen: a large app bar showing the page [title] with trailing [actions].
 * Apply [scrollBehavior]'s `nestedScroll` to the scrolling body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabTopAppBar(
    title: String,
    scrollBehavior: TopAppBarScrollBehavior,
    actions: @Composable RowScope.() -> Unit = {},
) = TabTopAppBar(title = { Text(title) }, scrollBehavior = scrollBehavior, actions = actions)

/**
 * Slot form of [TabTopAppBar]: the large title is rendered by [title].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabTopAppBar(
    title: @Composable () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Inset the large bar's title and actions to the centered content column on wide windows.
    BoxWithConstraints {
        // Example: at 1000dp wide with a 600dp content width, each side gets 200dp. Narrower
        // windows give a negative value, which clamps to 0.
        val side = ((maxWidth - Dimens.maxContentWidth) / 2).coerceAtLeast(0.dp)
        LargeTopAppBar(
            title = { Box(Modifier.padding(start = side), contentAlignment = Alignment.TopStart) { title() } },
            actions = {
                actions()
                // Trailing spacer mirrors the start inset.
                if (side > 0.dp) Spacer(Modifier.width(side))
            },
            scrollBehavior = scrollBehavior,
        )
    }
}

/**
 * @param bottomBar when provided, sticks to the bottom (above the keyboard); otherwise the
 *   scrollable body bottom-pads to clear the nav bar. On a tabletop posture the bar is limited to
 *   the height below the hinge via [Modifier.heightIn], and when [controls] is supplied it is
 *   rendered inside this bar ABOVE the action buttons, in a scrollable column.
 * @param controls optional controls shown after [content] in the body, or above the bottom-bar
 *   buttons on a tabletop posture.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FlowScaffold(
    title: String?,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    navIcon: NavIcon = NavIcon.BACK,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    controls: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tabletop only: the bar may grow up to the height below the hinge. null without a bottom bar,
    // without a hinge, or with a vertical hinge.
    val barMaxHeight = rememberTabletopLowerHalf().takeIf { bottomBar != null }
    // On a tabletop posture the [controls] move into the bottom bar, above its buttons.
    val splitControls = barMaxHeight != null && controls != null

    // A pinned behavior never collapses the bar. Wiring its connection into the scaffold modifier
    // only reports body scrolling to the bar.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { BackTopAppBar(title, onBack, scrollBehavior, navIcon, actions) },
        bottomBar = {
            if (bottomBar != null) {
                // `heightIn` comes before the inset paddings, so the tabletop cap covers the whole
                // bar, including the nav-bar and IME insets.
                Column(
                    Modifier
                        .contentWidth()
                        .then(if (barMaxHeight != null) Modifier.heightIn(max = barMaxHeight) else Modifier)
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(horizontal = Dimens.margin, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // `weight(fill = false)` lets short controls keep their own height. Only when
                    // the capped bar runs out of room do they shrink and scroll.
                    if (splitControls) {
                        // Controls take the remaining height and scroll within it, keeping the
                        // buttons in place.
                        Column(
                            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) { controls?.invoke(this) }
                    }
                    // The buttons are placed after the controls, so they stay at the bottom edge
                    // of the bar.
                    bottomBar()
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        // Bottom-padding the Column clears the nav/IME bar only when there is NO sticky bottom bar —
        // with one, the body ends at the bar, so no extra bottom inset is added.
        val bottomInset = if (bottomBar != null) 0.dp else padding.calculateBottomPadding()
        // On a horizontal fold with a bottom bar, keep the body clear of the part below the fold.
        val pinBottom = rememberAboveFoldPadding(hasActions = bottomBar != null)
        // Order matters here. `pinBottom.modifier` sits before the `pinBottom.padding` it
        // produces, so the size it measures includes that padding and doesn't shrink as the
        // padding grows. Otherwise each measurement would feed back into the next.
        Column(
            Modifier
                .fillMaxSize()
                // With a sticky bar the full scaffold padding applies; without one the bottom
                // component is dropped here and added inside the scrolling content instead.
                .padding(if (bottomBar != null) padding else padding.exceptBottom())
                .consumeWindowInsets(padding)
                .then(pinBottom.modifier)
                .padding(bottom = pinBottom.padding)
                .verticalScroll(rememberScrollState())
                // Center the readable content column on wide windows; on compact it's a no-op.
                .contentWidth()
                .padding(horizontal = Dimens.margin)
                .padding(bottom = 24.dp + bottomInset),
        ) {
            // The body content always comes first. The controls, when they stay in the body,
            // follow it.
            content()
            // Without the tabletop split, the controls follow the content in the body.
            if (!splitControls) controls?.invoke(this)
        }
    }
}

/**
 * Height of the window below a horizontal hinge (minus [HingeGutter]), or `null` when there is no
 * hinge or the hinge is vertical.
 */
@Composable
private fun rememberTabletopLowerHalf(): Dp? {
    // With no hinge there is no tabletop limit, so the bottom bar keeps its natural height.
    val hinge = LocalHinge.current ?: return null
    // A vertical hinge splits the window side by side, so there is no lower half to size against.
    if (hinge.vertical) return null
    val windowHeightPx = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    // This subtracts in pixels, so `hinge.bounds` must be in the same window pixel space as
    // `containerSize`. Example: a 2000px window, a hinge bottom at 1100px and a 40px gutter leave
    // 860px, which is 430dp at density 2.0. A hinge near the bottom edge clamps to 0.
    return with(density) { (windowHeightPx - hinge.bounds.bottom - HingeGutter.toPx()).coerceAtLeast(0f).toDp() }
}

/**
 * With a horizontal hinge and [hasActions], returns a modifier that measures how far the body extends
 * below the hinge top (plus [HingeGutter]) and the bottom padding to clear it; otherwise no padding.
 */
@Composable
private fun rememberAboveFoldPadding(hasActions: Boolean): AboveFold {
    val hinge = LocalHinge.current
    var below by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    if (hinge != null && !hinge.vertical && hasActions) {
        val modifier = Modifier.onGloballyPositioned(
            remember(hinge, density) {
                positioned@{ coords: LayoutCoordinates ->
                    // Hinge bounds in this body's own coordinates.
                    val localTop = hinge.localBounds(coords)?.top ?: return@positioned
                    val contentHeight = coords.size.height
                    // Pad only when the hinge starts inside the body.
                    below = if (localTop <= 0f || localTop >= contentHeight) {
                        0.dp
                    } else {
                        // Worked example: a body 1000px tall with the hinge top at 600px and a
                        // 24px gutter gives 1000 - 600 + 24 = 424px of bottom padding, converted
                        // to dp. The clamp keeps the result from going negative.
                        with(density) { (contentHeight - localTop + HingeGutter.toPx()).coerceAtLeast(0f).toDp() }
                    }
                }
            }
        )
        // This returns the padding read during composition. A change made in the positioning
        // callback recomposes and applies it on a later pass, so the padding trails the first
        // layout.
        return AboveFold(modifier, below)
    }
    return AboveFold(Modifier, 0.dp)
}
