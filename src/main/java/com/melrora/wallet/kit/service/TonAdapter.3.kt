package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenMetadataRules
import com.melrora.wallet.kit.assets.TokenRejection
import com.melrora.wallet.kit.assets.TokenVerdict
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.net.TonStackItem
import com.melrora.wallet.kit.ton.JettonContentException
import com.melrora.wallet.kit.ton.JettonContents
import com.melrora.wallet.kit.ton.TonAddress
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Token lookup that reads a jetton master, its metadata and its wallet, and builds the
// resulting verdict. Members used here but declared elsewhere in the class:
//   private fun own(account: Account): TonAddress
//   suspend fun jettonWalletOf(owner: TonAddress, master: TonAddress, address: String, wallet: TonJettonWallet? = null): TonAddress
//   suspend fun walletData(wallet: TonAddress): Triple<BigInteger, TonAddress, TonAddress>?
internal class TonAdapter(
    override val network: Network,
    private val client: TonClient,
) : ChainAdapter {

    /** Looks up a jetton master, merging on-chain and off-chain metadata, and checks its wallet. */
    override suspend fun lookupToken(contract: String, account: Account): TokenLookup {
        try {
            val addr = TonAddress.parseOrNull(contract)
                ?: return TokenLookup.NotContract
            if (!client.hasCode(addr.bounceable)) return TokenLookup.NotContract
            val result = client.runGetMethod(addr.bounceable, "get_jetton_data")
            // Only exit codes 0 and 1 count as success, and the stack needs at least five entries
            // before index 3 is read.
            if (result.exitCode !in 0..1 || result.stack.size < 5) return TokenLookup.NotContract

            // The content cell is the fourth entry of the get_jetton_data stack.
            val content = (result.stack[3] as? TonStackItem.CellValue)?.cell
                ?: return TokenLookup.NotContract

            val parsed = try {
                JettonContents.parse(content)
            } catch (e: JettonContentException) {
                return TokenLookup.Rejected(TokenVerdict.Rejected(
                    TokenRejection.INVALID_SYMBOL, "malformed"))
            }

            // A copy, so that merging off-chain fields never writes into the parsed contents.
            val fields = HashMap(parsed.values)
            val uri = parsed.uri
            // Off-chain metadata is fetched only when one of the three fields is missing on-chain.
            if (uri != null && listOf("name", "symbol", "decimals").any { it !in fields }) {
                // Unreachable off-chain metadata leaves only the on-chain fields.
                val off: JsonObject? = try {
                    client.offChainMetadata(uri)
                } catch (e: NetworkException) {
                    null
                }
                for (key in listOf("name", "symbol", "decimals")) {
                    if (key in fields) continue
                    val element = (off?.get(key) as? JsonPrimitive) ?: continue
                    // On-chain values take precedence; decimals are accepted as a JSON number or
                    // string, but name and symbol only as strings.
                    if (key == "decimals" || element.isString) fields[key] = element.content
                }
            }

            val decimalsText = fields["decimals"]
            // A missing decimals field defaults to 9; an unparseable one becomes -1, so the check
            // below rejects it.
            val decimalsResult = if (decimalsText == null) 9
                else JettonContents.parseDecimals(decimalsText)?.toInt() ?: -1
            if (decimalsResult < 0) {
                return TokenLookup.Rejected(TokenVerdict.Rejected(
                    TokenRejection.INVALID_DECIMALS, "malformed"))
            }
            val text = TokenMetadataRules.textVerdict(
                fields["name"], fields["symbol"], decimalsResult)
            if (text is TokenVerdict.Rejected) return TokenLookup.Rejected(text)

            // Resolve the account's jetton wallet and read its balance; a wallet failure rejects the token.
            val owner = own(account)
            val canonical = try {
                jettonWalletOf(owner, addr, account.address)
            } catch (e: WalletException) {
                return TokenLookup.Rejected(
                    TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS,
                        "wallet_verification_failed"))
            }
            val onChain = try {
                walletData(canonical)
            } catch (e: WalletException) {
                return TokenLookup.Rejected(
                    TokenVerdict.Rejected(TokenRejection.INVALID_DECIMALS,
                        "wallet_verification_failed"))
            }

            // Rejected text verdicts have already returned, so the cast relies on any other
            // verdict being Ok.
            return TokenLookup.Found(network, addr.bounceable, text as TokenVerdict.Ok,
                onChain?.first ?: BigInteger.ZERO)
        } catch (e: NetworkException) {
            // Network failures not caught above, including those while resolving the wallet,
            // surface as a WalletException.
            throw WalletException(e.toWalletError(), e)
        }
    }

}
