package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.Networks
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.MnemonicParseResult
import com.melrora.wallet.kit.encoding.Base58
import com.melrora.wallet.kit.net.OkHttpHttpClient
import com.melrora.wallet.kit.security.InMemorySecureStore
import com.melrora.wallet.kit.security.SecureStore
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.ton.TonAddress
import com.melrora.wallet.kit.tron.TronAddress
import com.melrora.wallet.kit.wallets.WalletIds
import com.melrora.wallet.stubs.ChainStandIn
import java.io.IOException
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Solana, TON, TRON and XRP through DefaultWalletService over OkHttpHttpClient against the local stand-in (stubs/). */
class OtherChainsBackendTest {
    private val standIn = ChainStandIn.start()
    private val sol = standIn.solana("solana")
    private val ton = standIn.ton("ton")
    private val tron = standIn.tron("tron")
    private val xrp = standIn.xrp("xrp")
    private val logStore = InMemorySecureStore()
    private val walletId = WalletIds.newId()
    /**
     * The wallet must be selected before the log records anything, so the selection runs while the
     * log is constructed.
     */
    private val sentLog = SentTransactionLog(logStore).apply { runBlocking { selectWallet(walletId) } }
    private val service = DefaultWalletService(
        OkHttpHttpClient(OkHttpHttpClient.userAgent("0.1.0", "JVM")),
        sentLog = sentLog,
        networks = listOf(Networks.SOLANA, Networks.TON, Networks.TRON, Networks.XRP),
    )
    private val mnemonic = mnemonic(List(11) { "abandon" }.joinToString(" ") + " about")
    private val accounts = service.deriveAccounts(mnemonic)
    /**
     * The second mnemonic supplies recipient addresses distinct from the funded ones.
     */
    private val others = service.deriveAccounts(mnemonic("legal winner thank year wave sausage worth useful legal winner thank yellow"))
    private val usdc = Assets.byId("usdc-spl")!!
    private val jetton = Assets.byId("usdt-jetton")!!
    private val trc20 = Assets.USDT_TRC20

    private fun mnemonic(words: String) = (Mnemonic.parse(words) as MnemonicParseResult.Valid).mnemonic
    private fun own(network: Network) = accounts[network].address
    private fun other(network: Network) = others[network].address
    /**
     * Converts Longs to BigIntegers so they compare equal to the service's amounts.
     */
    private fun n(vararg values: Long) = values.map { it.toBigInteger() }

    private fun seed() {
        sol.fund(own(Networks.SOLANA), 2_000_000_000)
        sol.token(usdc.contract!!, 6)
        sol.mintTo(usdc.contract, own(Networks.SOLANA), 25_000_000)
        ton.fund(own(Networks.TON), 3_000_000_000)
        ton.jetton(jetton.contract!!, "Tether USD", "USDT", 6)
        ton.mint(jetton.contract, own(Networks.TON), 40_000_000)
        tron.fund(own(Networks.TRON), 100_000_000)
        tron.token(trc20.contract!!, "Tether USD", "USDT", 6)
        tron.mint(trc20.contract, own(Networks.TRON), BigInteger.valueOf(30_000_000))
        tron.mine()
        xrp.fund(own(Networks.XRP), 50_000_000)
        xrp.close()
    }

    /**
     * The send goes through prepare, sign and broadcast in that order, and the broadcast must
     * report the same hash and explorer link that signing produced.
     */
    private suspend fun send(asset: Asset, to: String, amount: Long): String {
        val signed = service.sign(service.prepare(SendRequest(asset, to, amount.toBigInteger()), accounts), mnemonic)
        assertEquals(BroadcastResult.Sent(signed.hash, signed.explorerUrl), service.broadcast(signed))
        return signed.hash
    }

    /**
     * Fails unless exactly one history row has this hash.
     */
    private suspend fun record(asset: Asset, hash: String) = service.history(asset, accounts).single { it.hash == hash }

