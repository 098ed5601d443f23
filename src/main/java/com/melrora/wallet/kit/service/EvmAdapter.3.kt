package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.assets.TokenLookup
import com.melrora.wallet.kit.assets.TokenMetadataRules
import com.melrora.wallet.kit.assets.TokenVerdict
import com.melrora.wallet.kit.chains.Account
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

class EvmAdapter(private val rpc: EthereumRpcClient) : ChainAdapter {

    /**
     * Network failures from getCode or the metadata calls are rethrown as WalletException. Any
     * other throwable is rethrown unchanged.
     */
    override suspend fun lookupToken(contract: String, account: Account): TokenLookup = runCatching {
        requireChain()
        val code = rpc.getCode(contract)
        // Empty code means no contract at this address. A delegation stub is also reported as
        // NotContract, before any metadata call.
        if (code.isEmpty() || isDelegation(code)) return TokenLookup.NotContract
        // Fetch name, symbol and decimals; a definitive rejection is returned as is.
        val name = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.NAME_SELECTOR))
        val symbol = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.SYMBOL_SELECTOR))
        val decimals = TokenMetadataRules.evmOutcome(rpc.callResponse(contract, TokenMetadataRules.DECIMALS_SELECTOR))
        val verdict = when (val v = TokenMetadataRules.verdict(name, symbol, decimals)) {
            is TokenVerdict.Rejected -> return TokenLookup.Rejected(v)
            is TokenVerdict.Ok -> v
        }
        // Balance is best-effort: a network failure leaves it null without discarding
        // the valid metadata.
        val balance = try {
            val res = rpc.call(contract, Erc20.balanceOfData(account.address))
            // balanceOf returns a 32-byte big-endian word. Signum 1 reads it as unsigned, so a set
            // top bit still gives a positive balance. A shorter reply yields null.
            if (res.size >= 32) BigInteger(1, res.copyOfRange(0, 32)) else null
        } catch (e: NetworkException) {
            null
        }
        // The contract is returned checksummed, whatever casing the caller passed.
        TokenLookup.Found(network, EthereumAddress.checksum(EthereumAddress.toBytes(contract)), verdict, balance)
    }.getOrElse { if (it is NetworkException) throw WalletException(it.toWalletError(), it) else throw it }

    /**
     * True for a delegation stub (`0xef0100` followed by a 20-byte address, 23 bytes in all).
     * Such an address is not treated as a token contract.
     */
    private fun isDelegation(code: ByteArray): Boolean =
        code.size == 23 && code[0] == 0xef.toByte() && code[1] == 0x01.toByte() && code[2] == 0x00.toByte()
}
