package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonAccountStatus
import com.melrora.wallet.kit.net.TonClient

class TonAdapter(
    private val client: TonClient,
) : ChainAdapter {

    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts,
    ): RecipientState {

        // An unparseable recipient, or one that is not valid for TON, yields None rather than an
        // error.
        val address = when (val validation = AddressValidator.validate(network, recipient)) {
            is AddressValidation.Valid -> validation.ton
            else -> null
        } ?: return RecipientState.None

        return try {
            // Only the account status is read, and the lookup always uses the bounceable form,
            // whichever form the recipient was typed in.
            val (state) = client.accountState(address.address.bounceable)
            // bounceToSameWallet holds only for an active account whose recipient was entered in
            // bounceable form.
            RecipientState.Ton(
                activated = state == TonAccountStatus.ACTIVE,
                frozen = state == TonAccountStatus.FROZEN,
                bounceToSameWallet = state == TonAccountStatus.ACTIVE && address.bounceable,
            )
        } catch (t: NetworkException) {
            // Network failures surface as WalletException and keep the cause.
            throw WalletException(t.toWalletError(), t)
        }
    }

    override suspend fun detectTokens(account: Account): DetectionPart {
        val wallets = try {
            client.jettonWallets(account.address)
        } catch (t: NetworkException) {
            throw WalletException(t.toWalletError(), t)
        }
        // Zero-balance wallets are dropped; if two wallets share a master, the first one listed
        // wins.
        return DetectionPart(
            tokens = wallets
                .filter { it.balance.signum() > 0 }
                .map { wallet ->
                    val master = wallet.master.bounceable
                    DetectedToken(network, master, wallet.balance, Assets.catalogToken(network, master))
                }
                .distinctBy { it.contract },
            isComplete = true,
        )
    }

}
