package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenMetadataRules
import com.melrora.wallet.kit.assets.TokenRejection
import com.melrora.wallet.kit.assets.TokenVerdict
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.MintParse
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.solana.SolanaMints
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

class SolanaAdapter(
    private val client: SolanaRpcClient,
    private val mintPrograms: ConcurrentHashMap<String, String>
) : ChainAdapter {

    override suspend fun lookupToken(contract: String, account: Account): TokenLookup = try {
        val mint = SolanaAddress.decode(contract) ?: return TokenLookup.NotContract
        client.read { url ->
            val info = client.accountInfoAt(url, contract, "base64", "finalized") ?: return@read TokenLookup.NotContract
            val data = info.bytes ?: return@read TokenLookup.NotContract
            val parsed = when (val parse = SolanaMints.parse(info.owner, data)) {
                is MintParse.Ok -> parse.mint
                else -> return@read TokenLookup.NotContract
            }
            // Any policy violation rejects the mint before its metadata is read.
            if (parsed.policyViolation != null) {
                return@read TokenLookup.Rejected(TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS, "unsupported_extension"))
            }

            // A failure reading embedded metadata is treated like its absence.
            val embedded = runCatching { SolanaMints.embeddedMetadata(mint, parsed) }.getOrNull()
            // Without embedded metadata, fall back to the Metaplex metadata account if the mint's pointer allows it.
            val metadata = embedded ?: run metaplex@{
                val pda = SolanaAddress.metaplexMetadataAddress(contract)
                if (!SolanaMints.pointerAllowsMetaplex(mint, parsed, pda.address)) return@metaplex null
                val metadataInfo = client.accountInfoAt(url, pda.base58, "base64", "finalized")
                val metadataData = metadataInfo?.bytes
                if (metadataInfo == null || metadataData == null) null else SolanaMints.metaplexMetadata(mint, metadataInfo.owner, metadataData)
            }
            val verdict = when (val textVerdict = TokenMetadataRules.textVerdict(metadata?.name, metadata?.symbol, parsed.decimals)) {
                is TokenVerdict.Rejected -> return@read TokenLookup.Rejected(textVerdict)
                is TokenVerdict.Ok -> textVerdict
            }

            // The owning program is cached only after the mint passes both the extension policy
            // and the text checks, so rejected mints are never recorded.
            mintPrograms[contract] = info.owner
            // The associated address is derived with the mint's owning program, so the same wallet
            // and mint give different addresses under different token programs.
            val ata = SolanaAddress.associatedTokenAddress(account.address, contract, info.owner).base58
            // A missing token account counts as a zero balance, while a failed read leaves the
            // balance null rather than failing the whole lookup.
            val balance = runCatching { client.accountInfoAt(url, ata)?.let(::tokenAmount) ?: BigInteger.ZERO }.getOrNull()
            TokenLookup.Found(network, contract, verdict, balance, info.owner)
        }
    } catch (e: NetworkException) {
        // Only network failures are converted to wallet errors; other exceptions propagate
        // unchanged.
        throw WalletException(e.toWalletError(), e)
    }
}
