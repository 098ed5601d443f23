package com.melrora.wallet.kit.security

import com.melrora.wallet.kit.crypto.Mnemonic

/**
 * Supplies the seed material the wallet signs with. Implementations may suspend, e.g. while
 * waiting for the user.
 */
interface MnemonicSource {

    /** Obtains the current wallet's [Mnemonic], or null when none is stored. */
    suspend fun loadMnemonic(): Mnemonic?
}
