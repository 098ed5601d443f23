/*
 * Drives DefaultWalletService end to end over OkHttpHttpClient against the HTTP endpoints served
 * under ChainStandIn.BASE. Each test funds or mines through the btc, doge and eth handles, calls
 * the service, and checks what it reads back. Helpers chain prepare, sign and broadcast, then find
 * the sent transaction in history by its hash. Order matters inside a test: funds only show after
 * mine, and finality moves forward as more blocks are mined. standIn.fail makes chosen paths
 * return an error status, which pushes the service onto its next endpoint or price source.
 */
package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.format.FiatCurrency
import com.melrora.wallet.kit.net.OkHttpHttpClient
import com.melrora.wallet.kit.net.PriceSourceKind
import com.melrora.wallet.stubs.ChainStandIn
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** DefaultWalletService over OkHttpHttpClient against the local chain and price stand-in (stubs/). */
class RealBackendTest {
    /**
     * ChainStandIn.start() runs once per test instance, and the btc, doge and eth handles below
     * all come from that one start.
     */
    private val standIn = ChainStandIn.start()
    private val btc = standIn.utxo("bitcoin")
    private val doge = standIn.utxo("dogecoin")
    private val eth = standIn.evm("ethereum")
    /**
     * The price and FX URLs point under ChainStandIn.BASE, so those requests stay local, and
     * networks limits the service to Bitcoin, Ethereum and Dogecoin.
     */
    private val service = DefaultWalletService(
        OkHttpHttpClient(OkHttpHttpClient.userAgent("0.1.0", "JVM")),
        coinGeckoBaseUrl = "${ChainStandIn.BASE}/coingecko",
        fxUrl = "${ChainStandIn.BASE}/fx/v6/latest/USD",
        networks = listOf(Networks.BITCOIN, Networks.ETHEREUM, Networks.DOGECOIN),
    )
    /**
     * Eleven "abandon" words followed by "about" parse as Valid, and the cast would throw if
     * Mnemonic.parse returned any other result.
     */
    private val mnemonic = (Mnemonic.parse(List(11) { "abandon" }.joinToString(" ") + " about") as MnemonicParseResult.Valid).mnemonic
    /**
     * Accounts are derived once per instance, and own() reads each network's address from them.
     */
    private val accounts = service.deriveAccounts(mnemonic)
    /**
     * The !! makes construction fail if USDT_ERC20 carried no contract address.
     */
    private val usdt = Assets.USDT_ERC20.contract!!

    private fun own(network: Network) = accounts[network].address

    /**
     * Gives the own Ethereum address one ether, deploys a 6-decimal token at the USDT_ERC20
     * contract, mints 25,000,000 base units (25 tokens), then mines so balance and token reads see
     * the block.
     */
    private fun fundEther() {
        eth.fund(own(Networks.ETHEREUM), ETHER)
        eth.token(usdt, "Tether USD", "USDT", 6)
        eth.mint(usdt, own(Networks.ETHEREUM), BigInteger.valueOf(25_000_000))
        eth.mine()
    }

    /**
     * Asserts that broadcast echoes the signed hash and explorer link, then returns the hash so
     * history can be searched by it.
     */
    private suspend fun send(asset: Asset, to: String, amount: BigInteger): String {
        val signed = service.sign(service.prepare(SendRequest(asset, to, amount), accounts), mnemonic)
        assertEquals(BroadcastResult.Sent(signed.hash, signed.explorerUrl), service.broadcast(signed))
        return signed.hash
    }

    /**
     * single throws unless exactly one history record has this hash, so the lookup also checks
     * that the transaction is listed once.
     */
    private suspend fun record(asset: Asset, hash: String) = service.history(asset, accounts).single { it.hash == hash }

    /**
     * Requires every option in the replacement quote to be error-free before it prepares, signs
     * and broadcasts the SPEED_UP or CANCEL transaction, and returns the new hash.
     */
    private suspend fun replace(record: TxRecord, kind: ReplacementKind): String {
        assertTrue(service.replacementQuote(record, kind, accounts).options.all { it.error == null })
        val signed = service.sign(service.prepareReplacement(ReplacementRequest(record, kind), accounts), mnemonic)
        assertEquals(BroadcastResult.Sent(signed.hash, signed.explorerUrl), service.broadcast(signed))
        return signed.hash
    }

