/*
 * Implements the wallet service offline: every answer is computed from fixture data and the
 * mutable constructor knobs, never from a network. Most suspend calls first wait `latencyMillis`
 * and then, for networks listed in `failingNetworks`, fail with `WalletError.Offline`. Balances,
 * token detection and fee quotes all read the shared `balances` map, so changing it changes every
 * later answer consistently. A send runs `prepare` (which validates the address and calls
 * `feeQuote`), then `sign`, then `broadcast`, whose result is chosen by `broadcastOutcome`.
 * Replacements run `replacementQuote`, then `prepareReplacement`, over a synthetic original
 * transaction built from the history record.
 */
package com.melrora.wallet.kit.service.fake

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.DetectedToken
import com.melrora.wallet.kit.assets.TokenDetectionResult
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenVerdict
import com.melrora.wallet.kit.bitcoin.BitcoinAddress
import com.melrora.wallet.kit.bitcoin.BitcoinOutputType
import com.melrora.wallet.kit.bitcoin.BitcoinRecipient
import com.melrora.wallet.kit.bitcoin.TxOutput
import com.melrora.wallet.kit.bitcoin.Utxo
import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.chains.AccountDerivation
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.EvmTransactionType
import com.melrora.wallet.kit.chains.FinalityKind
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.PriceConfig
import com.melrora.wallet.kit.net.PricePoint
import com.melrora.wallet.kit.net.PriceSourceKind
import com.melrora.wallet.kit.service.AssetBalance
import com.melrora.wallet.kit.service.BitcoinOriginal
import com.melrora.wallet.kit.service.BitcoinReplacementBuilder
import com.melrora.wallet.kit.service.BroadcastResult
import com.melrora.wallet.kit.service.CustomFeeIssue
import com.melrora.wallet.kit.service.CustomFees
import com.melrora.wallet.kit.service.EvmOriginal
import com.melrora.wallet.kit.service.EvmReplacementRules
import com.melrora.wallet.kit.service.FeeMarket
import com.melrora.wallet.kit.service.FeeOption
import com.melrora.wallet.kit.service.FeeParameters
import com.melrora.wallet.kit.service.FeeQuote
import com.melrora.wallet.kit.service.FeeTier
import com.melrora.wallet.kit.service.HistoryCursor
import com.melrora.wallet.kit.service.HistoryPage
import com.melrora.wallet.kit.service.PreparedPayload
import com.melrora.wallet.kit.service.PreparedTransaction
import com.melrora.wallet.kit.service.PriceIdLookup
import com.melrora.wallet.kit.service.PriceQuote
import com.melrora.wallet.kit.service.PriceService
import com.melrora.wallet.kit.service.PriceTable
import com.melrora.wallet.kit.service.ReplacementKind
import com.melrora.wallet.kit.service.ReplacementPlan
import com.melrora.wallet.kit.service.ReplacementQuote
import com.melrora.wallet.kit.service.ReplacementRequest
import com.melrora.wallet.kit.service.ReplacementSummary
import com.melrora.wallet.kit.service.ReplacementUnavailableReason
import com.melrora.wallet.kit.service.ReviewSummary
import com.melrora.wallet.kit.service.SendDraft
import com.melrora.wallet.kit.service.SendRequest
import com.melrora.wallet.kit.service.SendWarning
import com.melrora.wallet.kit.service.SignedPayload
import com.melrora.wallet.kit.service.SignedTransaction
import com.melrora.wallet.kit.service.TxDirection
import com.melrora.wallet.kit.service.TxFinality
import com.melrora.wallet.kit.service.TxRecord
import com.melrora.wallet.kit.service.TxReplacements
import com.melrora.wallet.kit.service.TxStatus
import com.melrora.wallet.kit.service.WalletError
import com.melrora.wallet.kit.service.WalletException
import com.melrora.wallet.kit.service.WalletService
import com.melrora.wallet.kit.service.collapseEqualTiers
import com.melrora.wallet.kit.service.detectAddressNetwork
import com.melrora.wallet.kit.service.evmEtaSeconds
import com.melrora.wallet.kit.service.evmTierValue

import java.math.BigInteger
import java.util.UUID

import kotlinx.coroutines.delay

/**
 * Deterministic, offline [WalletService] backed by fixture data.
 */
