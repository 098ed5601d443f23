package com.melrora.wallet.ui.navigation

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.layout.PaneScaffoldDirective
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldValue
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteDefaults
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteItemColors
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteScaffold
import androidx.compose.material3.adaptive.navigationsuite.NavigationSuiteType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.melrora.wallet.R
import com.melrora.wallet.session.WalletNotice
import com.melrora.wallet.ui.adaptive.DetailPlaceholder
import com.melrora.wallet.ui.adaptive.HingeGutter
import com.melrora.wallet.ui.adaptive.KeyboardShortcut
import com.melrora.wallet.ui.adaptive.LocalHinge
import com.melrora.wallet.ui.adaptive.LocalShortcutPriority
import com.melrora.wallet.ui.adaptive.ShortcutAction
import com.melrora.wallet.ui.adaptive.ShortcutPriority
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.rememberReducedMotion
import com.melrora.wallet.ui.lock.LockScreen
import com.melrora.wallet.ui.theme.MelroraTheme
import kotlinx.coroutines.launch

/**
 * The shell around the shown wallet: the navigation suite and the panes, with the lock overlay
 * above everything. Switching tabs saves and restores each tab's back stack.
 *
 * The shown wallet has its own view-model store from [WalletScopes] and its own saved state; once a
 * wallet switch settles, the stores and state of the other wallets are dropped. Before any wallet
 * has been active, [NO_WALLET] stands in for it.
 */
@Composable
fun WalletShell() {
    val container = LocalAppContainer.current
    val locked by container.lockManager.locked.collectAsStateWithLifecycle()
    val walletsState by container.wallets.state.collectAsStateWithLifecycle()
    val activeId = walletsState.activeId
    // Holds the last non-null active id, so the shell keeps showing that wallet while no wallet is
    // active instead of switching to NO_WALLET.
    var lastActiveId by remember { mutableStateOf(activeId) }
    // Written only after the composition commits, so a composition that is thrown away cannot
    // change the remembered id.
    SideEffect {
        activeId?.let { lastActiveId = it }
    }
    val shownId = activeId ?: lastActiveId ?: NO_WALLET
    val scopes: WalletScopes = viewModel { WalletScopes() }
    val activity = LocalActivity.current
    // Keyed on the WalletScopes instance, so it is disposed only when the shell leaves composition
    // or the view model is replaced.
    DisposableEffect(scopes) {
        onDispose {
            // Across a configuration change the activity is recreated but the WalletScopes view
            // model survives, so the per-wallet stores are kept. With no activity, or when the
            // shell really goes away, every store is cleared.
            if (activity?.isChangingConfigurations != true) scopes.clearAll()
        }
    }
    val saveableState = rememberSaveableStateHolder()
    val reducedMotion = rememberReducedMotion()
    val transition = updateTransition(targetState = shownId, label = "activeWallet")
    // Null while a switch animates; it becomes the shown id only once the outgoing wallet has
    // finished fading out.
    val settledId = transition.currentState.takeIf { transition.currentState == transition.targetState }

    // Runs once per settled id, so the outgoing wallet's stores are never dropped while its
    // content is still composed.
    LaunchedEffect(settledId) {
        val id = settledId ?: return@LaunchedEffect
        // retainOnly hands back the ids it dropped; each one's saved state is removed under the
        // same key used by the provider below.
        scopes.retainOnly(id).forEach { removedId ->
            saveableState.removeState(walletStateKey(removedId))
        }
    }

    Box(Modifier.fillMaxSize()) {
        transition.AnimatedContent(
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                // The new wallet fades in once the old one has faded out.
                val transform = if (reducedMotion) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // The fade-in is delayed by the fade-out's length: 0–90 ms old fades out,
                    // 90–250 ms new fades in.
                    fadeIn(tween(SWITCH_FADE_IN_MILLIS, delayMillis = SWITCH_FADE_OUT_MILLIS)) togetherWith
                        fadeOut(tween(SWITCH_FADE_OUT_MILLIS))
                }
                transform using null
            },
        ) { walletId ->
            val owner = remember(walletId) { scopes.owner(walletId) }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                // Created inside the wallet's owner, so each wallet has its own controller and
                // back stack.
                val nav = rememberNavController()
                // While locked the wallet UI leaves composition; its saveable state goes into the
                // holder and is restored under the same key on unlock.
                if (!locked) {
                    saveableState.SaveableStateProvider(key = walletStateKey(walletId)) {
                        MainScaffold(nav = nav, walletId = walletId)
                    }
                }
            }
        }
        // Placed after the content, so it draws above it. It appears at once on lock and fades out
        // over 200 ms on unlock.
        AnimatedVisibility(
            visible = locked,
            enter = EnterTransition.None,
            exit = fadeOut(tween(200)),
        ) {
            LockOverlay()
        }
    }
}

