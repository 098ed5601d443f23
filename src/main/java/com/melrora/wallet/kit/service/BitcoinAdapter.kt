/*
 * Gives Bitcoin wallet operations over an Esplora server: balances, paged history, confirmation
 * counts, fee quotes, building, signing and broadcasting sends, and replace-by-fee speed-ups and
 * cancellations. Each instance holds one Esplora client and the network's native asset, both set
 * up at construction and used by every method. A send runs in order: `feeQuote` for display, then
 * `prepare`, which selects coins and builds the unsigned transaction, then `sign`, which reads
 * that payload, then `broadcast`, which reads the signed one and uses `broadcastFailure` to
 * classify errors. `replacementQuote` and `prepareReplacement` both start from `replacementState`,
 * which checks the original transaction and gathers what the replacement needs. Network errors are
 * rethrown as `WalletException` carrying the mapped wallet error.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinAddress
import com.melrora.wallet.kit.bitcoin.BitcoinOutputType
import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.bitcoin.BitcoinSigner
import com.melrora.wallet.kit.bitcoin.BitcoinSize
import com.melrora.wallet.kit.bitcoin.BitcoinTransactionBuilder
import com.melrora.wallet.kit.bitcoin.CoinSelectionError
import com.melrora.wallet.kit.bitcoin.CoinSelectionResult
import com.melrora.wallet.kit.bitcoin.CoinSelector
import com.melrora.wallet.kit.bitcoin.TxOutput
import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.BitcoinFeeRates
import com.melrora.wallet.kit.net.EsploraClient
import com.melrora.wallet.kit.net.EsploraTransaction
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger
import kotlin.math.max

/** Lowercase fragments of the errors nodes send when the original is already spent or chained. */
private val ORIGINAL_CONFIRMED_MARKERS =
    listOf("missingorspent", "missing-inputs", "missing inputs", "nonce too low")

/**
 * A `sendrawtransaction` failure split: a node that positively rejected the transaction is a
 * [BroadcastResult.Rejected] - the transaction did not go out. A network failure that may have
 * left the request on the wire is Unknown.
 */
fun broadcastFailure(e: NetworkException, signed: SignedTransaction): BroadcastResult =
    when (e) {
        is NetworkException.Rpc -> {
            // The one node REJECTION we recognise: a replace-by-fee attempt whose original is
            // already spent or chained under. That is the original having confirmed - there
            // is nothing left to replace - so say so instead of echoing the raw server error.
            val alreadyConfirmed = signed.prepared.summary.replacement != null &&
                ORIGINAL_CONFIRMED_MARKERS.any {
                    // A null server message compares as not equal to true, so it matches no marker
                    // and the rejection stays a plain NodeRejected.
                    e.serverMessage?.contains(it, ignoreCase = true) == true
                }
            // The already-confirmed reason needs both conditions: the prepared summary carries a
            // replacement, and the message contains a marker. A normal send whose node says
            // "missing inputs" still becomes NodeRejected.
            val error = if (alreadyConfirmed) {
                WalletError.ReplacementUnavailable(
                    ReplacementUnavailableReason.ALREADY_CONFIRMED
                )
            } else WalletError.NodeRejected(e.serverMessage)
            // The raw server message is kept next to the mapped error, so the caller can show it
            // even when the error is the friendlier ALREADY_CONFIRMED.
            BroadcastResult.Rejected(error, e.serverMessage)
        }
        // Refused before anything left the device.
        is NetworkException.Offline, is NetworkException.InsecureUrl ->
            BroadcastResult.Rejected(e.toWalletError(), null)

        // A definite 4xx rejection - except 408 and 429, where the client cannot know whether
        // the transaction went out. Any other status may also have sent it.
        is NetworkException.Http ->
            if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                // Examples: 400 or 404 is Rejected; 408, 429, 500 and 503 are all Unknown, and
                // keep the hash and explorer link so the user can check whether the transaction
                // landed.
                BroadcastResult.Rejected(e.toWalletError(), null)
            } else BroadcastResult.Unknown(signed.hash, signed.explorerUrl)

        // Any of these may have sent the transaction.
        is NetworkException.Timeout, is NetworkException.Transport,
        is NetworkException.InvalidResponse ->
            BroadcastResult.Unknown(signed.hash, signed.explorerUrl)

        // Authoritatively not this chain.
        is NetworkException.WrongChain -> BroadcastResult.Rejected(WalletError.WrongChain, null)
    }