class FakeWalletService(
    private val clock: Clock = Clock.system,
    /** Simulated network latency applied to every call. */
    var latencyMillis: Long = 400,
    /** Per-asset balances in minor units; unlisted assets read as zero. */
    var balances: Map<String, BigInteger> = DEFAULT_BALANCES,
    /** Network ids that should fail balance/history calls with [WalletError.Offline]. */
    var failingNetworks: Set<String> = emptySet(),
    /** When false, the fake price APIs are down. */
    var pricesAvailable: Boolean = true,
    /** The outcome [broadcast] simulates. */
    var broadcastOutcome: Outcome = Outcome.SENT,
    /** Keeps the sample outgoing transfer in the history pending. */
    var pendingOutgoing: Boolean = false,
    /** Asset ids reported as frozen in balances. */
    var frozenAssets: Set<String> = emptySet(),
    /** When true, only the primary price source is down. */
    var primaryPricesDown: Boolean = false
) : WalletService {

    /**
     * Selects what `broadcast` returns: SENT maps to `BroadcastResult.Sent`, REJECTED to a node
     * rejection, and UNKNOWN to `BroadcastResult.Unknown`, which carries the hash but no confirmed
     * outcome.
     */
    enum class Outcome { SENT, REJECTED, UNKNOWN }

    /**
     * Every asset the fake supports; `balances` keys are matched against these assets' ids, and
     * ids not in the map read as zero.
     */
    override val assets: List<Asset> = Assets.all

    /**
     * Prices go through [PriceService], fed by [FakePriceApis] instead of the network.
     */
    private val priceService: PriceService = PriceService(
        http = FakePriceApis(clock, { latencyMillis }, {
            // The lambda runs on each request, so flipping `pricesAvailable` or
            // `primaryPricesDown` takes effect without rebuilding the service. `pricesAvailable =
            // false` is checked first, so it wins when both flags are set.
            when {
                // Everything down takes precedence over the partial outage below.
                !pricesAvailable -> FakePriceApis.Mode.DOWN
                // Only reached while prices are available, so PRIMARY_DOWN means the primary
                // source fails while another source may still answer.
                primaryPricesDown -> FakePriceApis.Mode.PRIMARY_DOWN
                else -> FakePriceApis.Mode.UP
            }
        }),
        clock = clock,
        coinGeckoBaseUrl = PriceConfig.DEFAULT.source(PriceSourceKind.COINGECKO)
            ?.baseUrl ?: "https://api.coingecko.com/api/v3",
        fxUrl = "https://open.er-api.com/v6/latest/USD",
        fxStore = null
    )

    /**
     * Uses the real derivation with no delay and no failure injection, so accounts match what a
     * live service would derive from the same mnemonic.
     */
    override fun deriveAccounts(mnemonic: Mnemonic): WalletAccounts =
        AccountDerivation.deriveAccounts(mnemonic)

    /**
     * Real validation with no latency; `prepare` relies on it to reject bad recipients before any
     * fee work.
     */
    override fun validateAddress(network: Network, input: String): AddressValidation =
        AddressValidator.validate(network, input)

    /**
     * Surrounding whitespace is trimmed before detection, so a pasted address with a trailing
     * newline is still recognised; `except` lets the caller skip the network already in use.
     */
    override fun detectNetwork(input: String, except: Network?): Network? =
        detectAddressNetwork(input.trim(), except)

    /**
     * Returns one entry per requested asset in the same order, and never throws for a single
     * failing network. An offline network yields a null amount with the error attached, so the
     * other assets still load.
     */
    override suspend fun balances(
        accounts: WalletAccounts,
        assets: List<Asset>
    ): List<AssetBalance> {
        // A single delay covers the whole batch, not one delay per asset.
        delay(latencyMillis)
        return assets.map { asset ->
            if (asset.network.id in failingNetworks) {
                // Null amount plus `Offline` marks this row as failed while the others succeed.
                AssetBalance(asset, null, WalletError.Offline)
            } else {
                // For example, with the default map "btc" reads 1523400 and "usdc-erc20" reads
                // zero; `frozen` is true only when the id is in `frozenAssets`.
                AssetBalance(
                    asset,
                    amount = balances[asset.id] ?: BigInteger.ZERO,
                    frozen = asset.id in frozenAssets
                )
            }
        }
    }

    /**
     * Single-asset variant that throws instead of returning an error row, so one offline network
     * fails the whole call.
     */
    override suspend fun balance(asset: Asset, accounts: WalletAccounts): BigInteger {
        delay(latencyMillis)
        // Checked after the delay, so a failing call still takes the simulated latency.
        failIfOffline(asset.network)
        return balances[asset.id] ?: BigInteger.ZERO
    }

    /**
     * Price quotes get their latency from `FakePriceApis`, which reads `latencyMillis` itself, so
     * no delay is added here.
     */
    override suspend fun quotePrices(fiat: FiatCurrency, keys: Collection<String>): PriceQuote =
        // Served by PriceService over FakePriceApis.
        priceService.quote(fiat, keys)

    /**
     * Reports only tokens with a positive fixture balance on networks that are not failing;
     * networks in `failingNetworks` are reported as failed rather than empty.
     */
    override suspend fun detectTokens(
        accounts: WalletAccounts,
        networks: List<Network>
    ): TokenDetectionResult {
        // One delay for the whole scan.
        delay(latencyMillis)
        // Failing networks are dropped before `flatMap`, so they contribute no tokens even when
        // their balances are positive.
        val found = networks.filter { it.id !in failingNetworks }.flatMap { network ->
            Assets.tokensOn(network).mapNotNull { token ->
                val amount = balances[token.id] ?: BigInteger.ZERO
                // A zero balance (including a missing map entry) hides the token, so "usdc-erc20"
                // is never detected with the default balances.
                if (amount.signum() > 0) DetectedToken(network, token.contract, amount, token)
                else null
            }
        }
        // Second argument is every requested network id, third is the subset that failed; callers
        // can tell "scanned, nothing found" apart from "could not scan".
        return TokenDetectionResult(found, networks.map { it.id }.toSet(), networks.filter {
            // This subset always matches the networks filtered out above, since both use the same
            // `failingNetworks` test.
            it.id in failingNetworks
        }.map { it.id }.toSet())
    }

    /**
     * Any contract resolves to a token; only the suffix decides which fixture metadata comes back.
     */
    override suspend fun lookupToken(
        network: Network,
        contract: String,
        accounts: WalletAccounts
    ): TokenLookup {
        // Latency, then the offline check, matching the order used by the other read calls.
        delay(latencyMillis)
        // Throws rather than returning a lookup failure, so an offline network surfaces as a
        // `WalletException`.
        failIfOffline(network)
        // Contracts ending in the impostor suffix resolve as a USDT look-alike;
        // any other contract resolves as a sample token. Both report a zero balance.
        val path = contract.lowercase()
        // The look-alike always claims six decimals, whatever the network.
        val verdict = if (path.endsWith(IMPOSTOR_CONTRACT_SUFFIX)) TokenVerdict.Ok(
            name = "Tether USD", nameFromSymbol = false, symbol = "USDT",
            decimals = 6
        ) else TokenVerdict.Ok(
            name = "Sample Token",
            nameFromSymbol = false,
            symbol = "SAMPLE",
            decimals = if (network.family == ChainFamily.EVM) 18 else 9
        )
        // The original `contract` string is echoed back unchanged, not the lowercased form used
        // for matching.
        return TokenLookup.Found(network, contract, verdict, BigInteger.ZERO)
    }

    /**
     * No asset ever gets a price id here, with no delay and no failure injection.
     */
    override suspend fun resolvePriceId(asset: Asset): PriceIdLookup = PriceIdLookup.NotListed

    /**
     * Charts come from the same `PriceService` as quotes, so they follow the same up/down modes.
     */
    override suspend fun priceChart(asset: Asset, fiat: FiatCurrency): List<PricePoint> =
        // Served by PriceService over FakePriceApis.
        priceService.chart(asset, fiat)

    /**
     * Returns the first page only; older records need `historyPage` with the returned cursor.
     */
    override suspend fun history(asset: Asset, accounts: WalletAccounts): List<TxRecord> =
        historyPage(asset, accounts, cursor = null).records

    /**
     * Serves two fixed pages. A null cursor gives five recent rows plus a cursor to the older
     * page, that cursor gives five older rows and no further cursor, and any other token throws
     * `InvalidResponse`.
     */
    override suspend fun historyPage(
        asset: Asset,
        accounts: WalletAccounts,
        cursor: HistoryCursor?
    ): HistoryPage {
        delay(latencyMillis)
        // Throws before any records are built, so an offline network yields no partial page.
        failIfOffline(asset.network)
        val own = accounts.get(asset.network).address
        val nativeAsset = Assets.nativeOf(asset.network)
        // One whole unit of the asset in minor units, e.g. 100000000 for eight decimals; row
        // amounts are fractions of it.
        val unit = BigInteger.TEN.pow(asset.decimals)
        // Read once so every row on a page is dated against the same instant.
        val now = clock.nowMillis()
        // One day in milliseconds, 86400000.
        val day = 24 * 3600_000L

        // Builds one record. Its hash depends only on the asset id and row index, so the same row
        // has the same hash on every call, which `finality` relies on to recognise row 1.
        fun tx(
            index: Int,
            direction: TxDirection,
            amount: BigInteger,
            status: TxStatus,
            ageMillis: Long
        ): TxRecord {
            // Stable per asset and index, so hashes repeat across calls and differ between assets.
            val hash = fakeHash("${asset.id}/$index")
            // Incoming rows carry no fee; other rows pay one five-thousandth of a native unit,
            // e.g. 10^8 / 5000 = 20000 for eight decimals or 2×10^14 for eighteen.
            val fee = if (direction == TxDirection.IN) null
            else BigInteger.TEN.pow(nativeAsset.decimals).divide(BigInteger.valueOf(5000))
            // Self transfers point back at the wallet's own address; other rows use the family's
            // sample address, and `getValue` throws if a family has no entry in the map.
            val counterparty = if (direction == TxDirection.SELF) own
            else SAMPLE_COUNTERPARTIES.getValue(asset.network.family)
            // The fee is always in the network's native asset, even when the row is a token
            // transfer.
            return TxRecord(
                asset = asset,
                hash = hash,
                direction = direction,
                amount = amount,
                fee = fee,
                feeAsset = nativeAsset,
                counterparty = counterparty,
                timestampMillis = if (status == TxStatus.PENDING) null else now - ageMillis,
                status = status,
                confirmations = if (status == TxStatus.CONFIRMED) (if (index == RECENT_SENT_ROW) 3 else 12) else 0,
                explorerUrl = asset.network.explorer.transaction(hash)
            )
        }

        // Dispatches on the cursor token string; null means the first page.
        return when (cursor?.token) {
            // Recent page, newest first: 0.1 unit incoming pending, 0.25 outgoing two hours ago, 1
            // unit incoming 25 hours ago, 0.05 outgoing failed three days ago, and 0.01 self
            // transfer nine days ago.
            null -> HistoryPage(
                records = listOf(
                    tx(0, TxDirection.IN, unit.divide(BigInteger.TEN), TxStatus.PENDING, 0),
                    tx(
                        1,
                        TxDirection.OUT,
                        unit.divide(BigInteger.valueOf(4)),
                        if (pendingOutgoing) TxStatus.PENDING else TxStatus.CONFIRMED,
                        2 * 3600_000L
                    ),
                    tx(2, TxDirection.IN, unit, TxStatus.CONFIRMED, day + 3600_000),
                    tx(
                        3,
                        TxDirection.OUT,
                        unit.divide(BigInteger.valueOf(20)),
                        TxStatus.FAILED,
                        3 * day
                    ),
                    tx(
                        4,
                        TxDirection.SELF,
                        unit.divide(BigInteger.valueOf(100)),
                        TxStatus.CONFIRMED,
                        9 * day
                    )
                ),
                next = HistoryCursor(OLDER_PAGE)
            )

            // Older page: row i receives unit / i, aged i + 25 days, so rows 5 to 9 span 30 to 34
            // days. Integer division truncates, e.g. 10^8 / 7 = 14285714.
            OLDER_PAGE -> HistoryPage(
                records = (5..9).map { i ->
                    tx(
                        i,
                        TxDirection.IN,
                        unit.divide(BigInteger.valueOf(i.toLong())),
                        TxStatus.CONFIRMED,
                        (i + 25) * day
                    )
                },
                next = null
            )

            else -> throw WalletException(WalletError.InvalidResponse)
        }
    }

    /**
     * Only confirmed records get a finality answer; pending or failed ones return null at once
     * without waiting.
     */
    override suspend fun finality(record: TxRecord, accounts: WalletAccounts): TxFinality? {
        if (record.status != TxStatus.CONFIRMED) return null
        delay(latencyMillis)
        val network = record.asset.network
        // VALIDATED and INCLUDED networks count as final as soon as a record is confirmed.
        val instant = network.finality == FinalityKind.VALIDATED ||
                network.finality == FinalityKind.INCLUDED
        // Row 1 of the sample history stays finalizing on networks without immediate finality.
        return if (!instant && record.hash == fakeHash("${record.asset.id}/1")) {
            // Confirmation counts are passed on only for CONFIRMATIONS networks; other finality
            // kinds report null, e.g. 3 confirmations for row 1 on a confirmation-counted chain.
            TxFinality.Finalizing(
                typicalSeconds = network.finalitySeconds,
                confirmations = record.confirmations
                    .takeIf { network.finality == FinalityKind.CONFIRMATIONS }
            )
        } else {
            // Same confirmation rule as the finalizing branch: the count appears only where
            // finality is measured in confirmations.
            TxFinality.Final(
                confirmations = record.confirmations
                    .takeIf { network.finality == FinalityKind.CONFIRMATIONS }
            )
        }
    }

    /**
     * Builds per-family fee options from fixed rates and sizes. Each option's `maxSendable` is
     * derived from the fixture balance, and the result is paired with a market snapshot so custom
     * fees can be checked later. The `when` covers every chain family, so adding a family forces a
     * new branch here and in `market`.
     */
    override suspend fun feeQuote(draft: SendDraft, accounts: WalletAccounts): FeeQuote {
        delay(latencyMillis)
        // Fees are always priced in the network's native asset, even for token sends.
        val feeAsset = Assets.nativeOf(draft.asset.network)
        // Balance of the asset being sent; for tokens this is the token balance, not the native
        // balance.
        val assetBalance = balances[draft.asset.id] ?: BigInteger.ZERO
        // Native balance, used only by the market snapshot below.
        val nativeBalance = balances[feeAsset.id] ?: BigInteger.ZERO
        // For EVM networks the option count comes from the network's policy tiers; the other
        // families list their own options here.
        val options = when (draft.asset.network.family) {
            // Three sat/vB rates over a fixed 141 vbyte size: 423, 846 and 1692 sats for slow,
            // normal and fast.
            ChainFamily.BITCOIN -> listOf(
                Triple(3L, FeeTier.SLOW, 3600L),
                Triple(6L, FeeTier.NORMAL, 1800L),
                Triple(12L, FeeTier.FAST, 600L)
            ).map { (rate, tier, seconds) ->
                val vbytes = 141
                // Rate × vbytes stays well within Long for these fixed rates.
                val fee = BigInteger.valueOf(rate * vbytes)
                // With the default balance of 1523400 sats, the slow option allows sending
                // 1522977.
                FeeOption(
                    tier = tier,
                    fee = fee,
                    maxFee = fee,
                    etaSeconds = seconds,
                    parameters = FeeParameters.Bitcoin(rate, vbytes),
                    // BTC sends MAX: the whole balance minus fee.
                    maxSendable = (assetBalance - fee).max(BigInteger.ZERO)
                )
            }

            // Slow and normal share 1 sat/byte, so both cost 141 sats, while fast costs 282; the
            // equal pair is left for the collapse step below.
            ChainFamily.LITECOIN -> listOf(
                Triple(1L, FeeTier.SLOW, 1800L),
                Triple(1L, FeeTier.NORMAL, 900L),
                Triple(2L, FeeTier.FAST, 300L)
            ).map { (satPerByte, tier, seconds) ->
                val bytes = 141
                // Computed in Long before conversion, like the Bitcoin branch.
                val fee = BigInteger.valueOf(satPerByte * bytes)
                FeeOption(
                    tier = tier,
                    fee = fee,
                    maxFee = fee,
                    etaSeconds = seconds,
                    parameters = FeeParameters.Bitcoin(satPerByte, bytes),
                    maxSendable = (assetBalance - fee).max(BigInteger.ZERO)
                )
            }

            // Rates are per kilobyte over 226 bytes: 1000000 × 226 / 1000 = 226000 for slow and
            // normal, and 50000000 × 226 / 1000 = 11300000 for fast.
            ChainFamily.DOGECOIN -> listOf(
                Triple(1_000_000L, FeeTier.SLOW, 720L),
                Triple(1_000_000L, FeeTier.NORMAL, 360L),
                Triple(50_000_000L, FeeTier.FAST, 120L)
            ).map { (perKb, tier, seconds) ->
                val bytes = 226
                // Long division truncates; with these rates the product is always a multiple of
                // 1000, so nothing is lost.
                val fee = BigInteger.valueOf(perKb * bytes / 1000)
                FeeOption(
                    tier = tier,
                    fee = fee,
                    maxFee = fee,
                    etaSeconds = seconds,
                    parameters = FeeParameters.Dogecoin(perKb, bytes),
                    maxSendable = (assetBalance - fee).max(BigInteger.ZERO)
                )
            }

            // A single fixed option with a 12-drop fee.
            ChainFamily.XRP -> {
                val fee = BigInteger.valueOf(12)
                // One million drops held back as the reserve, passed in both reserve slots of the
                // parameters.
                val reserve = BigInteger.valueOf(1_000_000)
                listOf(
                    FeeOption(
                        tier = FeeTier.NORMAL,
                        fee = fee,
                        maxFee = fee,
                        etaSeconds = 4,
                        parameters = FeeParameters.Xrp(reserve, reserve),
                        // The reserve stays locked and is not sendable.
                        maxSendable = (assetBalance - reserve - fee).max(BigInteger.ZERO)
                    )
                )
            }

            // EVM fees depend on the network's policy: legacy networks use a single gas price, and
            // the others use the base fee plus priority model with an optional L1 data fee.
            ChainFamily.EVM -> {
                val network = draft.asset.network
                val policy = network.evmFees
                // 21000 gas for native sends and 78000 for token transfers.
                val gas = evmGas(draft.asset)
                // Legacy path: each tier's gas price comes from `evmTierValue` applied to the fake
                // gas price, floored at the network minimum.
                if (policy.transactionType == EvmTransactionType.LEGACY) {
                    policy.tiers.map { tier ->
                        val gasPrice = evmTierValue(
                            tier = tier.tier,
                            base = fakeGasPrice(network),
                            policy = policy
                        )
                        // Legacy fees have no separate cap, so the charged fee and the maximum fee
                        // are the same.
                        val fee = gas * gasPrice
                        FeeOption(
                            tier = tier.tier,
                            fee = fee,
                            maxFee = fee,
                            etaSeconds = evmEtaSeconds(tier.tier, network),
                            parameters = FeeParameters.EvmLegacy(
                                gasLimit = gas,
                                gasPrice = gasPrice
                            ),
                            // Token sends pay the fee in the native asset.
                            maxSendable = if (draft.asset.isToken) assetBalance
                            else (assetBalance - fee).max(BigInteger.ZERO)
                        )
                    }
                } else {
                    // Evaluated once for all tiers, since it does not depend on the tier.
                    val l1Fee = fakeL1Fee(network)
                    val (l1FeeCharged, l1FeeReserved) = l1Fee
                    policy.tiers.map { tier ->
                        val priority = fakePriorityFee(network, tier.tier)
                        // Doubling the base fee before adding the priority leaves room for the
                        // base fee to rise. With a 0.1 gwei priority this gives 4100000000 wei per
                        // gas.
                        val maxFeePerGas = EVM_BASE_FEE.shiftLeft(1) + priority
                        // Worst case the wallet must hold: e.g. 21000 × 4.1 gwei = 86100000000000
                        // wei, plus the reserved L1 fee.
                        val maxFee = gas * maxFeePerGas + l1FeeReserved
                        // Expected charge at the current base fee: 21000 × 2.1 gwei =
                        // 44100000000000 wei, plus the charged L1 fee.
                        val charged = gas * (EVM_BASE_FEE + priority) + l1FeeCharged
                        FeeOption(
                            tier = tier.tier,
                            fee = charged,
                            maxFee = maxFee,
                            etaSeconds = evmEtaSeconds(tier.tier, network),
                            parameters = FeeParameters.Evm(
                                gasLimit = gas,
                                baseFeePerGas = EVM_BASE_FEE,
                                maxPriorityFeePerGas = priority,
                                maxFeePerGas = maxFeePerGas,
                                l1Fee = l1FeeCharged,
                                l1FeeReserve = l1FeeReserved
                            ),
                            maxSendable = if (draft.asset.isToken) assetBalance
                            else (assetBalance - maxFee).max(BigInteger.ZERO)
                        )
                    }
                }
            }

            // Tron quotes a single option whose fee is the sum of the bandwidth, energy and
            // activation parts from `tronParameters`.
            ChainFamily.TRON -> {
                val params = tronParameters(draft.asset)
                // The activation part is included in the fee itself, not only in the maximum.
                val fee = params.bandwidthFee + params.energyFee + params.activationFee
                listOf(
                    FeeOption(
                        tier = FeeTier.NORMAL,
                        fee = fee,
                        maxFee = fee,
                        etaSeconds = 60,
                        parameters = params,
                        maxSendable = if (draft.asset.isToken) assetBalance
                        else (assetBalance - fee).max(BigInteger.ZERO)
                    )
                )
            }

            // A single option: 5000 base plus 54 priority lamports, 5054 in total.
            ChainFamily.SOLANA -> {
                val base = BigInteger.valueOf(5_000)
                val priority = BigInteger.valueOf(54)
                // Token sends may have to create the recipient's account; that cost is added only
                // to `maxFee`, not to the expected fee.
                val accountCost = if (draft.asset.isToken) BigInteger.valueOf(1_488_440)
                else BigInteger.ZERO
                // For a token send, maxFee becomes 5054 + 1488440 = 1493494.
                val fee = base + priority
                listOf(
                    FeeOption(
                        tier = FeeTier.NORMAL,
                        fee = fee,
                        maxFee = fee + accountCost,
                        etaSeconds = 1,
                        parameters = FeeParameters.Solana(
                            computeUnitLimit = 540,
                            microLamportsPerComputeUnit = 100_000,
                            baseFee = base,
                            priorityFee = priority,
                            recipientAccountCost = accountCost,
                            rentExemptMinimum = BigInteger.valueOf(650_240)
                        ),
                        maxSendable = if (draft.asset.isToken) assetBalance
                        else (assetBalance - fee).max(BigInteger.ZERO)
                    )
                )
            }

            // A single TON option; token sends attach extra value and pay one more million
            // nanotons in the expected fee.
            ChainFamily.TON -> {
                val commission = BigInteger.valueOf(2_300_000)
                // Value attached to a token transfer; zero for native sends.
                val attachedOrDeploy = if (draft.asset.isToken) BigInteger.valueOf(50_000_000)
                else BigInteger.ZERO
                // For a token the expected fee is 2300000 + 1000000 = 3300000, while maxFee is
                // 2300000 + 50000000 = 52300000.
                val fee = if (draft.asset.isToken)
                    commission + BigInteger.valueOf(1_000_000) else commission
                listOf(
                    FeeOption(
                        tier = FeeTier.NORMAL,
                        fee = fee,
                        maxFee = commission + attachedOrDeploy,
                        etaSeconds = 5,
                        parameters = FeeParameters.Ton(
                            expectedFee = commission,
                            attached = attachedOrDeploy,
                            deploysWallet = false,
                            estimated = true
                        ),
                        maxSendable = if (draft.asset.isToken) assetBalance
                        else (assetBalance - commission).max(BigInteger.ZERO)
                    )
                )
            }

        }

        // The market snapshot is built from the same balances as the options, so both describe the
        // same wallet state.
        val market = market(draft, accounts, assetBalance, nativeBalance)
        return FeeQuote(
            asset = draft.asset,
            feeAsset = feeAsset,
            // Tiers with equal values are collapsed.
            options = collapseEqualTiers(options),
            fetchedAtMillis = clock.nowMillis(),
            market = market
        )
    }

    /** Chain-specific fee market data; null for XRP, Solana and TON. */
    private fun market(
        draft: SendDraft,
        accounts: WalletAccounts,
        assetBalance: BigInteger,
        nativeBalance: BigInteger
    ): FeeMarket? = when (draft.asset.network.family) {
        // Bitcoin market: fixed 12/6/3 sat/vB rates matching the fast, normal and slow options
        // above, plus a spendable utxo set and a recipient script.
        ChainFamily.BITCOIN -> {
            // Looks up the account for this network; its public key drives the fallback script and
            // its address seeds the sample utxo hash.
            val account = accounts.get(draft.asset.network)
            // A valid recipient is used as is; otherwise the wallet's own P2WPKH script.
            val recipient = (draft.recipient?.let {
                // An invalid or missing recipient falls back to the wallet's own script, so a
                // market is always returned even before an address is entered.
                AddressValidator.validate(draft.asset.network, it) as? AddressValidation.Valid
            })?.bitcoin ?: BitcoinRecipient(
                BitcoinOutputType.P2WPKH,
                BitcoinAddress.p2wpkhScript(account.publicKey)
            )
            // Synthetic utxo holding the whole balance.
            val sample = if (assetBalance.signum() > 0) listOf(
                Utxo(fakeHash("utxo/${account.address}"), 0, assetBalance)
            ) else emptyList()
            // The utxo list is empty when the balance is zero, so any sizing that depends on the
            // market finds nothing to spend.
            FeeMarket.Bitcoin(
                fastestFee = 12, halfHourFee = 6, hourFee = 3,
                utxos = sample,
                recipient = recipient
            )
        }

        // Litecoin and Dogecoin use a Bitcoin-style market with a synthetic sample utxo.
        ChainFamily.LITECOIN, ChainFamily.DOGECOIN -> {
            // Litecoin and Dogecoin share this branch; the network's utxo policy decides the
            // wallet script and which market type is returned.
            val network = draft.asset.network
            val account = accounts.get(network)
            // These families must have a utxo policy configured; a null policy throws here.
            val policy = network.utxoPolicy!!
            // Segwit policies pay to a witness script built from the public key, and the others to
            // a legacy script built from its hash160.
            val scriptPubKey = if (policy.segwit) UtxoAddressFormat.p2wpkhScript(account.publicKey)
            else UtxoAddressFormat.p2pkhScript(Hashes.hash160(account.publicKey))
            // A valid recipient wins, as in the Bitcoin branch; otherwise the wallet's own output
            // type and script are used.
            val recipient = (draft.recipient?.let {
                AddressValidator.validate(network, it) as? AddressValidation.Valid
            })?.bitcoin ?: BitcoinRecipient(policy.walletOutputType, scriptPubKey)
            // A single synthetic utxo holding the whole balance, at output index 0.
            val sample = if (assetBalance.signum() > 0) listOf(
                Utxo(fakeHash("utxo/${account.address}"), 0, assetBalance)
            ) else emptyList()
            // Per-kilobyte policies get a Dogecoin market whose rates mirror the Dogecoin fee
            // options above; others get a Bitcoin market at 2/1/1 sat/byte, matching the Litecoin
            // options.
            if (policy.feeRatePerKilobyte) FeeMarket.Dogecoin(
                fastRate = 50_000_000, normalRate = 1_000_000, slowRate = 1_000_000,
                minFeeRate = 1_000_000, utxos = sample,
                recipient = recipient, policy = policy
            ) else FeeMarket.Bitcoin(
                fastestFee = 2, halfHourFee = 1, hourFee = 1,
                utxos = sample,
                recipient = recipient, policy = policy
            )
        }

        // EVM market: legacy networks report zero base and priority fees plus a gas price, while
        // the others report the base fee and the slow-tier priority with no gas price.
        ChainFamily.EVM -> {
            // The network comes from the draft's asset, so a token draft quotes its host network's
            // policy.
            val network = draft.asset.network
            val policy = network.evmFees
            // Same 21000 or 78000 gas limit as the fee options, keeping the market and options
            // consistent.
            val gas = evmGas(draft.asset)
            // Decides which fields below are zero or null.
            val legacy = policy.transactionType == EvmTransactionType.LEGACY
            // The arguments are positional; the token case passes 65000 in the slot after the gas
            // limit and the token balance in the slot after the native balance, and the last
            // argument is the charged L1 fee, not the reserved one.
            FeeMarket.Evm(
                policy.transactionType,
                if (legacy) BigInteger.ZERO else EVM_BASE_FEE,
                if (legacy) BigInteger.ZERO else fakePriorityFee(network, FeeTier.SLOW),
                policy.minPriorityFeePerGas,
                if (legacy) fakeGasPrice(network) else null,
                policy.minGasPrice,
                gas,
                if (draft.asset.isToken) BigInteger.valueOf(65_000) else gas,
                nativeBalance,
                if (draft.asset.isToken) assetBalance else null,
                fakeL1Fee(network).first
            )
        }

        // Tron market: the energy price is fixed at 100, and the full energy cost is the
        // parameters' energy times that price.
        ChainFamily.TRON -> {
            // Same parameters as the fee option, so the market and the quote agree on the fee
            // parts.
            val params = tronParameters(draft.asset)
            FeeMarket.Tron(
                parameters = params,
                energyPrice = BigInteger.valueOf(100),
                fullEnergyCost = BigInteger.valueOf(params.energy * 100),
                maxFeeLimit = BigInteger.valueOf(150_000_000),
                nativeBalance = nativeBalance,
                assetBalance = assetBalance
            )
        }

        // These families have no market snapshot.
        ChainFamily.XRP, ChainFamily.SOLANA, ChainFamily.TON -> null
    }

    /**
     * Fixed gas limits: 21000 for a plain native transfer and 78000 for a token transfer.
     */
    private fun evmGas(asset: Asset): BigInteger =
        BigInteger.valueOf(if (asset.isToken) 78_000 else 21_000)

    /**
     * A fixed per-network priority fee wins outright. Otherwise the 0.1 gwei suggestion is raised
     * to the policy's tier minimum and then scaled for the tier by `evmTierValue`.
     */
    private fun fakePriorityFee(network: Network, tier: FeeTier): BigInteger {
        // Reads the same fee policy that `feeQuote` and `market` use.
        val policy = network.evmFees
        // Early return: a fixed priority fee ignores the tier entirely, so every tier gets the
        // same value.
        policy.fixedPriorityFeePerGas?.let { return it }
        // Example: with a 0.2 gwei tier minimum, the suggestion becomes 200000000 wei before tier
        // scaling.
        val suggested = FAKE_SUGGESTED_PRIORITY_FEE.max(policy.tierMinPriorityFeePerGas)
        // The tier-specific value is derived from the floored suggestion.
        return evmTierValue(tier, suggested, policy)
    }

    /**
     * A 1 gwei gas price, raised to the network's minimum where that is higher.
     */
    private fun fakeGasPrice(network: Network): BigInteger =
        FAKE_GAS_PRICE.max(network.evmFees.minGasPrice)

    /** L1 data fee charged and reserved; zero for networks without an OP Stack L1 fee. */
    private fun fakeL1Fee(network: Network): Pair<BigInteger, BigInteger> {
        // Only OP Stack L1 data-fee settings produce a fee; any other setting, or none, returns
        // zero for both charged and reserved.
        val opStack = (network.evmFees.l1DataFee as? L1DataFee.OpStack)
            ?: return BigInteger.ZERO to BigInteger.ZERO
        // Reserve = ceil(fee × percent / 100); adding 99 before the division rounds up. With 150%:
        // (1500000000000 × 150 + 99) / 100 = 2250000000000.
        val reserved = (FAKE_L1_FEE * BigInteger.valueOf(opStack.reserveMultiplierPercent.toLong()) +
            BigInteger.valueOf(99)) / BigInteger.valueOf(100)
        // First is the charged fee and second the reserve; `feeQuote` destructures them in that
        // order.
        return FAKE_L1_FEE to reserved
    }

    /**
     * Fixed Tron parameters: a token transfer fills the energy-related slots and carries the
     * 50000000 value in the last slot, while a native send uses 270 in the first slot and zero or
     * null elsewhere.
     */
    private fun tronParameters(asset: Asset): FeeParameters.Tron = if (asset.isToken) {
        FeeParameters.Tron(
            350,
            BigInteger.valueOf(350_000),
            65_000,
            BigInteger.valueOf(6_500_000),
            BigInteger.ZERO,
            true,
            BigInteger.valueOf(50_000_000)
        )
    } else {
        // Native TRX parameters: every fee slot after the first is zero, so `feeQuote` prices a
        // native send at zero fee.
        FeeParameters.Tron(
            270,
            BigInteger.ZERO,
            0,
            BigInteger.ZERO,
            BigInteger.ZERO,
            true,
            null
        )
    }

    /**
     * Turns a send request into a reviewable transaction. It validates the recipient, re-quotes
     * fees, picks a preset or custom option, resolves a max send into a concrete amount, and
     * builds the summary. Nothing is signed here, and the payload is a placeholder.
     */
    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?
    ): PreparedTransaction {
        // An invalid address throws with the validation error plus whichever other network the
        // input looks like, so the UI can suggest a switch.
        val recipient = when (val v = validateAddress(request.asset.network, request.recipient)) {
            is AddressValidation.Valid -> v.address
            is AddressValidation.Invalid -> throw WalletException(
                WalletError.InvalidAddress(
                    v.error,
                    detectNetwork(request.recipient, request.asset.network)
                )
            )
        }
        // The draft carries the validated address form, not the raw input.
        val draft = SendDraft(
            request.asset,
            recipient,
            request.amount,
            request.sendMax
        )
        // Calls this service's own `feeQuote`, so prepare pays the simulated latency and sees the
        // current `balances`.
        val quote = feeQuote(draft, accounts)
        // Preset tier, or a validated custom fee.
        val option: FeeOption
        // Only a custom fee can produce warnings here; presets leave this empty.
        val customWarnings: List<CustomFeeIssue>
        // Selects between a custom fee and a preset tier.
        val customPlan = request.customFee
        // A custom fee is evaluated against this quote, so it is checked against the same balances
        // and market.
        if (customPlan != null) {
            // Evaluation reads the fresh quote and the draft built above.
            val evaluated = CustomFees.evaluate(quote, draft, customPlan)
            // Any error, or a missing option even with no errors, rejects the custom fee.
            if (evaluated.errors.isNotEmpty() || evaluated.option == null) {
                // An empty error list is replaced with `NotApplicable`, so the exception always
                // names at least one issue.
                throw WalletException(
                    WalletError.InvalidCustomFee(evaluated.errors.ifEmpty {
                        // Fallback issue for the missing-option case.
                        listOf(CustomFeeIssue.NotApplicable)
                    })
                )
            }
            // The evaluated option carries the custom fee values used below.
            option = evaluated.option
            // These warnings travel into the summary unchanged.
            customWarnings = evaluated.warnings
        } else {
            // Picks the quoted option for the requested tier; after tier collapsing the chosen
            // option's tier may differ, which is why the tier is pinned below.
            option = quote.option(request.tier)
            // Presets carry no custom-fee warnings.
            customWarnings = emptyList()
        }

        // Send max uses the option's `maxSendable`, so the amount depends on the tier. For BTC at
        // slow with 1523400 sats, the amount becomes 1522977.
        val amount = if (request.sendMax) option.maxSendable else request.amount
        // Rejects zero and negative amounts, including a max send where the fee takes the whole
        // balance.
        if (amount.signum() <= 0) throw WalletException(WalletError.AmountZero)

        // Collects review warnings as a set, so each warning appears at most once.
        val warnings = buildSet {
            // Flags sending to an address this wallet controls on the same network.
            if (accounts.owns(request.asset.network, recipient)) add(SendWarning.OWN_ADDRESS)
            // Fee above a quarter of the amount.
            if (!request.asset.isToken && option.fee.shiftLeft(2) > amount) add(SendWarning.HIGH_FEE)
        }
        // Fields for other chain families are nulled out, so the summary shows only what applies
        // to this send.
        val summary = ReviewSummary(
            asset = request.asset,
            network = request.asset.network,
            from = accounts.get(request.asset.network).address,
            to = recipient,
            amount = amount,
            fee = option.fee,
            maxFee = option.maxFee,
            feeAsset = quote.feeAsset,
            // What actually leaves the wallet (token sends pay the fee in native).
            total = if (request.asset.isToken) null else amount + option.fee,
            tier = option.tier,
            etaSeconds = option.etaSeconds,
            warnings = warnings,
            feePercentOfAmount = null,
            customFeeWarnings = customWarnings,
            customFee = customPlan,
            l1Fee = (option.parameters as? FeeParameters.Evm)?.l1Fee?.takeIf { it.signum() > 0 },
            destinationTag = request.destinationTag.takeIf {
                // Destination tags are kept only for XRP sends and dropped elsewhere.
                request.asset.network.family == ChainFamily.XRP
            },
            comment = request.comment?.takeIf {
                // Comments are kept only for TON sends, and only when non-empty.
                request.asset.network.family == ChainFamily.TON && it.isNotEmpty()
            },
            recipientAccountCost = (option.parameters as? FeeParameters.Solana)
                ?.recipientAccountCost?.takeIf { it.signum() > 0 },
            // TON value attached to the transfer (zero for native sends).
            attachedAmount = (option.parameters as? FeeParameters.Ton)
                ?.attached?.takeIf { it.signum() > 0 },
            deploysWallet = (option.parameters as? FeeParameters.Ton)?.deploysWallet == true
        )
        // Each call gets a fresh random id; `sign` hashes that id, so preparing twice gives
        // different transaction hashes.
        return PreparedTransaction(
            id = UUID.randomUUID().toString(),
            // Pin the resolved amount and tier.
            request = request.copy(amount = amount, tier = option.tier),
            summary = summary,
            createdAtMillis = clock.nowMillis(),
            payload = PreparedPayload.Fake
        )
    }

    /**
     * Checks replacement eligibility in a fixed order (offline, supported network, direction,
     * pending status), then builds a Bitcoin or EVM quote.
     */
    override suspend fun replacementQuote(
        record: TxRecord,
        kind: ReplacementKind,
        accounts: WalletAccounts
    ): ReplacementQuote {
        // Latency comes before every check, so rejected requests still wait.
        delay(latencyMillis)
        // An offline network fails before eligibility is checked.
        failIfOffline(record.asset.network)
        // Unsupported networks fail before the record itself is looked at.
        if (!TxReplacements.supportsReplacement(record.asset.network)) {
            throw WalletException(
                WalletError.ReplacementUnavailable(ReplacementUnavailableReason.NOT_SUPPORTED)
            )
        }
        // Outgoing and self transfers pass this check; only incoming ones are refused.
        if (record.direction == TxDirection.IN) {
            throw WalletException(
                WalletError.ReplacementUnavailable(ReplacementUnavailableReason.NOT_OUTGOING)
            )
        }
        // Only pending transactions can be replaced.
        if (record.status != TxStatus.PENDING) {
            // Failed and confirmed records both end up here, since anything not pending is
            // refused.
            throw WalletException(
                WalletError.ReplacementUnavailable(ReplacementUnavailableReason.ALREADY_CONFIRMED)
            )
        }
        // Replacement fees and cancel amounts are in the native asset.
        val feeAsset = Assets.nativeOf(record.asset.network)
        // The account supplies the own address and public key for change and cancel outputs.
        val account = accounts.get(record.asset.network)
        // Only the Bitcoin family takes the UTXO path; every other supported network is treated as
        // EVM.
        return if (record.asset.network.family == ChainFamily.BITCOIN) fakeBitcoinReplacement(
            record, kind, account.address, BitcoinAddress.p2wpkhScript(account.publicKey),
            feeAsset
        ) else fakeEvmReplacement(record, kind, account.address, feeAsset)
    }

    /** Bitcoin replacement quote over a synthetic original transaction; the tier options come
     * from [BitcoinReplacementBuilder]. */
    private fun fakeBitcoinReplacement(
        record: TxRecord,
        kind: ReplacementKind,
        own: String,
        ownScript: ByteArray,
        feeAsset: Asset
    ): ReplacementQuote {
        // A record without a fee falls back to 423 sats, the slow Bitcoin fixture fee.
        val originalFee = record.fee ?: BigInteger.valueOf(423) // 3 sat/vB × 141 vB fixture
        // The counterparty's script is used when it validates on this network; otherwise the
        // output pays back to the wallet's own script.
        val recipientScript = record.counterparty?.let {
            // Validated against the record's own network.
            val valid = AddressValidator.validate(record.asset.network, it)
                    // A non-valid result becomes null and falls through to the own script.
                    as? AddressValidation.Valid
            // Takes the script from the Bitcoin-specific part of the validation result.
            valid?.bitcoin?.scriptPubKey
        } ?: ownScript
        // Fixed change amount on the synthetic original.
        val change = BigInteger.valueOf(50_000)
        // Synthetic original whose single input exactly covers both outputs plus the fee, so input
        // − outputs = originalFee.
        val original = BitcoinOriginal(
            txid = record.hash,
            // One input covering amount, fee and change.
            inputs = listOf(
                Utxo(
                    fakeHash("input/${record.hash}"),
                    0,
                    record.amount + originalFee + change
                )
            ),
            outputs = listOf(
                TxOutput(record.amount, recipientScript),
                TxOutput(change, ownScript)
            ),
            fee = originalFee,
            vsize = 141
        )
        // One extra own utxo of 200000 sats at output index 1, available to the builder for adding
        // fee funds.
        val ownSampleUtxos = listOf(
            Utxo(fakeHash("extra/$own"), 1, BigInteger.valueOf(200_000))
        )
        // Same 12/6/3 sat/vB rates as a normal Bitcoin quote, with the extra utxo as spendable
        // funds.
        val market = FeeMarket.Bitcoin(
            fastestFee = 12, halfHourFee = 6, hourFee = 3,
            utxos = ownSampleUtxos,
            recipient = BitcoinRecipient(BitcoinOutputType.P2WPKH, recipientScript)
        )
        // Each tier's floor matches the normal send rates (3, 6 and 12 sat/vB); the builder
        // decides the actual rate and fee above each floor.
        val quotes = listOf(FeeTier.SLOW to 3L, FeeTier.NORMAL to 6L, FeeTier.FAST to 12L)
            .map { (tier, floor) ->
                fakeBitcoinReplacementOption(
                    original, ownScript, ownSampleUtxos, kind, originalFee, tier, floor
                )
            }
        // The quote pairs the tier options with a minimum option built with a 1 sat/vB floor.
        return ReplacementQuote(
            original = record,
            kind = kind,
            asset = feeAsset,
            feeAsset = feeAsset,
            // A cancel returns the whole input value.
            amount = if (kind == ReplacementKind.CANCEL) original.inputs.sumOf { it.value }
            else record.amount,
            originalFee = originalFee,
            originalMaxFee = originalFee,
            originalParameters = FeeParameters.Bitcoin(3L, 141),
            options = quotes,
            minimum = fakeBitcoinReplacementOption(
                original, ownScript, ownSampleUtxos, kind, originalFee, FeeTier.SLOW, 1L
            ),
            market = market,
            fetchedAtMillis = clock.nowMillis(),
            plan = ReplacementPlan.Bitcoin(original, ownScript)
        )
    }

    /**
     * Turns one builder result into a fee option: a success carries the builder's fee, rate, size
     * and amount, and any other result keeps the original fee with zero sendable and an
     * insufficient-funds error.
     */
    private fun fakeBitcoinReplacementOption(
        original: BitcoinOriginal,
        ownScript: ByteArray,
        ownSampleUtxos: List<Utxo>,
        kind: ReplacementKind,
        originalFee: BigInteger,
        tier: FeeTier,
        floorRate: Long
    ): FeeOption {
        // The minimum replacement fee rules are enforced in every build.
        val built = BitcoinReplacementBuilder.build(
            original, ownScript, ownSampleUtxos, floorRate, kind, enforceMinimum = true
        )
        // Any non-success result takes the else branch below.
        return when (built) {
            is BitcoinReplacementBuilder.Result.Success -> FeeOption(
                tier = tier,
                fee = built.fee,
                maxFee = built.fee,
                etaSeconds = mapOf(
                    FeeTier.SLOW to 3600L,
                    FeeTier.NORMAL to 1800L,
                    FeeTier.FAST to 600L
                ).getValue(tier),
                parameters = FeeParameters.Bitcoin(built.satPerVbyte, built.vsize),
                maxSendable = built.amount
            )

            else -> FeeOption(
                tier = tier,
                fee = originalFee,
                maxFee = originalFee,
                etaSeconds = 600,
                parameters = FeeParameters.Bitcoin(floorRate, 141),
                maxSendable = BigInteger.ZERO,
                error = WalletError.InsufficientFundsWithFee
            )
        }
    }

    /**
     * Builds a synthetic EIP-1559 original with nonce 7, a 0.1 gwei priority and a 4.1 gwei max
     * fee, then quotes three tiers that each exceed the original by at least the tier bump.
     */
    private fun fakeEvmReplacement(
        record: TxRecord,
        kind: ReplacementKind,
        own: String,
        feeAsset: Asset
    ): ReplacementQuote {
        // A cancel sends zero native value back to the wallet, so it always uses the native asset
        // and a 21000 gas limit.
        val isCancel = kind == ReplacementKind.CANCEL
        // A speed-up keeps the original's gas limit.
        val gasLimit = if (isCancel) BigInteger.valueOf(21_000) else evmGas(record.asset)
        val originalPriority = BigInteger.valueOf(100_000_000) // 0.1 gwei
        // 2 × 2 gwei + 0.1 gwei = 4100000000 wei per gas.
        val originalMaxFee = EVM_BASE_FEE.shiftLeft(1) + originalPriority
        // A record without a counterparty is treated as sent to the wallet's own address.
        val counterparty = record.counterparty ?: own
        // A token original calls the lowercased contract with zero value and ERC-20 transfer data;
        // a native original pays the counterparty directly with empty data.
        val original = EvmOriginal(
            hash = record.hash,
            nonce = BigInteger.valueOf(7),
            to = EthereumAddress.toBytes(
                if (record.asset.isToken) record.asset.contract!!.lowercase()
                else counterparty.lowercase()
            ),
            value = if (record.asset.isToken) BigInteger.ZERO else record.amount,
            data = if (record.asset.isToken)
                Erc20.transferData(counterparty, record.amount) else ByteArray(0),
            gasLimit = evmGas(record.asset),
            type = EvmTransactionType.EIP1559,
            maxFeePerGas = originalMaxFee,
            maxPriorityFeePerGas = originalPriority
        )
        // Asset, amount and recipient of the replacement: native, zero and the own address for a
        // cancel; otherwise the original's values.
        val asset = if (isCancel) feeAsset else record.asset
        val amount = if (isCancel) BigInteger.ZERO else record.amount
        val to = if (isCancel) own else counterparty
        SendDraft(asset, to, amount)
        // Native balance pays the replacement fee in every case.
        val nativeBalance = balances[feeAsset.id] ?: BigInteger.ZERO
        // Non-null only when the replacement itself moves a token, which never happens for a
        // cancel.
        val tokenBalance = if (asset.isToken) balances[asset.id] ?: BigInteger.ZERO else null
        // Positional arguments: EIP-1559 type, 2 gwei base fee, 0.1 gwei priority, no legacy gas
        // price, and the replacement gas limit in both gas slots.
        val market = FeeMarket.Evm(
            EvmTransactionType.EIP1559,
            EVM_BASE_FEE,
            BigInteger.valueOf(100_000_000),
            record.asset.network.evmFees.minPriorityFeePerGas,
            null,
            record.asset.network.evmFees.minGasPrice,
            gasLimit,
            gasLimit,
            nativeBalance,
            tokenBalance
        )
        // Tier priorities are 0.1, 0.125 and 0.15 gwei, written in millions of wei.
        val quotedOptions = listOf(FeeTier.SLOW to 100L, FeeTier.NORMAL to 125L, FeeTier.FAST to 150L)
            .map { (tier, priorityMwei) ->
                val priority = (BigInteger.valueOf(priorityMwei * 1_000_000))
                    .max(EvmReplacementRules.tierBump(originalPriority))
                // The tier max fee is the larger of the bumped original max fee and 4 gwei plus
                // this tier's priority.
                fakeEvmReplacementOption(
                    gasLimit,
                    tokenBalance,
                    nativeBalance,
                    feeAsset,
                    amount,
                    tier,
                    priority,
                    maxFeePerGas = (EvmReplacementRules.tierBump(originalMaxFee))
                        .max(EVM_BASE_FEE.shiftLeft(1) + priority)
                )
            }
        // Original fees use the original gas limit: for a native send, 21000 × 2.1 gwei =
        // 44100000000000 expected and 21000 × 4.1 gwei = 86100000000000 maximum.
        return ReplacementQuote(
            original = record,
            kind = kind,
            asset = asset,
            feeAsset = feeAsset,
            amount = amount,
            originalFee = original.gasLimit * (EVM_BASE_FEE + originalPriority),
            originalMaxFee = original.gasLimit * originalMaxFee,
            originalParameters = FeeParameters.Evm(
                gasLimit = original.gasLimit,
                baseFeePerGas = EVM_BASE_FEE,
                maxPriorityFeePerGas = originalPriority,
                maxFeePerGas = originalMaxFee
            ),
            options = quotedOptions,
            minimum = fakeEvmReplacementOption(
                gasLimit,
                tokenBalance,
                nativeBalance,
                feeAsset,
                amount,
                FeeTier.SLOW,
                priority = EvmReplacementRules.minimumBump(originalPriority),
                maxFeePerGas = EvmReplacementRules.minimumBump(originalMaxFee)
            ),
            market = market,
            fetchedAtMillis = clock.nowMillis(),
            plan = ReplacementPlan.Evm(original, gasLimit, own)
        )
    }

    /**
     * Prices one EVM replacement option and attaches an affordability error. Token replacements
     * need the native balance to cover the max fee; native ones need it to cover amount plus max
     * fee.
     */
    private fun fakeEvmReplacementOption(
        gasLimit: BigInteger,
        tokenBalance: BigInteger?,
        nativeBalance: BigInteger,
        feeAsset: Asset,
        amount: BigInteger,
        tier: FeeTier,
        priority: BigInteger,
        maxFeePerGas: BigInteger
    ): FeeOption {
        // Despite its name this is the full per-gas price, base plus priority, capped at the max
        // fee per gas.
        val effectivePriority = (EVM_BASE_FEE + priority).min(maxFeePerGas)
        // Worst-case cost used in the affordability checks below.
        val maxFee = gasLimit * maxFeePerGas
        // `maxSendable` is simply the replacement amount; the option never adjusts it to the
        // balance.
        return FeeOption(
            tier = tier,
            fee = gasLimit * effectivePriority,
            maxFee = maxFee,
            etaSeconds = mapOf(
                FeeTier.SLOW to 60L,
                FeeTier.NORMAL to 30L,
                FeeTier.FAST to 15L
            ).getValue(tier),
            parameters = FeeParameters.Evm(
                gasLimit = gasLimit,
                baseFeePerGas = EVM_BASE_FEE,
                maxPriorityFeePerGas = priority,
                maxFeePerGas = maxFeePerGas
            ),
            maxSendable = amount,
            // Token transfers need the fee in native; native transfers need amount plus fee.
            error = if (tokenBalance != null && nativeBalance < maxFee) WalletError.InsufficientFeeBalance(feeAsset)
            else if (tokenBalance == null && amount + maxFee > nativeBalance) WalletError.InsufficientFundsWithFee
            else null
        )
    }

    /**
     * Mirrors `prepare` for replacements: it re-quotes, selects a preset or custom option, refuses
     * options carrying an error, and pins the recipient and amount for the replacement kind.
     */
    override suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable?
    ): PreparedTransaction {
        // The record being replaced; its network and counterparty shape the replacement.
        val original = request.original
        val kind = request.kind
        // Calls `replacementQuote` again, so every eligibility check and the latency run on each
        // prepare.
        val quote = replacementQuote(original, kind, accounts)
        // Preset tier, or a validated custom fee.
        val option: FeeOption
        // Only a custom fee produces warnings.
        val customWarnings: List<CustomFeeIssue>
        // A non-null plan selects the custom path.
        val customPlan = request.customFee
        // Custom replacement fees are evaluated against the fresh quote only, with no draft.
        if (customPlan != null) {
            // Evaluation checks the custom plan against the replacement quote's market and
            // minimum.
            val evaluated = CustomFees.evaluateReplacement(quote, customPlan)
            // As in `prepare`, a missing option with no errors is still a failure.
            if (evaluated.errors.isNotEmpty() || evaluated.option == null) {
                // Errors are wrapped in a single `InvalidCustomFee` exception.
                throw WalletException(
                    WalletError.InvalidCustomFee(evaluated.errors.ifEmpty {
                        // Ensures the exception lists at least one issue.
                        listOf(CustomFeeIssue.NotApplicable)
                    })
                )
            }
            // The custom option replaces any preset tier.
            option = evaluated.option
            // Carried into the summary.
            customWarnings = evaluated.warnings
        } else {
            // Preset path picks the quoted tier option.
            option = quote.option(request.tier)
            // Presets add no custom-fee warnings.
            customWarnings = emptyList()
        }
        // An unaffordable option, such as a failed Bitcoin build or an EVM balance shortfall,
        // aborts here instead of producing a prepared transaction.
        option.error?.let { throw WalletException(it) }
        // Replacements always stay on the original's network.
        val network = request.original.asset.network
        // Own address for this network; used as the sender and as the cancel destination.
        val own = accounts.get(network).address
        // Cancel decides the recipient and amount below.
        val isCancel = request.kind == ReplacementKind.CANCEL
        // A cancel always pays the wallet itself; a speed-up keeps the original counterparty,
        // falling back to self.
        val to = when {
            // Own address for cancels.
            isCancel -> own
            else -> request.original.counterparty ?: own
        }
        // A Bitcoin cancel returns what the builder left after the new fee, an EVM cancel sends
        // zero, and a speed-up keeps the quoted amount.
        val amount = when {
            // Uses the chosen tier's builder amount, so faster tiers return less.
            isCancel && network.family == ChainFamily.BITCOIN -> option.maxSendable
            // EVM cancels only spend the nonce, so the value is zero.
            isCancel -> BigInteger.ZERO
            else -> quote.amount
        }
        // Like `prepare`, each call gets a fresh random id, so the signed hash changes each time.
        return PreparedTransaction(
            id = UUID.randomUUID().toString(),
            // Pin the resolved amount and tier.
            request = SendRequest(
                quote.asset,
                to,
                amount,
                tier = option.tier,
                customFee = customPlan
            ),
            summary = ReviewSummary(
                asset = quote.asset,
                network = network,
                from = own,
                to = to,
                amount = amount,
                fee = option.fee,
                maxFee = option.maxFee,
                feeAsset = quote.feeAsset,
                total = if (quote.asset.isToken) null else amount + option.fee,
                tier = option.tier,
                etaSeconds = option.etaSeconds,
                // As for a send: a speed-up's fee above a quarter of the amount warns; a cancel never does.
                warnings = if (!isCancel && !quote.asset.isToken && option.fee.shiftLeft(2) > amount) setOf(SendWarning.HIGH_FEE) else emptySet(),
                feePercentOfAmount = null,
                customFee = customPlan,
                replacement = ReplacementSummary(
                    kind = request.kind,
                    originalHash = request.original.hash,
                    originalFee = quote.originalFee,
                    originalMaxFee = quote.originalMaxFee,
                    original = request.original
                ),
                customFeeWarnings = customWarnings
            ),
            createdAtMillis = clock.nowMillis(),
            payload = PreparedPayload.Fake
        )
    }

    /**
     * Enforces the high-fee confirmation before anything else, then derives a deterministic hash
     * from the prepared id; the mnemonic is not used.
     */
    override suspend fun sign(
        prepared: PreparedTransaction,
        mnemonic: Mnemonic,
        highFeeConfirmed: Boolean
    ): SignedTransaction {
        // Checked before the delay, so an unconfirmed high fee fails immediately.
        if (prepared.summary.requiresHighFeeConfirmation && !highFeeConfirmed) {
            throw WalletException(WalletError.HighFeeNotConfirmed)
        }
        // Latency applies only once the confirmation check has passed.
        delay(latencyMillis)
        // The summary's network decides the hash format and explorer link.
        val network = prepared.summary.network
        // The same prepared transaction always yields the same hash.
        val hash = fakeHash(prepared.id)
        // EVM hashes carry the 0x prefix.
        val displayHash =
            if (network.family == ChainFamily.EVM) "0x$hash" else hash
        // The explorer link is built from the displayed form, including the prefix on EVM
        // networks.
        return SignedTransaction(
            prepared = prepared,
            hash = displayHash,
            explorerUrl = network.explorer.transaction(displayHash),
            payload = SignedPayload.Fake
        )
    }

    /**
     * Returns the outcome set in `broadcastOutcome`; the signed payload is not inspected.
     */
    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        // Every outcome, including rejection, waits the simulated latency.
        delay(latencyMillis)
        // Exhaustive over the three outcomes.
        return when (broadcastOutcome) {
            // The hash and link come straight from signing.
            Outcome.SENT -> BroadcastResult.Sent(
                signed.hash,
                signed.explorerUrl
            )

            // A rejection carries a fixed "insufficient fee" message in both the error and the
            // reason.
            Outcome.REJECTED -> BroadcastResult.Rejected(
                error = WalletError.NodeRejected("insufficient fee"),
                reason = "insufficient fee"
            )

            // Unknown keeps the hash, so the caller can still track the transaction.
            Outcome.UNKNOWN -> BroadcastResult.Unknown(
                signed.hash,
                signed.explorerUrl
            )
        }
    }

    /**
     * Shared offline check for calls that should throw rather than return an error row.
     */
    private fun failIfOffline(network: Network) {
        // Matches on network id, the same key `balances` uses for `failingNetworks`.
        if (network.id in failingNetworks) throw WalletException(WalletError.Offline)
    }

    /** Deterministic hex SHA-256 of a fixed prefix plus the seed. */
    private fun fakeHash(seed: String): String =
        Hashes.sha256("walletkit-fake/$seed".toByteArray()).toHex()

    /**
     * Fixture constants shared by the fee, history and replacement code; the EVM per-gas values
     * are in wei.
     */
    companion object {
        // Compared against lowercased contracts, so it must stay lowercase to match.
        private const val IMPOSTOR_CONTRACT_SUFFIX = "dead"
        // The only cursor token `historyPage` accepts besides null.
        private const val OLDER_PAGE = "older"
        // Row index that shows 3 confirmations instead of 12; `finality` separately hard-codes row
        // 1 in its hash check.
        private const val RECENT_SENT_ROW = 1
        // 2 gwei base fee, used for EIP-1559 quotes, markets and replacements.
        private val EVM_BASE_FEE = BigInteger.valueOf(2_000_000_000)
        // 0.1 gwei suggestion before tier floors and scaling.
        private val FAKE_SUGGESTED_PRIORITY_FEE = BigInteger.valueOf(100_000_000)
        // 1 gwei legacy gas price before the network minimum.
        private val FAKE_GAS_PRICE = BigInteger.valueOf(1_000_000_000)
        // Charged L1 data fee for OP Stack networks; the reserve is derived from it.
        private val FAKE_L1_FEE = BigInteger.valueOf(1_500_000_000_000)

        /** Default fixture balances in minor units, keyed by asset id. */
        val DEFAULT_BALANCES: Map<String, BigInteger> = mapOf(
            "btc" to BigInteger("1523400"),
            "eth" to BigInteger("420000000000000000"),
            "usdt-erc20" to BigInteger("250000000"),
            "usdc-erc20" to BigInteger.ZERO,
            "trx" to BigInteger("1350000000"),
            "usdt-trc20" to BigInteger("98500000"),
            "bnb" to BigInteger("35000000000000000"),
            "pol" to BigInteger.ZERO,
            "eth-base" to BigInteger("18500000000000000"),
            "xrp" to BigInteger("25500000"),
            "ltc" to BigInteger("12500000"),
            "doge" to BigInteger("42000000000"),
            "sol" to BigInteger("1250000000"),
            "ton" to BigInteger("8400000000"),
            "usdc-spl" to BigInteger("15000000"),
            "usdt-jetton" to BigInteger("7500000")
        )

        /** Counterparty addresses used by the sample history, per chain family. */
        private val SAMPLE_COUNTERPARTIES = mapOf(
            ChainFamily.BITCOIN to "bc1qgkju4yvvtuz0s8vqn837q396jezu2h8ex7gk98",
            ChainFamily.EVM to "0x58A57ed9d8d624cBD12e2C467D34787555bB1b25",
            ChainFamily.TRON to "TUJ2YbSDGtCqzRz7quPQidRCMC98jDAPXc",
            ChainFamily.XRP to "rpaLPza5oxhJ7V8nFDwPm9F7kmZ16uc8do",
            ChainFamily.LITECOIN to "ltc1qg0457yp54vvw74mdkrqhkvp2fyu387x2c8zs43",
            ChainFamily.DOGECOIN to "DMM78DyiwEPzWmykiQQUFcPcUv13YPe2ZK",
            ChainFamily.SOLANA to "6UbR42ttwWY9QBrpkv1ff8bVu6DmFtrny9hej3EFjsuh",
            ChainFamily.TON to "UQAT3OD7z1oIW9VfKvYxjBe5FHytgET5pnlf88Ed-bCnVflu"
        )
    }
}
