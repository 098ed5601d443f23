package com.melrora.wallet.ui.assets

import com.melrora.wallet.kit.assets.DetectedTokenEntry

/** What the manage screen renders. Pure data. */
data class ManageAssetsUiState(
    val query: String = "",
    /** The network the screen is scoped to, or null for all. */
    val networkFilter: String? = null,
    val enabled: List<ManageRow> = emptyList(),
    val available: List<NetworkGroup> = emptyList(),
    /** User-imported tokens. */
    val custom: List<ManageRow> = emptyList(),
    /** True when the wallet owns at least one imported token. */
    val hasCustomTokens: Boolean = false,
    /** Detected tokens awaiting import. */
    val detected: List<DetectedTokenEntry> = emptyList(),
    /** Dismissed detected tokens. */
    val hiddenDetected: List<DetectedTokenEntry> = emptyList(),
    /** Whether zero-balance tokens are hidden from the list. */
    val hideZeroBalances: Boolean = false,
    /** Whether reordering is available. */
    val canReorder: Boolean = true,
) {
    /** True when a query or network filter is narrowing the list. */
    val isSearching: Boolean
        get() = query.isNotBlank() || networkFilter != null

    /**
     * True when no section has rows. hiddenDetected is not checked, so dismissed tokens alone
     * still count as empty. A group in available with no rows still makes this false. Filters are
     * not consulted; isSearching says whether one applies.
     */
    val isEmptyResult: Boolean
        get() = enabled.isEmpty() && available.isEmpty() && custom.isEmpty() && detected.isEmpty()
}