/** Bitcoin through Esplora: balance, history, broadcast, and RBF replacement. */
public class BitcoinAdapter internal constructor(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
) : ChainAdapter {

    /**
     * Built from the network's endpoints in `init` and shared by every network call in this
     * adapter.
     */
    private val esplora: EsploraClient
    /**
     * The network's native coin. Every quote, summary and balance here is given in this single
     * asset, and it also serves as the fee asset.
     */
    private val asset: Asset

    /**
     * The endpoints cast requires an Esplora endpoint set. Any other kind fails with a cast
     * exception while the adapter is being built.
     */
    init {
        val endpoints = network.endpoints
        esplora = EsploraClient(http, endpoints as NetworkEndpoints.Esplora)
        asset = Assets.nativeOf(network)
    }

    /**
     * The result holds one entry, the native asset mapped to the address's Esplora balance,
     * whatever assets are asked for.
     */
    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> {
        try {
            val summary = esplora.address(account.address)
            return mapOf(asset to summary.balance)
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
    }

    /**
     * The cursor's token goes straight to Esplora as the page position. The next token it returns
     * becomes the next cursor, built with `HistoryCursors.ofText`.
     */
    override suspend fun historyPage(
        asset: Asset,
        account: Account,
        cursor: HistoryCursor?,
    ): HistoryPage {
        try {
            val (page, next) = esplora.transactionsPage(account.address, cursor?.token)
            // Without the tip the page is still returned, with confirmation counts left unknown.
            val tip = try {
                esplora.tipHeight()
            } catch (error: NetworkException) {
                null
            }
            return HistoryPage(
                records = page.map { toRecord(it, account.address, tip) },
                next = HistoryCursors.ofText(next),
            )
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
    }

    /**
     * The lambda gives `confirmationsFinality` a fresh count, which it pairs with the record's
     * stored confirmations.
     */
    override suspend fun finality(record: TxRecord, account: Account): TxFinality {
        try {
            // Esplora reports the confirming block height, not a count, so the
            // count is derived from the chain tip.
            return confirmationsFinality(network, record.confirmations) {
                val status = esplora.status(record.hash)
                val block = status.blockHeight
                if (!status.confirmed || block == null) {
                    0L
                } else {
                    // The block counts as one confirmation, so tip 800010 and block 800008 give 3.
                    // If the tip is read behind the block, e.g. tip 800007, the result would be 0;
                    // it is clamped to 1 because the status already says confirmed.
                    max(1L, esplora.tipHeight() - block + 1)
                }
            }
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
    }

    private fun toRecord(tx: EsploraTransaction, own: String, tip: Long?): TxRecord =
        esploraRecord(tx, own, tip, asset, network)

    /**
     * Quotes every tier against the same fetched rates and spendable coins, so all options share
     * one snapshot.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote {
        try {
            val rates = esplora.recommendedFees()
            val utxos = spendableUtxos(account)
            // Until the draft names a valid recipient, the fee is sized against a
            // P2WPKH output to the wallet's own script.
            val payee = draft.recipient?.let {
                (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.bitcoin
            } ?: BitcoinRecipient(
                BitcoinOutputType.P2WPKH,
                BitcoinAddress.p2wpkhScript(account.publicKey),
            )
            // Prices each tier as a full coin selection, including which coins get picked, not
            // just rate times an estimated size.
            val options = FeeTier.entries.map { tier ->
                bitcoinFeeOption(tier, rateFor(rates, tier), asset, utxos, payee, draft)
            }
            // Options whose prices come out the same are merged, and the quote gets a timestamp,
            // the total spendable balance and the market, so custom fees can be checked against it
            // later.
            return FeeQuote(
                asset,
                asset,
                collapseEqualTiers(options),
                context.clock.nowMillis(),
                sumOf(utxos),
                rates.market(utxos, payee),
            )
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
    }

    /**
     * Each market rate is raised to at least 1 sat/vB, matching `rateFor`, so a zero or negative
     * server rate never reaches a check or a builder.
     */
    private fun BitcoinFeeRates.market(
        utxos: List<Utxo>,
        recipient: BitcoinRecipient,
    ): FeeMarket.Bitcoin = FeeMarket.Bitcoin(
        fastestFee = fastest.coerceAtLeast(1),
        halfHourFee = halfHour.coerceAtLeast(1),
        hourFee = hour.coerceAtLeast(1),
        utxos = utxos,
        recipient = recipient,
    )

    /**
     * Fetches rates and coins, checks any custom fee, selects coins, builds the unsigned
     * transaction, and wraps it with its review summary for `sign`.
     */
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction {
        val account = accounts.get(network)
        // Throws if the recipient is not valid for this network.
        val valid = requireRecipient(network, request.recipient)
        // The validator is relied on to attach a Bitcoin recipient to a valid address on this
        // network; the `!!` throws if it does not.
        val recipient = valid.bitcoin!!
        // Send-max skips the zero check, because its amount is worked out by coin selection.
        if (!request.sendMax && request.amount.signum() <= 0) throw WalletException(WalletError.AmountZero)
        val rates: BitcoinFeeRates
        val utxos: List<Utxo>
        try {
            rates = esplora.recommendedFees()
            utxos = spendableUtxos(account)
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
        // A custom fee of another chain's kind is refused as NotApplicable. A Bitcoin one is
        // checked against the market built from these same coins and recipient, and the returned
        // issues become the review's custom-fee warnings.
        val customWarnings = request.customFee?.let { custom ->
            val rateFee = (custom as? CustomFee.Bitcoin)
                ?: throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
            requireCustomFee(
                CustomFees.bitcoinIssues(rateFee.satPerVbyte, rates.market(utxos, recipient)),
            )
        } ?: emptyList()
        // A custom sat/vB rate overrides the tier rate. Tier rates come from `rateFor` and are at
        // least 1.
        val rate = (request.customFee as? CustomFee.Bitcoin)?.satPerVbyte ?: rateFor(rates, request.tier)
        // With a custom fee, the shown tier is derived from where its rate sits in the market, not
        // taken from the request.
        val tier = request.customFee?.let { bitcoinTierFor(rate, rates.market(utxos, recipient)) }
            ?: request.tier
        // A null amount with sendMax asks the selector to spend everything after the fee.
        val result = CoinSelector.select(
            utxos = utxos,
            recipient = recipient,
            amount = if (request.sendMax) null else request.amount,
            feeRate = rate,
            sendMax = request.sendMax,
        )
        when (result) {
            is CoinSelectionResult.Success -> {
                val selection: CoinSelectionResult.Success = result
                val ownScript = BitcoinAddress.p2wpkhScript(account.publicKey)
                // Change, if any, goes back to the wallet's own P2WPKH script.
                val transaction = BitcoinTransactionBuilder.build(selection, recipient, ownScript)
                // The request is rewritten with the selected amount, which matters for send-max,
                // and with the derived tier. A later replacement or resend then sees what was
                // actually built.
                return context.newPrepared(
                    request.copy(amount = selection.amount, tier = tier),
                    ReviewSummary(
                        asset = asset,
                        network = network,
                        from = account.address,
                        to = valid.address,
                        amount = selection.amount,
                        fee = selection.fee,
                        maxFee = selection.fee,
                        feeAsset = asset,
                        total = selection.amount + selection.fee,
                        tier = tier,
                        etaSeconds = bitcoinEtaSeconds(tier),
                        warnings = warningsFor(
                            network, valid.address, accounts, selection.feeExceeds25Percent,
                        ),
                        feePercentOfAmount = feeRatio(
                            asset, selection.amount, asset, selection.fee, prices,
                        ).second,
                        customFee = request.customFee,
                        customFeeWarnings = customWarnings,
                    ),
                    PreparedPayload.Bitcoin(transaction),
                )
            }
            is CoinSelectionResult.Failure -> {
                // Only an amount above the whole spendable balance is reported as
                // insufficient funds; every other failure maps to the selection error.
                val spendable = sumOf(utxos)
                // Example: spendable 50,000 sats and amount 60,000 gives InsufficientFunds. Amount
                // 49,900, where only the fee pushes past the balance, goes through
                // `bitcoinSelectionError` so the message can mention the fee.
                val genuinelyInsufficient =
                    result.error == CoinSelectionError.INSUFFICIENT_FUNDS &&
                        !request.sendMax && request.amount > spendable
                throw WalletException(
                    if (genuinelyInsufficient) {
                        WalletError.InsufficientFunds(asset)
                    } else {
                        bitcoinSelectionError(result.error, recipient, request.sendMax)
                    },
                )
            }
        }
    }

    /**
     * Prices every tier plus a floor option for replacing a pending outgoing transaction, together
     * with the plan `prepareReplacement` relies on.
     */
    override suspend fun replacementQuote(
        record: TxRecord,
        kind: ReplacementKind,
        account: Account,
    ): ReplacementQuote {
        val state = try {
            replacementState(record, account)
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
        val options = FeeTier.entries.map { tier ->
            replacementOption(state, tier, rateFor(state.rates, tier), kind)
        }
        // The floor option is built at 1 sat/vB and labelled SLOW. It uses the same builder as the
        // tier options.
        val minimum = replacementOption(state, FeeTier.SLOW, 1, kind)
        // A cancellation or self-transfer returns the whole input total; any other
        // replacement can at most pay what the recipients receive.
        val selfTransfer = kind == ReplacementKind.CANCEL ||
            BitcoinReplacementBuilder.isSelfTransfer(state.original, state.ownScript)
        // A self-transfer, like a cancellation, returns the whole input total to the wallet, so
        // the total is the ceiling. For example, inputs of 30,000 and 20,000 allow up to 50,000.
        val maximumAmount = if (selfTransfer) {
            sumOf(state.original.inputs)
        } else {
            recipientsTotal(state)
        }
        // The original fee fills both the current-fee and maximum-fee slots, since a Bitcoin fee
        // is fixed once signed.
        return ReplacementQuote(
            record,
            kind,
            asset,
            asset,
            maximumAmount,
            state.original.fee,
            state.original.fee,
            FeeParameters.Bitcoin(
                satPerVbyte = ceilDiv(state.original.fee, BigInteger.valueOf(state.original.vsize.toLong())).toLong(),
                vsize = state.original.vsize,
            ),
            options,
            minimum,
            state.market,
            context.clock.nowMillis(),
            ReplacementPlan.Bitcoin(state.original, state.ownScript),
        )
    }

    /**
     * Rebuilds the replacement from a fresh `replacementState` rather than the quoted plan, so
     * changes on the chain since the quote are taken into account.
     */
    override suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable?,
    ): PreparedTransaction {
        val account = accounts.get(network)
        val state = try {
            replacementState(request.original, account)
        } catch (error: NetworkException) {
            throw WalletException(error.toWalletError(), error)
        }
        val customWarnings = request.customFee?.let { custom ->
            val rateFee = (custom as? CustomFee.Bitcoin)
                ?: throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
            // Custom rates are checked against the market priced on the extra confirmed coins.
            requireCustomFee(CustomFees.bitcoinIssues(rateFee.satPerVbyte, state.market))
        } ?: emptyList()
        val rate = (request.customFee as? CustomFee.Bitcoin)?.satPerVbyte ?: rateFor(state.rates, request.tier)
        // The last argument is true only when no custom fee was given. The builder gets the same
        // true from `replacementOption`, so tier options and a tier-based prepare are built the
        // same way.
        val result = BitcoinReplacementBuilder.build(
            state.original,
            state.ownScript,
            state.extras,
            rate,
            request.kind,
            request.customFee == null,
        )
        // A custom rate below the replacement minimum becomes an InvalidCustomFee naming the
        // shortfall. Other builder failures carry their own wallet error.
        val success = when (result) {
            is BitcoinReplacementBuilder.Result.Success -> result
            is BitcoinReplacementBuilder.Result.BelowMinimum ->
                throw WalletException(WalletError.InvalidCustomFee(listOf(bitcoinReplacementTooLow(result))))
            is BitcoinReplacementBuilder.Result.Failure -> throw WalletException(result.error)
        }
        // A self-transfer is treated like a cancel, so both the review and the request point back
        // at the wallet's own address.
        val cancel = request.kind == ReplacementKind.CANCEL ||
            BitcoinReplacementBuilder.isSelfTransfer(state.original, state.ownScript)
        // The tier is derived from the rate the builder actually used, which may differ from the
        // custom rate asked for.
        val tier = success.satPerVbyte.takeIf { request.customFee != null }
            ?.let { bitcoinTierFor(it, state.market) } ?: request.tier
        // Fallback order: the first output not paying this address, then the record's
        // counterparty, then the wallet's own address.
        val originalRecipient = state.recipientAddress ?: request.original.counterparty ?: account.address
        // This request records what the replacement pays. It is not used to select coins again.
        val sendRequest = SendRequest(
            asset = asset,
            recipient = if (cancel) account.address else originalRecipient,
            amount = success.amount,
            tier = tier,
            customFee = request.customFee,
        )
        // A cancellation carries no fiat ratio and raises no fee warning.
        val fiat = if (cancel) {
            // The first value, false, means no HIGH_FEE warning; the null means no fee percentage.
            false to null
        } else {
            feeRatio(asset, success.amount, asset, success.fee, prices)
        }
        // Unlike `prepare`, the only warning here comes from the fee ratio. The original fee fills
        // both current-fee slots of the replacement summary.
        val review = ReviewSummary(
            asset = asset,
            network = network,
            from = account.address,
            to = if (cancel) account.address else originalRecipient,
            amount = success.amount,
            fee = success.fee,
            maxFee = success.fee,
            feeAsset = asset,
            total = success.amount + success.fee,
            tier = tier,
            etaSeconds = bitcoinEtaSeconds(tier),
            warnings = if (fiat.first) mutableSetOf(SendWarning.HIGH_FEE) else mutableSetOf<SendWarning>(),
            feePercentOfAmount = fiat.second,
            customFee = request.customFee,
            replacement = ReplacementSummary(request.kind, state.original.txid, state.original.fee, state.original.fee, request.original),
            customFeeWarnings = customWarnings,
        )
        // The payload is the transaction built by the replacement builder, handed to `sign` like
        // any other prepared send.
        return context.newPrepared(sendRequest, review, PreparedPayload.Bitcoin(success.tx))
    }

    /** Sum of the original outputs that do not pay back to the wallet's own script. */
    private fun recipientsTotal(state: ReplacementState): BigInteger =
        state.original.outputs
            .filterNot { it.scriptPubKey.contentEquals(state.ownScript) }
            .fold(BigInteger.ZERO) { acc, output -> acc + output.value }

    /** Everything a replacement needs, gathered once and consistently. */
    private class ReplacementState(
        val original: BitcoinOriginal,
        val ownScript: ByteArray,
        val extras: List<Utxo>,
        val rates: BitcoinFeeRates,
        val market: FeeMarket.Bitcoin,
        val recipientAddress: String?,
    )

    /**
     * The coins a replacement may spend and the rates it must respect.
     *
     * Refuses incoming or confirmed transactions, ones Esplora no longer finds,
     * ones not spending only this address's coins, ones that do not signal
     * replaceability, and ones already spent by an unconfirmed descendant.
     */
    private suspend fun replacementState(record: TxRecord, account: Account): ReplacementState {
        /**
         * Each check throws a ReplacementUnavailable wallet error with its reason, and the cheap
         * local checks run before any network call.
         */
        if (record.direction == TxDirection.IN) {
            throw replacementUnavailable(ReplacementUnavailableReason.NOT_OUTGOING)
        }
        /**
         * A stored record that is not pending is refused without asking the server.
         */
        if (record.status != TxStatus.PENDING) {
            throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        }
        /**
         * Both identities are needed: the address is compared with Esplora's input addresses, and
         * the script is compared with raw outputs.
         */
        val own = account.address
        val ownScript = BitcoinAddress.p2wpkhScript(account.publicKey)
        /**
         * A 404 means Esplora no longer knows the transaction and becomes NOT_FOUND. Other HTTP
         * errors are rethrown for the caller to map.
         */
        val tx = try {
            esplora.transaction(record.hash)
        } catch (error: NetworkException.Http) {
            if (error.code != 404) throw error
            throw replacementUnavailable(ReplacementUnavailableReason.NOT_FOUND)
        }
        /**
         * The server may have seen a confirmation that the stored record has not caught up with
         * yet.
         */
        if (tx.status.confirmed) {
            throw replacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
        }
        /**
         * Every input must be a non-coinbase spend from this address, otherwise the wallet cannot
         * sign a conflicting replacement. An empty input list is refused too.
         */
        val spendsOnlyOurs = tx.vin.isNotEmpty() &&
            tx.vin.all { it.prevout?.address == own && !it.isCoinbase }
        if (!spendsOnlyOurs) {
            throw replacementUnavailable(ReplacementUnavailableReason.NOT_OURS)
        }
        /**
         * An input with no reported sequence is treated as final. One input below 0xFFFFFFFE is
         * enough to signal opt-in replacement.
         */
        val signals = tx.vin.any { (it.sequence ?: FINAL_SEQUENCE) < RBF_SEQUENCE_LIMIT }
        if (!signals) throw replacementUnavailable(ReplacementUnavailableReason.NOT_REPLACEABLE)
        /**
         * Weight is required, because the vsize and the minimum replacement fee both depend on it.
         */
        val weight = tx.weight ?: throw NetworkException.InvalidResponse("weight")
        /**
         * `prevout` cannot be null here, because `spendsOnlyOurs` already matched each prevout's
         * address against this non-null address.
         */
        val inputs = tx.vin.map { vin ->
            Utxo(
                txid = vin.txid ?: throw NetworkException.InvalidResponse("vin"),
                vout = vin.vout ?: throw NetworkException.InvalidResponse("vin"),
                value = vin.prevout!!.value,
            )
        }
        /**
         * Each output script must be valid hex, since `recipientsTotal` compares the decoded bytes
         * with the wallet's own script.
         */
        val outputs = tx.vout.map { vout ->
            val script = vout.scriptPubKey?.takeIf { Hex.isValid(it) }
                ?: throw NetworkException.InvalidResponse("vout")
            TxOutput(value = vout.value, scriptPubKey = Hex.decode(script))
        }
        /**
         * Vsize is weight divided by 4, rounded up. For example, weight 561 gives (561+3)/4 = 141.
         */
        val original = BitcoinOriginal(
            txid = tx.txid,
            inputs = inputs,
            outputs = outputs,
            fee = tx.fee,
            vsize = ((weight + 3) / 4).toInt(),
        )
        // An unconfirmed spend of any output is a descendant, which is refused.
        val outspends = esplora.outspends(record.hash)
        /**
         * A confirmed spend is not counted here. Any spent output whose status is missing or
         * unconfirmed counts as a pending descendant.
         */
        if (outspends.any { it.spent && it.status?.confirmed != true }) {
            throw replacementUnavailable(ReplacementUnavailableReason.HAS_DESCENDANTS)
        }
        // Only confirmed coins are offered as extra inputs.
        val extras = esplora.utxos(own).filter { it.status.confirmed }.map {
            // Only confirmed coins are kept as extra inputs, and they are copied into plain Utxo
            // values.
            Utxo(txid = it.txid, vout = it.vout, value = it.value)
        }
        /**
         * Rates are fetched last, right before the market is priced for this state.
         */
        val rates = esplora.recommendedFees()
        /**
         * A transaction whose outputs all pay this address gives null here, and the market is then
         * sized against the wallet's own P2WPKH script.
         */
        val recipientAddress = tx.vout.firstOrNull { it.address != own }?.address
        /**
         * The recipient only sets the output type used to size the market. An address that fails
         * validation falls back to the wallet's own P2WPKH script.
         */
        val recipient = recipientAddress?.let {
            (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.bitcoin
        } ?: BitcoinRecipient(BitcoinOutputType.P2WPKH, ownScript)
        /**
         * Rates and market come from the same fetch, so the tier options and the custom-fee checks
         * use the same numbers.
         */
        return ReplacementState(original, ownScript, extras, rates, rates.market(extras, recipient), recipientAddress)
    }

    /**
     * One replacement option at [tier].
     *
     * A tier the wallet cannot afford is still returned, priced and marked
     * with the reason it is unavailable.
     */
    private fun replacementOption(
        state: ReplacementState,
        tier: FeeTier,
        rate: Long,
        kind: ReplacementKind,
    ): FeeOption {
        // The same builder call as in `prepareReplacement` with no custom fee, so each option
        // shows what a prepare at that tier would build.
        val result = BitcoinReplacementBuilder.build(state.original, state.ownScript, state.extras, rate, kind, true)
        // Any result other than Success still becomes an option, so the user sees the price of the
        // tier they cannot afford.
        return when (result) {
            is BitcoinReplacementBuilder.Result.Success -> FeeOption(
                tier = tier,
                fee = result.fee,
                maxFee = result.fee,
                etaSeconds = bitcoinEtaSeconds(tier),
                parameters = FeeParameters.Bitcoin(result.satPerVbyte, result.vsize),
                maxSendable = result.amount,
            )
            else -> {
                // Priced at the requested rate, never below the replacement minimum.
                val vsize = BitcoinSize.estimateVsize(
                    state.original.inputs.size,
                    state.original.outputs.map { it.scriptPubKey.size },
                )
                // Example: vsize 141 at 10 sat/vB is 1,410 sats, raised to the original's
                // replacement minimum if that is higher.
                val fee = (BigInteger.valueOf(vsize.toLong()) * BigInteger.valueOf(rate))
                    .max(BitcoinReplacementBuilder.minimumFee(state.original, vsize))
                // A BelowMinimum result carries no wallet error, so it is reported as
                // InsufficientFundsWithFee. Zero sendable marks the option as unusable.
                FeeOption(
                    tier = tier,
                    fee = fee,
                    maxFee = fee,
                    etaSeconds = bitcoinEtaSeconds(tier),
                    parameters = FeeParameters.Bitcoin(rate, vsize),
                    maxSendable = BigInteger.ZERO,
                    error = (result as? BitcoinReplacementBuilder.Result.Failure)?.error
                        ?: WalletError.InsufficientFundsWithFee,
                )
            }
        }
    }

    /**
     * Derives the account key from the mnemonic, checks that every input is locked to that key,
     * signs, and clears the key bytes in a `finally` block.
     */
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        // Only the Bitcoin payload from `prepare` or `prepareReplacement` is accepted; any other
        // payload fails the cast.
        val unsigned = (prepared.payload as PreparedPayload.Bitcoin).tx
        val path = network.derivationPath
        // The seed is zeroed as soon as the master key is built, and each intermediate key is
        // wiped right after its use.
        val seed = mnemonic.seed()
        val privateKey: ByteArray
        // The Ed25519 branch uses SLIP-10 derivation; the other branch uses extended secp256k1
        // keys. Both use the network's derivation path.
        if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        }
        // The `finally` block zeroes the private key whether signing succeeds or throws.
        val signed = try {
            // The key must be a valid secp256k1 scalar, or 32 bytes on an Ed25519 family;
            // otherwise `check` throws IllegalStateException.
            check(
                if (network.family.usesEd25519) privateKey.size == 32 else Secp256k1.isValidPrivateKey(privateKey),
            )
            // The script is rebuilt from the derived key, not from the account, so a wrong
            // mnemonic is caught by the script check below.
            val ownScriptPubKey = BitcoinAddress.p2wpkhScript(Secp256k1.publicKey(privateKey))
            // Every input must pay to the wallet's own script, or this key cannot sign it.
            if (unsigned.inputs.any { !it.scriptPubKey.contentEquals(ownScriptPubKey) }) {
                // Any input locked to another script makes the whole signing fail before anything
                // is signed.
                throw WalletException(WalletError.SigningFailed)
            }
            // Signs every input as P2WPKH with the one derived key.
            BitcoinSigner.signP2wpkh(unsigned, privateKey)
        } finally {
            privateKey.fill(0)
        }
        // The txid is taken from the signed transaction and gives both the returned hash and the
        // explorer link.
        val hash = signed.txid()
        return SignedTransaction(
            prepared, hash, network.explorer.transaction(hash), SignedPayload.Bitcoin(signed),
        )
    }

    /**
     * Sends the raw transaction hex to Esplora. Only a call that returns without an exception
     * counts as Sent.
     */
    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        // Expects the payload produced by `sign`; any other payload fails the cast.
        val transaction = (signed.payload as SignedPayload.Bitcoin).tx
        try {
            // The transaction is serialized and hex-encoded, which is the body Esplora's broadcast
            // takes.
            esplora.broadcast(transaction.serialize().toHex())
        } catch (error: NetworkException) {
            // A failure returns a Rejected or Unknown result instead of throwing, so a possibly
            // sent transaction keeps its hash.
            return broadcastFailure(error, signed)
        }
        // Success reports the hash and link computed at signing, not a value returned by the
        // server.
        return BroadcastResult.Sent(signed.hash, signed.explorerUrl)
    }

    /**
     * Confirmed coins, plus unconfirmed ones from transactions that spend only
     * this address's coins.
     */
    private suspend fun spendableUtxos(account: Account): List<Utxo> {
        // Unconfirmed coins are kept only when their own transaction spends nothing but this
        // address's coins, so coins from outside senders wait for confirmation.
        val utxos = esplora.utxos(account.address)
        // Collects the txids of unconfirmed coins that need the history lookup.
        val pendingIds = utxos.filterNot { it.status.confirmed }.map { it.txid }.toSet()
        // With nothing pending, the extra history request is skipped.
        val ownPending = if (pendingIds.isEmpty()) emptySet() else ownTransactions(account.address, pendingIds)
        // Confirmed coins always pass; pending ones pass only if their txid was found by
        // `ownTransactions`.
        return utxos.filter { it.status.confirmed || it.txid in ownPending }
            .map { Utxo(txid = it.txid, vout = it.vout, value = it.value) }
    }

    /**
     * Returns the txids among `txids` whose inputs all came from `address`. An empty result leaves
     * only confirmed coins spendable.
     */
    private suspend fun ownTransactions(address: String, txids: Set<String>): Set<String> {
        val history = try {
            // A failed history fetch does not fail the caller; no pending coin is then treated as
            // this address's own.
            esplora.transactions(address)
        } catch (error: NetworkException) {
            return emptySet()
        }
        // A transaction counts only if it appears in the fetched history, has inputs, and every
        // input's prevout is this address.
        return history
            .filter { transaction ->
                transaction.txid in txids &&
                    transaction.vin.isNotEmpty() &&
                    transaction.vin.all { input -> input.prevout?.address == address }
            }
            .mapTo(mutableSetOf()) { it.txid }
    }

    /**
     * SLOW uses the hour rate, NORMAL the half-hour rate and FAST the fastest rate. Each is raised
     * to at least 1 sat/vB.
     */
    private fun rateFor(rates: BitcoinFeeRates, tier: FeeTier): Long =
        when (tier) {
            FeeTier.SLOW -> rates.hour
            FeeTier.NORMAL -> rates.halfHour
            FeeTier.FAST -> rates.fastest
        }.coerceAtLeast(1)

    /**
     * The sequence bounds used by the replaceability check in `replacementState`.
     */
    private companion object {
        // Sequence of a final input; sequences below RBF_SEQUENCE_LIMIT signal opt-in replacement.
        const val FINAL_SEQUENCE = 4294967295L
        // 0xFFFFFFFE. Any input sequence below it signals opt-in replace-by-fee as in BIP 125.
        const val RBF_SEQUENCE_LIMIT = 4294967294L
    }
}
