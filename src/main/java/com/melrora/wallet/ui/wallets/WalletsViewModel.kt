/*
 * Exposes the wallet list for a screen as one StateFlow, merging the manager's state with a
 * temporary drag order and the latest move announcement. Button moves go straight to the manager.
 * Drag moves first rewrite the local order through dragStep and are only committed through reorder
 * in endDrag, which then clears that order. Each successful move records a WalletMove carrying a
 * 1-based position and a rising serial.
 */
package com.melrora.wallet.ui.wallets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrora.wallet.kit.wallets.WalletInfo
import com.melrora.wallet.kit.wallets.WalletsState
import com.melrora.wallet.session.WalletManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class WalletsViewModel(
    private val wallets: WalletManager,
) : ViewModel() {

    private val dragOrder = MutableStateFlow<List<String>?>(null)
    private val lastMove = MutableStateFlow<WalletMove?>(null)
    /**
     * Incremented before each announcement, so two moves of the same wallet to the same position
     * still differ in their serial.
     */
    private var moveSerial = 0L

    val state: StateFlow<WalletsUiState> =
        combine(wallets.state, dragOrder, lastMove) { state, drag, moved ->
            WalletsUiState(
                wallets = state.ordered(drag),
                activeId = state.activeId,
                canAdd = state.canAdd,
                lastMove = moved,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            WalletsUiState(
                wallets = wallets.state.value.wallets,
                activeId = wallets.state.value.activeId,
            ),
        )

    /** Moves [wallet] by [delta] positions and announces where it landed. */
    fun moveBy(wallet: WalletInfo, delta: Int) {
        val current = wallets.state.value.wallets
        val from = current.indexOfFirst { it.id == wallet.id }
        if (from < 0) return
        // Clamps the target to the list ends, so index 1 with delta -5 gives 0; a move that the
        // clamp leaves in place launches nothing.
        val to = (from + delta).coerceIn(0, current.size - 1)
        if (to == from) return
        viewModelScope.launch {
            if (wallets.move(wallet.id, to)) announceMove(wallet, to)
        }
    }

    /**
     * Moves [walletId] by [delta] rows in the in-flight drag order, leaving the real
     * list untouched until [endDrag].
     */
    fun dragStep(walletId: String, delta: Int): Boolean {
        // Steps build on the current drag order, or on the manager's order for the first step. For
        // example, dragStep(a, 1) on [a, b, c] gives [b, a, c].
        val order = (dragOrder.value ?: wallets.state.value.wallets.map { it.id })
            .toMutableList()
        val from = order.indexOf(walletId)
        val to = from + delta
        // An unknown id or a step past either end returns false and leaves the order unchanged.
        if (from < 0 || to !in order.indices) return false
        order.removeAt(from)
        order.add(to, walletId)
        dragOrder.value = order
        return true
    }

    fun endDrag(walletId: String) {
        val order = dragOrder.value ?: return
        val wallet = wallets.state.value.byId(walletId)
        val before = wallets.state.value.wallets.indexOfFirst { it.id == walletId }
        val after = order.indexOf(walletId)
        viewModelScope.launch {
            // The order is committed only when the wallet's dragged index differs from its stored
            // one. The drag order is cleared either way, so the list falls back to the manager's
            // state.
            val moved = after >= 0 && after != before && wallets.reorder(order)
            dragOrder.value = null
            if (moved && wallet != null) announceMove(wallet, after)
        }
    }

    private fun announceMove(wallet: WalletInfo, at: Int) {
        // Index 0 is announced as position 1.
        lastMove.value = WalletMove(wallet.name, at + 1, ++moveSerial)
    }

    private fun WalletsState.ordered(drag: List<String>?): List<WalletInfo> =
        if (drag == null) {
            wallets
        } else {
            // Wallets missing from the in-flight order are appended after it.
            val byId = wallets.associateBy { it.id }
            drag.mapNotNull { byId[it] } + wallets.filterNot { it.id in drag }
        }
}
