/*
 * Converts between XRP account IDs and their two text forms: the classic address (a zero version
 * byte plus the 20-byte account ID, Base58Check-encoded with the XRP codec) and the 31-byte
 * X-address, which also carries a network prefix and an optional 32-bit destination tag. classify
 * is the single decoding path: it sorts decoded payloads by length and hands 31-byte ones to
 * decodeX, and accountIdOf and resolveDestination build on its result. Valid results always name
 * the classic form as the address, so an X-address collapses to a classic address plus a tag.
 */
package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.Base58Check
import com.melrora.wallet.kit.encoding.Base58CheckError
import com.melrora.wallet.kit.encoding.Base58CheckResult
import com.melrora.wallet.kit.encoding.Base58Codec

/** classic `r…` and X-addresses */
object XrpAddress {

    /**
     * Tags must fit in four bytes; xAddress, resolveDestination and parseDestinationTag check
     * against this bound.
     */
    const val MAX_DESTINATION_TAG: Long = 0xFFFFFFFFL

    private const val CLASSIC_VERSION = 0
    /**
     * decodeX tells networks apart only by these two bytes; any other pair is UNSUPPORTED.
     */
    private val MAINNET_PREFIX = byteArrayOf(0x05, 0x44)
    private val TESTNET_PREFIX = byteArrayOf(0x04, 0x93.toByte())

    /** hash160(compressed pubkey) */
    fun accountId(compressedPublicKey: ByteArray): ByteArray = Hashes.hash160(compressedPublicKey)

    fun fromPublicKey(compressedPublicKey: ByteArray): String =
        classic(accountId(compressedPublicKey))

    fun classic(accountId: ByteArray): String {
        require(accountId.size == 20) { "AccountID is 20 bytes" }
        return Base58Check.encode(byteArrayOf(CLASSIC_VERSION.toByte()) + accountId, Base58Codec.XRP)
    }

    /** `tag == null` means no destination tag */
    fun xAddress(accountId: ByteArray, tag: Long?, testnet: Boolean = false): String {
        require(accountId.size == 20) { "AccountID is 20 bytes" }
        require(tag == null || tag in 0..MAX_DESTINATION_TAG) { "tag out of range" }
        // Layout: prefix at 0-1, account ID at 2-21, flag at 22, tag little-endian at 23-26, zeros
        // at 27-30; tag 258 puts 0x02 at 23 and 0x01 at 24.
        val payload = ByteArray(31)
        (if (testnet) TESTNET_PREFIX else MAINNET_PREFIX).copyInto(payload, 0)
        accountId.copyInto(payload, 2)
        payload[22] = if (tag == null) 0 else 1
        val value = tag ?: 0L
        for (i in 0 until 4) {
            payload[23 + i] = ((value ushr (8 * i)) and 0xFFL).toByte()
        }
        return Base58Check.encode(payload, Base58Codec.XRP)
    }

    /**
     * Trims whitespace, returns null on any rejection, and drops an X-address tag.
     */
    fun accountIdOf(address: String): ByteArray? =
        (classify(address.trim()) as? AddressValidation.Valid)?.xrp?.accountId

    fun classify(text: String): AddressValidation {
        // Bad checksums map to CHECKSUM, all other decode failures to FORMAT.
        val decoded = Base58Check.decode(text, codec = Base58Codec.XRP)
        val payload = when (decoded) {
            is Base58CheckResult.Invalid -> return AddressValidation.Invalid(
                if (decoded.error == Base58CheckError.CHECKSUM) AddressError.CHECKSUM
                else AddressError.FORMAT,
            )
            is Base58CheckResult.Valid -> decoded.payload
        }
        return when (payload.size) {
            21 -> {
                // A nonzero version byte is UNSUPPORTED, not FORMAT.
                if ((payload[0].toInt() and 0xFF) != CLASSIC_VERSION) {
                    AddressValidation.Invalid(AddressError.UNSUPPORTED)
                } else {
                    AddressValidation.Valid(
                        address = text,
                        xrp = XrpRecipient(text, payload.copyOfRange(1, 21), null, false),
                    )
                }
            }
            31 -> decodeX(payload)
            else -> AddressValidation.Invalid(AddressError.FORMAT)
        }
    }

    private fun decodeX(payload: ByteArray): AddressValidation {
        val prefix = payload.copyOfRange(0, 2)
        val testnet = prefix.contentEquals(TESTNET_PREFIX)
        if (!testnet && !prefix.contentEquals(MAINNET_PREFIX)) {
            return AddressValidation.Invalid(AddressError.UNSUPPORTED)
        }
        // Checks run prefix, padding, flag value, then network, so a malformed testnet address
        // reports FORMAT rather than WRONG_NETWORK.
        val flag = payload[22].toInt() and 0xFF
        val tagBytes = payload.copyOfRange(23, 31)
        var tag = 0L
        for (i in 0 until 4) {
            tag = tag or ((tagBytes[i].toLong() and 0xFFL) shl (8 * i))
        }
        if (flag == 0 && (tag != 0L || !(4 until 8).all { tagBytes[it] == 0.toByte() })) {
            // no-tag X-addresses mandate 8 zero bytes
            return AddressValidation.Invalid(AddressError.FORMAT)
        }
        // With flag 1 only the upper four bytes must be zero, so tag 0 is a real tag.
        if (flag == 1 && !(4 until 8).all { tagBytes[it] == 0.toByte() }) {
            return AddressValidation.Invalid(AddressError.FORMAT)
        }
        if (flag != 0 && flag != 1) return AddressValidation.Invalid(AddressError.FORMAT)
        if (testnet) return AddressValidation.Invalid(AddressError.WRONG_NETWORK)
        val accountId = payload.copyOfRange(2, 22)
        val classic = classic(accountId)
        return AddressValidation.Valid(
            address = classic,
            xrp = XrpRecipient(classic, accountId, if (flag == 1) tag else null, true),
        )
    }

    /** contradiction resolver: X-address tag vs standalone tag */
    fun resolveDestination(destination: String, tagField: Long?): XrpDestination {
        require(tagField == null || tagField in 0..MAX_DESTINATION_TAG) { "tag out of range" }
        // The !! holds because both Valid branches of classify set xrp.
        val recipient = when (val validation = classify(destination)) {
            is AddressValidation.Invalid -> return XrpDestination.Invalid(validation.error)
            is AddressValidation.Valid -> validation.xrp!!
        }
        // Classic addresses keep the standalone tag. For an X-address with tag 12, field null or
        // 12 resolves to 12 and field 13 gives TagConflict(12), while a tagless X-address with any
        // field gives TagConflict(null).
        if (!recipient.isXAddress) return XrpDestination.Resolved(recipient.classicAddress, tagField)
        if (tagField != null && tagField != recipient.tag) {
            return XrpDestination.TagConflict(recipient.tag)
        }
        return XrpDestination.Resolved(recipient.classicAddress, recipient.tag)
    }

    /** digit string to tag; rejects empty, garbage, and out-of-range */
    fun parseDestinationTag(text: String): Long? {
        // max uint32 is 10 digits
        if (text.length !in 1..10) return null
        // At most ten digits, so toLong cannot overflow; leading zeros pass, and "4294967296"
        // exceeds the bound and yields null.
        if (!text.all { it in '0'..'9' }) return null
        val tag = text.toLong()
        return tag.takeIf { it <= MAX_DESTINATION_TAG }
    }
}
