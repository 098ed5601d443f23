package com.melrora.wallet.kit.chains

import com.melrora.wallet.kit.data.SharedData
import com.melrora.wallet.kit.solana.SolanaAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The asset universe: one native asset per network and the curated token catalog,
 * parsed from the bundled resources at construction.
 */
object Assets {

    /** One native asset per network. */
    val natives: List<Asset> = Networks.all.zip(Networks.natives).map { (network, info) ->
        Asset(
            id = info.id,
            symbol = info.symbol,
            name = info.name,
            network = network,
            kind = AssetKind.NATIVE,
            decimals = info.decimals,
            contract = null,
            coinGeckoId = info.coinGeckoId,
            iconKey = info.icon,
            aliases = info.aliases,
        )
    }

    /**
     * Parsed once, when the object is first touched. A malformed catalog entry throws here and
     * fails initialization of the whole object.
     */
    val catalog: List<Asset> = parseCatalog(SharedData.text("tokens/catalog.json"))

    /** Full known-asset universe: natives + curated catalog. */
    val all: List<Asset> = natives + catalog

    /**
     * Must stay above the asset fields below. get() reads this map while they initialize, and it
     * would still be null if declared later. On duplicate ids the later asset wins, so a catalog
     * id equal to a native id replaces that native here.
     */
    private val byIdIndex: Map<String, Asset> = all.associateBy { it.id }

    // Field initializers run in source order, top to bottom.
    val BTC = get("btc")
    val ETH = get("eth")
    val USDT_ERC20 = get("usdt-erc20")
    val USDC_ERC20 = get("usdc-erc20")
    val TRX = get("trx")
    val USDT_TRC20 = get("usdt-trc20")

    // The BNB and POL natives, and USDT on BSC (asset id `usdt-bsc`).
    val BNB = get("bnb")
    val POL = get("pol")
    val USDT_BEP20 = get("usdt-bsc")

    // Further native coins, in the order of APPENDED_NATIVE_IDS. None of them is
    // part of LEGACY_DEFAULT.
    val XRP = get("xrp")
    val LTC = get("ltc")
    val DOGE = get("doge")
    val SOL = get("sol")
    val TON = get("ton")

    /** The original six-asset default selection. */
    val LEGACY_DEFAULT: List<Asset> = listOf(BTC, ETH, USDT_ERC20, USDC_ERC20, TRX, USDT_TRC20)

    /** Natives appended to an upgraded wallet's selection, in append order. */
    val UPGRADE_APPENDED: List<Asset> = listOf(BNB, POL)

    /** Ids of the further native assets, in append order. Resolved through [byId]
     *  at read time, never cached. */
    val APPENDED_NATIVE_IDS: List<String> = listOf("xrp", "ltc", "doge", "sol", "ton")

    /** The assets named by [APPENDED_NATIVE_IDS], resolved through [byId] on each
     *  read; ids without an asset are skipped. */
    val APPENDED_NATIVES: List<Asset>
        get() = APPENDED_NATIVE_IDS.mapNotNull { byId(it) }

    /** New-wallet default: the legacy six, BNB and POL, then [APPENDED_NATIVES]. */
    val NEW_WALLET_DEFAULT: List<Asset> = LEGACY_DEFAULT + listOf(BNB, POL) + APPENDED_NATIVES

    /**
     * Returns null for an unknown id, unlike the private get, which throws.
     */
    fun byId(id: String): Asset? = byIdIndex[id]

    /** The native [Asset] for [network]; throws if no native matches its id. */
    fun nativeOf(network: Network): Asset =
        natives.first { it.network.id == network.id }

    /** Curated catalog tokens deployed on [network], in the catalog's
     *  chain-then-rank order. Natives are NOT included; use [nativeOf] for those. */
    fun tokensOn(network: Network): List<Asset> =
        catalog.filter { it.network.id == network.id }

    /** The curated catalog token on [network] whose contract has the same
     *  [Asset.contractKey] as [contract], or `null` if there is none. */
    fun catalogToken(network: Network, contract: String): Asset? {
        val key = Asset.contractKey(network, contract)
        // The non-null assertion holds because parseCatalog requires a contract on every catalog
        // entry.
        return catalog.firstOrNull { a ->
            a.network.id == network.id && Asset.contractKey(network, a.contract!!) == key
        }
    }

    /**
     * Called only during initialization. One missing id makes the whole Assets object unusable.
     */
    private fun get(id: String): Asset = byIdIndex[id]
        ?: error("asset $id missing from the bundled tables")

    /** Build token [Asset]s from catalog.json, dropping entries whose network is
     *  unknown and Solana entries whose token program is not supported. Sorted by
     *  network order, then rank. */
    private fun parseCatalog(text: String): List<Asset> {
        // The resource must be a JSON array of objects. Any other shape throws.
        val entries = Json.parseToJsonElement(text).jsonArray
        return entries.mapNotNull { element ->
            val o = element.jsonObject

            // Required string field; throws if the key is missing.
            fun s(key: String): String = o.getValue(key).jsonPrimitive.content

            // Entries for unknown networks are dropped silently rather than failing the load.
            val network = Networks.byId(s("network")) ?: return@mapNotNull null
            // An absent tokenProgram reads as null. Solana checks it against TOKEN_PROGRAMS like
            // any other value, while other families keep it as given.
            val program = o["tokenProgram"]?.jsonPrimitive?.content
            if (network.family == ChainFamily.SOLANA &&
                program !in SolanaAddress.TOKEN_PROGRAMS) {
                return@mapNotNull null
            }
            // decimals and rank must parse as Int. A missing or fractional value throws.
            Asset(
                id = s("id"),
                symbol = s("symbol"),
                name = s("name"),
                network = network,
                kind = AssetKind.TOKEN,
                decimals = o.getValue("decimals").jsonPrimitive.int,
                contract = s("contract"),
                coinGeckoId = s("coingeckoId"),
                iconKey = null,
                tokenStandard = network.tokenStandard,
                source = AssetSource.CATALOG,
                logoPath = o["logo"]?.jsonPrimitive?.content,
                tags = (o["tags"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()).toSet(),
                rank = o.getValue("rank").jsonPrimitive.int,
                tokenProgram = program,
            )
        }.sortedWith(compareBy<Asset> { a -> Networks.all.indexOfFirst { it.id == a.network.id } }.thenBy { it.rank })
    }
}
