package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.crypto.DerivationPath
import com.melrora.wallet.kit.service.FeeTier
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses a schema-version-1 `networks.json` network table into [Network] definitions plus native-asset display
 * info.
 */
internal object NetworkTable {
    /**
     * The same literal names a history kind, a detection kind and a Tron RPC kind.
     */
    private const val TRONGRID = "trongrid"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Per-network overrides of the token standard label: BNB Smart Chain token contracts are labelled BEP-20.
     */
    private val TOKEN_STANDARD_LABELS = mapOf("bsc" to "BEP-20")

    /**
     * Display label for each known `tokenStandard` value; any other value is shown upper-cased.
     */
    private val STANDARD_LABELS = mapOf(
        "erc20" to "ERC-20", "trc20" to "TRC-20", "spl" to "SPL", "jetton" to "Jetton",
    )

    /**
     * Per-chain minimum for the EIP-1559 priority fee, keyed by chain id.
     */
    private val PROTOCOL_MIN_TIP_WEI = mapOf(
        137L to BigInteger.valueOf(25_000_000_000L), // Polygon mainnet, 25 gwei.
    )

    /** Every history backend the wallet knows; the table must not name one it cannot route. */
    private val KNOWN_HISTORY_KINDS = setOf(
        "esplora", "blockscout", "trongrid", "xrpl", "blockbook", "solana-rpc", "toncenter-v3", "none",
    )

    private val KNOWN_L1_KINDS = setOf("none", "op-stack", "included-in-gas-estimate")
    private val KNOWN_FINALITY_KINDS = setOf("confirmations", "blockTag", "solidified", "validated", "commitment", "included")
    private val KNOWN_DETECTION_KINDS = setOf("blockscout", "trongrid", "solana-rpc", "toncenter-v3", "none")
    private val KNOWN_MEMO_KINDS = setOf("destinationTag", "comment")

    /** `rpcKinds` values a BTC-family network may carry, positionally paired with `rpc`. */
    private val UTXO_RPC_KINDS = mapOf(
        "esplora" to UtxoApiKind.ESPLORA,
        "blockbook" to UtxoApiKind.BLOCKBOOK,
        "blockcypher" to UtxoApiKind.BLOCKCYPHER,
    )

    /** `rpcKinds` values a TRON network may carry, positionally paired with `rpc`. */
    private val TRON_RPC_KINDS = setOf("trongrid", "tron-wallet")

    /** Number of RPC endpoints a network must declare. */
    private val ENDPOINT_COUNT = 2..4

    /** `rpcKinds` values a TON network may carry, positionally paired with `rpc`. */
    private val TON_RPC_KINDS = mapOf(
        "toncenter-v3" to TonApiKind.TONCENTER_V3,
        "tonapi-v2" to TonApiKind.TONAPI_V2,
    )

    /**
     * Parses [text] into the networks it defines paired with their native-asset display info. Networks this build
     * cannot construct are skipped rather than treated as an error.
     */
    fun parse(text: String): List<Pair<Network, NativeAssetInfo>> {
        val root = json.parseToJsonElement(text).jsonObject
        // The version may be a JSON number or string, and a missing one throws.
        require(root.int("schemaVersion") == 1) { "unsupported networks.json schema" }
        // A network that returns null is dropped quietly. An exception from any single network,
        // such as a missing required field or a non-numeric amount, aborts the whole table.
        return root.getValue("networks").jsonArray.mapNotNull { parseNetwork(it.jsonObject) }
    }

