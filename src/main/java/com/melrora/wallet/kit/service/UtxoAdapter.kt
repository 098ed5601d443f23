/*
 * Connects a wallet to one UTXO chain through an ordered list of Esplora, Blockbook and
 * BlockCypher backends, trying them in turn for balances, history, confirmations and spendable
 * outputs. Fee rates come from Esplora's recommended fees when a fee source is configured;
 * otherwise each tier is rated by Blockbook estimates, then BlockCypher levels, then the
 * configured minimum. A transfer goes through prepare, then sign, then broadcast. Prepare selects
 * coins, builds the transaction and records the index of the backend that listed the UTXOs. Sign
 * derives the key from the mnemonic, and broadcast sends through the backend at that recorded
 * index.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.bitcoin.BitcoinSigner
import com.melrora.wallet.kit.bitcoin.BitcoinTransactionBuilder
import com.melrora.wallet.kit.bitcoin.CoinSelectionError
import com.melrora.wallet.kit.bitcoin.CoinSelectionResult
import com.melrora.wallet.kit.bitcoin.CoinSelector
import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.UtxoApiKind
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.BlockCypherClient
import com.melrora.wallet.kit.net.BlockbookClient
import com.melrora.wallet.kit.net.EsploraClient
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.readFailover

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** UTXO chains, read through Esplora, Blockbook or BlockCypher backends in configured order with failover. */
class UtxoAdapter internal constructor(
    override val network: Network,
    private val http: HttpClient,
    private val context: PrepareContext,
) : ChainAdapter {
    /**
     * The cast throws when the network's endpoints are not the UTXO kind, so the adapter cannot be
     * built for another chain family.
     */
    private val endpoints = network.endpoints as NetworkEndpoints.Utxo
    /**
     * Fails construction with an IllegalArgumentException when the network has no UTXO fee
     * settings.
     */
    private val fees = requireNotNull(network.utxoFees) { "not a utxo network" }
    private val policy = fees.policy
    private val asset = Assets.nativeOf(network)
    /** One backend per configured API, in declared (= preference) order. */
    private val backends: List<UtxoBackend> = endpoints.apis.map {
        // Each configured API entry becomes exactly one backend, so positions in this list line up
        // with the configured API order.
        when (it.kind) {
            // The fee URL is the network's fee rate source when one is set; otherwise it is this
            // instance's base URL followed by "/v1/fees/recommended".
            UtxoApiKind.ESPLORA -> EsploraBackend(
                EsploraClient(http, NetworkEndpoints.Esplora(
                    apiUrls = listOf(it.baseUrl),
                    feeEstimatesUrl = endpoints.feeRateSource ?: (it.baseUrl + "/v1/fees/recommended"),
                )),
                it.baseUrl,
            )
            // The network's display name is passed to the Blockbook client along with its base
            // URL.
            UtxoApiKind.BLOCKBOOK -> BlockbookBackend(BlockbookClient(http, it.baseUrl, network.displayName))
            UtxoApiKind.BLOCKCYPHER -> BlockCypherBackend(BlockCypherClient(http, it.baseUrl))
        }
    }

    /** Backends that serve address history: the configured history instances, then any other BlockCypher. */
    private val historyBackends: List<UtxoBackend> = backends.filter { it.baseUrl in endpoints.historyUrls } +
        backends.filter { it is BlockCypherBackend && it.baseUrl !in endpoints.historyUrls }

    /** Run [block] against [apis] with failover; the answer is paired with the answering backend's index. */
    private suspend fun <T> read(apis: List<UtxoBackend> = backends, block: suspend (UtxoBackend) -> T): Pair<Int, T> =
        http.readFailover(apis, { it.baseUrl }) { backends.indexOf(it) to block(it) }

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> = try {
        // The map always has one entry, for the network's native asset, whatever assets are
        // requested; the answering backend's index is dropped.
        mapOf(asset to read { it.balanceOf(account) }.second)
    } catch (e: NetworkException) {
        // Only NetworkException is translated into a WalletException; any other exception
        // propagates unchanged.
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage =
        try {
            // With no history backend, a single empty page with no next cursor is returned,
            // whatever cursor was passed.
            if (historyBackends.isEmpty()) {
                HistoryPage(emptyList(), null)
            } else {
                // The cursor token is "<backend kind>:<backend cursor>": only backends of that kind can continue it.
                val token = cursor?.token
                // Splitting with a limit of 2 keeps later colons inside the backend cursor, so
                // "BLOCKBOOK:a:b" gives the kind "BLOCKBOOK" and the cursor "a:b". A token with no
                // colon yields null here.
                val tokenApi = token?.split(':', limit = 2)?.takeIf { it.size == 2 }?.get(0)
                val backendCursor = token?.split(':', limit = 2)?.takeIf { it.size == 2 }?.get(1)
                // A supplied cursor whose token has no kind prefix is rejected, rather than being
                // treated as a first-page request.
                if (cursor != null && tokenApi == null) throw HistoryCursors.invalid()
                val eligible =
                    if (tokenApi == null) historyBackends else historyBackends.filter { it.kind.name == tokenApi }
                // No configured backend of the cursor's kind is left to continue it.
                if (eligible.isEmpty()) throw HistoryCursors.invalid()
                // read computes the index against the full backend list via indexOf, so apiIndex
                // is valid for backends even though only the eligible subset was tried.
                val (apiIndex, page) = read(eligible) { it.historyPageOf(account, asset, this, backendCursor) }
                // A null next cursor from the backend ends paging. Otherwise the answering
                // backend's kind is prefixed so the next call is limited to backends of that kind.
                val tagged = page.second?.let { HistoryCursor(backends[apiIndex].kind.name + ":" + it) }
                HistoryPage(page.first, tagged)
            }
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }

    override suspend fun finality(record: TxRecord, account: Account): TxFinality = try {
        // confirmationsFinality gets the record's stored count together with a lambda that reads
        // fresh confirmations through backend failover.
        confirmationsFinality(network, record.confirmations) { read { it.confirmationsOf(record) }.second }
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * The backend index is returned with the outputs so prepare can store it, and broadcast later
     * uses the same backend that reported these UTXOs.
     */
    private suspend fun spendable(account: Account): Pair<Int, List<Utxo>> =
        read { it.spendableOf(account) }

    private suspend fun rates(): UtxoRates {
        // Only the first Esplora backend is asked for recommended fees, with no failover to other
        // Esplora instances.
        val esplora = backends.filterIsInstance<EsploraBackend>().firstOrNull()
        if (endpoints.feeRateSource != null && esplora != null) {
            try {
                // Each Esplora level is clamped into the configured range; a network failure here
                // falls through to the per-tier path.
                val recommended = esplora.recommendedFees()
                return UtxoRates(
                    fast = fees.clamp(recommended.fastest),
                    normal = fees.clamp(recommended.halfHour),
                    slow = fees.clamp(recommended.hour),
                )
            } catch (_: NetworkException) {
                // Fall back below.
            }
        }
        // Every Blockbook backend is tried with failover for each tier's estimate.
        val blockbooks = backends.filterIsInstance<BlockbookBackend>()
        // BlockCypher's fee levels, fetched at most once per call and only for a tier Blockbook could not rate.
        var cypher: Result<Triple<BigInteger, BigInteger, BigInteger>>? = null
        // Returns null when there is no BlockCypher backend or when its fetch failed, leaving the
        // caller to use the minimum rate.
        suspend fun cypherRate(tier: FeeTier): Long? {
            // Only the first BlockCypher backend is used.
            val backend = backends.filterIsInstance<BlockCypherBackend>().firstOrNull() ?: return null
            // The cached result, success or failure, is shared across the three tiers of a single
            // rates() call.
            val levels = cypher ?: run {
                // A failure is kept as a value: it is not fetched again and does not fail the quote.
                val fetched: Result<Triple<BigInteger, BigInteger, BigInteger>> = try {
                    Result.success(http.readFailover(listOf(backend), { it.baseUrl }) { it.feesPerKilobyte() })
                } catch (e: NetworkException) {
                    Result.failure(e)
                }
                fetched.also { cypher = it }
            }
            val triple = levels.getOrNull() ?: return null
            val perKilo = when (tier) {
                FeeTier.FAST -> triple.first
                FeeTier.NORMAL -> triple.second
                FeeTier.SLOW -> triple.third
            }
            // The chosen level is converted to the family's unit and then clamped.
            return fees.clamp(perKilobyteToRate(perKilo))
        }
        // Each tier resolves independently: a failed estimate for one confirmation target
        // degrades only that tier.
        suspend fun tierRate(tier: FeeTier): Long {
            // A tier with no configured confirmation target gets the minimum rate directly,
            // without any network call.
            val blocks = fees.estimateFeeBlocks[tier] ?: return fees.minFeeRate
            if (blockbooks.isNotEmpty()) {
                try {
                    // The estimate is asked for the tier's configured number of blocks.
                    val estimate = http.readFailover(blockbooks, { it.baseUrl }) { it.estimateFee(blocks) }
                    // A missing estimate falls to the minimum rate without consulting BlockCypher.
                    val rate = estimate?.let { toRate(it) } ?: fees.minFeeRate
                    return fees.clamp(rate)
                } catch (_: NetworkException) {
                    // Fall back to BlockCypher below.
                }
            }
            // BlockCypher is consulted only when there are no Blockbook backends or all of them
            // failed.
            return cypherRate(tier) ?: fees.minFeeRate
        }
        // Tiers resolve one after another in Fast, Normal, Slow order, so any BlockCypher fetch
        // happens on the first tier that needs it.
        return UtxoRates(fast = tierRate(FeeTier.FAST), normal = tierRate(FeeTier.NORMAL), slow = tierRate(FeeTier.SLOW))
    }

    /** Converts a BlockCypher per-kilobyte level to the family's rate unit. */
    private fun perKilobyteToRate(perKilo: BigInteger): Long {
        // For per-kilobyte families the level passes through unchanged. Otherwise it is divided by
        // 1000 rounding up, so 12345 per kB becomes (12345 + 999) / 1000 = 13.
        val perVbyte = if (fees.perKilobyte) perKilo else {
            // Round up.
            (perKilo + BigInteger.valueOf(999)) / BigInteger.valueOf(1000)
        }
        // Values beyond Long.MAX_VALUE are capped rather than overflowing.
        return perVbyte.min(BigInteger.valueOf(Long.MAX_VALUE)).toLong()
    }

    /** Converts a Blockbook estimate in coins per kilobyte to the family's atomic rate unit, rounded up. */
    private fun toRate(coinsPerKilo: BigDecimal): Long {
        // With 8 decimals, 0.000123456 coins per kB becomes 12345.6 atomic units per kB.
        val perKilo = coinsPerKilo.movePointRight(asset.decimals)
        // Continuing the example, a per-vbyte family gets 12.3456, which CEILING rounds to 13 on
        // the next line.
        val perVbyte = if (fees.perKilobyte) perKilo else perKilo.movePointLeft(3)
        return perVbyte.setScale(0, RoundingMode.CEILING).min(BigDecimal.valueOf(Long.MAX_VALUE)).toLong()
    }

    /** Our own scriptPubKey, used for change and as the fallback recipient. */
    private fun ownScript(account: Account): ByteArray =
        if (policy.segwit) UtxoAddressFormat.p2wpkhScript(account.publicKey)
        else UtxoAddressFormat.p2pkhScript(Hashes.hash160(account.publicKey))

    /**
     * Price with the real recipient's output type so the fee matches what the transaction will pay.
     * Without a usable recipient the wallet's own output type is used.
     */
    private fun recipientOrOwn(input: String?, account: Account): BitcoinRecipient {
        // A null, invalid or non-UTXO address gives a null candidate.
        val candidate = input?.let { (AddressValidator.validate(network, it) as? AddressValidation.Valid)?.bitcoin }
        // A parsed recipient is kept only when the policy has a dust limit for its output type;
        // otherwise pricing uses the wallet's own output type.
        if (candidate != null && policy.dustLimit(candidate.type) != null) return candidate
        return BitcoinRecipient(policy.walletOutputType, ownScript(account))
    }

    /**
     * Per-kilobyte families get the Dogecoin market, which also carries the minimum fee rate; the
     * others get the Bitcoin market.
     */
    private fun market(rates: UtxoRates, utxos: List<Utxo>, recipient: BitcoinRecipient): FeeMarket =
        if (fees.perKilobyte)
            /**
             * Both market kinds receive the same UTXOs, recipient and policy that coin selection
             * will later use.
             */
            FeeMarket.Dogecoin(rates.fast, rates.normal, rates.slow, fees.minFeeRate, utxos, recipient, policy)
        else FeeMarket.Bitcoin(rates.fast, rates.normal, rates.slow, utxos, recipient, policy)

    /** Target confirmation time per tier. */
    private fun eta(tier: FeeTier): Long = utxoEtaSeconds(network, tier)

    /**
     * Every NetworkException raised while quoting, including UTXO and rate reads, becomes a
     * WalletException.
     */
    override suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote = try {
        // The backend index is not needed for a quote and is discarded.
        val utxos = spendable(account).second
        val rates = rates()
        val recipient = recipientOrOwn(draft.recipient, account)
        // Three options, but only the tiers that actually pay differently.
        val options = collapsedTiers(rates).map { tier ->
            bitcoinFeeOption(tier, rates.rate(tier), asset, utxos, recipient, draft, null, policy, eta(tier))
        }
        // The spendable balance is the total of the listed UTXOs, and the quote is stamped with
        // the context clock.
        FeeQuote(asset, asset, options, context.clock.nowMillis(), spendableBalance = sumOf(utxos),
            market = market(rates, utxos, recipient))
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Drops tiers that quote the same rate as a tier already kept, preferring Normal, then Fast,
     * then Slow; the survivors keep the [FeeTier] order.
     */
    private fun collapsedTiers(rates: UtxoRates): List<FeeTier> =
        listOf(FeeTier.NORMAL, FeeTier.FAST, FeeTier.SLOW)
            .distinctBy { rates.rate(it) }
            .let { kept -> FeeTier.entries.filter { it in kept.toSet() } }

    /**
     * Unlike feeQuote, prepare rejects unsupported recipients instead of falling back to the
     * wallet's own output type.
     */
    override suspend fun prepare(request: SendRequest, accounts: WalletAccounts, prices: PriceTable?): PreparedTransaction {
        val account = accounts.get(network)
        val valid = requireRecipient(network, request.recipient)
        // An address that validates but has no UTXO form is reported as unsupported.
        val recipient = valid.bitcoin
            ?: throw WalletException(WalletError.InvalidAddress(AddressError.UNSUPPORTED, null))
        // The same dust-limit test as in recipientOrOwn, but here a missing limit is an error.
        if (policy.dustLimit(recipient.type) == null) {
            throw WalletException(WalletError.InvalidAddress(AddressError.UNSUPPORTED, null))
        }
        // A zero or negative amount is rejected unless the request sends the maximum.
        if (!request.sendMax && request.amount.signum() <= 0) throw WalletException(WalletError.AmountZero)

        // The index of the backend that listed the UTXOs travels in the prepared payload for
        // broadcast.
        val (utxoApi, utxos) = try {
            spendable(account)
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
        val rates = try {
            rates()
        } catch (e: NetworkException) {
            throw WalletException(e.toWalletError(), e)
        }
        val market = market(rates, utxos, recipient)
        val custom = request.customFee
        // A custom fee must match the market family; for example, a Bitcoin custom fee on a
        // per-kilobyte network is NotApplicable.
        val issues = when {
            custom == null -> emptyList()
            custom is CustomFee.Bitcoin && market is FeeMarket.Bitcoin ->
                requireCustomFee(CustomFees.bitcoinIssues(custom.satPerVbyte, market))
            custom is CustomFee.Dogecoin && market is FeeMarket.Dogecoin ->
                requireCustomFee(CustomFees.dogecoinIssues(custom.koinuPerKilobyte, market))
            else -> throw WalletException(WalletError.InvalidCustomFee(listOf(CustomFeeIssue.NotApplicable)))
        }
        // A custom fee overrides the tier rate and is already in the family's unit, either per
        // vbyte or per kilobyte.
        val rate = when (custom) {
            is CustomFee.Bitcoin -> custom.satPerVbyte
            is CustomFee.Dogecoin -> custom.koinuPerKilobyte
            else -> rates.rate(request.tier)
        }
        // For a custom fee, the reported tier is derived from where that rate falls in the market
        // rather than taken from the request.
        val tier = when {
            custom == null -> request.tier
            market is FeeMarket.Bitcoin -> bitcoinTierFor(rate, market)
            market is FeeMarket.Dogecoin -> dogecoinTierFor(rate, market)
            else -> request.tier
        }
        // A null target with sendMax lets the selector determine the amount to send.
        val target = if (request.sendMax) null else request.amount
        when (val result = CoinSelector.select(utxos, recipient, target, rate, request.sendMax, policy)) {
            is CoinSelectionResult.Success -> {
                val transaction = BitcoinTransactionBuilder.build(
                    result, recipient, ownScript(account), policy.transactionVersion,
                )
                // Only the percentage from feeRatio is kept for the summary.
                val percent = feeRatio(asset, result.amount, asset, result.fee, prices).second
                val etaSeconds = eta(tier)
                val summary = ReviewSummary(
                    asset, network,
                    account.address, valid.address,
                    result.amount, result.fee,
                    result.fee, asset,
                    result.amount + result.fee, tier,
                    etaSeconds,
                    warningsFor(network, valid.address, accounts, result.feeExceeds25Percent),
                    percent, custom, customFeeWarnings = issues,
                )
                // The request is copied with the selected amount, which for a send-max is the
                // amount actually sent, and with the resolved tier.
                return context.newPrepared(
                    request.copy(amount = result.amount, tier = tier),
                    summary,
                    PreparedPayload.Utxo(transaction, utxoApi),
                )
            }
            is CoinSelectionResult.Failure -> {
                // InsufficientFunds is reported only when the amount alone exceeds all UTXOs; with
                // 10000 available and 9900 requested, the shortfall comes from the fee and goes
                // through bitcoinSelectionError.
                val error = if (!request.sendMax && result.error == CoinSelectionError.INSUFFICIENT_FUNDS &&
                    request.amount > sumOf(utxos)
                ) WalletError.InsufficientFunds(asset)
                else bitcoinSelectionError(result.error, recipient, request.sendMax, policy)
                throw WalletException(error)
            }
        }
    }

    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        // The cast throws if the prepared payload is not a UTXO payload.
        val payload = prepared.payload as PreparedPayload.Utxo
        val transaction = payload.tx
        val path = network.derivationPath
        // The seed is zeroed as soon as the master key is built, and the master and child keys are
        // wiped after the private key is taken.
        val seed = mnemonic.seed()
        val privateKey: ByteArray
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
        val signed = try {
            // A failed check throws IllegalStateException; the finally block still zeroes the
            // private key.
            check(
                if (network.family.usesEd25519) privateKey.size == 32
                else Secp256k1.isValidPrivateKey(privateKey)
            )
            val key = privateKey
            val publicKey = Secp256k1.publicKey(key)
            val ownScript = if (policy.segwit) UtxoAddressFormat.p2wpkhScript(publicKey)
            else UtxoAddressFormat.p2pkhScript(Hashes.hash160(publicKey))
            // Every input must spend one of our own outputs.
            if (transaction.inputs.any { !it.scriptPubKey.contentEquals(ownScript) }) {
                // Comparing each input's scriptPubKey with the script derived from this mnemonic
                // refuses a payload built for another key.
                throw WalletException(WalletError.SigningFailed)
            }
            if (policy.segwit) BitcoinSigner.signP2wpkh(transaction, key)
            else BitcoinSigner.signP2pkh(transaction, key)
        } finally {
            // Runs both after signing and when any step above throws.
            privateKey.fill(0)
        }
        // The txid serves both as the returned hash and as the key for the explorer link.
        val hash = signed.txid()
        return SignedTransaction(prepared, hash, network.explorer.transaction(hash),
            SignedPayload.Utxo(signed, payload.apiIndex))
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val payload = signed.payload as SignedPayload.Utxo
        // An index outside the backend list falls back to the first backend.
        val backend = backends.getOrElse(payload.apiIndex) { backends.first() }
        return try {
            backend.broadcast(payload.tx.serialize().toHex())
            BroadcastResult.Sent(signed.hash, signed.explorerUrl)
        } catch (error: NetworkException) {
            // Network errors are passed to broadcastFailure together with the signed transaction
            // instead of being thrown here.
            broadcastFailure(error, signed)
        }
    }
}
