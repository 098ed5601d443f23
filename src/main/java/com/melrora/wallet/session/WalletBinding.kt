package com.melrora.wallet.session

import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.security.MnemonicSource
import com.melrora.wallet.kit.service.WalletException

/**
 * A handle on the wallet an operation is bound to.
 *
 * Operations that touch that wallet's key run through [transact].
 *
 * [walletId] is the wallet the operation is bound to, or null (for example
 * with [unguarded] when no id is given).
 */
interface WalletBinding : MnemonicSource {
    val walletId: String?

    /**
     * Runs [block] as one wallet transaction. Throws [WalletException] if the
     * wallet no longer exists.
     */
    @Throws(WalletException::class)
    suspend fun <T> transact(block: suspend () -> T): T

    companion object {
        /**
         * A binding that loads the mnemonic from [source] and runs [transact]
         * blocks directly, without any guarding.
         */
        fun unguarded(source: MnemonicSource, walletId: String? = null): WalletBinding = object : WalletBinding {
            // Kept exactly as given, null by default.
            override val walletId: String? = walletId
            // Every call goes to source. Nothing is cached.
            override suspend fun loadMnemonic(): Mnemonic? = source.loadMnemonic()
            // No existence check happens, so this never raises WalletException itself. Whatever
            // block throws propagates unchanged.
            override suspend fun <T> transact(block: suspend () -> T): T = block()
        }
    }
}