private const val NO_WALLET = "none"
private const val SWITCH_FADE_IN_MILLIS = 160
private const val SWITCH_FADE_OUT_MILLIS = 90

private fun walletStateKey(walletId: String): String = "wallet:$walletId"

/** Drawn above the wallet while it is locked. */
@Composable
private fun LockOverlay() {
    LockScreen()
}

/** Preferred width of the list pane. */
private val LIST_PANE_WIDTH = 360.dp

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
private fun MainScaffold(nav: NavHostController, walletId: String) {
    val backStack by backStack(nav).collectAsStateWithLifecycle()
    val screens = screens(backStack)
    val top = screens.lastOrNull()
    val selectedTab = owningTab(screens)
    val hinge = LocalHinge.current
    val book = hinge?.vertical == true
    val sizeClass = currentWindowAdaptiveInfo(true).windowSizeClass
    val win = sizeClass.minWidthDp
    // Two panes at expanded width with enough height, or in book posture from medium width.
    val twoPane = (win >= 840 && sizeClass.minHeightDp >= 480) || (book && win >= 600)
    // Saved state of the list panes, keyed by back-stack entry id.
    val listStates = rememberSaveableStateHolder()
    // Recomputed whenever the back stack, the pane count or the holder changes.
    val frame = remember(backStack, twoPane, listStates) { paneFrame(backStack, twoPane, listStates) }
    ForgetClosedLists(screens, listStates)

    // The navigation suite hides during a flow; otherwise it shows on tab roots, and on every
    // screen while two panes are up.
    val flow = screens.any { paneKind(it) == PaneKind.FLOW }
    val showSuite = top != null && !flow && (isTabRoot(top) || frame.twoPane)
    val suiteType = when {
        // A horizontal fold means tabletop posture, which takes a bottom bar whatever the width.
        hinge != null && !hinge.vertical -> NavigationSuiteType.NavigationBar // tabletop posture: bottom bar
        win < 600 && !book -> NavigationSuiteType.NavigationBar // compact: bottom bar
        win >= 1200 -> NavigationSuiteType.NavigationDrawer // very wide: permanent drawer
        else -> NavigationSuiteType.NavigationRail // medium, or book posture: rail at the start
    }

    // The entry that owns the tab's stack is the screen to pop to rather than restart.
    val onSelect: (TopLevelDestination) -> Unit = remember(screens, selectedTab, top, nav) {
        { destination ->
            val tabEntry = screens.findLast { isTabRoot(it) }
            // Selecting the current tab pops back to its root entry, keeping the root. At the root
            // already, it does nothing.
            if (destination == selectedTab) {
                if (tabEntry != null && top?.id != tabEntry.id) {
                    nav.popBackStack(tabEntry.destination.id, inclusive = false)
                }
            } else {
                // Another tab saves the current stack when popping to the start destination and
                // restores the target tab's saved stack. A single-top launch keeps a second copy
                // of the destination off the top.
                nav.navigate(destination.route) {
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }
    val requests = remember { ShellRequests() }
    val scrollStates = rememberTabScrollStates()
    CompositionLocalProvider(LocalShortcutPriority provides ShortcutPriority.SHELL) {
        KeyboardShortcut(
            action = ShortcutAction.SEND,
            enabled = !flow,
        ) {
            // Go back to the wallet tab's root, then ask it to open send.
            if (selectedTab != TopLevelDestination.WALLET || top?.let(::isTabRoot) != true) {
                onSelect(TopLevelDestination.WALLET)
            }
            // The flag is set even when no navigation happened; the screen that reads it acts on
            // it.
            requests.send = true
        }
    }
    val snackbar = remember { SnackbarHostState() }
    WalletNoticeEffect(walletId = walletId, snackbar = snackbar)

    // Panes keep off a vertical fold: its bounds, widened by the gutter on each side, are excluded.
    val density = LocalDensity.current
    val gutterPx = with(density) { HingeGutter.toPx() }
    val paneDirective = remember(twoPane, hinge, gutterPx) {
        val fold = hinge?.takeIf { it.vertical }?.bounds
        // The fold is widened by the gutter on both sides. For a fold at 1000–1020 px and a 16 px
        // gutter, 984–1036 px is excluded.
        val exclusion = fold?.let { it.copy(left = it.left - gutterPx, right = it.right + gutterPx) }
        PaneScaffoldDirective(
            maxHorizontalPartitions = if (twoPane) 2 else 1,
            horizontalPartitionSpacerSize = 0.dp,
            maxVerticalPartitions = 1,
            verticalPartitionSpacerSize = 0.dp,
            defaultPanePreferredWidth = LIST_PANE_WIDTH,
            excludedBounds = listOfNotNull(exclusion),
        )
    }

    // Drawer items get the drawer's standard item padding; bar and rail items get none.
    val drawerItemModifier = when (suiteType) {
        NavigationSuiteType.NavigationDrawer -> Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
        else -> Modifier
    }

    val itemColors = brandNavigationItemColors()

    // With the suite hidden, the scaffold shows no bar, rail or drawer.
    val suite = if (showSuite) suiteType else NavigationSuiteType.None
    val scheme = MaterialTheme.colorScheme
    val colors = NavigationSuiteDefaults.colors(
        navigationBarContainerColor = scheme.surface,
        navigationBarContentColor = scheme.onSurfaceVariant,
        navigationRailContainerColor = scheme.surface,
        navigationRailContentColor = scheme.onSurfaceVariant,
        navigationDrawerContainerColor = scheme.surface,
        navigationDrawerContentColor = scheme.onSurfaceVariant,
    )
    NavigationSuiteScaffold(
        navigationSuiteItems = {
            TopLevelDestination.entries.forEach { destination ->
                val selected = destination == selectedTab
                item(
                    selected = selected,
                    onClick = { onSelect(destination) },
                    icon = {
                        Icon(
                            if (selected) destination.selectedIcon else destination.icon,
                            contentDescription = null,
                        )
                    },
                    modifier = drawerItemModifier,
                    label = { Text(stringResource(destination.label)) },
                    colors = itemColors,
                )
            }
        },
        layoutType = suite,
        navigationSuiteColors = colors,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        CompositionLocalProvider(
            LocalPaneFrame provides frame,
            LocalShellRequests provides requests,
            LocalTabScrollStates provides scrollStates,
        ) {
            // Where the detail pane lands, in window coordinates.
            var detailBounds by remember { mutableStateOf<Rect?>(null) }
            Box(Modifier.fillMaxSize()) {
                // In book posture with a single pane, the other side of the fold gets a placeholder.
                if (book && !frame.twoPane) {
                    // Composed before the pane scaffold in the same Box, so the scaffold draws
                    // above the placeholder.
                    BookAside(detailBounds)
                }
                ListDetailPaneScaffold(
                    directive = paneDirective,
                    // The detail pane is always shown; the list pane joins it when two panes fit.
                    value = ThreePaneScaffoldValue(
                        primary = PaneAdaptedValue.Expanded,
                        secondary = if (frame.twoPane) {
                            PaneAdaptedValue.Expanded
                        } else {
                            PaneAdaptedValue.Hidden
                        },
                        tertiary = PaneAdaptedValue.Hidden,
                    ),
                    listPane = {
                        AnimatedPane(modifier = Modifier.preferredWidth(LIST_PANE_WIDTH)) { ListPane(frame, nav) }
                    },
                    detailPane = {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .onGloballyPositioned { detailBounds = it.boundsInWindow() },
                        ) {
                            WalletNavHost(nav = nav, modifier = Modifier.fillMaxSize())
                        }
                    },
                )

                // Last in the Box, so snackbars draw above both panes.
                SnackbarHost(
                    hostState = snackbar,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding(),
                )
            }
        }
    }
}

/**
 * In book posture, fills the half of the window across the fold from the detail pane with a
 * placeholder. Nothing is shown until the detail pane's bounds are known.
 */
@Composable
private fun BookAside(detailBounds: Rect?) {
    val hinge = LocalHinge.current?.takeIf { it.vertical } ?: return
    val pane = detailBounds ?: return

    // This layout's own position in the window, to turn window coordinates into local ones.
    var origin by remember { mutableStateOf(Offset.Zero) }

    val gutterPx = with(LocalDensity.current) { HingeGutter.toPx() }
    Layout(
        content = { DetailPlaceholder(null) },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInWindow() },
        measurePolicy = remember(pane, hinge, gutterPx) {
            MeasurePolicy { measurables, constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                // The placeholder goes on the side of the fold the detail pane is not on.
                val bookHalf = pane.center.x < hinge.bounds.center.x
                // Window coordinates minus this layout's origin give local ones. With origin 0,
                // fold 990–1010, gutter 16 and width 2000, the aside runs 1026–2000, 974 px wide.
                val paneLeft = if (bookHalf) hinge.bounds.right + gutterPx - origin.x else 0f
                val paneRight = if (bookHalf) width.toFloat() else hinge.bounds.left - gutterPx - origin.x
                // Clamped so a fold outside the layout never yields a negative or oversized width.
                val aside = (paneRight - paneLeft).toInt().coerceIn(0, width)
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixed(aside, height))
                }
                layout(width, height) {
                    val left = paneLeft.toInt().coerceIn(0, width)
                    placeables.forEach { it.place(left, 0) }
                }
            }
        },
    )
}

