package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.SolanaAddress
import kotlinx.serialization.json.JsonPrimitive

class SolanaAdapter(private val client: SolanaRpcClient) : ChainAdapter {

    /** Probes the recipient state: existence, curve, owner program, executability and rent. */
    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts,
    ): RecipientState {
        val valid = AddressValidator.validate(network, recipient) as? AddressValidation.Valid
            ?: return RecipientState.None
        // Valid addresses without Solana details yield None, as invalid ones do.
        val sol = valid.solana ?: return RecipientState.None
        return try {
            client.read { url ->
                val info = client.accountInfoAt(url, valid.address)
                RecipientState.Solana(
                    exists = info != null,
                    onCurve = sol.onCurve,
                    isTokenOwned = info?.owner in SolanaAddress.TOKEN_PROGRAMS,
                    isExecutable = info?.executable == true,
                    // Rent minimum only matters for native transfers to accounts that don't exist yet
                    minRentLamports = if (info == null && !asset.isToken) rent(url, size = 0) else null,
                )
            }
        } catch (e: NetworkException) {
            // Network failures surface as WalletException with the original cause attached.
            throw WalletException(e.toWalletError(), e)
        }
    }

    /**
     * Lists owned SPL / Token-2022 accounts with a positive balance, keeping only entries that
     * are the canonical associated token account for (owner, mint).
     */
    override suspend fun detectTokens(account: Account): DetectionPart {
        val detected = ArrayList<DetectedToken>()
        try {
            for (program in listOf(
                "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
                "ToluujTaKYuMpO6EJrdrFE2WTAKK2MJpXrMRQdGtcTn",
            )) {
                for (entry in client.tokenAccountsByOwner(account.address, program)) {
                    val parsed = entry.account.parsedInfo ?: continue
                    val mint = (parsed["mint"] as? JsonPrimitive)?.content ?: continue
                    val amount = tokenAmount(entry.account) ?: continue
                    // Zero balances are dropped; signum also drops any negative amount.
                    if (amount.signum() <= 0) continue
                    // An undecodable mint is skipped before it is used to derive the associated
                    // address.
                    if (SolanaAddress.decode(mint) == null) continue
                    val ata = SolanaAddress.associatedTokenAddress(account.address, mint, program)
                    // Only the canonical associated token account for (owner, mint, program)
                    // counts; other token accounts holding the same mint are skipped.
                    if (ata.base58 != entry.address) continue
                    detected += DetectedToken(network, mint, amount, Assets.catalogToken(network, mint))
                }
            }
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
        // distinctBy keeps the first entry per mint, so a match from the first program in the list
        // wins over a later one.
        return DetectionPart(detected.distinctBy { it.contract }, true)
    }
}
