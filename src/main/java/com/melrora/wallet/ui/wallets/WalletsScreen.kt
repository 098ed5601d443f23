/*
 * Shows the wallet list screen. WalletsScreen gets a WalletsViewModel scoped to the current
 * ViewModelStoreOwner and collects its state. It puts the list, a hidden announcer and a top bar
 * add button inside a Scaffold, and shows an add sheet while a saveable flag is set. WalletsList
 * turns a drag on a row's handle into one dragStep call each time the row travels past half a row
 * height, and calls endDrag when the gesture stops. The row's accessibility move actions call
 * moveBy instead. All rows share one dragged id, one offset and one measured row height.
 */
package com.melrora.wallet.ui.wallets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melrora.wallet.R
import com.melrora.wallet.kit.wallets.WalletInfo
import com.melrora.wallet.ui.common.LocalAppContainer
import com.melrora.wallet.ui.common.contentWidth
import com.melrora.wallet.ui.common.exceptBottom
import com.melrora.wallet.ui.components.BackTopAppBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletsScreen(
    onBack: () -> Unit,
    onOpenWallet: (WalletInfo) -> Unit,
    onCreateWallet: () -> Unit,
    onImportWallet: () -> Unit,
) {
    // checkNotNull throws IllegalStateException when no owner is present. The view model lives in
    // that owner's store, so it survives recomposition, and the factory runs only when the store
    // has no WalletsViewModel yet.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    val container = LocalAppContainer.current
    val viewModel: WalletsViewModel = viewModel(
        viewModelStoreOwner = owner,
        factory = viewModelFactory {
            // container.wallets is read only when the view model is first created, not on later
            // compositions.
            initializer { WalletsViewModel(container.wallets) }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the sheet open across configuration changes. Both the top bar button
    // and the list's add row set this flag.
    var addSheet by rememberSaveable { mutableStateOf(false) }
    // The nestedScroll connection on the Scaffold lets the pinned app bar react to the list's
    // scrolling.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            BackTopAppBar(
                title = stringResource(R.string.settings_wallets_title),
                onBack = onBack,
                scrollBehavior = scrollBehavior,
                actions = {
                    IconButton(
                        onClick = { addSheet = true },
                        enabled = state.canAdd,
                    ) { WalletsAddIcon() }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding.exceptBottom())
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box leaves out the bottom inset. The list adds it to its content padding, plus
            // 24dp, so the last items can scroll above the inset instead of being cut off.
            // consumeWindowInsets stops descendants from applying the same insets again.
            WalletsList(
                state = state,
                viewModel = viewModel,
                bottomPadding = PaddingValues(bottom = padding.calculateBottomPadding() + 24.dp),
                onOpenWallet = onOpenWallet,
                onAddWallet = { addSheet = true },
            )
            // Drawn after the list inside the same Box. The announcer is a 1dp node that exists
            // only to carry the live region.
            MoveAnnouncement(move = state.lastMove)
        }
    }

    // The sheet sits outside the Scaffold. In this code, only onDismiss clears the flag; onCreate
    // and onImport are passed straight through.
    if (addSheet) {
        AddWalletSheet(
            canAdd = state.canAdd,
            onCreate = onCreateWallet,
            onImport = onImportWallet,
            onDismiss = { addSheet = false },
        )
    }
}

