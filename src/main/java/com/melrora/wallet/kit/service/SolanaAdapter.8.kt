package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.SolanaFeePolicy
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.net.SolanaSimulation
import com.melrora.wallet.kit.solana.AccountMeta
import com.melrora.wallet.kit.solana.MintParse
import com.melrora.wallet.kit.solana.SignedSolanaTransaction
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.solana.SolanaFees
import com.melrora.wallet.kit.solana.SolanaInstructions
import com.melrora.wallet.kit.solana.SolanaMessage
import com.melrora.wallet.kit.solana.SolanaMints
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigInteger

internal class SolanaAdapter(
    private val client: SolanaRpcClient,
    private val policy: SolanaFeePolicy,
    private val nativeAsset: Asset,
) : ChainAdapter {

    private suspend fun quoteAt(
        url: String,
        asset: Asset,
        account: Account,
        recipientInput: String?,
        amount: BigInteger?,
        sendMax: Boolean,
        references: List<ByteArray>,
    ): Quote {
        val from = account.publicKey
        val owner = client.accountInfoAt(url, account.address)
        // Only accounts owned by the system program can pay for a send.
        if (owner != null && owner.owner != "11111111111111111111111111111111") {
            throw rule(SendRule.SOLANA_NOT_WALLET_ACCOUNT)
        }
        // A missing sender account counts as zero lamports.
        val lamports = owner?.lamports ?: BigInteger.ZERO
        val rent0 = rent(url, 0)
        var createAccount = false

        val validatedRecipient = recipientInput?.let { requireRecipient(network, it) }
        val destination = validatedRecipient?.address ?: account.address
        val to = SolanaAddress.requireKey(destination)
        // Without a recipient the transfer goes back to the sender's own account.
        val recipient = if (validatedRecipient == null) owner else client.accountInfoAt(url, destination)
        if (validatedRecipient != null && recipient != null) {
            if (recipient.owner in SolanaAddress.TOKEN_PROGRAMS) {
                throw rule(SendRule.SOLANA_RECIPIENT_TOKEN_ACCOUNT)
            }
            if (recipient.executable) throw rule(SendRule.SOLANA_RECIPIENT_PROGRAM)
        }
        // A missing recipient gives null, and an account with no data uses the zero-size rent.
        val recipientRent = when {
            recipient == null -> null
            recipient.space <= 0L -> rent0
            else -> rent(url, recipient.space)
        }
        // Without a recipient, or without Solana details, the destination is treated as on-curve.
        val recipientOnCurve = validatedRecipient?.solana?.onCurve ?: true
        val build: (Long, Long, BigInteger) -> List<com.melrora.wallet.kit.solana.SolanaInstruction>

        var sourceMissing = false
        val tokenBalance: BigInteger?
        if (!asset.isToken) {
            tokenBalance = null
            val lastLamports: (Long, Long, BigInteger) -> List<com.melrora.wallet.kit.solana.SolanaInstruction> =
                { price, units, value ->
                    listOf(
                        SolanaInstructions.setComputeUnitPrice(price),
                        SolanaInstructions.setComputeUnitLimit(units),
                        SolanaInstructions.systemTransfer(from, to, value)
                            .withAccounts(references.map { AccountMeta(it, false, false) }),
                    )
                }
            build = lastLamports
        } else {
            val mintAddress = asset.contract ?: throw WalletException(WalletError.InvalidResponse)
            val mint = SolanaAddress.requireKey(mintAddress)
            val program = programOf(asset)
            // For this program the mint is re-read and must parse cleanly. It must also show no
            // policy violation and keep the asset's decimals.
            if (program == "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb") {
                val mintAccount = client.accountInfoAt(url, mintAddress, "base64")
                    ?: throw rule(SendRule.TOKEN_RULES_CHANGED)
                val parsed = mintAccount.bytes?.let { SolanaMints.parse(mintAccount.owner, it) }
                    as? MintParse.Ok
                val validated = parsed?.mint
                if (validated == null ||
                    validated.policyViolation != null ||
                    validated.decimals != asset.decimals
                ) {
                    throw rule(SendRule.TOKEN_RULES_CHANGED)
                }
            }
            val source = SolanaAddress.associatedTokenAddress(account.address, mintAddress, program)
            val sourceToken = client.accountInfoAt(url, source.base58)
            if (sourceToken != null && tokenState(sourceToken) == "frozen") {
                throw rule(SendRule.TOKEN_FROZEN)
            }
            // A missing source token account counts as a zero balance.
            tokenBalance = sourceToken?.let(::tokenAmount) ?: BigInteger.ZERO
            sourceMissing = sourceToken == null
            val destinationAccount =
                SolanaAddress.associatedTokenAddress(destination, mintAddress, program)
            // Sending to oneself reuses the source token account as the destination.
            val destinationToken = if (destinationAccount.base58 != source.base58) {
                client.accountInfoAt(url, destinationAccount.base58)
            } else {
                sourceToken
            }
            if (destinationToken == null) {
                createAccount = true
            } else {
                val parsed = destinationToken.parsedInfo
                // An existing destination must belong to the token program and hold this mint. It
                // must be owned by the destination address and be initialized.
                val valid = destinationToken.owner == program &&
                    (parsed?.get("mint") as? JsonPrimitive)?.content == mintAddress &&
                    (parsed?.get("owner") as? JsonPrimitive)?.content == destination &&
                    tokenState(destinationToken) == "initialized"
                if (!valid) throw rule(SendRule.RECIPIENT_TOKEN_ACCOUNT_INVALID)
            }
            val token = SolanaAddress.requireKey(program)
            // The lambda captures this value so later changes to the var cannot affect it.
            val createFlag = createAccount
            build = { price, units, value ->
                val instructions = buildList {
                    add(SolanaInstructions.setComputeUnitPrice(price))
                    add(SolanaInstructions.setComputeUnitLimit(units))
                    if (createFlag) add(
                        SolanaInstructions.associatedTokenAccount(
                            from,
                            destinationAccount.key,
                            to,
                            mint,
                            token,
                        ),
                    )
                    add(
                        SolanaInstructions.tokenTransfer(
                            token,
                            source.key,
                            destinationAccount.key,
                            from,
                            value,
                            asset.decimals,
                            mint,
                        ).withAccounts(references.map { AccountMeta(it, false, false) }),
                    )
                }
                instructions
            }
        }

        // This probe message only supplies the writable keys for the fee lookup, so a zero amount
        // and an all-zero blockhash are enough.
        val probe = SolanaMessage.compile(
            from,
            build(policy.minMicroLamportsPerCu, 1_400_000L, BigInteger.ZERO),
            ZERO_HASH,
        )
        // A failed fee lookup gives an empty list, and every tier then falls back to the policy
        // minimum price.
        val fees = try {
            client.recentPrioritizationFeesAt(url, probe.writableKeys.map(SolanaAddress::encode))
        } catch (_: NetworkException) {
            emptyList()
        }
        val ranges = policy.percentiles.entries.sortedBy { it.key }.associate { (tier, percentile) ->
            tier to policy.clamp(SolanaFees.percentile(fees, percentile) ?: policy.minMicroLamportsPerCu)
        }
        // Tiers with the same price collapse into one, and the lowest tier key is kept because the
        // entries are sorted by key.
        val tiers = ranges.entries
            .map { it.toPair() }
            .distinctBy(Pair<FeeTier, Long>::second)
        // policy.percentiles must not be empty, or minOf throws.
        val price = tiers.minOf(Pair<FeeTier, Long>::second)
        // Simulate without a priority fee when the balance cannot cover the lowest one.
        val feeOnly = if (lamports >= SolanaFees.total(1, 1_400_000L, price)) {
            price
        } else {
            0L
        }
        // The fee reserve uses the same 1_400_000 unit limit as the simulated message, not the
        // later margin-adjusted limit.
        val feeReserve = SolanaFees.total(1, 1_400_000L, feeOnly)
        // A token amount is capped by the balance, and sendMax always takes the whole balance.
        val simulationAmount = if (asset.isToken) {
            (amount ?: BigInteger.ZERO).min(tokenBalance ?: BigInteger.ZERO).let { value ->
                if (sendMax) tokenBalance ?: BigInteger.ZERO else value
            }
        } else {
            val base = when {
                sendMax -> lamports - feeReserve
                amount == null -> BigInteger.ZERO
                else -> amount
            }
            // Clamps the amount to between zero and what is left after the fee reserve.
            var value = base.min(lamports - feeReserve).max(BigInteger.ZERO)
            // Keep the sender's remaining balance rent-exempt unless everything is sent.
            if (
                !sendMax &&
                (lamports - value - feeReserve).let { it.signum() > 0 && it < rent0 }
            ) {
                // Trims the amount so the sender keeps exactly rent0. For example, lamports 1000,
                // feeReserve 10, value 500 and rent0 600 leave 490, so value drops by 110 to 390
                // and 600 remains.
                value = (value - (rent0 - (lamports - value - feeReserve))).max(BigInteger.ZERO)
            }
            value
        }
        val simulationMessage = SolanaMessage.compile(
            from,
            build(feeOnly, 1_400_000L, simulationAmount),
            ZERO_HASH,
        )
        // Without a source token account there is nothing to simulate.
        val simulation = if (sourceMissing) {
            // With no source account there is no error and no units consumed, so the compute limit
            // and rent delta use their defaults.
            SolanaSimulation(null, null, null, null)
        } else {
            client.simulateAt(
                url,
                SignedSolanaTransaction.unsigned(simulationMessage).base64(),
                account.address,
            )
        }
        val rentFailure = simulation.error?.toString()?.contains("InsufficientFundsForRent") == true
        var simulationFailure: WalletError? = when {
            sourceMissing -> WalletError.InsufficientFunds(asset)
            // InsufficientFundsForRent is not reported as a quote failure here.
            rentFailure -> null
            else -> simulation.error?.let { error ->
                simulationError(error, asset, rent0, createAccount)
            }
        }
        // Units consumed are trusted only from a successful simulation. Otherwise the asset's
        // default estimate is used before the margin is applied.
        val computeLimit = SolanaFees.computeUnitLimit(
            if (simulation.error == null) simulation.unitsConsumed ?: defaultUnits(asset, createAccount) else defaultUnits(asset, createAccount),
            policy.computeUnitMarginPercent,
        )
        val rentDelta = if (!createAccount) {
            BigInteger.ZERO
        } else {
            val before = simulation.feePayerLamportsBefore ?: lamports
            val after = simulation.feePayerLamportsAfter
            // This is the fee payer's drop in lamports, minus the fee reserve. For example, before
            // 5000, after 2000 and feeReserve 1000 give 2000 spent on account creation.
            val actual = after?.let { before - it - feeReserve }
            // Falls back to the rent of a 165-byte account when the simulation gives no usable figure.
            if (simulation.error != null || simulation.unitsConsumed == null || actual == null || actual.signum() < 0) {
                rent(url, 165)
            } else {
                actual
            }
        }
        // A token send still needs native lamports for the fee.
        if (simulationFailure == null && asset.isToken && lamports.signum() == 0) {
            simulationFailure = WalletError.InsufficientFeeBalance(nativeAsset)
        }

        return Quote(
            url,
            lamports,
            rent0,
            tokenBalance,
            computeLimit,
            tiers,
            ranges,
            rentDelta,
            destination,
            recipient,
            recipientRent,
            recipientOnCurve,
            build,
            simulationFailure,
        )
    }

    private companion object {
        val ZERO_HASH = ByteArray(32)
    }
}