    private fun parseNetwork(o: JsonObject): Pair<Network, NativeAssetInfo>? {
        val id = o.string("id")
        val family = when (o.string("family")) {
            "evm" -> ChainFamily.EVM
            "tron" -> ChainFamily.TRON
            "solana" -> ChainFamily.SOLANA
            "xrp" -> ChainFamily.XRP
            "bitcoin" -> ChainFamily.BITCOIN
            "litecoin" -> ChainFamily.LITECOIN
            "dogecoin" -> ChainFamily.DOGECOIN
            "ton" -> ChainFamily.TON
            else -> return null // An unknown family is skipped, not fatal.
        }

        val fees = o.getValue("fees").jsonObject
        val model = fees.string("model")
        // Each family accepts only its own fee model. A mismatched model means this build cannot
        // construct the network, so it is skipped.
        val constructible = when (family) {
            ChainFamily.EVM -> model == "eip1559" || model == "legacy"
            ChainFamily.TRON -> model == "tron"
            ChainFamily.SOLANA -> model == "solana"
            ChainFamily.XRP -> model == "xrp"
            ChainFamily.BITCOIN -> model == "bitcoin"
            ChainFamily.LITECOIN, ChainFamily.DOGECOIN -> model == "utxo"
            ChainFamily.TON -> model == "ton"
        }
        if (!constructible) return null

        // Optional sub-objects must use only vocabulary this build can fulfil: an unknown value is a network we
        // cannot serve reliably, so it is skipped exactly like an unknown family. A corrupt `status`, `history`
        // or `nativeAsset` still fails loudly.
        val history = o.getValue("history").jsonObject
        val historyKindText = history.string("kind")
        if (historyKindText !in KNOWN_HISTORY_KINDS) return null
        // `as? JsonObject` treats both an absent and a JSON-null l1DataFee as having no kind.
        val l1Kind = (fees["l1DataFee"] as? JsonObject)?.stringOrNull("kind")
        if (l1Kind != null && l1Kind !in KNOWN_L1_KINDS) return null
        val status = o.getValue("status").jsonObject
        val finality = status.getValue("finality").jsonObject
        if (finality.string("kind") !in KNOWN_FINALITY_KINDS) return null

        // A blockTag or commitment finality must name `finalized`; anything else skips the network.
        if (finality.string("kind") == "blockTag" && finality.stringOrNull("tag") != "finalized") return null
        if (finality.string("kind") == "commitment" && finality.stringOrNull("commitment") != "finalized") return null
        if (o.getValue("tokenDetection").jsonObject.string("kind") !in KNOWN_DETECTION_KINDS) return null
        // A JSON-null memo is treated the same as an absent one.
        val memoObject = o["memo"].takeIf { it !is JsonNull }?.jsonObject
        if (memoObject != null && memoObject.string("kind") !in KNOWN_MEMO_KINDS) return null

        // Every `rpcKinds` entry must be one this build can construct an endpoint for: an unknown value is a
        // node this wallet cannot talk to, so the network is skipped.
        val rpcKinds = o["rpcKinds"].takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.content }
        val recognisedKinds = when (family) {
            ChainFamily.TRON -> TRON_RPC_KINDS
            ChainFamily.LITECOIN, ChainFamily.DOGECOIN -> UTXO_RPC_KINDS.keys
            ChainFamily.TON -> TON_RPC_KINDS.keys
            else -> emptySet()
        }
        // For EVM, Solana, XRP and Bitcoin the recognised set is empty, so any non-empty rpcKinds
        // skips the network. An empty list passes here but fails the per-endpoint size check
        // further down.
        if (rpcKinds != null && rpcKinds.any { it !in recognisedKinds }) return null

        // UTXO families and TON tell node kinds apart only through `rpcKinds`, so a network that omits it is
        // skipped rather than built with a guessed kind.
        if ((family == ChainFamily.LITECOIN || family == ChainFamily.DOGECOIN || family == ChainFamily.TON) && rpcKinds == null) return null

        val nativeObject = o.getValue("nativeAsset").jsonObject
        val nativeAsset = NativeAssetInfo(
            id = nativeObject.string("id"),
            symbol = nativeObject.string("symbol"),
            name = nativeObject.string("name"),
            decimals = nativeObject.int("decimals"),
            coinGeckoId = nativeObject.string("coingeckoId"),
            icon = nativeObject.string("icon"),
            // Optional: an absent alias list means no aliases.
            aliases = nativeObject["aliases"].takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        )

