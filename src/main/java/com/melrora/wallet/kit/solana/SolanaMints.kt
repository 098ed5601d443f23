package com.melrora.wallet.kit.solana

import com.melrora.wallet.kit.ton.TonSnake

/** Parses Solana mint accounts and checks their extensions and metadata. */
object SolanaMints {

    const val MINT_LENGTH = 82
    const val TOKEN_ACCOUNT_LENGTH = 165

    /** Extension types the wallet recognises. Everything else is rejected. */
    private val KNOWN = setOf(1, 3, 4, 6, 9, 10, 12, 14, 16, 18, 19, 20, 21, 22, 23, 24, 25, 26)

    /** Recognised extension types that are always rejected. */
    private val REJECTED = setOf(9, 10, 25)

    const val EXT_TRANSFER_FEE_CONFIG = 1
    const val EXT_DEFAULT_ACCOUNT_STATE = 6
    const val EXT_TRANSFER_HOOK = 14
    const val EXT_METADATA_POINTER = 18
    const val EXT_TOKEN_METADATA = 19
    const val EXT_PAUSABLE = 26

    /** Parse mint account data under the program that owns it. */
    internal fun parse(owner: String, data: ByteArray): MintParse {
        // The mint must be initialised (byte 45). Classic SPL Token mints must be exactly 82 bytes.
        // Longer data is accepted only when it extends past 165 bytes, every byte from 82 until 165
        // is zero, the AccountType byte at 165 is 1, and the TLV extensions that follow decode cleanly.
        if (owner !in SolanaAddress.TOKEN_PROGRAMS) return MintParse.Refused(MintProblem.NOT_A_MINT)
        // Size is checked first so bytes 44 and 45 exist; byte 45 must be exactly 1.
        if (data.size < MINT_LENGTH || data[45].toInt() != 1) return MintParse.Refused(MintProblem.NOT_A_MINT)
        // Under this owner no extensions are possible; any length other than 82 is refused.
        if (owner == "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA" && data.size != MINT_LENGTH) {
            return MintParse.Refused(MintProblem.NOT_A_MINT)
        }

        val extensions = LinkedHashMap<Int, ByteArray>()
        if (data.size > MINT_LENGTH) {
            // The extended shape must reach past the token-account length, with every padding
            // byte zero and a mint AccountType byte.
            if (data.size <= TOKEN_ACCOUNT_LENGTH) return MintParse.Refused(MintProblem.NOT_A_MINT)
            // A single non-zero byte anywhere in 82 through 164 refuses the whole mint.
            if ((MINT_LENGTH until TOKEN_ACCOUNT_LENGTH).any { data[it].toInt() != 0 }) {
                return MintParse.Refused(MintProblem.NOT_A_MINT)
            }
            if (data[TOKEN_ACCOUNT_LENGTH].toInt() != 1) return MintParse.Refused(MintProblem.NOT_A_MINT)

            // TLV: u16 type, u16 length-after, payload. The AccountType byte was skipped above.
            var i = TOKEN_ACCOUNT_LENGTH + 1
            // Parsing stops once fewer than four bytes remain, so up to three trailing bytes are
            // never read.
            while (i + 4 <= data.size) {
                val type = u16(data, i)
                val len = u16(data, i + 2)
                // Type 0 ends the list; anything after it, even non-zero, is never read.
                if (type == 0) break
                // An overrunning length or a repeated type refuses the mint, rather than keeping
                // either copy.
                if (i + 4 + len > data.size || extensions.containsKey(type)) {
                    return MintParse.Refused(MintProblem.NOT_A_MINT)
                }
                extensions[type] = data.copyOfRange(i + 4, i + 4 + len)
                i += 4 + len
            }
        }
        // Byte 44 is read unsigned, so decimals range over 0 to 255.
        return MintParse.Ok(SolanaMint(owner, data[44].toInt() and 0xff, extensions))
    }

    /** True when an extension of this kind with this payload passes the allow-list. */
    fun allowed(kind: Int, value: ByteArray): Boolean {
        // Types 9, 10 and 25 fail here whatever their payload, before any payload rule runs.
        if (kind !in KNOWN || kind in REJECTED) return false

        return when (kind) {
            // Permitted only as a 108-byte payload whose bytes 88-89 and 106-107 are zero.
            EXT_TRANSFER_FEE_CONFIG -> value.size == 108 && value[88] == 0.toByte() &&
                value[89] == 0.toByte() && value[106] == 0.toByte() && value[107] == 0.toByte()

            // Any other byte value, an empty payload or a longer one fails.
            EXT_DEFAULT_ACCOUNT_STATE -> value.size == 1 && value[0].toInt() == 1

            // Permitted only when the second 32-byte half is all zero.
            EXT_TRANSFER_HOOK -> value.size == 64 && (32 until 64).all { value[it] == 0.toByte() }

            // Exactly 33 bytes, and only the final byte is inspected.
            EXT_PAUSABLE -> value.size == 33 && value[32] == 0.toByte()

            else -> true
        }
    }

