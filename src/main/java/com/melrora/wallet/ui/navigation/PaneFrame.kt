package com.melrora.wallet.ui.navigation

import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.navigation.NavBackStackEntry

/**
 * Pane accounting for two-pane navigation. Holds the back-stack entry of the
 * list pane, the id of the pane root entry, and the saveable state holder
 * used for the list pane.
 */
class PaneFrame(
    val twoPane: Boolean,
    val listEntry: NavBackStackEntry?,
    internal val paneRootId: String?,
    val listStates: SaveableStateHolder,
) {
    /**
     * Always false in single-pane mode, and also when listEntry is null.
     */
    fun listInPane(entry: NavBackStackEntry): Boolean =
        twoPane && listEntry?.id == entry.id

    /**
     * Always false in single-pane mode, and when paneRootId is null.
     */
    fun isPaneRoot(entry: NavBackStackEntry): Boolean =
        twoPane && entry.id == paneRootId
}