        val rpc = o.getValue("rpc").jsonArray.map { it.jsonPrimitive.content }
        // A network must declare 2 to 4 distinct endpoints; a repeated URL skips it.
        if (rpc.size !in ENDPOINT_COUNT || rpc.toSet().size != rpc.size) return null
        // A rpcKinds without one kind per endpoint would mis-assign node kinds silently.
        if (rpcKinds != null && rpcKinds.size != rpc.size) return null

        // A declared limit that fails validation skips the network rather than falling back to a default budget.
        val rateLimit = o["rateLimit"].takeIf { it !is JsonNull }?.let { parseRateLimit(it.jsonObject) ?: return null }

        // The `else` branch is reached only for "none", because unknown history kinds were
        // rejected above.
        val historyKind = when (history.string("kind")) {
            "esplora" -> HistoryKind.ESPLORA
            "blockscout" -> HistoryKind.BLOCKSCOUT
            TRONGRID -> HistoryKind.TRONGRID
            "xrpl" -> HistoryKind.XRPL
            "blockbook" -> HistoryKind.BLOCKBOOK
            "solana-rpc" -> HistoryKind.SOLANA_RPC
            "toncenter-v3" -> HistoryKind.TONCENTER
            else -> HistoryKind.NONE
        }
        // Only "none" reaches `else` here, because unknown detection kinds were rejected above.
        val detectionKind = when (o.getValue("tokenDetection").jsonObject.string("kind")) {
            "blockscout" -> TokenDetectionKind.BLOCKSCOUT
            TRONGRID -> TokenDetectionKind.TRONGRID
            "solana-rpc" -> TokenDetectionKind.SOLANA_RPC
            "toncenter-v3" -> TokenDetectionKind.TONCENTER
            else -> TokenDetectionKind.NONE
        }

        val endpoints = when (family) {
            ChainFamily.BITCOIN -> {
                // Without a declared fee-rate source, the first node's fee-estimates path is used.
                val feeRateSource = fees.stringOrNull("feeRateSource")
                NetworkEndpoints.Esplora(apiUrls = rpc, feeEstimatesUrl = feeRateSource ?: (rpc.first() + "/v1/fees/recommended"))
            }

            // A Blockscout base URL is passed to the endpoints only when history actually uses
            // Blockscout.
            ChainFamily.EVM -> NetworkEndpoints.Evm(rpcUrls = rpc, blockscoutUrl = if (historyKind == HistoryKind.BLOCKSCOUT) history.stringOrNull("baseUrl") else null)
            // A Tron network whose balance sources fail validation is skipped.
            ChainFamily.TRON -> tronEndpoints(o, rpc, rpcKinds, history.stringOrNull("baseUrl")) ?: return null
            ChainFamily.XRP -> NetworkEndpoints.Xrpl(rpcUrls = rpc)
            // The `!!` cannot fail, because UTXO families and TON without rpcKinds were already
            // skipped, and the sizes were checked to match rpc.
            ChainFamily.LITECOIN, ChainFamily.DOGECOIN -> NetworkEndpoints.Utxo(
                apis = rpc.zip(rpcKinds!!) { url, kind -> UtxoApi(UTXO_RPC_KINDS.getValue(kind), url) },
                feeRateSource = fees.stringOrNull("feeRateSource"),
                historyUrls = listOfNotNull(history.stringOrNull("baseUrl"), history.stringOrNull("fallbackBaseUrl")).ifEmpty { rpc },
            )
            // Solana needs a genesis hash to build its endpoints; without one the network is
            // skipped.
            ChainFamily.SOLANA -> NetworkEndpoints.Solana(rpcUrls = rpc, genesisHash = o.stringOrNull("genesisHash") ?: return null)
            // TON has no default pacing, so a network without a valid rateLimit is skipped.
            ChainFamily.TON -> NetworkEndpoints.Ton(
                apis = rpc.zip(rpcKinds!!) { url, kind -> TonApi(TON_RPC_KINDS.getValue(kind), url) },
                minIntervalMillis = rateLimit?.minIntervalMillis ?: return null,
            )
        }
        val utxoFees =
            if (family == ChainFamily.LITECOIN || family == ChainFamily.DOGECOIN) {
                // Segwit is inferred solely from a `p2wpkh` address format.
                utxoPolicy(fees, o.string("addressFormat") == "p2wpkh") ?: return null
            } else {
                null
            }

