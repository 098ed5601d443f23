package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.SolanaFeePolicy
import com.melrora.wallet.kit.solana.AccountMeta
import com.melrora.wallet.kit.solana.ProgramAddress
import com.melrora.wallet.kit.solana.SolanaFees
import com.melrora.wallet.kit.solana.SolanaInstruction
import com.melrora.wallet.kit.solana.SolanaInstructions
import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class SolanaAdapter(
    private val context: PrepareContext,
    private val feePolicy: SolanaFeePolicy,
    private val nativeAsset: Asset,
) : ChainAdapter {

    // One evaluated fee tier: the amount to send, the network fee, the max sendable amount, and the problem
    // that keeps it from being sent (null when sendable).
    private class TierResult(
        val amount: BigInteger,
        val fee: BigInteger,
        val maxSendable: BigInteger,
        val error: WalletError?,
    )

    // Builds the token transfer instructions: compute-unit price and limit, an idempotent creation of the
    // recipient's token account when needed, and the checked transfer carrying the reference keys as
    // read-only accounts.
    private fun tokenTransferInstructions(
        create: Boolean, ownKey: ByteArray, destination: ProgramAddress, recipientKey: ByteArray, mint: ByteArray,
        programKey: ByteArray, source: ProgramAddress, asset: Asset, references: List<ByteArray>,
        price: Long, limit: Long, units: BigInteger,
    ): List<SolanaInstruction> {
        val instructions = mutableListOf<SolanaInstruction>()
        /**
         * The compute-unit price and limit come first and apply to every later instruction in the
         * same transaction.
         */
        instructions.add(SolanaInstructions.setComputeUnitPrice(price))
        instructions.add(SolanaInstructions.setComputeUnitLimit(limit))
        if (create) instructions.add(
            SolanaInstructions.createAssociatedTokenAccountIdempotent(
                payer = ownKey, destinationAta = destination.address, recipientOwner = recipientKey, mint = mint,
                tokenProgram = programKey,
            ),
        )
        val transfer = SolanaInstructions.transferChecked(
            sourceAta = source.address, mint = mint, destinationAta = destination.address, authority = ownKey,
            baseUnits = units, decimals = asset.decimals, tokenProgram = programKey,
        )
        /**
         * Reference keys ride on the transfer as non-signer, read-only accounts, so they add no
         * signature and no write lock.
         */
        val referenced = references.map { key -> AccountMeta(publicKey = key, signer = false, writable = false) }
        instructions.add(transfer.withAccounts(referenced))
        return instructions
    }

    /** Maps a simulation error to a typed wallet error; the raw message only as a last resort. */
    private fun simulationError(err: JsonElement, asset: Asset, rent0: BigInteger, createAccount: Boolean): WalletError {
        val detail = err.toString()
        // InsufficientFundsForRent names the account_index that can't stay rent-exempt: index 0 is the sender.
        if (detail.contains("InsufficientFundsForRent")) {
            val onReceiver = run {
                val idx = ((err as? JsonObject)?.get("InsufficientFundsForRent") as? JsonObject)
                    ?.get("account_index")?.let { (it as? JsonPrimitive)?.longOrNull }
                // A missing or unreadable index counts as the recipient, so only an explicit index
                // 0 blames the sender.
                idx == null || idx != 0L
            }
            // A token send always reports the remaining-rent rule; only a native send can leave the recipient
            // below rent.
            return if (onReceiver && !asset.isToken()) {
                WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, rent0)
            } else {
                WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, rent0)
            }
        }
        if (detail.contains("InvalidAccountForFee")) return WalletError.SendRuleViolation(SendRule.SOLANA_NOT_WALLET_ACCOUNT)
        // A funding shortfall: on a native send the balance is too small; on a token send the SOL side can't
        // cover the fee (and the token account, when one has to be created).
        if (detail.contains("InsufficientFunds") || detail.contains("AccountNotFound")) {
            return if (asset.isToken()) {
                if (createAccount) WalletError.SendRuleViolation(SendRule.SOLANA_FEE_AND_TOKEN_ACCOUNT)
                else WalletError.InsufficientFeeBalance(nativeAsset)
            } else {
                WalletError.InsufficientFunds(nativeAsset)
            }
        }
        // The raw detail is cut to 200 characters so a long simulation error can't flood the
        // reason text.
        return WalletError.SendRuleViolation(SendRule.TRANSACTION_WOULD_FAIL, reason = detail.take(200))
    }

    /** Default compute units for a native transfer, a token transfer, or a token transfer that creates an account. */
    private fun defaultUnits(asset: Asset, createAccount: Boolean): Long =
        if (!asset.isToken()) 450L else if (createAccount) 14_000L else 485L

    /**
     * Evaluates one tier: the fee, the amount to send, the max sendable amount, and the first problem found
     * among the balance, fee, recipient-rent and remaining-rent checks.
     */
    private fun evaluate(
        q: Quote,
        asset: Asset,
        price: Long,
        amount: BigInteger?,
        sendMax: Boolean,
        recipientGiven: Boolean,
    ): TierResult {
        val fee = SolanaFees.total(1, q.limit, price)
        val isToken = asset.isToken()
        var error: WalletError? = null
        val spend: BigInteger
        val maxSendable: BigInteger
        if (!isToken) {
            // Example: balance 1_000_000 and fee 5_000 give 995_000; a balance below the fee gives
            // zero, never a negative max.
            maxSendable = (q.balance - fee).orZeroIfNegative()
            // On send-max the spend can go negative when the fee exceeds the balance; the check
            // below reports that and the result is clamped to zero.
            spend = if (sendMax) q.balance - fee else amount ?: BigInteger.ZERO
            error = when {
                q.problem != null -> q.problem
                sendMax && spend.signum() <= 0 -> WalletError.BalanceBelowFee
                // The plain balance check runs before the fee-inclusive one, so an amount above
                // the balance is reported without mentioning the fee.
                amount != null && !sendMax && amount > q.balance -> WalletError.InsufficientFunds(asset)
                (amount != null || sendMax) && spend + fee > q.balance -> WalletError.InsufficientFundsWithFee
                else -> {
                    // An unknown recipient must receive at least the rent-exempt minimum; a known but underfunded
                    // one must reach its own rent floor; the sender must not be left with a positive balance
                    // below rent.
                    val info = q.recipientInfo
                    val floor = q.recipientRent
                    when {
                        // Only an explicitly valid recipient is checked; an unknown account must
                        // receive at least rent0 in one transfer.
                        recipientGiven && info == null && (amount != null || sendMax) && spend < q.rent0 ->
                            WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, q.rent0)
                        recipientGiven && info != null && floor != null &&
                            info.lamports < floor && (amount != null || sendMax) &&
                            info.lamports + spend < floor ->
                            WalletError.SendRuleViolation(SendRule.SOLANA_RENT_RECIPIENT, floor)
                        // Skipped on send-max, which leaves exactly zero; a remainder of zero is
                        // allowed, only a positive one below rent0 fails.
                        !sendMax && amount != null && run {
                            val remaining = q.balance - spend - fee
                            remaining.signum() > 0 && remaining < q.rent0
                        } -> WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, q.rent0)
                        else -> null
                    }
                }
            }
            return TierResult(spend.orZeroIfNegative(), fee, maxSendable, error)
        } else {
            val tokenBalance = q.tokenBalance ?: BigInteger.ZERO
            spend = if (sendMax) tokenBalance else amount ?: BigInteger.ZERO
            // The SOL side must pay the fee plus the cost of creating the recipient's token
            // account, when there is one.
            val required = fee + q.accountCost
            val remaining = q.balance - required
            error = when {
                q.problem != null -> q.problem
                sendMax && tokenBalance.signum() <= 0 -> WalletError.InsufficientFunds(asset)
                amount != null && !sendMax && amount > tokenBalance -> WalletError.InsufficientFunds(asset)
                // When an account must be created, the violation carries the full required amount
                // so the shortfall covers both parts.
                remaining.signum() < 0 -> if (q.accountCost.signum() > 0)
                    WalletError.SendRuleViolation(SendRule.SOLANA_FEE_AND_TOKEN_ACCOUNT, required)
                else WalletError.InsufficientFeeBalance(nativeAsset)
                remaining.signum() > 0 && remaining < q.rent0 ->
                    WalletError.SendRuleViolation(SendRule.SOLANA_RENT_REMAINING, q.rent0)
                else -> null
            }
            // The token max is the whole token balance, since the fee is paid in SOL rather than
            // in the token.
            maxSendable = tokenBalance
        }
        return TierResult(spend, fee, maxSendable, error)
    }

    /**
     * Quotes the draft at every fee tier. A recipient is only used when it is a valid address; a rule violation
     * while quoting yields a single rule-tagged quote instead of a failure.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        // An invalid recipient is dropped, so the quote still succeeds and recipient rent checks
        // are skipped.
        val recipient = draft.recipient?.takeIf { AddressValidator.validate(network, it) is AddressValidation.Valid }
        val q = try {
            quote(
                draft.asset, account, recipientInput = recipient, amount = draft.amount, sendMax = draft.sendMax,
                references = emptyList(),
            )
        } catch (e: WalletException) {
            val rule = e.error
            if (rule is WalletError.SendRuleViolation) {
                // Rule violations become a quote so the caller can show the rule; any other error
                // still propagates.
                return ruleQuote(draft, rule)
            }
            throw e
        }
        val options = q.prices.map { (tier, price) ->
            val r = evaluate(q, draft.asset, price, draft.amount, draft.sendMax, recipientGiven = recipient != null)
            FeeOption(
                tier = tier, cost = r.fee, total = r.fee + q.accountCost, etaSeconds = etaSeconds(),
                parameters = parameters(q, price, r.fee), maxSendable = r.maxSendable, error = r.error,
            )
        }
        return FeeQuote(draft.asset, nativeAsset, options, context.clock.nowMillis(), null, null)
    }

    /** A single rule-tagged quote at the minimum price; its only option carries the error. */
    private fun ruleQuote(draft: SendDraft, error: WalletError): FeeQuote {
        val price = feePolicy.minMicroLamportsPerCu
        // Assumes no account creation and uses the minimum price, so this is the lowest possible
        // fee.
        val limit = SolanaFees.computeUnitLimit(defaultUnits(draft.asset, false), feePolicy.computeUnitMarginPercent)
        val fee = SolanaFees.total(1, limit, price)
        // The part of the fee above the base fee is reported as the priority fee.
        val base = SolanaFees.baseFee(1)
        val option = FeeOption(
            tier = FeeTier.NORMAL, cost = fee, total = fee, etaSeconds = etaSeconds(),
            parameters = FeeParameters.Solana(limit, price, base, fee - base, BigInteger.ZERO, BigInteger.ZERO),
            maxSendable = BigInteger.ZERO, error = error,
        )
        return FeeQuote(draft.asset, nativeAsset, listOf(option), context.clock.nowMillis(), null, null)
    }
}
