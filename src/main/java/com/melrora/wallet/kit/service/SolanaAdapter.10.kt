package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.SolanaFees
import java.math.BigInteger
import java.util.Base64

internal class SolanaAdapter(
    override val network: Network,
    /** Prepare-state hooks used to build the prepared transaction. */
    private val context: PrepareContext,
    private val client: SolanaRpcClient,
    private val nativeAsset: Asset,
) : ChainAdapter {
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable,
    ): PreparedTransaction {
        val account = accounts.get(network)
        val asset = request.asset
        // With sendMax the amount is computed later, so only explicit amounts must be positive
        // here.
        if (!request.sendMax && request.amount.signum() <= 0) throw WalletException(WalletError.AmountZero)
        // More than five references are rejected as an address format error.
        if (request.references.size > 5) {
            throw WalletException(
                WalletError.InvalidAddress(
                    com.melrora.wallet.kit.chains.AddressError.FORMAT,
                    null,
                ),
            )
        }
        // Every reference must decode to a Solana public key.
        val referencePubkeys = request.references.map {
            com.melrora.wallet.kit.solana.SolanaAddress.decode(it.trim())
                ?: throw WalletException(
                    WalletError.InvalidAddress(
                        com.melrora.wallet.kit.chains.AddressError.FORMAT,
                        null,
                    ),
                )
        }
        val valid = requireRecipient(
            network,
            request.recipient,
        )
        val q = quote(asset, account, valid.address, request.amount, request.sendMax, referencePubkeys)
        val tierPrice = q.tierPrices[request.tier] ?: q.prices.first().second.toLong()
        val tier = if (q.tierPrices.containsKey(request.tier)) request.tier else q.prices.first().first
        val r = evaluate(q, asset, tierPrice, request.amount, request.sendMax, recipientGiven = true)
        r.error?.let { throw WalletException(it) }
        val amount = r.amount
        // A non-positive result under sendMax means the balance cannot cover the fee.
        if (amount.signum() <= 0) {
            throw WalletException(if (request.sendMax) WalletError.BalanceBelowFee else WalletError.AmountZero)
        }
        val instructions = q.build(tierPrice, q.limit, amount)
        // Ask the node for the fee of the compiled message; fall back to the quoted fee on network errors.
        val fee = try {
            val bh = client.latestBlockhashAt(q.url)
            val msg = com.melrora.wallet.kit.solana.SolanaMessage.compile(
                account.publicKey,
                instructions,
                com.melrora.wallet.kit.solana.SolanaAddress
                    .requireKey(bh.blockhash),
            )
            val b64 = Base64.getEncoder().encodeToString(msg.serialize())
            client.feeForMessageAt(q.url, b64) ?: r.fee
        } catch (e: NetworkException) {
            r.fee
        }
        val warnings = warningsFor(network, valid.address, accounts, false, asset)
        if (!q.onCurve) warnings.add(SendWarning.RECIPIENT_PROGRAM_ADDRESS)
        // The fee ratio counts the account cost along with the network fee.
        val (highFee, feePercent) =
            feeRatio(asset, amount, nativeAsset, fee + q.accountCost, prices)
        if (highFee) warnings.add(SendWarning.HIGH_FEE)
        // This debit is only the native-asset cost, the network fee plus account cost, without the
        // amount.
        val total = fee + q.accountCost
        // Tokens get no max-sendable figure because their fee is paid in the native asset. For
        // native sends, amount 1_000_000 with fee 5_000 gives 1_005_000.
        val maxSend = if (asset.isToken) null else amount + fee
        val summary = ReviewSummary(
            asset = asset,
            network = network,
            from = account.address,
            to = valid.address,
            amount = amount,
            fee = fee,
            totalDebit = total,
            feeAsset = nativeAsset,
            maxSendable = maxSend,
            tier = tier,
            estimatedSeconds = etaSeconds(),
            warnings = warnings,
            highFeePercent = feePercent,
            rentRefund = if (q.accountCost.signum() > 0) q.accountCost else null,
        )
        val payload = PreparedPayload.Solana(
            instructions = instructions,
            fromPublicKey = account.publicKey,
            derivationPath = account.derivationPath,
            rpcUrl = q.url,
        )
        // The stored request carries the validated recipient, final amount and resolved tier, so
        // it agrees with the summary.
        return context.newPrepared(
            request.copy(recipient = valid.address, amount = amount, tier = tier),
            summary,
            payload,
        )
    }

    private class TierResult(
        val amount: BigInteger,
        val fee: BigInteger,
        val maxSendable: BigInteger,
        val error: WalletError?,
    )

    /** Solana fee parameters for [q] at compute-unit [price] and total [fee]. */
    private fun parameters(q: Quote, price: Long, fee: BigInteger): FeeParameters.Solana {
        /**
         * The priority part is whatever the total fee exceeds the single-signature base fee by.
         */
        val base = SolanaFees.baseFee(signatureCount = 1)
        return FeeParameters.Solana(
            computeLimit = q.limit,
            microLamportsPerCu = price,
            baseFeeLamports = base,
            priorityFeeLamports = fee - base,
            accountCreationCost = q.accountCost,
            ataRentExemption = q.rent0,
        )
    }

}