    @Test
    fun balancesAndAccountStates() = runBlocking {
        seed()
        sol.freeze(usdc.contract!!, own(Networks.SOLANA))
        val rows = service.balances(accounts, listOf(Assets.SOL, usdc, Assets.TON, jetton, Assets.TRX, trc20, Assets.XRP))
        // Balance rows come back in the order the assets were requested; only the frozen USDC
        // token account is marked frozen.
        assertEquals(n(2_000_000_000, 25_000_000, 3_000_000_000, 40_000_000, 100_000_000, 30_000_000, 50_000_000), rows.map { it.amount })
        assertEquals(listOf(false, true), rows.take(2).map { it.frozen })
        val rent = 890_880.toBigInteger()
        assertEquals(AccountState.Solana(2_000_000_000.toBigInteger(), rent, true, setOf("usdc-spl")), service.accountState(Networks.SOLANA, accounts))
        // The TON wallet has never sent, so it is reported as not deployed.
        assertEquals(AccountState.Ton(3_000_000_000.toBigInteger(), deployed = false, frozen = false), service.accountState(Networks.TON, accounts))
        val reserve = 1_000_000.toBigInteger()
        // The spendable 49_000_000 is the 50_000_000 balance minus the 1_000_000 reserve.
        assertEquals(AccountState.Xrp(true, 50_000_000.toBigInteger(), reserve, reserve, 49_000_000.toBigInteger(), false),
            service.accountState(Networks.XRP, accounts))
        ton.freeze(own(Networks.TON))
        assertEquals(AccountState.Ton(3_000_000_000.toBigInteger(), deployed = false, frozen = true), service.accountState(Networks.TON, accounts))
        // With toncenter down, TonAPI answers.
        standIn.fail("/ton/toncenter-v3", 503)
        // Balances still arrive from the second TON provider with the first returning 503.
        assertEquals(n(3_000_000_000, 40_000_000), service.balances(accounts, listOf(Assets.TON, jetton)).map { it.amount })
    }

    @Test
    fun recipientStates() = runBlocking {
        seed()
        xrp.fund(other(Networks.XRP), 20_000_000); xrp.close()
        xrp.account(other(Networks.XRP))!!.requireDestinationTag = true
        val tagged = service.recipientState(Assets.XRP, other(Networks.XRP), accounts) as RecipientState.Xrp
        assertEquals(listOf(true, true, null), listOf(tagged.activated, tagged.requiresDestinationTag, tagged.minimumAmount))
        val unfunded = service.recipientState(Assets.XRP, "rHb9CJAWyB4rj91VRWn96DkukG4bwdtyTh", accounts) as RecipientState.Xrp
        // An unfunded address is not activated, and the first payment must be at least 1_000_000
        // drops.
        assertEquals(false to 1_000_000.toBigInteger(), unfunded.activated to unfunded.minimumAmount)

        val contract = TonAddress.parseOrNull(other(Networks.TON))!!
        // Before the contract exists, every flag is false; after deployment, the bounceable and
        // non-bounceable forms of one address differ only in the last flag.
        assertEquals(RecipientState.Ton(false, false, false), service.recipientState(Assets.TON, contract.bounceable, accounts))
        ton.contract(contract.bounceable, 1_000_000_000)
        assertEquals(RecipientState.Ton(true, false, true), service.recipientState(Assets.TON, contract.bounceable, accounts))
        assertEquals(RecipientState.Ton(true, false, false), service.recipientState(Assets.TON, contract.nonBounceable, accounts))

        val tokenAccount = SolanaAddress.associatedTokenAddress(own(Networks.SOLANA), usdc.contract!!, usdc.tokenProgram!!).base58
        // The wallet's own associated USDC account is queried as the recipient.
        assertEquals(RecipientState.Solana(true, false, true, false, null), service.recipientState(usdc, tokenAccount, accounts))
        // Sending SOL to an unfunded address reports the 890 880-lamport rent as the minimum.
        assertEquals(RecipientState.Solana(false, true, false, false, 890_880.toBigInteger()),
            service.recipientState(Assets.SOL, other(Networks.SOLANA), accounts))
    }