        val explorerObject = o.getValue("explorer").jsonObject
        val explorer = ExplorerLinks(
            transactionTemplate = explorerObject.string("tx"),
            addressTemplate = explorerObject.string("address"),
            tokenTemplate = explorerObject.stringOrNull("token"),
            name = explorerObject.string("name"),
        )

        // The block time is read as text so fractional seconds survive the conversion to
        // milliseconds: "0.4" becomes 400 and "2.0005" becomes 2000.
        val blockTimeSeconds = status.getValue("blockTimeSeconds").jsonPrimitive.content
        // chainId must be an integer, or toLong throws. minFeeRateSatPerVb falls back to 1 when
        // absent or unreadable. The bsc label override applies whatever tokenStandard says, so
        // "erc20" on bsc shows "BEP-20" and an unknown "foo" shows "FOO". A null solanaPolicy
        // leaves parseNetwork with null.
        val network = Network(
            id = id,
            displayName = o.string("name"),
            family = family,
            derivationPath = DerivationPath.parse(o.string("derivationPath")),
            nativeAssetId = nativeAsset.id,
            endpoints = endpoints,
            explorer = explorer,
            chainId = o["chainId"].takeIf { it !is JsonNull }?.jsonPrimitive?.content?.toLong(),
            evmFees = if (family == ChainFamily.EVM) evmPolicy(fees, o["chainId"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content?.toLong()) else EvmFeePolicy(),
            shortName = o.string("shortName"),
            iconKey = o.string("icon"),
            coinGeckoPlatformId = o.stringOrNull("coingeckoPlatformId"),
            uriScheme = o.string("uriScheme"),
            tokenStandard = o.stringOrNull("tokenStandard")?.let { TOKEN_STANDARD_LABELS[id] ?: STANDARD_LABELS[it] ?: it.uppercase() },
            multicall3 = o.stringOrNull("multicall3"),
            history = historyKind,
            tokenDetection = detectionKind,
            tokenDetectionUrl = o.getValue("tokenDetection").jsonObject.stringOrNull("baseUrl"),
            blockTimeMillis = BigDecimal(blockTimeSeconds).movePointRight(3).toLong(),
            pollIntervalSeconds = status.long("pollIntervalSeconds"),
            finalitySeconds = finality.long("typicalSeconds"),
            finality = when (finality.string("kind")) {
                "confirmations" -> FinalityKind.CONFIRMATIONS
                "blockTag" -> FinalityKind.BLOCK_TAG
                "solidified" -> FinalityKind.SOLIDIFIED
                "validated" -> FinalityKind.VALIDATED
                "commitment" -> FinalityKind.COMMITMENT
                else -> FinalityKind.INCLUDED
            },
            tronFeeLimitMin = fees.stringOrNull("feeLimitMinSun")?.let { BigInteger(it) },
            tronFeeLimitMax = fees.stringOrNull("feeLimitMaxSun")?.let { BigInteger(it) },
            minFeeRateSatPerVb = fees["minFeeRateSatPerVb"]?.jsonPrimitive?.content?.toLongOrNull() ?: 1,
            uriSchemeAliases = o["uriSchemeAliases"].takeIf { it !is JsonNull }
                ?.jsonArray?.map { it.jsonPrimitive.content }
                .orEmpty(),
            memo = when (memoObject?.string("kind")) {
                "destinationTag" -> NetworkMemo.DestinationTag
                "comment" -> NetworkMemo.Comment(memoObject.int("maxBytes"))
                else -> null
            },
            utxoFees = utxoFees,
            xrpFees = if (family == ChainFamily.XRP) {
                XrpFeePolicy(
                    cushionPercent = fees.int("cushionPercent"),
                    maxFeeDrops = BigInteger(fees.string("maxFeeDrops")),
                    lastLedgerOffset = fees.int("lastLedgerOffset"),
                )
            } else {
                null
            },
            finalityConfirmations = if (finality.string("kind") == "confirmations") finality.int("confirmations") else null,
            alternateDerivationPaths =
                o["alternateDerivationPaths"].takeIf { it !is JsonNull }
                    ?.jsonArray?.map { DerivationPath.parse(it.jsonPrimitive.content) }
                    .orEmpty(),
            solanaFees = if (family == ChainFamily.SOLANA) solanaPolicy(fees) ?: return null else null,
            tonFees = if (family == ChainFamily.TON) {
                TonFeePolicy(
                    forwardFeeReserve = BigInteger(fees.string("forwardFeeReserveNanoton")),
                    jettonTransferTon = BigInteger(fees.string("jettonTransferTonNanoton")),
                    jettonForwardTon = BigInteger(fees.string("jettonForwardTonNanoton")),
                    validForSeconds = fees.long("validForSeconds"),
                )
            } else {
                null
            },
            rateLimit = rateLimit,
        )
        return network to nativeAsset
    }

