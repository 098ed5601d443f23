package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

// Chain adapter for EVM networks.
internal class EvmAdapter(
    override val network: Network,
    private val context: PrepareContext,
    private val rpc: EthereumRpcClient,
    private val native: Asset,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    override suspend fun prepare(request: SendRequest, accounts: WalletAccounts, prices: PriceTable):
        PreparedTransaction {
        val address = accounts.get(network).address
        val recipient = requireRecipient(network, request.recipient).address
        val asset = request.asset
        // Network failures below are reported as wallet errors.
        return try {
            requireChain()

            // nativeBalance is fetched even for a token send; it is needed below to check the gas balance.
            val nativeBalance = rpc.getBalance(address)
            val tokenBalance = if (asset.isToken) balanceOf(asset, address) else null
            // A max send counts as such here only for a token; a native max send leaves
            // requestedAmount null and takes its amount from the balance left after the fee.
            val sendMax = request.sendMax && tokenBalance != null
            val requestedAmount = if (sendMax) tokenBalance
                else if (request.sendMax) null else request.amount

            // An empty token balance on a max send reads as insufficient funds, not as a zero
            // amount.
            if (requestedAmount != null && requestedAmount.signum() <= 0) {
                throw WalletException(if (request.sendMax) WalletError.InsufficientFunds(asset) else WalletError.AmountZero)
            }
            // Both a max send and an explicit amount must fit within the token balance.
            if (tokenBalance != null && requestedAmount!! > tokenBalance) {
                throw WalletException(WalletError.InsufficientFunds(asset))
            }
            // A native amount is first checked without the fee; the fee is added to the check
            // further down.
            if (tokenBalance == null && requestedAmount != null && requestedAmount > nativeBalance) {
                throw WalletException(WalletError.InsufficientFunds(asset))
            }

            // A provisional fee is sized with the requested amount, or with the native balance
            // for a max send, where no amount is known yet.
            val plan = gasPlan(asset, address, recipient, requestedAmount ?: BigInteger.ZERO, sendMax = false)
            // The pending nonce also counts transactions not yet mined, so a second send made
            // before the first is mined gets the next nonce.
            val nonce = rpc.getTransactionCount(address, "pending")
            // For a native max send the whole balance stands in for the amount; this shape only
            // feeds the L1 estimate.
            val (to, callValue, callData) = callShape(asset, address, recipient, requestedAmount ?: nativeBalance)
            // The L1 estimate needs provisional fees: a custom fee is first checked against a market
            // without any L1 cost, then again once the L1 estimate is known.
            val custom = request.customFee
            val customGasFees = custom?.let { customFees(it, market(plan, nativeBalance, tokenBalance, L1Estimate.NONE)).first }
            val gasFees = customGasFees ?: tierFees(request.tier, plan)
            val l1 = l1Estimate(gasFees, nonce, to, callValue, callData)
            val (fees, tier, customIssues) = if (custom != null) {
                customFees(custom, market(plan, nativeBalance, tokenBalance, l1))
            } else {
                Triple(gasFees, request.tier, emptyList())
            }
            val reserve = l1.reserve

            // The worst-case fee, including the L1 reserve, is checked against the balance
            // before the payload is built.
            val maxFee = fees.maxFee + reserve
            val fee = fees.expectedFee(plan.baseFee) + l1.fee
            // A native max send gets the balance less the worst-case fee: a balance of 1000 with
            // maxFee 300 sends 700; a maxFee of 1000 or more fails.
            val amount = requestedAmount ?: (nativeBalance - maxFee).takeUnless { it.signum() <= 0 }
                ?: throw WalletException(WalletError.BalanceBelowFee)

            if (asset.isToken && nativeBalance < maxFee) {
                // On a token send only the native token can cover the fee.
                throw WalletException(WalletError.InsufficientFeeBalance(native))
            }
            // A max send passes exactly here, since amount plus maxFee equals the balance.
            if (!asset.isToken && amount + maxFee > nativeBalance) {
                throw WalletException(WalletError.InsufficientFundsWithFee)
            }

            // The call is rebuilt with the final amount, which for a max send is known only now.
            val (sendTo, sendValue, sendData) = callShape(asset, address, recipient, amount)
            val payload = transactionPayload(fees, nonce, sendTo, sendValue, sendData)
            // Compares the expected fee with the sent amount.
            val (high, percent) = feeRatio(asset, amount, native, fee, prices)
            val summary = ReviewSummary(
                asset = asset,
                network = network,
                from = address,
                recipient = recipient,
                amount = amount,
                // The total outflow is only given for a native send; a token send leaves it null.
                totalOut = if (asset.isToken) null else amount + fee,
                fee = fee,
                maxFee = maxFee,
                feeAsset = native,
                tier = tier,
                etaSeconds = tier.evmEtaSeconds(network),
                warnings = warningsFor(network, recipient, accounts, high, asset),
                feePercent = percent,
                customFee = custom,
                customFeeIssues = customIssues,
                // The L1 data fee is shown separately only on OP Stack chains.
                l1DataFee = l1.fee.takeIf { policy.l1DataFee is L1DataFee.OpStack },
            )
            // The prepared request carries the resolved recipient, the final amount and the tier.
            context.newPrepared(request.copy(recipient = recipient, amount = amount, tier = tier), summary, payload)
        } catch (e: NetworkException) {
            // Only network failures are converted; a WalletException thrown above passes through
            // unchanged.
            throw WalletException(e.toWalletError(), e)
        }
    }
}
