package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.wallets.WalletIds

/** Stable keys for the values the kit stores in a [SecureStore]. */
object SecureKeys {
    /** The wallet list. */
    const val WALLETS = "wallets"

    /** A wallet's recovery phrase; keyed per wallet via [forWallet]. */
    const val MNEMONIC = "mnemonic"

    /** The saved-recipients book. */
    const val ADDRESS_BOOK = "address_book"

    /** The user's PBKDF2 passcode record. */
    const val PASSCODE_HASH = "passcode_hash"

    /** Persisted lockout state for the passcode gate. */
    const val LOCKOUT_STATE = "passcode_lockout"

    /** Persisted sent transactions; keyed per wallet via [forWallet]. */
    const val SENT_TRANSACTIONS = "sent_transactions"

    /** Persisted transaction replacements; keyed per wallet via [forWallet]. */
    const val TX_REPLACEMENTS = "tx_replacements"

    /** Fiat exchange rates. */
    const val FX_RATES = "fx_rates"

    /** Read-cache of the account set; keyed per wallet via [forWallet]. */
    const val CACHE_ACCOUNTS = "cache_accounts"

    /** Read-cache of the portfolio; keyed per wallet via [forWallet]. */
    const val CACHE_PORTFOLIO = "cache_portfolio"

    /** Read-cache of account history; keyed per wallet via [forWallet]. */
    const val CACHE_HISTORY = "cache_history"

    /** Per-wallet keys that [forWallet] scopes and [parseWalletKey] recognises. */
    val PER_WALLET = listOf(
        MNEMONIC, SENT_TRANSACTIONS, TX_REPLACEMENTS,
        CACHE_ACCOUNTS, CACHE_PORTFOLIO, CACHE_HISTORY,
    )

    /**
     * The greedy base may itself contain underscores. cache_history_ followed by 32 hex digits
     * splits at the last underscore, giving the base cache_history. Only 32 lowercase hex digits
     * count as the id.
     */
    private val WALLET_KEY = Regex("(.+)_([0-9a-f]{32})")

    /** [base] scoped to one wallet: `mnemonic_<compact id>`. */
    fun forWallet(base: String, walletId: String): String = "${base}_${WalletIds.compact(walletId)}"

    /**
     * Decodes a per-wallet [forWallet] key back to `(base, compactWalletId)`,
     * or `null` for any key that isn't one of [PER_WALLET] scoped keys.
     */
    fun parseWalletKey(key: String): Pair<String, String>? {
        // matchEntire needs the whole key to fit, so any extra trailing text gives null.
        val match = WALLET_KEY.matchEntire(key) ?: return null
        val base = match.groupValues[1]
        // A well-formed suffix is not enough. The base must be a per-wallet key, so wallets
        // followed by _ and 32 hex digits yields null.
        return if (base in PER_WALLET) base to match.groupValues[2] else null
    }
}
