package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaAccountInfo
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.SolanaAddress
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SolanaAdapter(
    private val client: SolanaRpcClient,
) : ChainAdapter {

    private val mintPrograms = ConcurrentHashMap<String, String>()

    // ---- Balances ----

    private fun readTokenBalances(info: SolanaAccountInfo?): BalanceReading {
        // A missing account or an unparseable amount both read as zero, and as not frozen.
        val amount = info?.let { tokenAmount(it) } ?: BigInteger.ZERO
        val frozen = info?.let { tokenState(it) } == "frozen"
        return BalanceReading(amount, frozen)
    }

    /** Derives an SPL associated token account and its token program for [asset]. */
    private suspend fun ata(owner: String, asset: Asset): Pair<String, String> {
        val program = programOf(asset)
        val address = SolanaAddress.associatedTokenAddress(owner, asset.contract!!, program)
        return address.base58 to program
    }

    /**
     * Resolves the token program for [asset], one of [SolanaAddress.TOKEN_PROGRAMS],
     * caching the mint's owner program.
     */
    private suspend fun programOf(asset: Asset): String {
        // A declared program outside the known token programs is ignored and looked up from the
        // mint instead.
        asset.tokenProgram?.let { if (it in SolanaAddress.TOKEN_PROGRAMS) return it }
        val mint = asset.contract ?: throw WalletException(WalletError.InvalidResponse)
        // Only successful lookups are cached, so a failed or rejected mint is retried on the next
        // call.
        mintPrograms[mint]?.let { return it }
        val info = client.read { client.accountInfoAt(it, mint, "base64") }
        val owner = info?.owner
        // A missing mint, or one owned by a non-token program, is treated as an invalid response.
        if (owner == null || owner !in SolanaAddress.TOKEN_PROGRAMS) {
            throw WalletException(WalletError.InvalidResponse)
        }
        mintPrograms[mint] = owner
        return owner
    }

    private fun tokenAmount(info: SolanaAccountInfo): BigInteger? {
        val tokenAmount = info.parsedInfo?.get("tokenAmount") as? JsonObject
        val amount = tokenAmount?.get("amount") as? JsonPrimitive
        // The amount is kept as a string-to-BigInteger so large raw token amounts lose no
        // precision.
        return amount?.content?.toBigIntegerOrNull()
    }

    private fun tokenState(info: SolanaAccountInfo): String? {
        val state = info.parsedInfo?.get("state") as? JsonPrimitive
        return state?.content
    }

    /**
     * Reads the account's lamports, the rent-exempt minimum, whether it is missing or a
     * plain system account, and its frozen token mints.
     */
    override suspend fun accountState(account: Account): AccountState =
        try {
            client.read { url ->
                val info = client.accountInfoAt(url, account.address)
                AccountState.Solana(
                    lamports = info?.lamports ?: BigInteger.ZERO,
                    rentExemptMinimum = rent(url, size = 0),
                    // True when the account does not exist or is owned by the system program.
                    owned = info == null || info.owner == "11111111111111111111111111111111",
                    frozenTokenMints = frozenTokens(account.address),
                )
            }
        } catch (e: NetworkException) {
            // Keeps the network error as the cause.
            throw WalletException(e.toWalletError(), e)
        }

}
