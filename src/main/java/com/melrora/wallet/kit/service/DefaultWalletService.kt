/*
 * Implements the wallet service by sending each call to a chain adapter picked by the network's
 * id, with a price service for quotes, charts and price ids. Construction builds one managed HTTP
 * client and one PrepareContext, and every adapter shares them. Balance refresh and token
 * detection query networks concurrently and turn a network's failure into per-asset errors or a
 * failed-network entry instead of throwing. Signing checks high-fee confirmation, runs the
 * adapter's beforeSign step, then signs on the CPU dispatcher; broadcast then writes any
 * non-rejected result to the optional sent log.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.Clock
import com.melrora.wallet.kit.assets.TokenDetectionResult
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.AccountDerivation
import com.melrora.wallet.kit.chains.AddressValidator
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.ManagedHttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.PricePoint

import java.math.BigInteger
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DefaultWalletService(
    transport: HttpClient,
    private val clock: Clock = Clock.system,
    override val assets: List<Asset> = Assets.all,
    coinGeckoBaseUrl: String = "https://api.coingecko.com/api/v3",
    private val cpuDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val sentLog: SentTransactionLog? = null,
    fxStore: FxRateStore? = null,
    fxUrl: String = "https://open.er-api.com/v6/latest/USD",
    networks: List<Network> = Networks.all
) : WalletService {
    /**
     * One client serves both the adapters and the price service, and it is built from the same
     * networks list as the adapter map.
     */
    private val http = ManagedHttpClient.forNetworks(transport, networks)
    private val context = PrepareContext(clock)
    private val priceService =
        PriceService(http, clock, coinGeckoBaseUrl, fxUrl, fxStore)
    /**
     * Keyed by network id, so if two networks share an id, associate keeps the later one. The when
     * is exhaustive over ChainFamily, so a new family will not compile until it gets a branch
     * here. Only the EVM, XRP, Solana and TON adapters receive sentLog.
     */
    private val adapters: Map<String, ChainAdapter> =
        networks.associate { network ->
            network.id to when (network.family) {
                ChainFamily.BITCOIN -> BitcoinAdapter(network, http, context)
                ChainFamily.EVM -> EvmAdapter(network, http, context, sentLog)
                ChainFamily.TRON -> TronAdapter(network, http, context)
                ChainFamily.XRP -> XrpAdapter(network, http, context, sentLog)
                ChainFamily.LITECOIN, ChainFamily.DOGECOIN -> UtxoAdapter(network, http, context)
                ChainFamily.SOLANA -> SolanaAdapter(network, http, context, sentLog)
                ChainFamily.TON -> TonAdapter(network, http, context, sentLog)
            }
        }

    /**
     * Throws IllegalStateException for a network with no adapter; methods that must degrade softly
     * read the adapters map directly instead.
     */
    private fun adapter(network: Network): ChainAdapter =
        checkNotNull(adapters[network.id]) { "unsupported network ${network.id}" }

    /**
     * Derives accounts only for networks that have an adapter, which means the constructor's
     * networks.
     */
    override fun deriveAccounts(mnemonic: Mnemonic) = AccountDerivation.deriveAccounts(
        mnemonic,
        adapters.values.map { it.network }
    )

    override fun validateAddress(network: Network, input: String) = AddressValidator.validate(network, input)

    override fun detectNetwork(input: String, except: Network?): Network? =
        detectAddressNetwork(input.trim(), except)

    /**
     * Same fetch as streaming, with a callback that ignores each network's rows.
     */
    override suspend fun balances(accounts: WalletAccounts, assets: List<Asset>) =
        streamBalances(accounts, assets) { }

    // Fetch per-network concurrently. Each network's rows are delivered via `onNetwork` as
    // soon as that network resolves. The returned list covers every asset in the input order
    // regardless of callback ordering.
    override suspend fun streamBalances(
        accounts: WalletAccounts,
        assets: List<Asset>,
        onNetwork: suspend (List<AssetBalance>) -> Unit
    ): List<AssetBalance> = coroutineScope {
        // distinct makes a repeated asset fetched once; groupBy keeps first-appearance order of
        // networks.
        val byNetwork = assets.distinct().groupBy { it.network.id }
        val results = byNetwork.map { (networkId, networkAssets) ->
            async {
                val balances = networkBalances(networkId, networkAssets, accounts)
                // Callbacks run from concurrent coroutines in completion order. If one throws,
                // coroutineScope cancels the other fetches and the exception propagates.
                onNetwork(balances)
                balances
            }
        }.awaitAll().flatten()

        // networkBalances returns exactly one row per input asset, so getValue finds every asset.
        // Input [A, B, A] yields three rows, with A's row repeated.
        val findBalance = results.associateBy(AssetBalance::asset)
        assets.map(findBalance::getValue)
    }

    // A failed network degrades to per-asset errors rather than failing the whole refresh.
    private suspend fun networkBalances(
        networkId: String,
        networkAssets: List<Asset>,
        accounts: WalletAccounts
    ): List<AssetBalance> {
        // A network with no adapter gives every asset ServiceUnavailable instead of throwing.
        val adapter = adapters[networkId] ?: return networkAssets.map {
            AssetBalance(it, null, WalletError.ServiceUnavailable)
        }
        return try {
            // An exception from looking up the account is caught below like an adapter failure.
            val account = accounts[adapter.network]
            val readings = adapter.balanceReadings(account, networkAssets)
            networkAssets.map { asset ->
                val reading = readings[asset]
                val amount = reading?.amount

                when {
                    // A row counts as a balance only when a reading exists and carries an amount.
                    // Otherwise it takes the reading's own error, or InvalidResponse when there is
                    // neither reading nor error.
                    reading != null && amount != null -> AssetBalance(asset, amount, frozen = reading.frozen)
                    else -> AssetBalance(asset, null, reading?.error ?: WalletError.InvalidResponse)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown first because the generic Exception catch below would otherwise swallow
            // cancellation and break structured concurrency.
            throw e
        } catch (e: WalletException) {
            networkAssets.map { AssetBalance(it, null, e.error) }
        } catch (e: NetworkException) {
            networkAssets.map { AssetBalance(it, null, e.toWalletError()) }
        } catch (e: Exception) {
            // Any other failure is reported per asset as InvalidResponse.
            networkAssets.map { AssetBalance(it, null, WalletError.InvalidResponse) }
        }
    }

    /**
     * Unlike streamBalances, errors propagate here. A missing entry in the adapter's result
     * becomes InvalidResponse.
     */
    override suspend fun balance(asset: Asset, accounts: WalletAccounts): BigInteger =
        adapter(asset.network).balances(accounts[asset.network], listOf(asset))[asset]
            ?: throw WalletException(WalletError.InvalidResponse)

    override suspend fun quotePrices(
        fiat: FiatCurrency,
        keys: Collection<String>
    ): PriceQuote =
        try {
            priceService.quote(fiat, keys)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure except cancellation yields a failed quote for all requested keys,
            // stamped with the injected clock's time.
            PriceQuote.failed(fiat, keys, PriceFailure.PRICES, clock.nowMillis())
        }

    override suspend fun priceChart(asset: Asset, fiat: FiatCurrency): List<PricePoint> =
        priceService.chart(asset, fiat)

    override suspend fun history(asset: Asset, accounts: WalletAccounts): List<TxRecord> =
        historyPage(asset, accounts, null).records

    override suspend fun historyPage(
        asset: Asset,
        accounts: WalletAccounts,
        cursor: HistoryCursor?
    ): HistoryPage {
        val page = adapter(asset.network).historyPage(asset, accounts[asset.network], cursor)
        // Whatever order the adapter returns, records are re-sorted with HISTORY_ORDER; the cursor
        // is kept unchanged.
        return page.copy(records = page.records.sortedWith(HISTORY_ORDER))
    }

    override suspend fun finality(record: TxRecord, accounts: WalletAccounts): TxFinality? =
        when (record.status) {
            // Only confirmed records are queried; other statuses and networks with no adapter give
            // null.
            TxStatus.CONFIRMED -> adapters[record.asset.network.id]?.let { it.finality(record, accounts[it.network]) }
            else -> null
        }

    override suspend fun feeQuote(draft: SendDraft, accounts: WalletAccounts): FeeQuote =
        adapter(draft.asset.network).feeQuote(draft, accounts[draft.asset.network])

    override suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable?
    ): PreparedTransaction =
        adapter(request.asset.network).prepare(request, accounts, prices)

    override suspend fun sign(
        prepared: PreparedTransaction,
        mnemonic: Mnemonic,
        highFeeConfirmed: Boolean
    ): SignedTransaction {
        // Checked before any adapter work, so an unconfirmed high-fee transaction never reaches
        // beforeSign or sign.
        if (prepared.summary.requiresHighFeeConfirmation && !highFeeConfirmed) {
            throw WalletException(WalletError.HighFeeNotConfirmed)
        }
        val adapter = adapter(prepared.request.asset.network)
        // beforeSign runs on the caller's dispatcher; only the signing itself moves to
        // cpuDispatcher.
        val ready = adapter.beforeSign(prepared)
        return withContext(cpuDispatcher) {
            try {
                adapter.sign(ready, mnemonic)
            } catch (e: WalletException) {
                throw e
            } catch (e: RuntimeException) {
                // WalletException is caught first so it passes through unwrapped; other runtime
                // failures become SigningFailed with the cause kept.
                throw WalletException(WalletError.SigningFailed, e)
            }
        }
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val adapter = adapter(signed.prepared.request.asset.network)
        val result = adapter.broadcast(signed)
        // Any result other than Rejected is logged. A failed log write is ignored, but
        // cancellation still propagates.
        if (result !is BroadcastResult.Rejected) sentLog?.let { log ->
            try {
                log.record(signed)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Best-effort: a failed log write does not fail the broadcast.
            }
        }
        return result
    }

    override suspend fun replacementQuote(
        record: TxRecord,
        kind: ReplacementKind,
        accounts: WalletAccounts
    ) = adapter(record.asset.network).replacementQuote(record, kind, accounts[record.asset.network])

    override suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable?
    ) = adapter(request.original.asset.network).prepareReplacement(request, accounts, prices)

    override suspend fun detectTokens(
        accounts: WalletAccounts,
        networks: List<Network>
    ): TokenDetectionResult = coroutineScope {
        // Networks without token support or without an adapter are skipped. They appear in neither
        // scannedNetworks nor failedNetworks.
        val parts = networks.filter { it.supportsTokens && it.id in adapters.keys }.map { network ->
            async {
                // Each network is paired with its result, or with null when the adapter throws
                // WalletException or NetworkException. Any other exception cancels the whole
                // detection.
                network to (
                    try {
                        adapter(network).detectTokens(accounts[network])
                    } catch (w: WalletException) {
                        null
                    } catch (e: NetworkException) {
                        null
                    }
                    )
            }
        }.awaitAll()
        // scannedNetworks lists every network attempted, including failed ones. failedNetworks
        // adds those with a null or incomplete result. For networks X and Y, where X throws
        // NetworkException, both are scanned, X is failed, and found holds only Y's tokens.
        TokenDetectionResult(
            found = parts.flatMap { it.second?.found.orEmpty() },
            scannedNetworks = parts.map { it.first.id }.toSet(),
            failedNetworks = parts.filter { it.second == null || it.second?.complete == false }.map { it.first.id }.toSet()
        )
    }

    override suspend fun lookupToken(
        network: Network,
        contract: String,
        accounts: WalletAccounts
    ): TokenLookup = adapter(network).lookupToken(contract, accounts[network])

    override suspend fun resolvePriceId(asset: Asset): PriceIdLookup =
        priceService.resolveId(asset)

    /**
     * A network with no adapter reports None instead of throwing.
     */
    override suspend fun accountState(network: Network, accounts: WalletAccounts): AccountState =
        adapters[network.id]?.accountState(accounts[network]) ?: AccountState.None

    /**
     * The recipient is trimmed before the adapter sees it; a network with no adapter gives None.
     */
    override suspend fun recipientState(
        asset: Asset,
        recipient: String,
        accounts: WalletAccounts
    ): RecipientState = adapters[asset.network.id]?.recipientState(asset, recipient.trim(), accounts) ?: RecipientState.None

    /**
     * Uses the first Solana adapter in the map, falling back to the Solana network's default path
     * when none is configured or discovery returns null.
     */
    override suspend fun discoverSolanaPath(accounts: WalletAccounts): DerivationPath =
        adapters.values.filterIsInstance<SolanaAdapter>()
            .firstOrNull()?.discoverPath(accounts) ?: Networks.SOLANA.derivationPath

    private companion object {
        /**
         * Pending records come first, because false sorts before true. Within each group, newest
         * timestamp comes first, and a null timestamp counts as Long.MAX_VALUE, so it leads. For
         * example, pending with no time, then pending at 200, then confirmed at 300, then
         * confirmed at 100.
         */
        val HISTORY_ORDER = compareBy<TxRecord> { it.status != TxStatus.PENDING }
            .thenByDescending { it.timestampMillis ?: Long.MAX_VALUE }
    }
}
