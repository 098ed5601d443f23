package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.Asset
import com.melrora.wallet.kit.chains.EvmFeePolicy
import com.melrora.wallet.kit.chains.L1DataFee
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toFixedBytes
import com.melrora.wallet.kit.ethereum.Eip1559Transaction
import com.melrora.wallet.kit.ethereum.Erc20
import com.melrora.wallet.kit.ethereum.EthereumAddress
import com.melrora.wallet.kit.ethereum.LegacyTransaction
import com.melrora.wallet.kit.ethereum.SignedEthereumTransaction
import com.melrora.wallet.kit.net.EthereumRpcClient
import com.melrora.wallet.kit.net.NetworkException
import java.math.BigInteger

// This file shows one part of the EvmAdapter class: building EVM call and payload
// data, estimating the L1 data fee, signing, and broadcasting transactions.
// Members used here, declared in other parts:
// companion object val NATIVE_TRANSFER_GAS: BigInteger
// companion object val MIN_PRIORITY_FEE: BigInteger
// companion object val FALLBACK_TOKEN_GAS: BigInteger
// val network: Network
// private class L1Estimate

/** Builds, signs, and broadcasts EVM value and ERC-20 transfers. */
class EvmAdapter(
    private val rpc: EthereumRpcClient,
    private val policy: EvmFeePolicy,
) : ChainAdapter {

    /**
     * Tokens are sent to the contract with zero value and transfer calldata; native sends carry
     * the amount and empty data. A null recipient falls back to the sender, a null amount to zero,
     * and a token without a contract throws.
     */
    private fun callShape(
        asset: Asset,
        from: String,
        recipient: String?,
        amount: BigInteger?,
    ): Triple<ByteArray, BigInteger, ByteArray> {
        val to = EthereumAddress.toBytes(
            when {
                asset.isToken -> asset.contract!!
                recipient == null -> from
                else -> recipient
            },
        )
        val value = if (asset.isToken || amount == null) BigInteger.ZERO else amount
        val data = if (asset.isToken) {
            Erc20.transferData(recipient ?: from, amount ?: BigInteger.ZERO)
        } else {
            ByteArray(0)
        }
        return Triple(to, value, data)
    }

    /** Estimates and reserves the L1 fee on OP Stack with EIP-1559 fees; NONE otherwise. */
    private suspend fun l1Estimate(
        fees: GasFees,
        nonce: BigInteger,
        to: ByteArray,
        value: BigInteger,
        data: ByteArray,
    ): L1Estimate {
        // Any other L1 fee policy, or legacy gas fees, means no L1 fee is estimated or reserved.
        val oracle = (policy.l1DataFee as? L1DataFee.OpStack) ?: return L1Estimate.NONE
        val fees1559 = fees as? GasFees.Eip1559 ?: return L1Estimate.NONE

        // The oracle prices the EIP-2718 encoding of the unsigned transaction.
        val unsigned = Eip1559Transaction(
            chainId = network.chainId!!,
            nonce = nonce,
            maxPriorityFeePerGas = fees1559.priority.min(fees1559.maxFeePerGas),
            maxFeePerGas = fees1559.maxFeePerGas,
            gasLimit = fees1559.gasLimit,
            recipient = to,
            value = value,
            data = data,
        ).unsignedPayload()
        // ABI-encoded `bytes` argument: offset, length, then the data zero-padded to 32 bytes.
        val padded = unsigned + ByteArray((32 - unsigned.size % 32) % 32)
        // Call layout is the 4-byte selector, the offset 32, the length, then padded data; a
        // 150-byte payload gets 10 zero bytes to reach 160.
        val call =
            Hex.decode(oracle.selectorHex) +
                BigInteger.valueOf(32).toFixedBytes(32) +
                BigInteger.valueOf(unsigned.size.toLong()).toFixedBytes(32) +
                padded

        val result = rpc.call(oracle.gasPriceOracle, call)
        // A reply shorter than one ABI word cannot hold a fee.
        if (result.size < 32) throw NetworkException.InvalidResponse("getL1Fee")
        // Only the first 32 bytes are read, as an unsigned big-endian word; trailing bytes are
        // ignored.
        val fee = BigInteger(1, result.copyOfRange(0, 32))
        return L1Estimate(
            fee = fee,
            // ceil(fee × mult/100)
            reservation = ceilDiv(
                fee * BigInteger.valueOf(oracle.reserveMultiplierPercent.toLong()),
                BigInteger.valueOf(100),
            ),
        )
    }

    /**
     * The fee kind picks the transaction type; the chain id must be set or this throws.
     */
    private fun transactionPayload(
        fees: GasFees,
        nonce: BigInteger,
        to: ByteArray,
        value: BigInteger,
        data: ByteArray,
    ): PreparedPayload =
        when (fees) {
            is GasFees.Eip1559 -> PreparedPayload.Evm(
                Eip1559Transaction(
                    chainId = network.chainId!!,
                    nonce = nonce,
                    maxPriorityFeePerGas = fees.priority,
                    maxFeePerGas = fees.maxFeePerGas,
                    gasLimit = fees.gasLimit,
                    recipient = to,
                    value = value,
                    data = data,
                ),
            )

            is GasFees.Legacy -> PreparedPayload.EvmLegacy(
                LegacyTransaction(
                    chainId = network.chainId!!,
                    nonce = nonce,
                    gasPrice = fees.gasPrice,
                    gasLimit = fees.gasLimit,
                    recipient = to,
                    value = value,
                    data = data,
                ),
            )
        }

    /**
     * Derives the key, refuses to sign for any address other than the prepared sender, and always
     * clears the key.
     */
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        val payload = prepared.payload

        val path = network.derivationPath
        val seed = mnemonic.seed()
        // SLIP-10 for Ed25519 families; BIP-32 otherwise.
        val privateKey = if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            // The seed is cleared as soon as the master key exists, and the master once the child
            // exists.
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            child.privateKey.also { child.wipe() }
        }

        // Once the key exists, every exit path must clear it — which is what `finally` below does,
        // including the check failures that throw.
        val signed: SignedEthereumTransaction = try {
            // A failed check throws IllegalStateException, and the finally below still clears the
            // key.
            check(
                if (network.family.usesEd25519) {
                    privateKey.size == 32
                } else {
                    Secp256k1.isValidPrivateKey(privateKey)
                },
            )

            // Block any cross-account spend before the key touches an ECDSA signer.
            val signer = EthereumAddress.fromPublicKey(Secp256k1.publicKey(privateKey))
            if (signer != prepared.summary.from) throw WalletException(WalletError.SigningFailed)

            // Only EIP-1559 and legacy payloads can be signed here.
            when (payload) {
                is PreparedPayload.Evm -> payload.tx.sign(privateKey)
                is PreparedPayload.EvmLegacy -> payload.tx.sign(privateKey)
                else -> throw WalletException(WalletError.SigningFailed)
            }
        } finally {
            privateKey.fill(0)
        }

        return SignedTransaction(
            prepared = prepared,
            hash = signed.hash,
            explorerUrl = network.explorer.transaction(signed.hash),
            payload = SignedPayload.Evm(signed),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        // The cast sits outside the try, so a non-EVM payload throws ClassCastException instead of
        // becoming a broadcast failure.
        val raw = (signed.payload as SignedPayload.Evm).signed
        return try {
            rpc.sendRawTransaction(raw.rawHex)
            BroadcastResult.Sent(signed.hash, signed.explorerUrl)
        } catch (e: NetworkException) {
            broadcastFailure(e, signed)
        }
    }
}
