/*
 * Converts TON addresses between a workchain-plus-32-byte-account value and two text forms: raw
 * "workchain:hex" and a 48-character Base64 string. In that Base64 form, a tag byte, the workchain
 * byte, the account bytes and a two-byte checksum make up 36 bytes. userFriendly builds that
 * payload and parse reverses it. parse tries the raw pattern first and then the Base64 alphabets,
 * returning a TonAddressParse result instead of throwing. classify and sameAccount both build on
 * parse.
 */
package com.melrora.wallet.kit.ton

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.crypto.Checksums
import com.melrora.wallet.kit.encoding.Hex
import com.melrora.wallet.kit.encoding.toHex

import java.util.Arrays
import java.util.Base64
import java.util.Locale

/**
 * TON address value: a signed 8-bit workchain plus a 256-bit account id.
 */
class TonAddress(val workchain: Int, hash: ByteArray) {
    /**
     * The account bytes are copied on the way in and again on every read of hash, so no caller can
     * change an address after construction.
     */
    private val bytes = hash.copyOf()

    init {
        require(bytes.size == 32) { "TON account ids are 32 bytes" }
        // The workchain must fit one signed byte because userFriendly writes it as payload[1].
        require(workchain in -128..127) { "workchain out of range" }
    }

    val hash: ByteArray get() = bytes.copyOf()
    /**
     * Workchain -1 gives "-1:" followed by 64 lowercase hex digits.
     */
    val raw: String get() = "$workchain:${bytes.toHex()}"

    /** Base64 user-friendly form; url-safe by default. */
    fun userFriendly(bounceable: Boolean, testnet: Boolean = false, urlSafe: Boolean = true): String {
        val payload = ByteArray(36)
        // Bounceable on testnet gives TAG_BOUNCEABLE or TESTNET_FLAG in the first byte; parse
        // masks the flag off again.
        payload[0] = ((if (bounceable) TAG_BOUNCEABLE else TAG_NON_BOUNCEABLE) or (if (testnet) TESTNET_FLAG else 0)).toByte()
        // toByte keeps the low 8 bits, so workchain -1 is stored as 0xFF.
        payload[1] = workchain.toByte()
        System.arraycopy(bytes, 0, payload, 2, bytes.size)
        // The checksum covers the first 34 bytes only and is written big-endian into the last two.
        val checksum = Checksums.crc16Xmodem(payload, payload.size - 2)
        payload[34] = (checksum ushr 8).toByte()
        payload[35] = checksum.toByte()
        return if (urlSafe) {
            Base64.getUrlEncoder().encodeToString(payload)
        } else {
            Base64.getEncoder().encodeToString(payload)
        }
    }

    val nonBounceable: String get() = userFriendly(false)
    val bounceable: String get() = userFriendly(true)

    /**
     * Equality compares account contents rather than array identity, with a matching content-based
     * hashCode.
     */
    override fun equals(other: Any?) = other is TonAddress && other.workchain == workchain && other.bytes.contentEquals(bytes)
    override fun hashCode() = 31 * workchain + bytes.contentHashCode()
    /**
     * Returns a fixed string so the account id never appears in logs.
     */
    override fun toString(): String = "TonAddress"

    companion object {
        const val TAG_BOUNCEABLE = 0x11
        const val TAG_NON_BOUNCEABLE = 0x51
        const val TESTNET_FLAG = 0x80
        private val RAW = Regex("^(-?[0-9]{1,3}):([0-9a-fA-F]{64})$")
        /**
         * 48 Base64 characters without padding decode to exactly the 36-byte payload.
         */
        private val URL_SAFE = Regex("^[A-Za-z0-9_-]{48}$")
        private val STANDARD = Regex("^[A-Za-z0-9+/]{48}$")

        /**
         * Parses raw and user-friendly TON addresses. Only workchains 0 and -1
         * are supported; testnet-flagged addresses are rejected.
         */
        fun parse(input: String): TonAddressParse {
            val text = input.trim()
            RAW.matchEntire(text)?.let { match ->
                val workchain = match.groupValues[1].toInt()
                // The pattern allows up to three digits, but only workchains -1 and 0 are
                // accepted.
                if (workchain !in -1..0) return TonAddressParse.Invalid(AddressError.UNSUPPORTED)
                val hash = Hex.decode(match.groupValues[2].lowercase())
                return TonAddressParse.Valid(TonAddress(workchain, hash), TonAddressForm.RAW, bounceable = null)
            }
            val decoder = when {
                // Text that uses neither '+', '/', '-' nor '_' matches the url-safe pattern first,
                // and both decoders read it the same way.
                URL_SAFE.matches(text) -> Base64.getUrlDecoder()
                STANDARD.matches(text) -> Base64.getDecoder()
                else -> return TonAddressParse.Invalid(AddressError.FORMAT)
            }
            val payload = try { decoder.decode(text) } catch (_: IllegalArgumentException) {
                return TonAddressParse.Invalid(AddressError.FORMAT)
            }
            if (payload.size != 36) return TonAddressParse.Invalid(AddressError.FORMAT)
            val checksum = Checksums.crc16Xmodem(payload, payload.size - 2)
            // Both checksum bytes are masked to 0..255 before comparison, since Kotlin bytes are
            // signed.
            if ((payload[34].toInt() and 0xFF) != checksum ushr 8 ||
                (payload[35].toInt() and 0xFF) != checksum and 0xFF) {
                return TonAddressParse.Invalid(AddressError.CHECKSUM)
            }
            val tag = payload[0].toInt() and 0xFF
            // The testnet flag is masked off first, so a testnet address with a valid tag reaches
            // the WRONG_NETWORK check instead of failing as FORMAT.
            val bounceable = when (tag and TESTNET_FLAG.inv()) {
                TAG_BOUNCEABLE -> true
                TAG_NON_BOUNCEABLE -> false
                else -> return TonAddressParse.Invalid(AddressError.FORMAT)
            }
            // Byte.toInt sign-extends, so a stored 0xFF reads back as workchain -1.
            val workchain = payload[1].toInt()
            if (workchain !in -1..0) return TonAddressParse.Invalid(AddressError.UNSUPPORTED)
            if (tag and TESTNET_FLAG != 0) return TonAddressParse.Invalid(AddressError.WRONG_NETWORK)
            return TonAddressParse.Valid(
                TonAddress(workchain, payload.copyOfRange(2, 34)), TonAddressForm.USER_FRIENDLY, bounceable,
            )
        }

        /**
         * Every kind of invalid input, whatever its error, becomes null.
         */
        fun parseOrNull(input: String): TonAddress? = (parse(input) as? TonAddressParse.Valid)?.address

        fun classify(input: String): AddressValidation = when (val parsed = parse(input)) {
            is TonAddressParse.Invalid -> AddressValidation.Invalid(parsed.error)
            is TonAddressParse.Valid -> AddressValidation.Valid(
                address = when (parsed.form) {
                    TonAddressForm.RAW -> parsed.address.raw
                    // Shown in the url-safe alphabet.
                    TonAddressForm.USER_FRIENDLY -> input.trim().replace('+', '-').replace('/', '_')
                },
                ton = TonRecipient(parsed.address, parsed.bounceable),
            )
        }

        fun sameAccount(a: String, b: String): Boolean {
            val left = parseOrNull(a)
            val right = parseOrNull(b)
            // If either side fails to parse, the trimmed strings are compared as text. When both
            // parse, a raw and a Base64 form of the same account compare equal.
            return if (left != null && right != null) left == right else a.trim() == b.trim()
        }
    }
}
