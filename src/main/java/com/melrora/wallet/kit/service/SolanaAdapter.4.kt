package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.CustomToken
import com.melrora.wallet.kit.chains.Assets
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.SolanaAddress
import kotlinx.serialization.json.JsonPrimitive

class SolanaAdapter(
    private val client: SolanaRpcClient,
) : ChainAdapter {

    /**
     * Asset ids of the frozen token accounts held by [owner] across all token programs. Only
     * the owner's associated token account for each mint counts. A network failure yields an
     * empty set.
     */
    private suspend fun frozenTokens(owner: String): Set<String> = try {
        SolanaAddress.TOKEN_PROGRAMS.flatMap { program ->
            client.tokenAccountsByOwner(owner, program)
                .filter { tokenState(it.account) == "frozen" }
                .mapNotNull { entry ->
                    val mint = (entry.account.parsedInfo?.get("mint") as? JsonPrimitive)?.content
                    // A missing or non-string mint field drops the entry.
                    if (mint != null &&
                        SolanaAddress.associatedTokenAddress(owner, mint, program).base58 == entry.address
                    ) {
                        // A catalog id takes precedence; unknown mints fall back to a custom-token
                        // id.
                        Assets.catalogToken(network, mint)?.id ?: CustomToken.assetIdFor(network, mint)
                    } else {
                        null
                    }
                }
        }.toSet()
    } catch (e: NetworkException) {
        // A failure on any one program discards results already gathered from the others, since
        // the whole loop sits inside this try.
        emptySet()
    }
}
