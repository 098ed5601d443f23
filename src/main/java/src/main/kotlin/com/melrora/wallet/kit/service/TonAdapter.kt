package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonAccountStatus
import com.melrora.wallet.kit.net.TonClient
import java.math.BigInteger

internal class TonAdapter(
    override val network: Network,
    private val context: PrepareContext,
    private val client: TonClient,
    private val policy: TonFeePolicy,
    private val nativeAsset: Asset,
) : ChainAdapter {

    /**
     * Checks a TON send, plans its messages and fee, and builds the prepared transaction with
     * its review summary.
     */
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable,
    ): PreparedTransaction {
        val account = accounts.get(network)
        val asset = request.asset
        // An empty comment counts as no comment, so the length check, the summary and the copied
        // request all see null instead of "".
        val memoOrComment = request.comment?.takeIf { it.isNotEmpty() }

        // Local checks before any network call.
        if (!commentFits(memoOrComment)) throw rule(SendRule.MEMO_TOO_LONG)
        // A send-max request skips this check because its amount is only resolved after the fee
        // verdict.
        if (!request.sendMax && request.amount.signum() <= 0) {
            throw WalletException(WalletError.AmountZero)
        }
        // A recipient that validates but has no TON form is reported as InvalidResponse, not as a
        // bad address.
        val valid = requireRecipient(network, request.recipient)
        val recipient = valid.ton
            ?: throw WalletException(WalletError.InvalidResponse)

        // Network failures while reading state and planning become wallet errors.
        val (effective, recipientActive) = try {
            // Own wallet state; a frozen account cannot send.
            val walletState = client.walletState(account.address)
            // Checked before the recipient lookup, so a frozen wallet fails with one network call.
            if (walletState.status == TonAccountStatus.FROZEN) {
                throw rule(SendRule.TON_ACCOUNT_FROZEN)
            }

            // Recipient's on-chain state.
            val recipientStatus =
                client.accountState(recipient.address.bounceable).first
            if (recipientStatus == TonAccountStatus.FROZEN) {
                throw rule(SendRule.TON_RECIPIENT_FROZEN)
            }
            // Any status other than ACTIVE counts as inactive, which turns off bounce and adds the
            // not-activated warning.
            val recipientActive = recipientStatus == TonAccountStatus.ACTIVE

            // A token sent to a jetton-wallet address is rejected; only checked for an active
            // recipient.
            if (asset.isToken && recipientActive && isJettonWallet(recipient.address)) {
                throw rule(SendRule.TON_RECIPIENT_JETTON_WALLET)
            }

            // Bounce only into an active account, and only when the address asks for it.
            val bounce = recipientActive && recipient.bounceable

            // Plan the messages for the send.
            plan(
                asset = asset,
                account = account,
                recipient = recipient.address,
                bounce = bounce,
                amount = request.amount,
                sendMax = request.sendMax,
                comment = memoOrComment,
                state = walletState,
            ) to recipientActive
        } catch (e: NetworkException) {
            // Only NetworkException is mapped here; the rule errors thrown above pass through
            // unchanged.
            throw WalletException(e.toWalletError(), e)
        }

        // Judge the fee and resolve the amount to send.
        val verdict = judge(
            asset,
            effective,
            if (request.sendMax) null else request.amount,
            request.sendMax,
        )
        // A fee verdict error wins before any amount is resolved.
        verdict.error?.let { throw WalletException(it) }
        // For send-max, a token sends the whole jetton balance, and a native send takes
        // maxSendable, which is the balance left after the fee.
        val amount = when {
            !request.sendMax -> request.amount
            // An unknown jetton balance becomes zero, which the check below rejects.
            asset.isToken -> effective.jettonBalance ?: BigInteger.ZERO
            else -> verdict.maxSendable
        }
        // After resolving, a zero send-max amount means the balance could not cover the fee, so it
        // is reported as BalanceBelowFee.
        if (amount.signum() <= 0) {
            throw WalletException(
                if (request.sendMax) WalletError.BalanceBelowFee else WalletError.AmountZero,
            )
        }

        // Soft warnings.
        val warnings = warningsFor(
            network = network,
            address = valid.address,
            accounts = accounts,
            simulationSkipped = false,
            asset = asset,
        )
        if (!recipientActive) warnings += SendWarning.RECIPIENT_NOT_ACTIVATED
        // Warn when the fee is high relative to the amount.
        val (highFee, feePercent) = feeRatio(
            asset,
            amount,
            nativeAsset,
            verdict.fee,
            prices,
        )
        if (highFee) warnings += SendWarning.HIGH_FEE

        val summary = ReviewSummary(
            asset = asset,
            network = network,
            from = account.address,
            to = valid.address,
            amount = amount,
            fee = verdict.fee,
            maxFee = verdict.maxFee,
            feeAsset = nativeAsset,
            // Total taken from the native balance; absent for a jetton send.
            totalDeduction = if (asset.isToken) null else amount + verdict.fee,
            tier = FeeTier.NORMAL,
            etaSeconds = etaSeconds(),
            warnings = warnings,
            feeRatio = feePercent,
            memo = memoOrComment,
            // TON attached to a jetton transfer.
            feeAmount = if (asset.isToken) policy.jettonTransferTon else null,
            // Whether the send deploys the wallet.
            deploysWallet = effective.deploy,
        )

        // A missing seqno also falls back to zero.
        val payload = PreparedPayload.Ton(
            messages = effective.messages,
            // Seqno read at prepare; zero when this send deploys the wallet.
            seqno = if (effective.deploy) 0L else effective.state.seqno ?: 0L,
            deployNeeded = effective.deploy,
            publicKey = account.publicKey,
            walletId = effective.state.apiIndex,
            // Jetton master address, only for a token send.
            jettonMaster = if (asset.isToken) master(asset).bounceable else null,
        )

        // The prepared request carries the resolved recipient and amount.
        return context.newPrepared(
            request.copy(
                recipient = valid.address,
                amount = amount,
                feeOption = FeeTier.NORMAL,
                comment = memoOrComment,
            ),
            summary,
            payload,
        )
    }
}
