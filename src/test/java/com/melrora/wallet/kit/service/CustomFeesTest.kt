/*
 * Checks CustomFees against quotes from a FakeWalletService with no latency, all for the shared
 * account set derived here. Each test builds a fixed draft and asks for the fake's quote. It then
 * evaluates a custom fee and checks which issue kinds, fields and limits come back, and whether an
 * option is built. The fee types covered are Bitcoin, EIP-1559, legacy gas and TRON, plus
 * mismatched fee types and EIP-1559 replacements.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.*
import com.melrora.wallet.kit.crypto.*
import com.melrora.wallet.kit.service.CustomFeeField.*
import com.melrora.wallet.kit.service.CustomFeeIssueKind.*
import com.melrora.wallet.kit.service.fake.FakeWalletService
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

internal val ABANDON_MNEMONIC = (Mnemonic.parse("abandon ".repeat(11) + "about") as MnemonicParseResult.Valid).mnemonic
/**
 * The accounts are derived lazily, once, on first use; AssetRegistryTest imports them too.
 */
internal val ABANDON_ACCOUNTS by lazy { AccountDerivation.deriveAccounts(ABANDON_MNEMONIC) }

class CustomFeesTest {
    private val fake = FakeWalletService(latencyMillis = 0)
    private val gas = BigInteger.valueOf(21_000)
    private fun draft(asset: Asset) = SendDraft(asset, amount = BigInteger.valueOf(100_000))
    private fun quote(asset: Asset) = runBlocking { fake.feeQuote(draft(asset), ABANDON_ACCOUNTS) }
    private fun eval(asset: Asset, fee: CustomFee) = CustomFees.evaluate(quote(asset), draft(asset), fee)
    /**
     * Issues are reduced to (kind, field, limit) triples, with the limit as a Long.
     */
    private fun issues(asset: Asset, fee: CustomFee) = eval(asset, fee).issues.map { Triple(it.kind, it.field, it.limit?.toLong()) }
    /**
     * The argument is in tenths of a gwei: `gwei(21)` is 2.1 gwei, or 2_100_000_000 wei.
     */
    private fun gwei(tenths: Long) = BigInteger.valueOf(tenths * 100_000_000)

    @Test fun customBitcoinRateBuildsOptionForItsTier() {
        assertEquals(CustomFee.Bitcoin(6), CustomFees.prefill(quote(Assets.BTC)))
        val e = eval(Assets.BTC, CustomFee.Bitcoin(20))
        assertTrue(e.isValid)
        // A rate of 20 is attached to the FAST tier.
        assertEquals(FeeTier.FAST to CustomFee.Bitcoin(20), e.option!!.tier to e.option!!.custom)
    }

    @Test fun bitcoinRateBlocksBelowMinimumAndWarnsOutsideTiers() {
        // A rate of 0 blocks the send and builds no option, while a rate of 2 is still valid but
        // warns that it is below the slow tier.
        eval(Assets.BTC, CustomFee.Bitcoin(0)).let { assertNull(it.option); assertEquals(BELOW_NETWORK_MINIMUM, it.issues.single().kind) }
        eval(Assets.BTC, CustomFee.Bitcoin(2)).let { assertTrue(it.isValid); assertEquals(BELOW_SLOW_TIER, it.warnings.single().kind) }
        // 24 passes and 25 is flagged above the fast tier, with 12 reported as the limit.
        assertEquals(listOf(Triple(ABOVE_FAST_TIER, FEE_RATE, 12L)), issues(Assets.BTC, CustomFee.Bitcoin(25)))
        assertEquals(emptyList<Any>(), issues(Assets.BTC, CustomFee.Bitcoin(24)))
    }

    @Test fun eip1559FieldsAreCheckedSeparately() {
        fun at(max: Long, tip: Long, limit: BigInteger = gas) = issues(Assets.ETH, CustomFee.Eip1559(gwei(max), gwei(tip), limit))
        // A 2.1 gwei max fee with a 0.1 gwei tip is flagged as too close to the base fee, with a 2
        // gwei limit.
        assertEquals(listOf(Triple(MAX_FEE_NEAR_BASE_FEE, MAX_FEE, 2_000_000_000L)), at(21, 1))
        eval(Assets.ETH, CustomFee.Eip1559(BigInteger.ZERO, gwei(1), gas))
            .let { assertNull(it.option); assertEquals(MAX_FEE, it.issues.single().field) }
        assertEquals(PRIORITY_FEE_ABOVE_MAX_FEE, at(41, 50).single().first)
        // A 3 gwei tip is flagged above the fast tier, with a 0.15 gwei limit; one unit below 21
        // 000 gas is flagged against a 21 000 minimum.
        assertEquals(listOf(Triple(ABOVE_FAST_TIER, PRIORITY_FEE, 150_000_000L)), at(100, 30))
        assertEquals(listOf(Triple(GAS_LIMIT_BELOW_MINIMUM, GAS_LIMIT, 21_000L)), at(41, 1, gas - BigInteger.ONE))
    }

    @Test fun legacyAndTronBoundsAndMismatchedTypes() {
        // A 0.5 gwei gas price on BNB is below the slow tier's 1 gwei.
        assertEquals(listOf(Triple(BELOW_SLOW_TIER, GAS_PRICE, 1_000_000_000L)), issues(Assets.BNB, CustomFee.Legacy(gwei(5), gas)))
        val usdt = Assets.USDT_TRC20
        // One unit above 150_000_000 is TOO_LARGE, while a fee limit below the estimate is only a
        // warning and stays valid.
        assertEquals(listOf(Triple(TOO_LARGE, FEE_LIMIT, 150_000_000L)), issues(usdt, CustomFee.Tron(BigInteger.valueOf(150_000_001))))
        eval(usdt, CustomFee.Tron(BigInteger.valueOf(1_000_000)))
            .let { assertTrue(it.isValid); assertEquals(FEE_LIMIT_BELOW_ESTIMATE, it.issues.single().kind) }
        for ((asset, fee) in listOf(Assets.BNB to CustomFee.Eip1559(gwei(40), gwei(1), gas), Assets.TRX to CustomFee.Tron(gas),
            Assets.BTC to CustomFee.Dogecoin(1), Assets.XRP to CustomFee.Bitcoin(5))) {
            // Each fee here is of the wrong type for its asset, so NotApplicable is the only
            // issue.
            assertEquals(listOf(CustomFeeIssue.NotApplicable), eval(asset, fee).issues)
        }
    }

    @Test fun replacementMustBumpBothEip1559Fees() = runBlocking {
        // This makes the fake report a pending outgoing transaction that can be sped up.
        fake.pendingOutgoing = true
        val quote = fake.replacementQuote(fake.history(Assets.ETH, ABANDON_ACCOUNTS)[1], ReplacementKind.SPEED_UP, ABANDON_ACCOUNTS)
        assertTrue(CustomFees.evaluateReplacement(quote, CustomFees.prefill(quote)!!).isValid)
        val same = CustomFees.evaluateReplacement(quote, CustomFee.Eip1559(gwei(41), gwei(1), gas))
        // Both fields must be bumped: the minimums of 4.51 gwei and 0.11 gwei are 1.1 × the 4.1
        // gwei and 0.1 gwei given.
        assertEquals(listOf(MAX_FEE to 4_510_000_000L, PRIORITY_FEE to 110_000_000L), same.errors.map { it.field to it.limit!!.toLong() })
    }
}
