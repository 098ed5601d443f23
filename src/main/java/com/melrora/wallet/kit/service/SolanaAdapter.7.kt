package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

class SolanaAdapter : ChainAdapter {

    private val client: SolanaRpcClient

    // minimum balance for rent exemption, keyed by RPC url and account size.
    private val rentCache = ConcurrentHashMap<Pair<String, Long>, BigInteger>()

    // chooses which derivation path is in use: the default one unless it has no signatures while the
    // first account found on an alternate path has some. RPC failures are rethrown as WalletException.
    override suspend fun discoverPath(accounts: WalletAccounts): DerivationPath = try {
        // Falls back to the network's account when none is stored at the default path.
        val primary = accounts.at(network, network.derivationPath) ?: accounts.get(network)
        val legacy = network.alternateDerivationPaths.firstNotNullOfOrNull { accounts.at(network, it) }
            ?: return network.derivationPath
        when {
            // The default path is checked first, so it wins whenever it has any history, even if
            // the alternate account has some too. Only whether history exists matters, so one
            // signature is enough.
            client.signaturesForAddress(primary.address, limit = 1).isNotEmpty() -> network.derivationPath
            client.signaturesForAddress(legacy.address, limit = 1).isNotEmpty() -> legacy.derivationPath
            else -> network.derivationPath
        }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    private fun rule(rule: SendRule, amount: BigInteger? = null, detail: String? = null) =
        WalletException(WalletError.SendRuleViolation(rule, amount, detail = detail))

    private suspend fun rent(url: String, size: Long): BigInteger {
        rentCache[url to size]?.let { return it }
        return client.minimumBalanceForRentExemptionAt(url, size).also { rentCache[url to size] = it }
    }

    private suspend fun quote(
        asset: Asset, account: Account, recipientInput: String, amount: BigInteger, sendMax: Boolean,
        references: List<ByteArray>,
    ): Quote = try {
        // The client chooses the url, and quoteAt receives it so every lookup in the quote uses
        // that same endpoint.
        client.read { url -> quoteAt(url, asset, account, recipientInput, amount, sendMax, references) }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }
}