    @Test
    fun incomingHistoryAndFinality() = runBlocking {
        seed()
        for ((asset, amount) in listOf(Assets.SOL to 2_000_000_000L, usdc to 25_000_000L, Assets.TON to 3_000_000_000L,
            jetton to 40_000_000L, Assets.TRX to 100_000_000L, trc20 to 30_000_000L, Assets.XRP to 50_000_000L)) {
            val incoming = service.history(asset, accounts).single()
            // Every seeded asset shows exactly one confirmed incoming row, carrying the seeded
            // amount.
            assertEquals(asset.id, listOf(TxDirection.IN, TxStatus.CONFIRMED, amount.toBigInteger()),
                listOf(incoming.direction, incoming.status, incoming.amount))
        }
        val lamports = service.history(Assets.SOL, accounts).single()
        assertEquals(TxFinality.Finalizing(Networks.SOLANA.finalitySeconds), service.finality(lamports, accounts))
        sol.advance(32)
        assertEquals(TxFinality.Final(), service.finality(lamports, accounts))
        val trx = service.history(Assets.TRX, accounts).single()
        assertEquals(TxFinality.Finalizing(Networks.TRON.finalitySeconds), service.finality(trx, accounts))
        tron.mine(19)
        assertEquals(TxFinality.Final(), service.finality(trx, accounts))
        for (asset in listOf(Assets.TON, Assets.XRP)) assertEquals(TxFinality.Final(), service.finality(service.history(asset, accounts).single(), accounts))
    }

    @Test
    fun feeQuotes() = runBlocking {
        seed()
        // 450 simulated compute units + 20 % = 540, at the 25th/50th/75th percentile of recent fees (clamped to 1000).
        val sol = service.feeQuote(SendDraft(Assets.SOL, other(Networks.SOLANA), 100_000_000.toBigInteger()), accounts)
        assertEquals(n(5_001, 5_003, 5_011), sol.options.map { it.fee })
        // A first send deploys the wallet: import 1 000 000 + deploy 1 500 000 + storage 1 000 + gas 3 308 000 + forward
        // 400 000, plus the 10 000 000 reserve.
        val ton = service.feeQuote(SendDraft(Assets.TON, other(Networks.TON), 1_000_000_000.toBigInteger()), accounts).options.single()
        // The parts listed above add up to 16_209_000: 1 000 000 + 1 500 000 + 1 000 + 3 308 000 +
        // 400 000 + 10 000 000.
        assertEquals(FeeParameters.Ton(16_209_000.toBigInteger(), BigInteger.ZERO, deploysWallet = true, estimated = true), ton.parameters)
        // TRX to an unactivated account pays the activation; TRC-20 pays 29 650 energy at 100 sun.
        val trx = service.feeQuote(SendDraft(Assets.TRX, other(Networks.TRON), 1_000_000.toBigInteger()), accounts).options.single()
        val usdt = service.feeQuote(SendDraft(trc20, other(Networks.TRON), 1_000_000.toBigInteger()), accounts).options.single()
        // The TRC-20 fee is 29 650 energy × 100 sun = 2 965 000.
        assertEquals(n(1_100_000, 2_965_000), listOf(trx.fee, usdt.fee))
        val xrp = service.feeQuote(SendDraft(Assets.XRP, other(Networks.XRP), 1_000_000.toBigInteger()), accounts).options.single()
        // The most that can be sent is 50_000_000 − 1_000_000 reserve − 12 fee = 48_999_988.
        assertEquals(n(12, 48_999_988), listOf(xrp.fee, xrp.maxSendable))
    }

    @Test
    fun sendOnSolana() = runBlocking {
        seed()
        val native = send(Assets.SOL, other(Networks.SOLANA), 100_000_000)
        assertEquals(TxDirection.OUT to 100_000_000.toBigInteger(), record(Assets.SOL, native).let { it.direction to it.amount })
        assertEquals(100_000_000L, sol.account(other(Networks.SOLANA))!!.lamports)
        val token = send(usdc, other(Networks.SOLANA), 5_000_000)
        assertEquals(TxDirection.OUT to 5_000_000.toBigInteger(), record(usdc, token).let { it.direction to it.amount })
        // The token balances end at 5 million for the recipient and 25 − 5 = 20 million for the
        // sender.
        assertEquals(listOf(5_000_000L, 20_000_000L), listOf(other(Networks.SOLANA), own(Networks.SOLANA)).map { sol.tokenBalance(usdc.contract!!, it) })
    }

