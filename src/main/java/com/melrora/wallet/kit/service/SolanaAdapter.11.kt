package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.SolanaRpcClient
import com.melrora.wallet.kit.solana.SignedSolanaTransaction
import com.melrora.wallet.kit.solana.SolanaAddress
import com.melrora.wallet.kit.solana.SolanaMessage

internal class SolanaAdapter(
    private val client: SolanaRpcClient,
) : ChainAdapter {

    /**
     * Fetches the latest blockhash at the payload's endpoint right before signing; everything else
     * in the prepared transaction is carried over unchanged.
     */
    override suspend fun beforeSign(prepared: PreparedTransaction): PreparedTransaction {
        val p = prepared.payload as PreparedPayload.Solana
        val blockhash = try {
            client.latestBlockhashAt(p.endpoint)
        } catch (e: NetworkException) {
            // Network failures surface as WalletException so callers handle a single error type.
            throw WalletException(e.toWalletError(), e)
        }
        return PreparedTransaction(
            id = prepared.id,
            request = prepared.request,
            summary = prepared.summary,
            createdAtMillis = prepared.createdAtMillis,
            payload = PreparedPayload.Solana(p.instructions, p.feePayer, p.path, p.endpoint, blockhash),
        )
    }

    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        val p = prepared.payload as PreparedPayload.Solana
        // A missing blockhash means beforeSign has not attached one, so the prepared transaction
        // is treated as expired.
        val blockhash = p.blockhash
            ?: throw WalletException(WalletError.PreparedTransactionExpired)

        val message = SolanaMessage.compile(
            p.feePayer,
            p.instructions,
            SolanaAddress.requireKey(blockhash.blockhash),
        )

        // Ed25519 chains derive through SLIP-10, the others through BIP-32; seed and
        // intermediate keys are wiped as soon as they are no longer needed.
        val seed = mnemonic.seed()
        val privateKey: ByteArray
        if (network.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(p.path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(p.path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        }
        val signed = try {
            check(if (network.family.usesEd25519) privateKey.size == 32 else Secp256k1.isValidPrivateKey(privateKey))
            // Refuse to sign unless the derived key's public key equals the fee payer, since the
            // compiled message names that account as its signer.
            if (!Ed25519.publicKey(privateKey).contentEquals(p.feePayer)) {
                throw WalletException(WalletError.SigningFailed)
            }
            SignedSolanaTransaction.sign(message, privateKey)
        } finally {
            // The key bytes are zeroed even when the check, comparison or signing throws.
            privateKey.fill(0)
        }
        // The blockhash's lastValidBlockHeight travels with the signed payload.
        return SignedTransaction(
            prepared = prepared,
            hash = signed.id,
            explorerUrl = network.explorer.transaction(signed.id),
            payload = SignedPayload.Solana(signed, p.endpoint, blockhash.lastValidBlockHeight),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val p = signed.payload as SignedPayload.Solana
        return try {
            client.sendTransactionAt(p.endpoint, p.tx.base64())
            BroadcastResult.Sent(hash = signed.hash, explorerUrl = signed.explorerUrl)
        } catch (e: NetworkException) {
            // Send failures are turned into a result by broadcastFailure instead of propagating.
            broadcastFailure(e, signed)
        }
    }

}