@Composable
private fun WalletsList(
    state: WalletsUiState,
    viewModel: WalletsViewModel,
    bottomPadding: PaddingValues,
    onOpenWallet: (WalletInfo) -> Unit,
    onAddWallet: () -> Unit,
) {
    // Holds the id of the one row being dragged, or null when no drag is under way. Plain remember
    // means a drag in progress is lost if the activity is recreated.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Pixel offset of the dragged row from the slot it currently occupies in the list.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Every row reports its height here, so this holds the height of whichever row measured last,
    // and all rows are treated as one height. It starts at 1 because a value of 0 would make the
    // half-row threshold 0, so any movement would trigger a step.
    var rowHeight by remember { mutableIntStateOf(1) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .contentWidth()
            .testTag("wallets_list"),
        contentPadding = bottomPadding,
    ) {
        // The hint item appears only while reordering is allowed.
        if (state.canReorder) {
            item(key = "hint", content = reorderHint)
        }
        // Keying by wallet id makes each row's composition, including its running pointerInput
        // gesture, follow the wallet when dragStep reorders the list mid-drag.
        items(state.wallets, key = { it.id }) { wallet ->
            val dragging = draggingId == wallet.id
            // zIndex 1 draws the dragged row above its neighbours. The graphicsLayer translation
            // moves it on screen without changing the layout.
            WalletRow(
                wallet = wallet,
                active = wallet.id == state.activeId,
                onClick = { onOpenWallet(wallet) },
                modifier = Modifier
                    .onSizeChanged { rowHeight = it.height }
                    .zIndex(if (dragging) 1f else 0f)
                    .graphicsLayer { translationY = if (dragging) dragOffset else 0f },
                reorder = if (state.canReorder) {
                    // The accessibility actions go through moveBy. Touch drags go through dragStep
                    // and then endDrag.
                    WalletReorder(
                        onMoveUp = { viewModel.moveBy(wallet, -1) },
                        onMoveDown = { viewModel.moveBy(wallet, 1) },
                        dragHandle = { handle ->
                            handle.pointerInput(wallet.id) {
                                // End and cancel both call endDrag and reset the local state, so
                                // the view model gets a closing call however the gesture stops.
                                detectDragGestures(
                                    onDragStart = {
                                        draggingId = wallet.id
                                        dragOffset = 0f
                                    },
                                    onDragEnd = {
                                        viewModel.endDrag(wallet.id)
                                        draggingId = null
                                        dragOffset = 0f
                                    },
                                    onDragCancel = {
                                        viewModel.endDrag(wallet.id)
                                        draggingId = null
                                        dragOffset = 0f
                                    },
                                ) { change, amount ->
                                    change.consume()
                                    // change.consume() keeps the LazyColumn from scrolling during
                                    // the drag, and only the vertical part of each delta is added.
                                    dragOffset += amount.y
                                    // Move the row one slot once it has travelled past half a row.
                                    if (dragOffset > rowHeight / 2f) {
                                        // Example with rowHeight 120: the finger moves +70, so
                                        // offset 70 > 60 and the row steps down one slot. The
                                        // offset becomes 70 - 120 = -50, so the row is drawn 50px
                                        // above its new slot, still under the finger. Each drag
                                        // event moves at most one step.
                                        viewModel.dragStep(wallet.id, 1)
                                        dragOffset -= rowHeight
                                    } else if (dragOffset < -rowHeight / 2f) {
                                        // This mirrors the downward case. An offset of -70 steps
                                        // up one slot and leaves +50.
                                        viewModel.dragStep(wallet.id, -1)
                                        dragOffset += rowHeight
                                    }
                                }
                            }
                        },
                    )
                } else {
                    // A null reorder hides the drag handle and the custom accessibility actions.
                    null
                },
            )
        }
        // The add row is clickable only while canAdd is true. When it is false, the row shows the
        // wallet limit text as supporting content.
        item(key = "add") {
            ListItem(
                headlineContent = addWalletText,
                modifier = Modifier.clickable(enabled = state.canAdd, onClick = onAddWallet),
                supportingContent = if (state.canAdd) null else walletLimitSupport,
                leadingContent = addWalletIcon,
            )
        }
        // The footer is always the last item, after the add row.
        item(key = "footer", content = walletsFooter)
    }
}

/**
 * One wallet row: avatar, name, optional badges, and a disclosure chevron. Taps call [onClick].
 *
 * When [reorder] is non-null the row also shows a drag handle and exposes move-up / move-down as
 * accessibility custom actions.
 */