    @Test
    fun sendOnTon() = runBlocking {
        seed()
        val native = send(Assets.TON, other(Networks.TON), 1_000_000_000)
        assertEquals(TxStatus.CONFIRMED, record(Assets.TON, native).status)
        // The wallet's first send deploys it.
        assertEquals(true, (service.accountState(Networks.TON, accounts) as AccountState.Ton).deployed)
        val token = send(jetton, other(Networks.TON), 10_000_000)
        assertEquals(TxStatus.CONFIRMED, record(jetton, token).status)
        // The recipient also got the jetton transfer's 1 nanoton forward amount.
        assertEquals(1_000_000_001.toBigInteger(), ton.account(other(Networks.TON))!!.balance)
        // The sender's jetton balance is 40 − 10 = 30 million.
        assertEquals(n(10_000_000, 30_000_000), listOf(other(Networks.TON), own(Networks.TON)).map { ton.jettonBalance(jetton.contract!!, it) })
    }

    @Test
    fun sendOnTron() = runBlocking {
        seed()
        val native = send(Assets.TRX, other(Networks.TRON), 10_000_000)
        val token = send(trc20, other(Networks.TRON), 5_000_000)
        // Both sends are mined before their records are expected to be confirmed.
        tron.mine()
        assertEquals(TxStatus.CONFIRMED to 10_000_000.toBigInteger(), record(Assets.TRX, native).let { it.status to it.amount })
        assertEquals(TxDirection.OUT to 5_000_000.toBigInteger(), record(trc20, token).let { it.direction to it.amount })
        assertEquals(10_000_000L, tron.balance(other(Networks.TRON)))
        assertEquals(5_000_000.toBigInteger(), tron.tokenBalance(trc20.contract!!, other(Networks.TRON)))
    }

    @Test
    fun sendOnXrpShowsPendingThenConfirmed() = runBlocking {
        seed()
        val hash = send(Assets.XRP, other(Networks.XRP), 20_000_000)
        // The record stays pending until the ledger closes.
        assertEquals(TxStatus.PENDING, record(Assets.XRP, hash).status)
        xrp.close()
        assertEquals(TxStatus.CONFIRMED to 20_000_000.toBigInteger(), record(Assets.XRP, hash).let { it.status to it.amount })
        assertEquals(20_000_000.toBigInteger(), xrp.account(other(Networks.XRP))!!.balance)
    }

    @Test
    fun aSentLogThatCannotBeReadKeepsItsRows() = runBlocking {
        seed()
        val hash = send(Assets.XRP, other(Networks.XRP), 10_000_000)
        // This store delegates everything to the real log store except `read`, which throws.
        val unreadable = object : SecureStore by logStore {
            override suspend fun read(key: String): ByteArray? = throw IOException("keystore locked")
        }
        val later = service.sign(service.prepare(SendRequest(Assets.XRP, other(Networks.XRP), 20_000_000.toBigInteger()), accounts), mnemonic)
        // Recording through a log that cannot read its rows must not overwrite them; reopening
        // over the real store still shows only the first hash.
        SentTransactionLog(unreadable).apply { selectWallet(walletId) }.record(later)
        assertEquals(listOf(hash), SentTransactionLog(logStore).apply { selectWallet(walletId) }.all().map { it.hash })
    }