    private fun tronEndpoints(
        o: JsonObject,
        rpc: List<String>,
        rpcKinds: List<String>?,
        historyBaseUrl: String?,
    ): NetworkEndpoints.Tron? {
        // Without rpcKinds the first endpoint is taken as TronGrid and the rest as full nodes.
        val kinds = rpcKinds ?: List(rpc.size) { index -> if (index == 0) TRONGRID else "tron-wallet" }
        val indexers = (listOfNotNull(historyBaseUrl) + rpc.filterIndexed { index, _ -> kinds[index] == TRONGRID }).distinct()
        // Sources are checked only when declared; JSON null counts as undeclared.
        val balanceSources = o["balanceSources"].takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.content }

        if (balanceSources != null) {
            // An empty, non-HTTPS or duplicated source list cannot construct the network.
            if (balanceSources.isEmpty()) return null
            if (balanceSources.any { !it.startsWith("https://") } || balanceSources.toSet().size != balanceSources.size) return null
        }
        // With no indexer declared, the first RPC endpoint serves as one.
        val resolvedIndexers = indexers.ifEmpty { rpc.take(1) }
        // When no balanceSources are declared, every RPC endpoint, whatever its kind, is used as a
        // balance source.
        return NetworkEndpoints.Tron(apiUrls = rpc, indexerUrls = resolvedIndexers, balanceUrls = balanceSources ?: rpc)
    }

    /**
     * Parses `rateLimit`, or returns null when it is malformed: a missing, unreadable or negative minimum
     * interval, an unreadable or negative 429 cooldown, or an empty host list.
     */
    private fun parseRateLimit(o: JsonObject): RateLimit? {
        // The value may be a JSON string or number, since a number primitive's content is its
        // text.
        val minIntervalMillis = o.stringOrNull("minIntervalMs")?.toLongOrNull()?.takeIf { it >= 0L } ?: return null
        // The inner `return null` leaves parseRateLimit itself, so an unreadable or negative
        // cooldown rejects the whole rate limit. An absent or null cooldown leaves it null.
        val retry = o["retryAfter429Ms"].takeIf { it !is JsonNull }?.let { element ->
            element.jsonPrimitive.content.toLongOrNull()?.takeIf { it >= 0L } ?: return null
        }
        // Hosts are stored lowercased.
        val matchHosts = o["hosts"].takeIf { it !is JsonNull }?.jsonArray?.map { element ->
            element.jsonPrimitive.content.lowercase()
        }?.also { if (it.isEmpty()) return null }
        return RateLimit(minIntervalMillis = minIntervalMillis, retryAfter429Millis = retry, hosts = matchHosts)
    }

    /**
     * The Solana fee policy from the table: the priority-fee percentile behind each tier, the
     * compute-unit-price clamp and the compute-unit margin.
     *
     * Returns `null` when the tier and percentile lists differ in length, a tier name is unknown, or a
     * percentile falls outside `0..100` — the caller then skips the network.
     */
    private fun solanaPolicy(fees: JsonObject): SolanaFeePolicy? {
        val tierNames = fees.getValue("tiers").jsonArray.map { it.jsonPrimitive.content }
        // A non-integer percentile throws rather than returning null, so only an out-of-range
        // integer is treated as a skip.
        val percentiles = fees.getValue("priorityFeePercentiles").jsonArray.map { it.jsonPrimitive.content.toInt() }
        if (tierNames.size != percentiles.size) return null
        if (percentiles.any { it !in 0..100 }) return null

        // associate keeps the last entry for a repeated tier name: ["fast", "fast"] with [50, 90]
        // yields FAST = 90.
        val tiers = tierNames.zip(percentiles).associate { (name, percentile) ->
            val tier = when (name) {
                "normal" -> FeeTier.NORMAL
                "fast" -> FeeTier.FAST
                "slow" -> FeeTier.SLOW
                else -> return null
            }
            tier to percentile
        }

        return SolanaFeePolicy(
            percentiles = tiers,
            minMicroLamportsPerCu = fees.long("minMicroLamportsPerCu"),
            maxMicroLamportsPerCu = fees.long("maxMicroLamportsPerCu"),
            computeUnitMarginPercent = fees.int("computeUnitMarginPercent"),
        )
    }

    /**
     * The BTC-family fee policy from the table: the fee-rate unit, the confirmation target per tier, the fee-rate
     * bounds, the dust table, the change minimum and whether the address format is segwit. Returns `null` when the
     * unit is unknown, its segwit convention contradicts the address format, or a tier name is unknown.
     */
    private fun utxoPolicy(
        fees: JsonObject,
        segwit: Boolean,
    ): UtxoFeePolicy? {
        val unit = fees.string("unit")
        val perKilobyte = when (unit) {
            "sat/vB" -> false
            "sat/kB" -> true
            else -> return null
        }
        // A segwit address format must use sat/vB and a non-segwit one sat/kB. Any other pairing
        // skips the network rather than scaling the rate wrongly.
        if (perKilobyte == segwit) return null

        // JSON object keys are unique, so each tier appears at most once. An unknown tier name
        // makes utxoPolicy return null.
        val blocks = fees.getValue("estimateFeeBlocks").jsonObject.map { (name, target) ->
            val tier = when (name) {
                "normal" -> FeeTier.NORMAL
                "fast" -> FeeTier.FAST
                "slow" -> FeeTier.SLOW
                else -> return null
            }
            // A non-integer block target throws rather than skipping the network.
            tier to target.jsonPrimitive.content.toInt()
        }.toMap()
        // A fractional minimum rate is truncated: "1.5" reads as 1.
        val minFeeRate = fees.long("minFeeRate")
        val maxFeeRateText = fees.stringOrNull("maxFeeRate")
        // A fractional maximum is truncated, and an absent one leaves maxFeeRate null.
        val maxFeeRate = maxFeeRateText?.let { BigDecimal(it).toLong() }
        // Dust limits stay keyed by the raw JSON keys; a non-integer value throws.
        val dustLimits = fees.getValue("dustLimits").jsonObject.mapValues { BigInteger(it.value.jsonPrimitive.content) }
        val changeMin = BigInteger(fees.string("changeMin"))
        return UtxoFeePolicy(perKilobyte, blocks, minFeeRate, maxFeeRate, dustLimits, changeMin, segwit)
    }

    /**
     * The per-chain EVM fee policy from the table: the transaction type, the protocol minimum tip, the gas-price
     * floor, the minimum tip, the fixed fee when the priority fee source is `fixed`, the tier multipliers, the
     * max-fee base-fee multiplier, the gas-limit policy and the L1 data-fee strategy.
     */
    private fun evmPolicy(
        fees: JsonObject,
        chainId: Long?,
    ): EvmFeePolicy {
        // True means legacy pricing; everything else was validated above as eip1559.
        val transactionType = fees.string("model") == "legacy"
        val tierNames = fees.getValue("tiers").jsonArray.map { it.jsonPrimitive.content }
        val multipliers = fees.getValue("tierMultipliersPercent").jsonArray.map { it.jsonPrimitive.content.toInt() }
        // Unlike the Solana and UTXO policies, a malformed EVM tier list throws instead of
        // skipping, so it fails the entire parse.
        require(tierNames.size == multipliers.size) { "tiers and multipliers differ" }
        val tierMultipliers =
            tierNames.zip(multipliers).map { (name, percent) ->
                EvmFeeTier(
                    when (name) {
                        "normal" -> FeeTier.NORMAL
                        "fast" -> FeeTier.FAST
                        "slow" -> FeeTier.SLOW
                        else -> error("unknown tier $name")
                    },
                    percent,
                )
            }
        val priorityFee = fees["priorityFee"].takeIf { it !is JsonNull }?.jsonObject
        val gasPrice = fees["gasPrice"].takeIf { it !is JsonNull }?.jsonObject
        val feeLimit = fees.getValue("gasLimit").jsonObject
        val l1 = fees["l1DataFee"] as? JsonObject
        // An absent kind or "none" both map to L1DataFee.None.
        val l1Strategy =
            when (l1?.stringOrNull("kind")) {
                "op-stack" ->
                    L1DataFee.OpStack(
                        gasPriceOracle = l1.string("gasPriceOracle"),
                        selectorHex = l1.string("selector").removePrefix("0x"),
                        reserveMultiplierPercent = l1.int("reserveMultiplierPercent"),
                    )
                // The gas-limit estimate already covers the L1 component.
                "included-in-gas-estimate" -> L1DataFee.IncludedInGasEstimate
                else -> L1DataFee.None
            }
        // The gas-price floor is clamped to at least 1 wei, so "0" becomes 1. fixedPriorityFeePerGas is set
        // only for a `fixed` priority-fee source, and is zero when fixedWei is absent. The
        // base-fee multiplier defaults to 2. The protocol minimum tip is zero for any chain not
        // listed in PROTOCOL_MIN_TIP_WEI.
        return EvmFeePolicy(
            transactionType = if (transactionType) EvmTransactionType.LEGACY else EvmTransactionType.EIP1559,
            minPriorityFeePerGas = chainId?.let { PROTOCOL_MIN_TIP_WEI[it] } ?: BigInteger.ZERO,
            minGasPrice = gasPrice?.stringOrNull("minWei")?.let { BigInteger(it).max(BigInteger.ONE) } ?: BigInteger.ONE,
            tierMinPriorityFeePerGas = priorityFee?.stringOrNull("minWei")?.let { BigInteger(it) } ?: BigInteger.ZERO,
            fixedPriorityFeePerGas =
                priorityFee
                    ?.takeIf { it.stringOrNull("source") == "fixed" }
                    ?.let { fixed -> fixed.stringOrNull("fixedWei")?.let { BigInteger(it) } ?: BigInteger.ZERO },
            tiers = tierMultipliers,
            maxFeeBaseFeeMultiplier = fees["maxFeeBaseFeeMultiplier"]?.jsonPrimitive?.content?.toInt() ?: 2,
            nativeTransferGasLimit = feeLimit["nativeTransfer"].takeIf { it !is JsonNull }?.jsonPrimitive?.content?.let(::BigInteger),
            estimateMultiplierPercent = feeLimit.int("estimateMultiplierPercent"),
            l1DataFee = l1Strategy,
        )
    }

    /**
     * Numbers and booleans are accepted as their text, so "5" and 5 read alike.
     */
    private fun JsonObject.string(key: String): String = stringOrNull(key) ?: error("networks.json: missing $key")

    /** Non-throwing read of a JSON string, or null when the field is absent, not a primitive, or JSON `null`. */
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    /**
     * A fractional value such as "1.5" throws NumberFormatException.
     */
    private fun JsonObject.int(key: String) = string(key).toInt()

    /**
     * BigDecimal.toLong drops any fraction and keeps only the low 64 bits, so "12.9" reads as
     * 12 and an out-of-range value wraps silently instead of throwing.
     */
    private fun JsonObject.long(key: String) = BigDecimal(string(key)).toLong()
}