    @Test
    fun balancesOfBitcoinDogecoinEtherAndAToken() = runBlocking {
        btc.fund(own(Networks.BITCOIN), 150_000); btc.mine()
        doge.fund(own(Networks.DOGECOIN), 500_000_000); doge.mine()
        fundEther()
        val rows = service.balances(accounts, listOf(Assets.BTC, Assets.DOGE, Assets.ETH, Assets.USDT_ERC20))
        // Rows come back in the requested asset order, so the amounts are compared by position;
        // ETHER.toLong() fits because 10^18 is below Long.MAX_VALUE, about 9.2 × 10^18.
        assertEquals(listOf(150_000L, 500_000_000L, ETHER.toLong(), 25_000_000L).map { it.toBigInteger() }, rows.map { it.amount })
    }

    @Test
    fun historyPagesAndFinality() = runBlocking {
        // Thirty blocks, each funding one amount from 1,000 to 1,029, give thirty incoming
        // records, more than one page holds.
        repeat(30) { btc.fund(own(Networks.BITCOIN), 1_000L + it); btc.mine() }
        val first = service.historyPage(Assets.BTC, accounts, null)
        val second = service.historyPage(Assets.BTC, accounts, first.next)
        // The first page holds 25 records, first.next fetches the other 5, and a null next on the
        // second page marks the end.
        assertEquals(25 to 5, first.records.size to second.records.size)
        assertNull(second.next)
        // The amounts are compared as sets, so this checks only that every amount appears across
        // the two pages, not their order.
        assertEquals((1_000L until 1_030L).map { it.toBigInteger() }.toSet(), (first.records + second.records).map { it.amount }.toSet())
        val newest = first.records.first()
        // The newest record sits in the last mined block, so it has 1 confirmation and is still
        // Finalizing with the network's finalitySeconds.
        assertEquals(TxFinality.Finalizing(Networks.BITCOIN.finalitySeconds, 1), service.finality(newest, accounts))
        btc.mine(5)
        // Five more blocks bring it to 6 confirmations, which the service reports as Final(6).
        assertEquals(TxFinality.Final(6), service.finality(newest, accounts))
    }

    @Test
    fun feeQuotes() = runBlocking {
        btc.fund(own(Networks.BITCOIN), 500_000); btc.mine()
        fundEther()
        val bitcoin = service.feeQuote(SendDraft(Assets.BTC, BTC_TO, BigInteger.valueOf(100_000)), accounts)
        // Three tiers come back in order, at 2, 4 and 6 sat/vB.
        assertEquals(listOf(2L, 4L, 6L), bitcoin.options.map { (it.parameters as FeeParameters.Bitcoin).satPerVbyte })
        val normal = bitcoin.option(FeeTier.NORMAL)
        // The fee is the tier rate times the estimated vsize; a 141-vbyte transaction at NORMAL,
        // for example, would cost 564 satoshi.
        assertEquals(BigInteger.valueOf(4L * (normal.parameters as FeeParameters.Bitcoin).vsize), normal.fee)
        val ether = service.feeQuote(SendDraft(Assets.ETH, ETH_TO, ETHER.divide(BigInteger.TEN)), accounts)
        // 21000 gas at a 10 gwei base fee plus the normal tier's 1.25 gwei tip.
        assertEquals(BigInteger.valueOf(21_000L * 11_250_000_000L), ether.option(FeeTier.NORMAL).fee)
    }

