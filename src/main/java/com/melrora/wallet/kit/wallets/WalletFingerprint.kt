/*
 * Identifies a seed by its derived Ethereum and Bitcoin addresses, compared without regard to
 * letter case. derive runs account derivation for both networks and passes the result to of, which
 * takes the first account of each network by id. matches accepts one shared address, while equals
 * needs both.
 */
package com.melrora.wallet.kit.wallets

import com.melrora.wallet.kit.chains.AccountDerivation
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Mnemonic

/**
 * Public-address fingerprint of a seed, built from its Ethereum and Bitcoin accounts
 * as derived by [AccountDerivation]. [toString] does not reveal the addresses.
 */
class WalletFingerprint(
    val ethereumAddress: String,
    val bitcoinAddress: String,
) {
    /**
     * True when either address matches, so two fingerprints can match yet be unequal.
     */
    fun matches(other: WalletFingerprint): Boolean =
        ethereumAddress.equals(other.ethereumAddress, ignoreCase = true) ||
            bitcoinAddress.equals(other.bitcoinAddress, ignoreCase = true)

    override fun equals(other: Any?): Boolean =
        other is WalletFingerprint &&
            ethereumAddress.equals(other.ethereumAddress, ignoreCase = true) &&
            bitcoinAddress.equals(other.bitcoinAddress, ignoreCase = true)

    /**
     * Lowercasing keeps the hash consistent with the case-insensitive equals.
     */
    override fun hashCode(): Int =
        ethereumAddress.lowercase().hashCode() * 31 + bitcoinAddress.lowercase().hashCode()

    override fun toString(): String = "WalletFingerprint"

    companion object {
        fun of(accounts: WalletAccounts): WalletFingerprint? {
            // Returns null when either network has no account in the list.
            val ethereum = accounts.accounts.firstOrNull { it.network.id == Networks.ETHEREUM.id } ?: return null
            val bitcoin = accounts.accounts.firstOrNull { it.network.id == Networks.BITCOIN.id } ?: return null
            return WalletFingerprint(ethereum.address, bitcoin.address)
        }

        /**
         * requireNotNull throws IllegalArgumentException if the derived accounts lack either
         * network.
         */
        fun derive(mnemonic: Mnemonic): WalletFingerprint =
            requireNotNull(
                of(
                    AccountDerivation.deriveAccounts(
                        mnemonic,
                        listOf(Networks.BITCOIN, Networks.ETHEREUM),
                    ),
                ),
            )
    }
}