    /**
     * The token's own name and symbol when its metadata pointer names this mint, else null.
     * Throws when the embedded metadata belongs to another mint or cannot be decoded.
     */
    fun embeddedMetadata(mint: ByteArray, parsed: SolanaMint): MintMetadata? {
        val pointer = parsed.extensions[EXT_METADATA_POINTER] ?: return null
        val metadata = parsed.extensions[EXT_TOKEN_METADATA] ?: return null
        // A short pointer or one naming another account gives null; only metadata naming another
        // mint throws.
        if (pointer.size < 64 || !pointer.copyOfRange(32, 64).contentEquals(mint)) return null
        val cursor = Borsh(metadata)
        cursor.take(32) // update authority
        if (!cursor.take(32).contentEquals(mint)) {
            throw IllegalArgumentException("metadata of another mint")
        }
        // Name is read before symbol; any later fields are ignored.
        return MintMetadata(cursor.string(), cursor.string())
    }
    /**
     * True when the mint has no metadata pointer, or its pointer targets nothing (all zero),
     * the mint itself, or the given Metaplex account. A pointer payload shorter than 64 bytes fails.
     */
    fun pointerAllowsMetaplex(mint: ByteArray, parsed: SolanaMint, metaplexAddress: ByteArray): Boolean {
        val pointer = parsed.extensions[EXT_METADATA_POINTER] ?: return true
        if (pointer.size < 64) return false
        val target = pointer.copyOfRange(32, 64)
        // An all-zero target counts as no pointer at all.
        if (target.all { it == 0.toByte() }) return true
        return target.contentEquals(mint) || target.contentEquals(metaplexAddress)
    }

    /**
     * Decode a Metaplex metadata record for the mint: key byte 4, update authority, mint, then
     * Borsh strings for name and symbol. Records owned by another program, of another key, of
     * another mint, or that fail to decode yield null.
     */
    fun metaplexMetadata(mint: ByteArray, owner: String, data: ByteArray): MintMetadata? {
        if (owner != "metaqbxxUerdq28cj1RbAWkYQm3ybzjb6a8bt518x1s") return null
        return try {
            val cursor = Borsh(data)
            // Empty data makes take throw, which the catch below turns into null.
            if (cursor.take(1)[0].toInt() != 4) return null // no other record key is read
            cursor.take(32) // update authority
            if (!cursor.take(32).contentEquals(mint)) return null // record of another mint
            MintMetadata(cursor.string(), cursor.string())
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Little-endian: bytes 0x0E, 0x00 give 14; the 0xff masks keep high bytes unsigned.
     */
    private fun u16(data: ByteArray, i: Int) =
        (data[i].toInt() and 0xff) or ((data[i + 1].toInt() and 0xff) shl 8)

    /** Reads Borsh fields: raw byte runs and u32 little-endian length-prefixed UTF-8 strings,
     *  with trailing zero padding stripped. Truncated data throws IllegalArgumentException. */
    private class Borsh(private val data: ByteArray) {
        private var pos = 0
        fun take(count: Int): ByteArray {
            require(count >= 0 && pos + count <= data.size) { "truncated account data" }
            return data.copyOfRange(pos, pos + count).also { pos += count }
        }
        fun string(): String {
            val header = take(4)
            // Built as a Long so top-bit lengths stay positive: FF FF FF FF gives 4294967295,
            // which the range check refuses.
            val length = (header[0].toLong() and 0xff) or ((header[1].toLong() and 0xff) shl 8) or
                ((header[2].toLong() and 0xff) shl 16) or ((header[3].toLong() and 0xff) shl 24)
            require(length in 0..1024) { "string too long" }
            val raw = take(length.toInt())
            var end = raw.size
            // Only trailing zeros go: "abc" plus two zero bytes becomes "abc"; interior zeros stay
            // and reach the UTF-8 check.
            while (end > 0 && raw[end - 1] == 0.toByte()) end--
            return TonSnake.strictUtf8(raw.copyOfRange(0, end)) ?: throw IllegalArgumentException("not UTF-8")
        }
    }
}
