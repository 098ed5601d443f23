package com.melrora.wallet.session

/** Pending assets to poll — empty whenever [active] is false. */
internal fun WalletRepository.pendingAssetsIfActive(
    active: Boolean,
    history: Map<String, HistoryState>,
): Map<String, Long> = if (active) pendingAssets(history) else emptyMap()