@Composable
internal fun WalletRow(
    wallet: WalletInfo,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    reorder: WalletReorder? = null,
) {
    // stringResource can only be called during composition. The labels are resolved here because
    // the action lambdas below run outside it.
    val moveUp = stringResource(R.string.a11y_move_up)
    val moveDown = stringResource(R.string.a11y_move_down)
    // This list is null when the row cannot be reordered. Each action returns true to report that
    // it handled the request.
    val customActions =
        reorder?.let {
            listOf(
                CustomAccessibilityAction(moveUp) {
                    it.onMoveUp()
                    true
                },
                CustomAccessibilityAction(moveDown) {
                    it.onMoveDown()
                    true
                },
            )
        }
    val rowModifier = modifier
        .clickable(onClick = onClick)
        .semantics {
            // The customActions property is set only when actions exist, so rows that cannot be
            // reordered expose none.
            if (customActions != null) {
                this.customActions = customActions
            }
        }
    ListItem(
        headlineContent = { Text(text = wallet.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        // Badges are left out only for an inactive wallet that is already backed up.
        supportingContent =
            if (!active && wallet.backedUp) {
                null
            } else {
                {
                    WalletBadges(active = active, backedUp = wallet.backedUp)
                }
            },
        leadingContent = {
            WalletAvatar(active = active)
        },
        trailingContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // reorder.dragHandle wraps a modifier that already has padding and size. Any
                // pointer input it adds sits after those, so it covers the 32dp icon but not the
                // 8dp padding.
                if (reorder != null) {
                    Icon(
                        imageVector = Icons.Rounded.DragHandle,
                        contentDescription =
                            stringResource(R.string.a11y_reorder_wallet, wallet.name),
                        modifier = reorder.dragHandle(
                            Modifier
                                .padding(end = 8.dp)
                                .size(32.dp),
                        ),
                    )
                }
                // The chevron has no content description, since the row's click already conveys
                // the action.
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                )
            }
        },
        modifier = rowModifier,
    )
}

/**
 * The Box's polite live region makes screen readers announce its new content description whenever
 * lastMove changes. When move is null, no description is set and nothing is announced.
 */
@Composable
private fun MoveAnnouncement(move: WalletMove?) {
    // Polite live region announcing the moved wallet's name and new position.
    val announcement = move?.let {
        stringResource(R.string.a11y_wallet_moved_to_position, it.name, formatCount(it.position))
    }
    Box(
        modifier = Modifier
            .size(1.dp)
            .semantics {
                liveRegion = LiveRegionMode.Polite
                if (announcement != null) contentDescription = announcement
            },
    )
}


/**
 * This icon carries a description because it is the only content of its IconButton. addWalletIcon
 * sits beside text and has none.
 */
private val WalletsAddIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, stringResource(R.string.common_add_wallet)) }

/**
 * The LazyItemScope content for the reorder hint, read again on each composition of the item.
 */
private val reorderHint: @Composable LazyItemScope.() -> Unit = { Text(text=stringResource(R.string.settings_wallets_reorder_hint),modifier=Modifier.Companion.padding(horizontal=16.0.dp,vertical=8.0.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall) }

/**
 * walletLimitText() runs on every composition of this lambda, not once when the val is created.
 */
private val walletLimitSupport: @Composable () -> Unit = { Text(text=walletLimitText()) }

/**
 * The add row's headline, using the same string as the add icon's description.
 */
private val addWalletText: @Composable () -> Unit = { Text(text=stringResource(R.string.common_add_wallet)) }

/**
 * The add row's leading icon is decorative; the headline text names the action.
 */
private val addWalletIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, contentDescription=null) }

/**
 * The footer is styled like the reorder hint, with larger vertical padding.
 */
private val walletsFooter: @Composable LazyItemScope.() -> Unit = { Text(text=stringResource(R.string.settings_wallets_footer),modifier=Modifier.Companion.padding(horizontal=16.0.dp,vertical=12.0.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall) }
