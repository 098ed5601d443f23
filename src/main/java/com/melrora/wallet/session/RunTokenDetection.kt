package com.melrora.wallet.session

import com.melrora.wallet.kit.assets.AssetRegistry
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts

// Detects tokens on the candidate networks and applies the result to the asset registry.
internal suspend fun WalletRepository.runTokenDetection(
    candidates: List<Network>,
    accounts: WalletAccounts,
    wallet: String,
    assetRegistry: AssetRegistry,
) {
    val toDetect = buildList {
        addAll(candidates)
        // Solana networks are skipped when the path store exists but holds no path for this wallet.
        if (candidates.any { it.family == ChainFamily.SOLANA }) {
            val cached = runCatching {
                solanaPaths?.load(wallet)
            }.getOrNull()
            // A failed load counts as no path. Without a path store, Solana networks stay.
            if (cached == null && solanaPaths != null) removeAll { it.family == ChainFamily.SOLANA }
        }
    }
    if (toDetect.isEmpty()) return
    // Current-wallet accounts only — never run detection against stale previous-wallet state.
    val walletAccounts = accountsState.value?.takeIf { isCurrent(wallet) } ?: accounts
    val result = walletResult { service.detectTokens(walletAccounts, toDetect) }.getOrNull() ?: return
    // If the wallet switched during detection, its results must not reach the registry.
    if (!isCurrent(wallet)) return
    val detection = walletResult {
        assetRegistry.applyDetection(result, wallet)
    }.getOrNull() ?: return
    // The wallet is checked again after applying. An empty detection never overwrites
    // detectionState.
    if (!detection.isEmpty && isCurrent(wallet)) detectionState.value = detection
}