/**
 * The list pane of a two-pane window: the back stack's list entry, shown beside the detail with a
 * divider. Nothing is shown with a single pane or without a list entry.
 */
@Composable
private fun ListPane(frame: PaneFrame, nav: NavHostController) {
    val entry = frame.listEntry?.takeIf { frame.twoPane } ?: return
    Row(
        // The list pane sits at the start, so the end inset is not its to apply.
        modifier = Modifier
            .fillMaxSize()
            .consumeWindowInsets(WindowInsets.safeDrawing.only(WindowInsetsSides.End)),
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // A different list entry gets a fresh composition rather than reusing the previous
            // entry's state.
            key(entry.id) {
                // The entry keeps its own view-model store and saved state, as a routed screen would.
                CompositionLocalProvider(
                    LocalViewModelStoreOwner provides entry,
                    LocalShortcutPriority provides ShortcutPriority.LIST,
                ) {
                    // Keyed by entry id, matching the ids ForgetClosedLists removes.
                    frame.listStates.SaveableStateProvider(entry.id) {
                        PaneList(entry = entry, nav = nav)
                    }
                }
            }
        }
        VerticalDivider()
    }
}

/** Drops the saved state of list panes whose entries have left the back stack. */
@Composable
private fun ForgetClosedLists(screens: List<NavBackStackEntry>, listStates: SaveableStateHolder) {
    val known = remember { LinkedHashSet<String>() }
    // Tab roots are never tracked, so their list state is never dropped here.
    val current = screens.filter { paneKind(it) == PaneKind.LIST && !isTabRoot(it) }.map { it.id }.toSet()
    // Compares against the ids of the last committed composition. With known {a, b} and current
    // {b, c}, only a's state is removed.
    SideEffect {
        for (id in known - current) {
            listStates.removeState(id)
        }
        known.clear()
        known += current
    }
}

