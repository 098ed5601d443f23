/*
 * Bundles one derived account's network, address, public key and derivation path, which defaults
 * to the network's own path.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.crypto.DerivationPath

/**
 * A derived account on a [Network].
 */
public class Account(
    public val network: Network,
    public val address: String,
    public val publicKey: ByteArray,
    public val derivationPath: DerivationPath = network.derivationPath,
) {
    /**
     * Leaves out the address and public key.
     */
    override fun toString(): String = "Account(${network.id})"
}