    @Test
    fun tokenLookupAndDetection() = runBlocking {
        seed()
        // A made-up token is registered on Solana and on TRON with the same symbol, decimals and
        // minted amount.
        val mint = Base58.encode(ByteArray(32) { 9 })
        sol.token(mint, 8, name = "Melrora Test Token", symbol = "MTT")
        sol.mintTo(mint, own(Networks.SOLANA), 4_200_000_000)
        val contract = TronAddress.encode(byteArrayOf(0x41) + ByteArray(20) { 0x22 })
        tron.token(contract, "Melrora Test Token", "MTT", 8)
        tron.mint(contract, own(Networks.TRON), 4_200_000_000.toBigInteger()); tron.mine()
        val mtt = listOf("MTT", 8, 4_200_000_000.toBigInteger())
        for ((network, token, expected) in listOf(Triple(Networks.SOLANA, mint, mtt), Triple(Networks.TRON, contract, mtt),
            Triple(Networks.TON, jetton.contract!!, listOf("USDT", 6, 40_000_000.toBigInteger())))) {
            val found = service.lookupToken(network, token, accounts) as TokenLookup.Found
            assertEquals(network.id, expected, listOf(found.verdict.symbol, found.verdict.decimals, found.balance))
        }
        val detected = service.detectTokens(accounts, listOf(Networks.SOLANA, Networks.TON, Networks.TRON))
        assertEquals(emptySet<String>(), detected.failedNetworks)
        // Detection reports the jetton in its bounceable form, and the null comes from an entry
        // that has no contract.
        assertEquals(setOf(usdc.contract, mint, TonAddress.parseOrNull(jetton.contract)!!.bounceable, null, trc20.contract, contract),
            detected.found.map { it.contract }.toSet())
    }

    @Test
    fun solanaPathDiscovery() = runBlocking {
        val legacy = Networks.SOLANA.alternateDerivationPaths.single()
        // The legacy path is chosen only while it holds funds and the default path does not; once
        // the default path is funded, it wins again.
        assertEquals(Networks.SOLANA.derivationPath, service.discoverSolanaPath(accounts))
        sol.fund(accounts.at(Networks.SOLANA, legacy)!!.address, 1_000_000_000)
        assertEquals(legacy, service.discoverSolanaPath(accounts))
        sol.fund(own(Networks.SOLANA), 1_000_000_000)
        assertEquals(Networks.SOLANA.derivationPath, service.discoverSolanaPath(accounts))
    }

    @Test
    fun wrongGenesisHashOrNetworkIdIsRefused() {
        // A genesis hash or network id that differs from the expected chain makes both calls fail
        // with WrongChain.
        sol.genesisHash = "4sGjMW1sUnHzSxGspuhpqLDx6wiyjNtZAMdL4VZHirAn"
        xrp.networkId = 1
        for (call in listOf<suspend () -> Any>({ service.balance(Assets.SOL, accounts) }, { service.accountState(Networks.XRP, accounts) })) {
            val error = assertThrows(WalletException::class.java) { runBlocking { call() } }
            assertEquals(WalletError.WrongChain, error.error)
        }
    }

    @Test
    fun xrplTransientErrorIsRetriedOnTheNextNode() = runBlocking {
        seed()
        // Node 0 is busy, so the balance comes from another node; once nodes 1 and 2 are busy too,
        // the call fails with InvalidResponse.
        xrp.busyNodes += 0
        assertEquals(50_000_000.toBigInteger(), service.balance(Assets.XRP, accounts))
        xrp.busyNodes += listOf(1, 2)
        val error = assertThrows(WalletException::class.java) { runBlocking { service.balance(Assets.XRP, accounts) } }
        assertEquals(WalletError.InvalidResponse, error.error)
    }

    @Test
    fun rejectedBroadcast() = runBlocking {
        seed()
        // Both payments are signed before either is broadcast, so the second reuses a sequence
        // number that the first has already used.
        val (first, second) = listOf(10_000_000L, 20_000_000L).map {
            service.sign(service.prepare(SendRequest(Assets.XRP, other(Networks.XRP), it.toBigInteger()), accounts), mnemonic)
        }
        assertTrue(service.broadcast(first) is BroadcastResult.Sent)
        val rejected = service.broadcast(second) as BroadcastResult.Rejected
        assertEquals(WalletError.NodeRejected("This sequence number has already passed."), rejected.error)
    }
}