/**
 * Shows the pending wallet notice as a snackbar when it belongs to this wallet, consuming it from
 * the app's wallet notices.
 */
@Composable
private fun WalletNoticeEffect(walletId: String, snackbar: SnackbarHostState) {
    val container = LocalAppContainer.current
    val notices = container.walletNotices
    val notice by notices.current.collectAsStateWithLifecycle()
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(notice) {
        // Notices for other wallets are left alone for their own shell.
        val pending = notice?.takeIf { it.walletId == walletId } ?: return@LaunchedEffect
        // Nothing is shown when consume returns false.
        if (!notices.consume(pending)) return@LaunchedEffect
        val message = when (pending.kind) {
            WalletNotice.Kind.SWITCHED -> resources.getString(R.string.home_wallet_switched, pending.name)
            WalletNotice.Kind.DELETED ->
                resources.getString(R.string.settings_wallet_deleted, pending.name)
            WalletNotice.Kind.RENAMED -> resources.getString(R.string.settings_wallet_renamed)
        }
        // Shown in the composition's scope rather than the effect's. A later change of the notice
        // restarts this effect, and the snackbar already on screen is not cancelled by that.
        scope.launch { snackbar.showSnackbar(message) }
    }
}

/**
 * Navigation suite item colours in the brand palette: on the bar, the rail and the drawer the
 * selected item gets an accent indicator with an on-accent glyph.
 */
@Composable
private fun brandNavigationItemColors(): NavigationSuiteItemColors {
    val brand = MelroraTheme.brand
    val scheme = MaterialTheme.colorScheme
    val bar = NavigationBarItemDefaults.colors(
        selectedIconColor = brand.onAccent,
        selectedTextColor = scheme.onSurface,
        indicatorColor = brand.accent,
        unselectedIconColor = scheme.onSurfaceVariant,
        unselectedTextColor = scheme.onSurfaceVariant,
    )
    val rail = NavigationRailItemDefaults.colors(
        selectedIconColor = brand.onAccent,
        selectedTextColor = scheme.onSurface,
        indicatorColor = brand.accent,
        unselectedIconColor = scheme.onSurfaceVariant,
        unselectedTextColor = scheme.onSurfaceVariant,
    )
    val drawer = NavigationDrawerItemDefaults.colors(
        selectedContainerColor = brand.accent,
        selectedIconColor = brand.onAccent,
        selectedTextColor = brand.onAccent,
        unselectedIconColor = scheme.onSurfaceVariant,
        unselectedTextColor = scheme.onSurface,
    )
    return NavigationSuiteDefaults.itemColors(bar, rail, drawer)
}

/** Presents a wallet notice in the shared snackbar. */
suspend fun showWalletNotice(state: SnackbarHostState, text: String) {
    // Suspends until the snackbar is dismissed, so the caller waits too.
    state.showSnackbar(text)
}
