package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.chains.AddressValidation
import com.melrora.wallet.kit.crypto.Hashes
import com.melrora.wallet.kit.encoding.Base58Check
import com.melrora.wallet.kit.encoding.Base58CheckResult
import com.melrora.wallet.kit.encoding.Bech32
import com.melrora.wallet.kit.encoding.SegwitAddress

/**
 * The **address + output-script vocabulary** of a Bitcoin-family UTXO chain (BTC, LTC, DOGE).
 *
 * The parser branches on output-type variants ([BitcoinOutputType.P2PKH], [BitcoinOutputType.P2SH],
 * [BitcoinOutputType.P2WPKH], …) — the format decides **which versions/prefixes map to which type**.
 */
class UtxoAddressFormat(
    /** Bech32 human-readable part for SegWit, or `null` for a chain without SegWit (DOGE). */
    val bech32Hrp: String?,
    /** Test-net bech32 HRPs, so a testnet address is reported as wrong-network, not unparseable. */
    private val testHrps: Set<String>,
    /** Base58Check P2PKH version byte (e.g. 0x00 BTC, 0x30 LTC, 0x1e DOGE). */
    val p2pkhVersion: Int,
    /** Base58Check P2SH version byte (e.g. 0x05 BTC, 0x32 LTC, 0x16 DOGE). */
    val p2shVersion: Int,
    /** Test-net Base58Check versions (P2PKH, P2SH), for a precise wrong-network verdict. */
    private val testVersions: Set<Int>,
    /** Input formats that cannot be *sent to* on this chain. */
    private val unsupportedPrefixes: List<String> = emptyList(),
) {
    /**
     * Holds the main-net HRP plus the test HRPs. It is empty only when there is no main-net HRP
     * and no test HRPs, so such a chain never takes the SegWit path.
     */
    private val segwitHrps: Set<String> = (listOfNotNull(bech32Hrp).toSet()) + testHrps

    /** This format's P2WPKH address for the sending key. No SegWit on this chain → a programming error. */
    fun p2wpkh(compressedPublicKey: ByteArray): String =
        SegwitAddress.encode(
            requireNotNull(bech32Hrp) { "no SegWit on this chain" },
            0,
            Hashes.hash160(compressedPublicKey),
        )!!

    /** This format's P2PKH address for the sending key. */
    fun p2pkh(compressedPublicKey: ByteArray): String =
        Base58Check.encode(byteArrayOf(p2pkhVersion.toByte()) + Hashes.hash160(compressedPublicKey))

    /**
     * True when an input starts with one of this chain's unsupported prefixes (e.g. Litecoin MWEB
     * `ltcmweb1…` / test `tmweb1…`). Matched by prefix; case-insensitive.
     */
    fun isUnsupportedPrefix(text: String): Boolean {
        // Lower-casing first means the prefixes must be listed in lower case, and then they match
        // input in either case.
        val lower = text.lowercase()
        return unsupportedPrefixes.any { lower.startsWith(it) }
    }

    /**
     * Classify a recipient against THIS fork in THIS network's vocabulary (never another fork's).
     * Synchronous, offline, side-effect-free.
     */
    fun classify(text: String): AddressValidation {
        val lower = text.lowercase()
        // Checked before any decoding, so an unsupported format is reported as UNSUPPORTED rather
        // than as a Base58 or Bech32 format or checksum failure.
        if (unsupportedPrefixes.any { lower.startsWith(it) }) return invalid(AddressError.UNSUPPORTED)
        // The HRP must be followed by the '1' separator. For example, "bcrt1…" does not match "bc"
        // + "1", so regtest input is matched only by its own HRP.
        if (bech32Hrp != null && segwitHrps.any { lower.startsWith("$it" + "1") }) {
            return classifySegwit(text, lower)
        }
        // Base58 is case-sensitive, so the original text is decoded, not the lower-cased copy.
        return when (val decoded = Base58Check.decode(text)) {
            is Base58CheckResult.Invalid ->
                invalid(decoded.error.toAddressError())
            is Base58CheckResult.Valid -> {
                val payload = decoded.payload
                // A Base58Check string of the wrong length is not an address.
                if (payload.size != 21) return invalid(AddressError.FORMAT)
                val body = payload.copyOfRange(1, 21)
                // Masking makes the byte unsigned (0..255) so it can match the Int version
                // constants. If a test version ever equalled a main version, the main-version
                // branch comes first and wins.
                when (val version = payload[0].toInt() and 0xFF) {
                    p2pkhVersion -> valid(text, BitcoinOutputType.P2PKH, p2pkhScript(body))
                    // OP_HASH160 <20> <hash> OP_EQUAL gives 23 bytes.
                    p2shVersion -> valid(text, BitcoinOutputType.P2SH, byteArrayOf(0xA9.toByte(), 0x14) + body + byteArrayOf(0x87.toByte()))
                    // A test-net version byte on the main net is wrong-network, distinct from unknown.
                    in testVersions -> invalid(AddressError.WRONG_NETWORK)
                    else -> invalid(AddressError.UNSUPPORTED)
                }
            }
        }
    }

    /**
     * Callers pass text whose lower-cased form starts with a known HRP followed by '1'.
     */
    private fun classifySegwit(text: String, lower: String): AddressValidation {
        // BIP 173: a segwit address must not mix case.
        if (text != lower && text != text.uppercase()) return invalid(AddressError.FORMAT)
        // BIP 173 caps a Bech32 string at 90 characters.
        if (text.length > 90) return invalid(AddressError.FORMAT)
        // The data charset has no '1', so the last '1' is the separator. If a '1' appears inside
        // the data part, the HRP comes out too long and fails the set check below.
        val separator = lower.lastIndexOf('1')
        val hrp = lower.substring(0, separator)
        val dataPart = lower.substring(separator + 1)
        // The data part must hold at least the 6-value checksum.
        if (hrp !in segwitHrps || dataPart.length < 6) return invalid(AddressError.FORMAT)
        val charset = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
        if (!dataPart.all { it in charset }) return invalid(AddressError.FORMAT)
        // Each character maps to a 5-bit value in 0..31.
        val values = IntArray(dataPart.length) { charset.indexOf(dataPart[it]) }
        val encoding = Bech32.verifyChecksum(hrp, values) ?: return invalid(AddressError.CHECKSUM)

        val data = values.copyOfRange(0, values.size - 6) // strip the 6-value checksum
        // Witness versions range from 0 to 16.
        if (data.isEmpty() || data[0] > 16) return invalid(AddressError.FORMAT)
        val witnessVersion = data[0]
        // The BIP-350 rule: v0 takes Bech32, every other version takes Bech32m.
        if ((witnessVersion == 0) != (encoding == Bech32.Encoding.BECH32)) return invalid(AddressError.CHECKSUM)
        // With padding off, leftover or non-zero padding bits produce null instead of being
        // dropped.
        val program = Bech32.convertBits(data.copyOfRange(1, data.size), 5, 8, false)
        // BIP 141 limits a witness program to 2..40 bytes.
        if (program == null || program.size !in 2..40) return invalid(AddressError.FORMAT)
        if (witnessVersion == 0 && program.size != 20 && program.size != 32) return invalid(AddressError.FORMAT)
        // Wrong-network before the output-type verdict, so a mainnet segwit address on testnet is
        // "wrong network", not "unsupported".
        if (hrp != bech32Hrp) return invalid(AddressError.WRONG_NETWORK)

        val type = when {
            witnessVersion == 0 && program.size == 20 -> BitcoinOutputType.P2WPKH
            witnessVersion == 0 && program.size == 32 -> BitcoinOutputType.P2WSH
            // Version 1 is recognised only with a 32-byte program. Other lengths fall through to
            // UNSUPPORTED.
            witnessVersion == 1 && program.size == 32 -> BitcoinOutputType.P2TR
            else -> return invalid(AddressError.UNSUPPORTED) // a SegWit version beyond what the kit models
        }
        // Values are already bytes (0..255) after the 5-to-8 bit conversion, so toByte loses
        // nothing.
        val script = SegwitAddress.Program(witnessVersion, program.map { it.toByte() }.toByteArray()).scriptPubKey()
        return valid(text, type, script)
    }

    private fun valid(address: String, type: BitcoinOutputType, script: ByteArray) =
        AddressValidation.Valid(address, BitcoinRecipient(type, script))

    private fun invalid(error: AddressError) = AddressValidation.Invalid(error)

    companion object {
        /** Bitcoin mainnet. */
        val BITCOIN = UtxoAddressFormat(
            bech32Hrp = "bc",
            testHrps = setOf("tb", "bcrt"),
            p2pkhVersion = 0x00,
            p2shVersion = 0x05,
            testVersions = setOf(0x6F, 0xC4),
        )

        /**
         * Litecoin mainnet. Rejects **MWEB** (`ltcmweb1…` / test `tmweb1…`) inputs explicitly as
         * unsupported.
         */
        val LITECOIN = UtxoAddressFormat(
            bech32Hrp = "ltc",
            testHrps = setOf("tltc", "rltc"),
            p2pkhVersion = 0x30,
            p2shVersion = 0x32,
            testVersions = setOf(0x6F, 0x3A, 0xC4),
            unsupportedPrefixes = listOf("ltcmweb1", "tmweb1"),
        )

        /** Dogecoin mainnet. No SegWit, no Taproot. */
        val DOGECOIN = UtxoAddressFormat(
            bech32Hrp = null,
            testHrps = emptySet(),
            p2pkhVersion = 0x1E,
            p2shVersion = 0x16,
            testVersions = setOf(0x71, 0xC4),
        )

        /** The P2PKH locking script. */
        fun p2pkhScript(pubKeyHash: ByteArray): ByteArray {
            require(pubKeyHash.size == 20)
            // OP_DUP OP_HASH160 <20> <hash> OP_EQUALVERIFY OP_CHECKSIG
            return byteArrayOf(0x76, 0xA9.toByte(), 0x14) + pubKeyHash + byteArrayOf(0x88.toByte(), 0xAC.toByte())
        }

        /** The OP_0-push-20 native-SegWit locking script — 22 bytes for a 20-byte hash-160. */
        fun p2wpkhScript(compressedPublicKey: ByteArray): ByteArray =
            byteArrayOf(0x00, 0x14) + Hashes.hash160(compressedPublicKey)
    }
}
