package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient
import java.math.BigInteger

class TonAdapter(
    private val context: PrepareContext,
    private val client: TonClient,
    private val policy: TonFeePolicy,
    private val native: Asset,
) : ChainAdapter {

    // Resolves the recipient, reads the wallet state, plans the send and judges its fee,
    // falling back to a reserve-based fee when planning fails.
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        // An address that fails validation becomes null rather than throwing.
        val recipient = draft.recipient?.let {
            (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.ton
        }
        val fee = try {
            val state = client.walletState(account.address)
            // Without a valid recipient, the plan targets the account's own address, so a fee can
            // still be quoted.
            val target = recipient?.address ?: own(account)
            try {
                val plan = plan(
                    asset = draft.asset,
                    account = account,
                    recipient = target,
                    bounce = recipient?.bounceable ?: false,
                    amount = draft.amount ?: BigInteger.ZERO,
                    sendMax = draft.sendMax,
                    comment = null,
                    state = state,
                )
                judge(draft.asset, plan, draft.amount, draft.sendMax)
            } catch (e: WalletException) {
                // A planning error doesn't fail the quote: a fee of ten times forwardFeeReserve is
                // offered instead (a reserve of 5 gives 50), and the error is carried as the
                // notice.
                val fallback = policy.forwardFeeReserve.multiply(BigInteger.TEN)
                FeeOption(
                    tier = FeeTier.NORMAL,
                    fee = fallback,
                    spendable = fallback,
                    etaSeconds = etaSeconds(),
                    parameters = FeeParameters.Ton(fallback, BigInteger.ZERO, accountExists = false, willDeployWallet = false),
                    warnings = BigInteger.ZERO,
                    notice = e.error,
                )
            }
        } catch (e: NetworkException) {
            // A NetworkException reaching here is rethrown as a WalletException, keeping the
            // original as its cause.
            throw WalletException(e.toWalletError(), e)
        }
        return FeeQuote(draft.asset, native, listOf(fee), context.clock.nowMillis(), null, null)
    }

}
