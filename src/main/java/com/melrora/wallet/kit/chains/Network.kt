package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.bitcoin.UtxoAddressFormat
import com.melrora.wallet.kit.bitcoin.UtxoPolicy
import com.melrora.wallet.kit.crypto.DerivationPath
import java.math.BigInteger

/**
 * A supported chain.
 */
data class Network(
    val id: String,
    val displayName: String,
    val family: ChainFamily,
    val derivationPath: DerivationPath,
    val nativeAssetId: String,
    val endpoints: NetworkEndpoints,
    val explorer: ExplorerLinks,
    /** EVM chain id, or null. */
    val chainId: Long? = null,
    /** EVM fee policy; defaults to an [EvmFeePolicy] with all its defaults. */
    val evmFees: EvmFeePolicy = EvmFeePolicy(),
    /** Short label for the network. Defaults to [displayName]. */
    val shortName: String = displayName,
    /** Drawable key for the network avatar; defaults to [id]. */
    val iconKey: String = id,
    /** CoinGecko platform id, or null. */
    val coinGeckoPlatformId: String? = null,
    /** Primary URI scheme (e.g. "bitcoin"). */
    val uriScheme: String = "",
    /** Token transport standard (ERC20/TRC20/etc.); null means native coin only. */
    val tokenStandard: String? = null,
    /** EVM Multicall3 contract address, or null. */
    val multicall3: String? = null,
    /** Transaction history source; [HistoryKind.NONE] means no history for this chain. */
    val history: HistoryKind = HistoryKind.NONE,
    /** Token detection source. */
    val tokenDetection: TokenDetectionKind = TokenDetectionKind.NONE,
    /** Token detection endpoint, or null. */
    val tokenDetectionUrl: String? = null,
    /** Average block interval in milliseconds; 0 by default. */
    val blockTimeMillis: Long = 0,
    /** Poll interval in seconds; 0 by default. */
    val pollIntervalSeconds: Long = 0,
    /** Finality delay in seconds; 0 by default. */
    val finalitySeconds: Long = 0,
    /** How finality is determined; defaults to [FinalityKind.INCLUDED]. */
    val finality: FinalityKind = FinalityKind.INCLUDED,
    /** TRON fee-limit bounds; null when unset. */
    val tronFeeLimitMin: BigInteger? = null,
    val tronFeeLimitMax: BigInteger? = null,
    /** Floor on the send fee rate, in sat/vB. Defaults to 1. */
    val minFeeRateSatPerVb: Long = 1,
    /**
     * Extra URI schemes this chain answers to beyond [uriScheme], matched
     * case-insensitively.
     */
    val uriSchemeAliases: List<String> = emptyList(),
    /** Memo or tag requirement for this network, or null. */
    val memo: NetworkMemo? = null,
    /** UTXO send fee policy; [utxoPolicy] falls back to it for non-Bitcoin chains. */
    val utxoFees: UtxoFeePolicy? = null,
    /** XRPL send fee policy, or null. */
    val xrpFees: XrpFeePolicy? = null,
    /** Confirmation count treated as final, or null. */
    val finalityConfirmations: Int? = null,
    /** Additional derivation paths beyond [derivationPath]. */
    val alternateDerivationPaths: List<DerivationPath> = emptyList(),
    /** Solana fee policy, or null. */
    val solanaFees: SolanaFeePolicy? = null,
    /** TON fee policy, or null. */
    val tonFees: TonFeePolicy? = null,
    /** Request rate limit for this chain, or null. */
    val rateLimit: RateLimit? = null,
) {
    /**
     * Decided by family alone. It does not check that chainId is set, so an EVM network may still
     * have a null chainId.
     */
    val isEvm: Boolean get() = family == ChainFamily.EVM
    /** True for UTXO chains, which have a concrete [utxoAddressFormat]. */
    val isUtxo: Boolean get() = utxoAddressFormat != null

    /**
     * The UTXO address format implied by [family], or null for non-UTXO chains.
     */
    val utxoAddressFormat: UtxoAddressFormat?
        get() = when (family) {
            // Only these three families map to a format, and isUtxo depends on this mapping. A new
            // UTXO family needs its own branch here, or isUtxo stays false for it.
            ChainFamily.BITCOIN -> UtxoAddressFormat.BITCOIN
            ChainFamily.LITECOIN -> UtxoAddressFormat.LITECOIN
            ChainFamily.DOGECOIN -> UtxoAddressFormat.DOGECOIN
            else -> null
        }

    /**
     * [UtxoPolicy.BITCOIN] for [ChainFamily.BITCOIN]; otherwise the policy from [utxoFees], or null.
     */
    val utxoPolicy: UtxoPolicy?
        get() = when {
            // Bitcoin always gets the fixed policy, even when utxoFees is set, so utxoFees has no
            // effect on Bitcoin networks. Other families, including Litecoin and Dogecoin, get
            // null here when utxoFees is null, even though isUtxo is true for them.
            family == ChainFamily.BITCOIN -> UtxoPolicy.BITCOIN
            else -> utxoFees?.policy
        }

    /** True if [scheme] is this chain's [uriScheme] or one of its [uriSchemeAliases]. */
    fun acceptsUriScheme(scheme: String): Boolean =
        scheme.equals(uriScheme, ignoreCase = true) ||
            uriSchemeAliases.any { it.equals(scheme, ignoreCase = true) }

    /** True if a transaction-history source is set for this chain. */
    val hasHistory: Boolean get() = history != HistoryKind.NONE
    /** True if this chain has a token standard. */
    val supportsTokens: Boolean get() = tokenStandard != null

    /**
     * Only the id is printed, so logs never show endpoints, explorer links or fee settings. The
     * data class equals and hashCode still compare every constructor field.
     */
    override fun toString(): String = "Network($id)"
}
