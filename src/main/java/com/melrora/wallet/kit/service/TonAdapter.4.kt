package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.net.TonJettonWallet
import com.melrora.wallet.kit.net.TonStackItem
import com.melrora.wallet.kit.ton.TonAddress
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

internal class TonAdapter(
    private val client: TonClient,
    /**
     * Largest allowed UTF-8 size of a transfer comment, in bytes.
     */
    private val maxCommentBytes: Int,
    private val jettonWallets: ConcurrentHashMap<Pair<String, String>, TonAddress>,
) : ChainAdapter {

    /**
     * Resolves the jetton wallet of [owner] for [master]. The indexed wallet (or the client's index when
     * none is given) is tried first; without an address there, the master's `get_wallet_address(owner)`
     * is used. A wallet whose `get_wallet_data()` answers is accepted only if its owner and master match,
     * and is then cached.
     */
    private suspend fun jettonWalletOf(
        owner: TonAddress,
        master: TonAddress,
        senderText: String,
        fromIndex: TonJettonWallet? = null,
    ): TonAddress {
        // Raw forms of both addresses key the cache, with the owner first, so the same owner and
        // master always share one entry.
        val cacheKey = owner.raw to master.raw
        // A cached address skips every on-chain check; only addresses that passed the owner and
        // master check are ever stored.
        jettonWallets[cacheKey]?.let { return it }
        // Only the first index entry is used; a given [fromIndex] replaces the index query
        // entirely.
        val indexed: TonAddress? = (fromIndex ?: client.jettonWallets(senderText, master).firstOrNull())?.address
        val candidate: TonAddress = indexed ?: walletAddressFromMaster(owner, master)
        // Owner and master check of the resolved wallet via its on-chain get_wallet_data(). A wallet
        // without readable data (non-zero exit code, short stack or HTTP 4xx) is not cached; an indexed
        // one is then returned only if the master's get_wallet_address(owner) yields the same address.
        val wallet = walletData(candidate)
        if (wallet != null) {
            val (_, ownerOnChain, masterOnChain) = wallet
            // A mismatch throws rather than falling back to the master's answer.
            if (ownerOnChain != owner || masterOnChain != master) {
                throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
            }
            jettonWallets[cacheKey] = candidate
        } else if (indexed != null && walletAddressFromMaster(owner, master) != candidate) {
            throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
        }
        return candidate
    }

    /** On-chain resolution through the master's own get_wallet_address(owner). */
    private suspend fun walletAddressFromMaster(owner: TonAddress, master: TonAddress): TonAddress {
        val stack = client.runGetMethod(master.bounceable, "get_wallet_address", owner)
        // A non-zero exit code fails the send instead of returning an unverified address.
        if (stack.exitCode != 0) throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
        return ((stack.stack.firstOrNull() as? TonStackItem.CellValue)?.cell
            ?.let { runCatching { it.beginParse().address() }.getOrNull() })
            ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
    }

    /**
     * `get_wallet_data()` of a jetton wallet: `(balance, owner, jetton)`, or null when the getter ends
     * with a non-zero exit code, returns fewer than three stack items, or fails with an HTTP 4xx error.
     * A successful response with an unreadable balance or address throws.
     */
    private suspend fun walletData(wallet: TonAddress): Triple<BigInteger, TonAddress, TonAddress>? {
        return try {
            val stack = client.runGetMethod(wallet.bounceable, "get_wallet_data")
            if (stack.exitCode != 0 || stack.stack.size < 3) {
                null
            } else {
                val balance = (stack.stack[0] as? TonStackItem.Num)?.value
                    ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)
                Triple(balance, walletDataAddress(stack.stack[1]), walletDataAddress(stack.stack[2]))
            }
        } catch (e: NetworkException.Http) {
            // Only 4xx errors mean no readable data; other HTTP errors propagate, so they are not
            // treated as a missing wallet.
            if (e.code in 400..499) null else throw e
        }
    }

    /** An address slot of a `get_wallet_data()` response; a non-cell item or an unreadable address throws. */
    private fun walletDataAddress(item: TonStackItem): TonAddress =
        (item as? TonStackItem.CellValue)?.cell?.let { cell -> runCatching { cell.beginParse().address() }.getOrNull() }
            ?: throw rule(SendRule.JETTON_WALLET_VERIFICATION_FAILED)

    /**
     * Whether [recipient] answers `get_wallet_data()` with exit code 0 and at least three stack items.
     * An HTTP 4xx error counts as no; other HTTP errors are rethrown.
     */
    private suspend fun isJettonWallet(recipient: TonAddress): Boolean =
        try {
            val stack = client.runGetMethod(recipient.bounceable, "get_wallet_data")
            stack.exitCode == 0 && stack.stack.size >= 3
        } catch (e: NetworkException.Http) {
            if (e.code in 400..499) false else throw e
        }

    /**
     * A null comment always fits. Size is counted in UTF-8 bytes, not chars: ten "é" take 20
     * bytes.
     */
    private fun commentFits(comment: String?): Boolean =
        comment == null || comment.toByteArray(Charsets.UTF_8).size <= maxCommentBytes
}
