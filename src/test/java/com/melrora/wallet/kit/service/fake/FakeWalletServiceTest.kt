/*
 * Exercises FakeWalletService through the WalletService interface with a fixed clock and zero
 * latency, so results depend only on its fixtures and the switches a test sets. Accounts and
 * phrase come from the shared ABANDON fixtures. Each test either walks a send through prepare,
 * sign and broadcast, or checks which WalletError a bad input raises. fake keeps the concrete type
 * so tests can set failingNetworks and broadcastOutcome, while every call goes through service.
 */
package com.melrora.wallet.kit.service.fake

import com.melrora.wallet.kit.chains.*
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.service.*
import com.melrora.wallet.kit.service.ABANDON_ACCOUNTS as ACCOUNTS
import com.melrora.wallet.kit.service.ABANDON_MNEMONIC as MNEMONIC
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class FakeWalletServiceTest {
    private val fake = FakeWalletService(clock = { 5_000L }, latencyMillis = 0)
    private val service: WalletService = fake
    private val ethTo = "0x52908400098527886e0f7030069857d2e4169ee7"
    private val btcTo = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"
    /**
     * One tenth of an ether, 10^17 wei.
     */
    private val tenth = BigInteger.TEN.pow(17)

    /**
     * Returns the WalletError that the block throws, or null if the block completes; any other
     * exception still propagates. It runs its own runBlocking, even inside tests that already use
     * one.
     */
    private fun failure(block: suspend () -> Unit): WalletError? =
        try { runBlocking { block() }; null } catch (e: WalletException) { e.error }

    @Test fun ethereumSendIsPreparedSignedAndBroadcast() = runBlocking {
        // The fixture holds 0.42 ether, 420000000000000000 wei, on the ETH account.
        assertEquals(BigInteger("420000000000000000"), service.balance(Assets.ETH, ACCOUNTS))
        val fee = service.feeQuote(SendDraft(Assets.ETH, ethTo, tenth), ACCOUNTS).option(FeeTier.FAST).fee
        val prepared = service.prepare(SendRequest(Assets.ETH, ethTo, tenth, tier = FeeTier.FAST), ACCOUNTS)
        // The summary repeats the FAST quote's fee and adds it to the amount for the total, so the
        // total is 10^17 plus that fee.
        assertEquals(listOf(fee, tenth + fee), listOf(prepared.summary.fee, prepared.summary.total))
        val signed = service.sign(prepared, MNEMONIC)
        assertTrue(signed.hash.startsWith("0x"))
        assertEquals(BroadcastResult.Sent(signed.hash, signed.explorerUrl), service.broadcast(signed))
    }

    @Test fun bitcoinSendMaxSpendsBalanceLessTierFee() = runBlocking {
        val btc = service.balances(ACCOUNTS, listOf(Assets.BTC)).single().amount!!
        val prepared = service.prepare(SendRequest(Assets.BTC, btcTo, BigInteger.ZERO, sendMax = true, tier = FeeTier.SLOW), ACCOUNTS)
        // With sendMax the given zero amount is replaced by the balance minus the SLOW tier fee,
        // which is 423 base units in this fixture.
        assertEquals(btc - BigInteger.valueOf(423), prepared.request.amount)
        val signed = service.sign(prepared, MNEMONIC)
        assertEquals(BroadcastResult.Sent(signed.hash, signed.explorerUrl), service.broadcast(signed))
    }

    @Test fun prepareAndSignRejectBadSends() = runBlocking {
        // A Bitcoin address given for an ETH send is refused, and the error names the network the
        // address belongs to.
        val badTo = failure { service.prepare(SendRequest(Assets.ETH, btcTo, BigInteger.ONE), ACCOUNTS) }
        assertEquals(Networks.BITCOIN, (badTo as WalletError.InvalidAddress).detectedNetwork)
        assertEquals(WalletError.AmountZero, failure { service.prepare(SendRequest(Assets.BTC, btcTo, BigInteger.ZERO), ACCOUNTS) })
        // A zero custom Bitcoin fee fails with exactly one issue, BELOW_NETWORK_MINIMUM.
        val custom = SendRequest(Assets.BTC, btcTo, BigInteger.ONE, customFee = CustomFee.Bitcoin(0))
        assertEquals(CustomFeeIssueKind.BELOW_NETWORK_MINIMUM,
            (failure { service.prepare(custom, ACCOUNTS) } as WalletError.InvalidCustomFee).issues.single().kind)
        // A 3,000-unit send prepares, but sign throws HighFeeNotConfirmed until highFeeConfirmed
        // is passed; the signed result then holds the same prepared value.
        val dust = service.prepare(SendRequest(Assets.BTC, btcTo, BigInteger.valueOf(3_000)), ACCOUNTS)
        assertEquals(WalletError.HighFeeNotConfirmed, failure { service.sign(dust, MNEMONIC) })
        assertEquals(dust, service.sign(dust, MNEMONIC, highFeeConfirmed = true).prepared)
    }

    @Test fun offlineNetworksAndRejectedBroadcastsSurface() = runBlocking {
        // Marking bitcoin as failing turns its balance row into an Offline error while ETH still
        // loads, and balance() throws for the same case instead of returning a row.
        fake.failingNetworks = setOf("bitcoin")
        // With REJECTED, the broadcast reports Rejected even though the send was prepared and
        // signed normally.
        fake.broadcastOutcome = FakeWalletService.Outcome.REJECTED
        assertEquals(listOf(WalletError.Offline, null), service.balances(ACCOUNTS, listOf(Assets.BTC, Assets.ETH)).map { it.error })
        assertEquals(WalletError.Offline, failure { service.balance(Assets.BTC, ACCOUNTS) })
        val signed = service.sign(service.prepare(SendRequest(Assets.ETH, ethTo, tenth), ACCOUNTS), MNEMONIC)
        assertTrue(service.broadcast(signed) is BroadcastResult.Rejected)
    }

    @Test fun pricesComeFromTheFixtureInTheChosenFiat() = runBlocking {
        val table = service.prices(FiatCurrency.EUR, listOf(Assets.BTC, Assets.USDC_ERC20))!!
        // stripTrailingZeros with toPlainString removes differences in scale, so the prices
        // compare as plain text.
        assertEquals(listOf("77247.8", "0.919908"), listOf(Assets.BTC, Assets.USDC_ERC20).map { table.price(it)!!.price.stripTrailingZeros().toPlainString() })
    }
}
