/*
 * Decides whether a server-built Tron transaction matches what the user asked to send. It returns
 * Verified with the decoded raw transaction, or Rejected with the first failed check. verify
 * hashes the hex, decodes it and applies the checks shared by both intent kinds. It then hands the
 * single contract to checkTransfer or checkTrigger by intent kind and checks expiration last.
 * Every check returns early, so the error reported depends on check order, not on how many fields
 * are wrong.
 */
package com.melrora.wallet.kit.tron

import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.Abi
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.ProtobufException
import com.melrora.wallet.kit.encoding.toHex
import com.melrora.wallet.kit.tron.TronVerification.Rejected
import com.melrora.wallet.kit.tron.TronVerification.Verified
import java.math.BigInteger
import java.util.Arrays
import java.util.Locale

/**
 * Checks server-provided transaction bytes against the local [TronIntent]:
 * the `txID` must be `SHA256(rawData)`, and the decoded `raw_data` must carry
 * exactly the requested contract, owner, recipient and amount.
 */
internal object TronTransactionVerifier {

    /**
     * Accepts a single TransferContract or TriggerSmartContract with no extra
     * data, auths or scripts, a zero permission id, and an expiration later
     * than [nowMillis] but less than 24 hours ahead of it. Native TRX must
     * carry no fee limit; TRC-20 must carry the intent's fee limit.
     */
    fun verify(
        txId: String,
        rawDataHex: String,
        intent: TronIntent,
        nowMillis: Long,
    ): TronVerification {
        // The hash is checked before decoding, so a txID mismatch is reported even for bytes that
        // would not decode.
        if (!txIdMatches(txId, rawDataHex)) return Rejected(TronVerificationError.TXID_MISMATCH)

        val raw = try {
            // Hex that Hex.decode cannot read never gets here, because txIdMatches already decoded
            // it and would have returned false.
            TronTransactionDecoder.decodeRaw(Hex.decode(rawDataHex))
        } catch (e: ProtobufException) {
            return Rejected(TronVerificationError.MALFORMED)
        }

        if (raw.contracts.size != 1) return Rejected(TronVerificationError.CONTRACT_COUNT)
        if (raw.data.isNotEmpty() || raw.authCount > 0 || raw.hasScripts) {
            return Rejected(TronVerificationError.UNEXPECTED_FIELDS)
        }

        val contract = raw.contracts.single()
        if (contract.permissionId != 0) return Rejected(TronVerificationError.PERMISSION)

        // An intent owner that does not decode is rejected as OWNER before any contract field is
        // compared.
        val owner = TronAddress.decode(intent.owner) ?: return Rejected(TronVerificationError.OWNER)

        // Each helper returns null when the contract matches the intent, otherwise the first
        // mismatching field's error.
        val mismatch = when (intent) {
            is TronIntent.TrxTransfer -> checkTransfer(raw, contract, owner, intent)
            is TronIntent.Trc20Transfer -> checkTrigger(raw, contract, owner, intent)
        }
        if (mismatch != null) return Rejected(mismatch)

        // With now = 1,000,000, an expiration of 1,000,000 is EXPIRED and 87,400,000 (a difference
        // of exactly 86,400,000) is too far, so only (now, now + 86,400,000) is accepted.
        if (raw.expiration <= nowMillis) return Rejected(TronVerificationError.EXPIRED)
        if (raw.expiration - nowMillis >= MAX_EXPIRATION_WINDOW_MS) return Rejected(TronVerificationError.EXPIRATION_TOO_FAR)

        return Verified(raw)
    }

    /**
     * Any exception, such as from undecodable hex, becomes false instead of propagating to verify.
     */
    fun txIdMatches(txId: String, rawDataHex: String): Boolean = runCatching {
        Hashes.sha256(Hex.decode(rawDataHex)).toHex() == txId.lowercase(Locale.ROOT)
    }.getOrDefault(false)

    private fun checkTransfer(
        raw: TronRawTransaction,
        contract: TronContract,
        owner: ByteArray,
        intent: TronIntent.TrxTransfer,
    ): TronVerificationError? {
        // Both the numeric type and the type URL must name TransferContract.
        if (contract.type != 1) return TronVerificationError.CONTRACT_TYPE
        if (contract.typeUrl != "type.googleapis.com/protocol.TransferContract") return TronVerificationError.TYPE_URL

        val transfer = contract.transfer ?: return TronVerificationError.MALFORMED
        if (!transfer.ownerAddress.contentEquals(owner)) return TronVerificationError.OWNER

        val to = TronAddress.decode(intent.to) ?: return TronVerificationError.RECIPIENT
        if (!transfer.toAddress.contentEquals(to)) return TronVerificationError.RECIPIENT

        // The intent amount is a BigInteger, so an intent value outside Long range can never equal
        // the Long from the contract.
        if (BigInteger.valueOf(transfer.amount) != intent.amount) return TronVerificationError.AMOUNT
        // A native TRX transfer must carry no fee limit at all.
        if (raw.feeLimit != 0L) return TronVerificationError.FEE_LIMIT
        return null
    }

    private fun checkTrigger(
        raw: TronRawTransaction,
        contract: TronContract,
        owner: ByteArray,
        intent: TronIntent.Trc20Transfer,
    ): TronVerificationError? {
        // Type 31 with the TriggerSmartContract URL is the only accepted shape for a token
        // transfer.
        if (contract.type != 31) return TronVerificationError.CONTRACT_TYPE
        if (contract.typeUrl != "type.googleapis.com/protocol.TriggerSmartContract") return TronVerificationError.TYPE_URL

        val trigger = contract.triggerSmartContract ?: return TronVerificationError.MALFORMED
        if (!trigger.ownerAddress.contentEquals(owner)) return TronVerificationError.OWNER

        val contractAddress = TronAddress.decode(intent.contract) ?: return TronVerificationError.TOKEN_CONTRACT
        if (!trigger.contractAddress.contentEquals(contractAddress)) return TronVerificationError.TOKEN_CONTRACT

        // All three value fields must be zero.
        if (trigger.callValue != 0L || trigger.callTokenValue != 0L || trigger.tokenId != 0L) {
            return TronVerificationError.CALL_VALUE
        }

        val to = TronAddress.decode(intent.to) ?: return TronVerificationError.RECIPIENT
        // The expected call data is built from the intent's recipient and amount and compared byte
        // for byte.
        val expectedData = Trc20.transferData(to, intent.amount)
        if (!trigger.data.contentEquals(expectedData)) {
            // Distinguish a wrong recipient from a wrong amount from data that
            // is not a transfer(address,uint256) call at all.
            val decoded = Abi.decodeTransferCall(trigger.data)
            return when {
                decoded == null -> TronVerificationError.CALL_DATA
                // The recipient decoded from the call data is compared with the decoded intent
                // address minus its first byte, indices 1 to 20.
                !decoded.first.contentEquals(to.copyOfRange(1, 21)) -> TronVerificationError.RECIPIENT
                else -> TronVerificationError.AMOUNT
            }
        }

        // The fee limit must equal the intent's exactly, compared as BigInteger.
        if (BigInteger.valueOf(raw.feeLimit) != intent.feeLimit) return TronVerificationError.FEE_LIMIT
        return null
    }

    /**
     * 24 hours in milliseconds: 24 × 3,600,000.
     */
    internal const val MAX_EXPIRATION_WINDOW_MS = 86_400_000L
}
