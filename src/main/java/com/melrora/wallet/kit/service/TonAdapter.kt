package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.net.HttpClient
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonAccountStatus
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.ton.TonWalletVersion
import com.melrora.wallet.kit.ton.TonWallets
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

/**
 * Chain adapter for TON.
 *
 * - **Balance:** native balance via [TonClient.walletState]; jetton balances via
 *   [TonClient.jettonWallets] (one call discovers every master the account holds).
 */
class TonAdapter(
    override val network: Network,
    http: HttpClient,
    private val context: PrepareContext,
    private val sentLog: SentTransactionLog? = null,
) : ChainAdapter {

    private val client = TonClient(http, network.endpoints as NetworkEndpoints.Ton)
    /**
     * Construction fails with IllegalArgumentException on a network without TON fees.
     */
    private val policy: TonFeePolicy = requireNotNull(network.tonFees) { "not a TON network" }
    private val native: Asset = Assets.nativeOf(network)
    /**
     * Falls back to 123 bytes when the network's memo is not a comment.
     */
    private val maxCommentBytes: Int =
        ((network.memo as? NetworkMemo.Comment)?.maxBytes ?: 123)

    /** Cache of jetton-wallet addresses. */
    private val jettonWallets = ConcurrentHashMap<Pair<String, String>, TonAddress>()

    override suspend fun balances(account: Account, assets: List<Asset>): Map<Asset, BigInteger> = try {
        val out = LinkedHashMap<Asset, BigInteger>()
        // Native balance is stored under this network's native asset, not the requested one, and
        // only when some requested asset is not a token.
        if (assets.any { !it.isToken }) out[native] = client.walletState(account.address).balance
        // Tokens without a contract are dropped here, so they never appear in the result map.
        val tokens = assets.filter { it.isToken && it.contract != null }
        if (tokens.isEmpty()) return out
        // One call learns every jetton wallet the account holds; fall back to the per-master
        // endpoint only when the account holds more jettons than a full first page.
        val all = client.jettonWallets(account.address)
        // If two entries share a master, the later balance wins.
        val byMaster = all.associate { it.master to it.balance }
        tokens.forEach { asset ->
            val master = master(asset)
            // A master missing from a page shorter than JETTON_PAGE means a zero balance; only a
            // full page leaves room for unlisted jettons.
            val balance = byMaster[master] ?: if (all.size >= JETTON_PAGE) {
                // A full first page can hide further jettons — ask the dedicated endpoint
                // before concluding a zero.
                val viaEndpoint = client.jettonWallets(account.address, master).firstOrNull()
                viaEndpoint?.balance ?: BigInteger.ZERO
            } else {
                BigInteger.ZERO
            }
            out[asset] = balance
        }
        out
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    override suspend fun accountState(account: Account): AccountState = try {
        val w = client.walletState(account.address)
        // Any status other than ACTIVE or FROZEN reports both flags false.
        AccountState.Ton(
            balance = w.balance,
            deployed = w.status == TonAccountStatus.ACTIVE,
            frozen = w.status == TonAccountStatus.FROZEN,
        )
    } catch (e: NetworkException) {
        throw WalletException(e.toWalletError(), e)
    }

    /**
     * Clamps to at least one second, so zero or negative finality still yields a positive
     * estimate.
     */
    private fun etaSeconds(): Long = maxOf(1L, network.finalitySeconds)

    /**
     * An unparsable stored address falls back to the V4R2 wallet derived from the public key.
     */
    private fun own(account: Account): TonAddress =
        TonAddress.parseOrNull(account.address)
            ?: TonWallets.address(TonWalletVersion.V4R2, account.publicKey)

    private fun master(asset: Asset): TonAddress =
        asset.contract?.let(TonAddress::parseOrNull) ?: throw WalletException(WalletError.InvalidResponse)

    /** Policy violation → the typed [WalletError.SendRuleViolation]. */
    private fun rule(rule: SendRule, required: BigInteger? = null) =
        WalletException(WalletError.SendRuleViolation(rule, required))

    private companion object {
        const val SEQNO_CHECK_AFTER_MILLIS = 60_000L
        const val DEPLOY_NOT_FOUND_MILLIS = 600_000L
        const val MAX_STATUS_POLLS = 2
        const val EXPIRY_GRACE_SECONDS = 60L
        const val PAGE_SIZE = 25
        /** Page width of the jetton-wallet discovery call — a full page triggers the
         *  per-master endpoint before an absent master is believed missing. */
        const val JETTON_PAGE = 50
        const val DEFAULT_JETTON_DECIMALS = 9
        val MIN_INCOMING_NANOTON: BigInteger = BigInteger.valueOf(1_000_000)
    }
}