    @Test
    fun sendShowsPendingThenConfirmedThenFinal() = runBlocking {
        fundEther()
        val hash = send(Assets.ETH, ETH_TO, ETHER.divide(BigInteger.TEN))
        // Just after broadcast the transaction is in history but not mined yet, so it reads
        // PENDING.
        assertEquals(TxStatus.PENDING, record(Assets.ETH, hash).status)
        eth.mine()
        val confirmed = record(Assets.ETH, hash)
        // One mined block makes it CONFIRMED, and it is OUT because it leaves the own address.
        assertEquals(TxStatus.CONFIRMED to TxDirection.OUT, confirmed.status to confirmed.direction)
        assertEquals(ETHER.divide(BigInteger.TEN), eth.balance(ETH_TO))
        // On Ethereum, Finalizing carries no confirmation count, unlike the Bitcoin case.
        assertEquals(TxFinality.Finalizing(Networks.ETHEREUM.finalitySeconds), service.finality(confirmed, accounts))
        eth.mine(2)
        // Two more blocks are enough for the service to report Final().
        assertEquals(TxFinality.Final(), service.finality(confirmed, accounts))
    }

    @Test
    fun speedUpThenCancelOnEthereum() = runBlocking {
        fundEther()
        val sent = send(Assets.ETH, ETH_TO, ETHER.divide(BigInteger.TEN))
        // The cancel replaces the speed-up, not the original send, so each replacement is built
        // from the latest record.
        val faster = replace(record(Assets.ETH, sent), ReplacementKind.SPEED_UP)
        val cancel = replace(record(Assets.ETH, faster), ReplacementKind.CANCEL)
        eth.mine()
        // After one block the chain knows neither replaced hash.
        assertEquals(listOf(null, null), listOf(eth.tx(sent), eth.tx(faster)))
        val settled = record(Assets.ETH, cancel)
        // The cancel pays back to the own address, so it settles as SELF and ETH_TO receives
        // nothing.
        assertEquals(TxStatus.CONFIRMED to TxDirection.SELF, settled.status to settled.direction)
        assertEquals(BigInteger.ZERO, eth.balance(ETH_TO))
    }

    @Test
    fun speedUpThenCancelOnBitcoin() = runBlocking {
        btc.fund(own(Networks.BITCOIN), 1_000_000); btc.mine()
        // Sends 300,000 of the 1,000,000 satoshi, then the speed-up and cancel replace it in turn,
        // and after one block neither earlier hash is found.
        val sent = send(Assets.BTC, BTC_TO, BigInteger.valueOf(300_000))
        val faster = replace(record(Assets.BTC, sent), ReplacementKind.SPEED_UP)
        val cancel = replace(record(Assets.BTC, faster), ReplacementKind.CANCEL)
        btc.mine()
        assertEquals(listOf(null, null), listOf(btc.tx(sent), btc.tx(faster)))
        val settled = record(Assets.BTC, cancel)
        assertEquals(TxStatus.CONFIRMED to TxDirection.SELF, settled.status to settled.direction)
    }

    @Test
    fun customTokenLookupAndDetection() = runBlocking {
        fundEther()
        // Adds a second token with 8 decimals at CUSTOM and mints 4,200,000,000 base units, which
        // is 42 whole tokens.
        eth.token(CUSTOM, "Melrora Test Token", "MTT", 8)
        eth.mint(CUSTOM, own(Networks.ETHEREUM), BigInteger.valueOf(4_200_000_000))
        eth.mine()
        // The cast to Found fails the test if the lookup can't resolve the contract.
        val found = service.lookupToken(Networks.ETHEREUM, CUSTOM, accounts) as TokenLookup.Found
        assertEquals(listOf("MTT", 8, BigInteger.valueOf(4_200_000_000)), listOf(found.verdict.symbol, found.verdict.decimals, found.balance))
        val detected = service.detectTokens(accounts, listOf(Networks.ETHEREUM))
        // Detection lists native ether first, with a null contract, then USDT, then the custom
        // token; lowercasing makes the comparison ignore checksum case.
        assertEquals(listOf(null, usdt.lowercase(), CUSTOM), detected.found.map { it.contract?.lowercase() })
        // An empty failedNetworks means every queried network answered.
        assertEquals(emptySet<String>(), detected.failedNetworks)
    }

