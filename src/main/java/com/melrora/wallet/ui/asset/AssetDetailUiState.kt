package com.melrora.wallet.ui.asset

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.AccountState
import com.melrora.wallet.session.HistoryState
import com.melrora.wallet.session.Holding

/**
 * Screen state for one asset. The defaults describe a first load: history and chart still loading,
 * the asset shown and enabled, and Send not blocked. A token counts as frozen from its own balance
 * flag or from the Solana account's frozen-token list. A missing list counts as not frozen.
 */
data class AssetDetailUiState(
    val asset: Asset,
    val holding: Holding? = null,
    val fiat: FiatCurrency = FiatCurrency.DEFAULT,
    val hidden: Boolean = false,
    val address: String? = null,
    val history: HistoryState = HistoryState(loading = true),
    val chart: ChartState = ChartState.Loading,
    val refreshing: Boolean = false,
    val enabled: Boolean = true,
    /** No market price is known for this token. */
    val noMarketPrice: Boolean = false,
    /**
     * On-chain account state that can block Send: the XRP master key flag, the Solana regular
     * wallet account flag and frozen tokens, or the TON freeze. `null` when there is none.
     */
    val accountState: AccountState? = null,
    /** True while this asset is reached via a pending Solana path; Send stays blocked. */
    val solanaPathPending: Boolean = false,
    /** True if the balance is frozen on-chain; blocks Send. */
    val frozenBalance: Boolean = false,
    /** Resolved display names used by the screen's rows. */
    val names: Map<String, String> = emptyMap(),
) {
    /**
     * True if the balance is frozen, or this token is listed among the Solana account's
     * frozen tokens.
     */
    val frozenToken: Boolean
        get() = frozenBalance ||
            (accountState as? AccountState.Solana)?.frozenTokens?.contains(asset.id) == true

    /**
     * Send blocked for this asset: a frozen token or balance, a pending Solana path, a disabled
     * XRP master key [AccountState.Xrp.masterKeyDisabled], a Solana account that is not a regular
     * wallet account [AccountState.Solana.regularWalletAccount], or a frozen TON account.
     */
    val sendBlocked: Boolean
        get() = frozenToken ||
            solanaPathPending ||
            when (val state = accountState) {
                is AccountState.Xrp -> state.masterKeyDisabled
                // A Solana account that is not a regular wallet account blocks Send.
                is AccountState.Solana -> !state.regularWalletAccount
                is AccountState.Ton -> state.frozen
                // With no account state, only a frozen token or a pending Solana path blocks Send.
                AccountState.None, null -> false
            }
}
