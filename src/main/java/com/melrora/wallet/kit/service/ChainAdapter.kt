package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.FinalityKind
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.WalletAccounts
import com.melrora.wallet.kit.crypto.Mnemonic
import java.io.IOException
import java.math.BigInteger

/**
 * One implementation per ecosystem.
 */
interface ChainAdapter {
    /**
     * The default finality() branches on network.finality and uses network.finalitySeconds.
     */
    val network: Network

    /**
     * Overriding this alone also serves balanceReadings, whose default wraps each value unchanged.
     */
    suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger>

    /**
     * Balance readings per asset. Default wraps each value from [balances]
     * in a plain reading.
     */
    suspend fun balanceReadings(account: Account, assets: List<Asset>): Map<Asset, BalanceReading> =
        balances(account, assets).mapValues { (_, value) -> BalanceReading(value) }

    /** Token discovery from the chain's own index, when the chain has one.
     *  Default: nothing, reported as complete. */
    @Throws(WalletException::class)
    suspend fun detectTokens(account: Account): DetectionPart =
        DetectionPart(emptyList(), true)

    /**
     * Default reports AccountState.None; adapters override it only when the chain has account
     * state to show.
     */
    suspend fun accountState(account: Account): AccountState = AccountState.None

    /**
     * Default is RecipientState.None, so no recipient state is reported unless an adapter
     * overrides this.
     */
    suspend fun recipientState(asset: Asset, recipient: String, accounts: WalletAccounts): RecipientState =
        RecipientState.None

    /**
     * Builds the transaction for an amount send.
     */
    suspend fun prepare(
        request: SendRequest,
        accounts: WalletAccounts,
        prices: PriceTable,
    ): PreparedTransaction

    /** Sign with keys derived from [mnemonic]. */
    @Throws(WalletException::class, IOException::class)
    fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction

    /**
     * Default hands back the same prepared transaction; overrides may return a different one or
     * throw WalletException.
     */
    @Throws(WalletException::class)
    suspend fun beforeSign(prepared: PreparedTransaction): PreparedTransaction = prepared

    /**
     * Besides returning a result, this may throw IOException; an Unknown result means the
     * transaction may have been accepted.
     */
    @Throws(IOException::class)
    suspend fun broadcast(signed: SignedTransaction): BroadcastResult

    /**
     * First page (cursor=null) or the next page of history for [asset] on
     * [account].
     */
    suspend fun historyPage(asset: Asset, account: Account, cursor: HistoryCursor?): HistoryPage

    /** Finality evidence for a record. */
    suspend fun finality(record: TxRecord, account: Account): TxFinality =
        when (network.finality) {
            // ledger-close chains: inclusion IS finality — confirmation and irreversibility coincide.
            FinalityKind.VALIDATED, FinalityKind.INCLUDED -> TxFinality.Final()
            // other chains: finality is reached after the network's finality time.
            else -> TxFinality.Finalizing(network.finalitySeconds)
        }

    /**
     * No default: every adapter must quote fees for a draft.
     */
    suspend fun feeQuote(draft: SendDraft, account: Account): FeeQuote

    // --- Token registry ---------------------------------------------------

    /** Probe a contract address on the caller's behalf. Default refuses
     *  it as an unsupported address. */
    suspend fun lookupToken(contract: String, account: Account): TokenLookup =
        throw WalletException(WalletError.InvalidAddress(AddressError.UNSUPPORTED, null))

    /**
     * Replacement payload for one ORIGINAL record. Chains without replacement
     * support throw `replacementUnavailable(NOT_SUPPORTED)`.
     */
    suspend fun replacementQuote(record: TxRecord, kind: ReplacementKind, account: Account): ReplacementQuote =
        throw replacementUnavailable(ReplacementUnavailableReason.NOT_SUPPORTED)

    /**
     * Default throws the same NOT_SUPPORTED as replacementQuote, so unsupported chains fail the
     * same way at either step.
     */
    suspend fun prepareReplacement(
        request: ReplacementRequest,
        accounts: WalletAccounts,
        prices: PriceTable,
    ): PreparedTransaction = throw replacementUnavailable(ReplacementUnavailableReason.NOT_SUPPORTED)
}
