package com.melrora.wallet.kit.service

import com.melrora.wallet.kit.chains.TonFeePolicy
import com.melrora.wallet.kit.crypto.Ed25519
import com.melrora.wallet.kit.crypto.ExtendedPrivateKey
import com.melrora.wallet.kit.crypto.Mnemonic
import com.melrora.wallet.kit.crypto.Secp256k1
import com.melrora.wallet.kit.crypto.Slip10Key
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.net.NetworkException
import com.melrora.wallet.kit.net.TonClient
import com.melrora.wallet.kit.ton.TonSigner
import com.melrora.wallet.kit.ton.TonWalletVersion

class TonAdapter(
    private val context: PrepareContext,
    private val client: TonClient,
    private val policy: TonFeePolicy,
) : ChainAdapter {

    @Throws(WalletException::class)
    override fun sign(prepared: PreparedTransaction, mnemonic: Mnemonic): SignedTransaction {
        val payload = prepared.payload as PreparedPayload.Ton
        // A wallet that is not deployed yet (seqno 0) gets the largest possible expiry.
        val validUntil = if (payload.seqno == 0L) {
            // This is 2^32 - 1, the largest unsigned 32-bit value.
            4294967295L
        } else {
            // Milliseconds become whole seconds: 5_000_999 ms with validForSeconds 60 gives 5_060.
            context.clock.nowMillis() / 1000 + policy.validForSeconds
        }
        val accountNetwork = network
        val path = accountNetwork.derivationPath
        val seed = mnemonic.seed()
        val privateKey: ByteArray
        if (accountNetwork.family.usesEd25519) {
            val master = Slip10Key.fromSeed(seed)
            // The seed is zeroed as soon as the master key exists.
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        } else {
            val master = ExtendedPrivateKey.fromSeed(seed)
            seed.fill(0)
            val child = master.derive(path)
            master.wipe()
            privateKey = child.privateKey
            child.wipe()
        }
        // The derived key is wiped on every path out of signing.
        val signed = try {
            // A wrong-size or out-of-range key fails here with IllegalStateException, not
            // WalletException.
            check(
                if (accountNetwork.family.usesEd25519) {
                    privateKey.size == 32
                } else {
                    Secp256k1.isValidPrivateKey(privateKey)
                }
            )
            // The key derived from this mnemonic and path must match the public key captured when
            // the transaction was prepared, so a different mnemonic fails instead of signing for
            // another wallet.
            if (!Ed25519.publicKey(privateKey).contentEquals(payload.publicKey)) {
                throw WalletException(WalletError.SigningFailed)
            }
            TonSigner.sign(
                TonWalletVersion.V4R2, privateKey, payload.seqno, validUntil,
                payload.messages, deploy = payload.seqno == 0L,
            )
        } finally {
            privateKey.fill(0)
        }
        return SignedTransaction(
            prepared = prepared,
            hash = signed.normalizedHash.toHex(),
            explorerUrl = network.explorer.address(prepared.summary.from),
            payload = SignedPayload.Ton(signed, payload.apiIndex, payload.jettonMaster),
        )
    }

    override suspend fun broadcast(signed: SignedTransaction): BroadcastResult {
        val ton = signed.payload as SignedPayload.Ton
        return try {
            client.sendMessage(ton.apiIndex, ton.signed.bocBase64)
            BroadcastResult.Sent(signed.hash, signed.explorerUrl)
        } catch (failure: NetworkException) {
            // Only NetworkException becomes a result; other exceptions propagate.
            broadcastFailure(failure, signed)
        }
    }
}