    @Test
    fun pricesChangeChartFxAndFallback() = runBlocking {
        val now = System.currentTimeMillis()
        // A price of 40,000 one day ago (86,400,000 ms) and 50,000 now gives a 24-hour change of
        // (50,000 − 40,000) / 40,000 = 25%.
        standIn.prices.price("bitcoin", "40000", now - 86_400_000L)
        standIn.prices.price("bitcoin", "50000", now)
        // At 18 MDL per USD, 50,000 USD becomes 900,000 MDL.
        standIn.prices.rate("MDL", "18")
        val usd = service.quotePrices(FiatCurrency.USD, listOf("bitcoin")).prices.getValue("bitcoin")
        // compareTo is used because BigDecimal.equals also compares scale, so 50000 and 50000.00
        // would count as different.
        assertEquals(listOf(0, 0), listOf(usd.price.compareTo(BigDecimal(50_000)), usd.change24hPercent!!.compareTo(BigDecimal(25))))
        val mdl = service.quotePrices(FiatCurrency.MDL, listOf("bitcoin")).prices.getValue("bitcoin")
        assertEquals(0, mdl.price.compareTo(BigDecimal(900_000)))
        // The chart holds the two recorded points, oldest first.
        assertEquals(listOf(40_000, 50_000), service.priceChart(Assets.BTC, FiatCurrency.USD).map { it.price.toInt() })
        // With every CoinGecko path returning 503, quotes come from DefiLlama, with the same price
        // and change.
        standIn.fail("/coingecko", 503)
        val fallback = service.quotePrices(FiatCurrency.USD, listOf("bitcoin")).prices.getValue("bitcoin")
        assertEquals(PriceSourceKind.DEFILLAMA, fallback.source)
        assertEquals(listOf(0, 0), listOf(fallback.price.compareTo(BigDecimal(50_000)), fallback.change24hPercent!!.compareTo(BigDecimal(25))))
    }

    @Test
    fun serverErrorFailsOverToTheNextEndpoint() = runBlocking {
        fundEther()
        doge.fund(own(Networks.DOGECOIN), 700_000_000); doge.mine()
        // A 502 from the first Ethereum RPC path makes the balance read move on to the next RPC
        // endpoint.
        standIn.fail("/ethereum/rpc/0", 502)
        standIn.fail("/dogecoin/blockbook", 503)
        assertEquals(ETHER, service.balance(Assets.ETH, accounts))
        // Both Blockbook instances fail, so the third endpoint (BlockCypher) answers.
        assertEquals(BigInteger.valueOf(700_000_000), service.balance(Assets.DOGE, accounts))
    }

    @Test
    fun wrongChainIdIsRefused() {
        eth.chainId = 5
        // assertThrows takes a plain lambda, so runBlocking sits inside it, and the node's chain
        // id of 5 makes feeQuote throw WrongChain.
        val error = assertThrows(WalletException::class.java) { runBlocking { service.feeQuote(SendDraft(Assets.ETH), accounts) } }
        assertEquals(WalletError.WrongChain, error.error)
    }

    @Test
    fun rejectedBroadcast() = runBlocking {
        btc.fund(own(Networks.BITCOIN), 500_000); btc.mine()
        // Both sends are prepared from the single 500,000-satoshi output before either is
        // broadcast, so both spend it, and once the first is mined the node refuses the second as
        // missing or spent.
        val first = service.sign(service.prepare(SendRequest(Assets.BTC, BTC_TO, BigInteger.valueOf(100_000)), accounts), mnemonic)
        val second = service.sign(service.prepare(SendRequest(Assets.BTC, BTC_TO, BigInteger.valueOf(200_000)), accounts), mnemonic)
        service.broadcast(first)
        btc.mine()
        val rejected = service.broadcast(second) as BroadcastResult.Rejected
        assertEquals(WalletError.NodeRejected("bad-txns-inputs-missingorspent"), rejected.error)
    }

    private companion object {
        /**
         * One ether in wei.
         */
        val ETHER: BigInteger = BigInteger.TEN.pow(18)
        const val BTC_TO = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"
        const val ETH_TO = "0x1111111111111111111111111111111111111111"
        const val CUSTOM = "0x2222222222222222222222222222222222222222"
    }
}
