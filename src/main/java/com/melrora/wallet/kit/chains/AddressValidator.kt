/*
 * Routes recipient-address checks and comparisons on the network's chain family, handing each
 * family to its own address code. Only the XRP and TON comparisons decode the addresses, and the
 * other families compare trimmed text.
 */
package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.bitcoin.BitcoinAddress
import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.tron.TronAddress
import com.melrora.wallet.kit.xrp.XrpAddress

/**
 * Validates and compares recipient addresses for any [Network] family.
 */
public object AddressValidator {

    /** Validates [input] as a recipient for [network]. */
    public fun validate(network: Network, input: String): AddressValidation {
        // Trimming once here means no family parser sees leading or trailing whitespace.
        val text = input.trim()
        // There is no else branch, so a new ChainFamily value won't compile until it is handled
        // here.
        return when (network.family) {
            ChainFamily.BITCOIN -> BitcoinAddress.classify(text)
            ChainFamily.EVM -> EthereumAddress.classify(text)
            ChainFamily.TRON -> TronAddress.classify(text)
            ChainFamily.XRP -> XrpAddress.classify(text)
            ChainFamily.LITECOIN -> UtxoAddressFormat.LITECOIN.classify(text)
            ChainFamily.DOGECOIN -> UtxoAddressFormat.DOGECOIN.classify(text)
            ChainFamily.SOLANA -> SolanaAddress.classify(text)
            ChainFamily.TON -> TonAddress.classify(text)
        }
    }

    /** True if both names identify the same account on [network]. */
    public fun sameAddress(network: Network, a: String, b: String): Boolean = when (network.family) {
        // Case is ignored, so " 0xAbC" and "0xabc" count as the same address.
        ChainFamily.BITCOIN, ChainFamily.EVM, ChainFamily.LITECOIN -> a.trim().equals(b.trim(), ignoreCase = true)
        // Here case matters, so the trimmed strings must match exactly.
        ChainFamily.TRON, ChainFamily.DOGECOIN, ChainFamily.SOLANA -> a.trim() == b.trim()
        ChainFamily.XRP -> {
            // The untrimmed input goes to accountIdOf; if either id is null, the trimmed text is
            // compared instead.
            val x = XrpAddress.accountIdOf(a)
            val y = XrpAddress.accountIdOf(b)
            if (x != null && y != null) x.contentEquals(y) else a.trim() == b.trim()
        }
        // There is no trimming here, and TonAddress.sameAccount decides on its own.
        ChainFamily.TON -> TonAddress.sameAccount(a, b)
    }
}
