package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.crypto.Hashes
import java.math.BigInteger

class XrpPayment(
    /** AccountID of the sender. */
    val account: ByteArray,
    /** AccountID of the recipient. */
    val destination: ByteArray,
    val amountDrops: BigInteger,
    val feeDrops: BigInteger,
    val sequence: Long,
    val lastLedgerSequence: Long,
    /** 33-byte compressed secp256k1 public key. */
    val signingPublicKey: ByteArray,
    /** Destination tag, `null` to omit. */
    val destinationTag: Long? = null,
    val sourceTag: Long? = null,
    val flags: Long = 0,
    val memos: List<XrpMemo> = emptyList(),
) {
    init {
        require(account.size == 20 && destination.size == 20) { "AccountID is 20 bytes" }
        require(signingPublicKey.size == 33) { "compressed public key expected" }
        // The amount must be positive, but the fee may be zero.
        require(amountDrops.signum() > 0 && amountDrops <= XrpCodec.MAX_DROPS) { "amount out of range" }
        require(feeDrops.signum() >= 0 && feeDrops <= XrpCodec.MAX_DROPS) { "fee out of range" }
        // Null tags are skipped by listOfNotNull. Every present value must fit a UInt32.
        listOfNotNull(sequence, lastLedgerSequence, destinationTag, sourceTag, flags).forEach {
            require(it in 0..0xFFFF_FFFFL) { "UInt32 out of range" }
        }
    }

    /** All fields in canonical order. [signature] is folded in for submission, omitted for signing. */
    fun fields(signature: ByteArray? = null): List<XrpField> {
        val f = mutableListOf<XrpField>()
        // Payment is transaction type 0.
        f += XrpField.uint16("TransactionType", XrpCodec.TRANSACTION_TYPE_PAYMENT)
        f += XrpField.uint32("Flags", flags)
        sourceTag?.let { f += XrpField.uint32("SourceTag", it) }
        f += XrpField.uint32("Sequence", sequence)
        destinationTag?.let { f += XrpField.uint32("DestinationTag", it) }
        f += XrpField.uint32("LastLedgerSequence", lastLedgerSequence)
        f += XrpField.amount("Amount", amountDrops)
        f += XrpField.amount("Fee", feeDrops)
        f += XrpField.blob("SigningPubKey", signingPublicKey)
        // This is left out when computing the signing hash, so the signature never covers itself.
        signature?.let { f += XrpField.blob("TxnSignature", it) }
        f += XrpField.accountId("Account", account)
        f += XrpField.accountId("Destination", destination)
        if (memos.isNotEmpty()) f += XrpField.memos(memos)
        // Canonical order sorts by type code, then field code, so the order of appending above
        // does not matter. For example, TransactionType (1,2) comes before Flags (2,2).
        return f.sortedWith(compareBy({ it.typeCode }, { it.fieldCode }))
    }

    /** The bytes that are hashed and signed: HASH_PREFIX_SIGN followed by the unsigned fields. */
    fun signingData(): ByteArray = XrpCodec.HASH_PREFIX_SIGN + XrpCodec.serialize(fields())

    /** `sha512Half(signingData())` — the exact digest handed to the secp256k1 signer. */
    fun signingHash(): ByteArray = Hashes.sha512Half(signingData())

    override fun toString() = "XrpPayment(sequence=$sequence)"
}
