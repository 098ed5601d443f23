/*
 * Tests AssetRegistry over an in-memory selection store, with a clock that returns the mutable
 * `now` field so each test controls the timestamps. Each test first loads wallet "w1" and then
 * changes the registry's enabled, custom, hidden and detected state. It reads the results back
 * from the registry's `enabledAssets`, `customAssets` and `selection` values. Persistence is
 * checked by opening a second registry over the same store. The last test checks the order in
 * which CustomTokenRules reports input errors.
 */
package com.melrora.wallet.kit.assets

import com.melrora.wallet.kit.assets.CustomTokenInputError.*
import com.melrora.wallet.kit.chains.*
import com.melrora.wallet.kit.service.ABANDON_ACCOUNTS as ACCOUNTS
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class AssetRegistryTest {
    /**
     * The clock lambda reads this field on every call, so reassigning it changes the time stamped
     * by later registry calls: for example, 1_000 for the first detection pass and 2_000 for the
     * second.
     */
    private var now = 1_000L
    private val store = InMemoryAssetSelectionStore()
    private val registry = AssetRegistry(store) { now }
    private val eth = Networks.ETHEREUM
    private val bsc = Networks.BSC
    private val uni = "0x1f9840a85d5af5bf1d1762f925bdaddc4201f984"

    /**
     * The token's timestamp is taken from `now` when the helper runs, not when the registry stores
     * it.
     */
    private fun token(contract: String, net: String = "ethereum") = CustomToken(net, contract, "UNI", "Uniswap", 18, now)
    private fun found(net: Network, contract: String?, asset: Asset? = null) = DetectedToken(net, contract, BigInteger.TEN, asset)
    /**
     * Every detection pass claims that both "ethereum" and "bsc" were scanned for wallet "w1";
     * `failed` marks the scanned networks whose scan did not succeed.
     */
    private suspend fun detect(vararg found: DetectedToken, failed: Set<String> = emptySet()) =
        registry.applyDetection(TokenDetectionResult(found.toList(), setOf("ethereum", "bsc"), failed), "w1")

    @Test fun enableDisableAndCustomTokenPersist() = runBlocking {
        registry.load("w1", walletExists = false)
        registry.setEnabled("eth", false)
        registry.setEnabled("usdt-bsc", true)
        // Validation trims the surrounding spaces, and the cast fails the test unless the input is
        // Valid.
        val input = CustomTokenRules.validate(eth, " $uni ", null, registry.customAssets.value) as CustomTokenInput.Valid
        val asset = registry.addCustomToken(token(input.contract))
        // The second registry gets no clock and no `walletExists` flag, so anything it reports
        // must have come from the shared store.
        val reloaded = AssetRegistry(store).apply { load("w1") }
        // The two assets enabled during the test are expected at the end of the list, in the order
        // they were enabled.
        assertEquals(listOf("usdt-bsc", asset.id), reloaded.enabledAssets.value.takeLast(2).map { it.id })
        assertFalse(reloaded.isEnabled("eth"))
    }

    @Test fun detectionSkipsToggledAndKeepsFailedNetworks() = runBlocking {
        registry.load("w1", walletExists = false)
        registry.setEnabled("usdt-bsc", false)
        // This picks a catalog asset that is off by default and was not toggled by the user, so
        // detection may turn it on; USDT_BEP20 is excluded because the test has just disabled it.
        val extra = Assets.catalog.first { !registry.isEnabled(it.id) && it != Assets.USDT_BEP20 }
        // Both contracts are unknown on the first pass, so both count as newly detected.
        assertEquals(2, detect(found(eth, "0xaa"), found(bsc, "0xbb")).newDetected.size)
        now = 2_000L
        val known = found(extra.network, extra.contract, extra)
        // The known asset is reported twice but counts once. USDT_BEP20 is skipped because the
        // user toggled it, 0xaa is already detected, and 0xcc on the failed bsc scan is not added.
        val change = detect(known, known, found(bsc, "x", Assets.USDT_BEP20), found(eth, "0xaa"), found(bsc, "0xcc"), failed = setOf("bsc"))
        assertEquals(DetectionChange(listOf(extra), emptyList()), change)
        val sel = registry.selection.value
        // Rows found again keep their first `foundAtMillis` of 1_000 rather than the second pass's
        // 2_000.
        assertEquals(listOf("0xbb" to 1_000L, "0xaa" to 1_000L), sel.detected.map { it.contract to it.foundAtMillis })
        // Only the network that succeeded moves its last-detection time to 2_000; bsc failed and
        // keeps 1_000.
        assertEquals(mapOf("ethereum" to 2_000L, "bsc" to 1_000L), sel.lastDetection)
    }

    @Test fun hiddenAndCustomTokensStayOutOfNewDetections() = runBlocking {
        registry.load("w1", walletExists = false)
        // This hides uni, hides 0xaa, then unhides 0xaa, so only uni ends up hidden.
        for ((key, hide) in listOf(uni to true, "0xaa" to true, "0xaa" to false)) CustomToken.assetIdFor(eth, key)
            .let { if (hide) registry.hideDetected(it) else registry.unhideDetected(it) }
        assertEquals(listOf("0xaa"), detect(found(eth, uni), found(eth, "0xaa")).newDetected.map { it.contract })
        // Adding uni as a custom token makes later detections leave it out of `detected`, and the
        // test expects it to be gone from `hiddenDetected` as well.
        registry.addCustomToken(token(uni))
        detect(found(eth, uni), found(eth, "0xaa"))
        assertEquals(listOf("0xaa"), registry.selection.value.detected.map { it.contract })
        assertTrue(registry.selection.value.hiddenDetected.isEmpty())
    }

    @Test fun changesForUnknownIdsOrOtherWalletsAreDropped() = runBlocking {
        registry.load("w1", walletExists = false)
        val before = registry.selection.value
        // The nested runBlocking is needed because assertThrows takes a non-suspending lambda; the
        // unknown network "gone" must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { registry.addCustomToken(token(uni, "gone")) } }
        // The result is addressed to "w2" while "w1" is loaded, so the change comes back empty and
        // the selection is left unchanged.
        assertTrue(registry.applyDetection(TokenDetectionResult(listOf(found(eth, "0xaa")), setOf("ethereum")), "w2").isEmpty)
        assertEquals(before, registry.selection.value)
    }

    @Test fun customTokenRulesRejectInOrder() {
        val added = listOf(token(uni).toAsset()!!)
        fun err(net: Network, input: String) = CustomTokenRules.validate(net, input, ACCOUNTS, added) as CustomTokenInput.Invalid
        // The network check comes before the empty check, because an empty input on Bitcoin still
        // reports UNSUPPORTED_NETWORK.
        assertEquals(UNSUPPORTED_NETWORK, err(Networks.BITCOIN, "").error)
        assertEquals(EMPTY, err(eth, " ").error)
        assertEquals(INVALID_ADDRESS, err(eth, "0x12").error)
        // A valid address belonging to another network is reported through `detectedNetwork`
        // rather than as a plain format error.
        assertEquals(Networks.BITCOIN, err(eth, ACCOUNTS[Networks.BITCOIN].address).detectedNetwork)
        assertEquals(OWN_ADDRESS, err(eth, ACCOUNTS[eth].address).error)
        // Catalog contracts are matched without regard to letter case and are returned in
        // `existing`.
        assertEquals(Assets.USDT_ERC20, err(eth, Assets.USDT_ERC20.contract!!.lowercase()).existing)
        // The previously added token is still found when its hex digits are upper-cased.
        assertEquals(ALREADY_ADDED to added[0], err(eth, "0x" + uni.drop(2).uppercase()).let { it.error to it.existing })
    }
}
