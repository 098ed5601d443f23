package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenDetectionResult
import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.PricePoint

import java.io.IOException
import java.math.BigInteger

/**
 * Contract for a wallet backend: address handling, balances, history, prices and the
 * prepare/sign/broadcast steps of a send.
 */
interface WalletService {
    /**
     * This list is the default asset set for balances, streamBalances, prices and pricesResult.
     */
    val assets: List<Asset>

    fun detectNetwork(input: String, except: Network? = null): Network?
    fun validateAddress(network: Network, input: String): AddressValidation
    fun deriveAccounts(mnemonic: Mnemonic): WalletAccounts

    @Throws(WalletException::class)
    suspend fun balance(asset: Asset, accounts: WalletAccounts): BigInteger
    suspend fun balances(accounts: WalletAccounts, assets: List<Asset> = this.assets): List<AssetBalance>
    /**
     * Like [balances], but hands the fetched list to [onNetwork] before returning it.
     *
     * Default: a plain [balances] fetch, then [onNetwork] with the result.
     */
    suspend fun streamBalances(
        accounts: WalletAccounts,
        assets: List<Asset> = this.assets,
        onNetwork: suspend (List<AssetBalance>) -> Unit,
    ): List<AssetBalance> = balances(accounts, assets).also { onNetwork(it) }

    /**
     * Per-account state for [network]. The default reports [AccountState.None].
     */
    suspend fun accountState(network: Network, accounts: WalletAccounts): AccountState =
        AccountState.None

    /** Whether [network] offers transaction history. */
    fun historyAvailable(network: Network): Boolean = network.hasHistory

    /** Multi-page history for one asset. [cursor] continues a prior call; null fetches the first
     * page. The default returns the whole [history] in one `HistoryPage(page, null)` and an empty
     * page for any non-null cursor. */
    suspend fun historyPage(asset: Asset, accounts: WalletAccounts, cursor: HistoryCursor? = null): HistoryPage =
        when (cursor) {
            // The default puts the whole history in one page with a null next cursor, so a caller
            // that pages until the cursor is null stops after one call.
            null -> HistoryPage(history(asset, accounts), null)
            else -> HistoryPage(emptyList(), null)
        }

    suspend fun history(asset: Asset, accounts: WalletAccounts): List<TxRecord>

    /** Tokens held on [networks] that are not already in the asset set. The default finds
     * nothing. */
    suspend fun detectTokens(accounts: WalletAccounts, networks: List<Network>): TokenDetectionResult =
        TokenDetectionResult(found = emptyList(), scannedNetworks = emptySet(), failedNetworks = emptySet())

    /**
     * Looks up an arbitrary token [contract] on [network]. The default throws
     * [WalletError.ServiceUnavailable].
     */
    suspend fun lookupToken(network: Network, contract: String, accounts: WalletAccounts): TokenLookup =
        throw WalletException(WalletError.ServiceUnavailable)

    /**
     * Resolves the price id for [asset]. The default reports [PriceIdLookup.Failed].
     */
    suspend fun resolvePriceId(asset: Asset): PriceIdLookup = PriceIdLookup.Failed

    /**
     * State of [recipient] for a send of [asset]. The default reports [RecipientState.None].
     */
    suspend fun recipientState(asset: Asset, recipient: String, accounts: WalletAccounts): RecipientState =
        RecipientState.None

    /** Derivation path to use for Solana accounts. The default is the Solana network's own path. */
    suspend fun discoverSolanaPath(accounts: WalletAccounts): DerivationPath =
        Networks.SOLANA.derivationPath

    suspend fun feeQuote(draft: SendDraft, accounts: WalletAccounts): FeeQuote
    /**
     * Builds the transaction for [request], optionally priced with [prices].
     */
    suspend fun prepare(request: SendRequest, accounts: WalletAccounts, prices: PriceTable? = null): PreparedTransaction
    /**
     * Builds a replacement transaction for [request].
     */
    suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable? = null,
    ): PreparedTransaction

    /** Signs the [prepared] transaction with [mnemonic]. */
    @Throws(WalletException::class)
    suspend fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic, highFeeConfirmed: Boolean = false): SignedTransaction

    /**
     * Broadcast failures surface as IOException rather than WalletException, so callers need to
     * catch both across the send steps.
     */
    @Throws(IOException::class)
    suspend fun broadcast(signed: SignedTransaction): BroadcastResult

    suspend fun priceChart(asset: Asset, fiat: FiatCurrency): List<PricePoint>
    /** The table from [pricesResult], or null when prices are unavailable. */
    suspend fun prices(fiat: FiatCurrency, assets: List<Asset> = this.assets): PriceTable? =
        (pricesResult(fiat, assets) as? PricesResult.Ok)?.table
    /**
     * Fiat prices for the given assets: deduplicates their price keys and delegates to
     * [quotePrices]. An empty quote that carries a failure is reported as unavailable.
     */
    suspend fun pricesResult(fiat: FiatCurrency, assets: List<Asset> = this.assets): PricesResult {
        // Assets without a price key are skipped, and assets that share a key are asked for once.
        // For example, assets keyed k, k and null yield the single key k.
        val keys = assets.mapNotNull { it.priceKey }.distinct()
        val quote = quotePrices(fiat, keys)
        val failure = quote.failure
        // Only an empty quote with a failure counts as unavailable. A partial quote that has some
        // prices and also a failure is still returned as Ok, and an empty quote with no failure
        // becomes Ok with an empty table.
        return if (quote.prices.isEmpty() && failure != null) {
            PricesResult.Unavailable(failure)
        } else {
            PricesResult.Ok(PriceTable(fiat = fiat, prices = quote.prices, fetchedAtMillis = quote.fetchedAtMillis))
        }
    }

    /**
     * Fetches prices for [keys] in [fiat].
     */
    suspend fun quotePrices(fiat: FiatCurrency, keys: Collection<String>): PriceQuote

    suspend fun replacementQuote(
        record: TxRecord,
        kind: ReplacementKind,
        accounts: WalletAccounts,
    ): ReplacementQuote

    /**
     * The default reports null for every record.
     */
    suspend fun finality(record: TxRecord, accounts: WalletAccounts): TxFinality? = null
}
