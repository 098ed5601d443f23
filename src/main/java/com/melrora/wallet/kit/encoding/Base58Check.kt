package com.melrora.wallet.kit.encoding

import com.melrora.wallet.kit.crypto.Hashes

/**
 * Base58 with a 4-byte double-SHA256 checksum appended, using a [Base58Codec] that defaults to
 * [Base58Codec.BITCOIN] ([Base58Codec.XRP] can be passed for the XRP Ledger family).
 */
object Base58Check {
    fun encode(payload: ByteArray, codec: Base58Codec = Base58Codec.BITCOIN): String =
        codec.encode(payload + Hashes.sha256d(payload).copyOfRange(0, 4))

    /** Char-array form for secret material — see [Base58.encodeToChars]. */
    fun encodeToChars(payload: ByteArray, codec: Base58Codec = Base58Codec.BITCOIN): CharArray {
        // This concatenation is a fresh copy, zeroed in finally even if encoding throws. The
        // caller's payload is left untouched.
        val secret = payload + Hashes.sha256d(payload).copyOfRange(0, 4)
        try {
            return codec.encodeToChars(secret)
        } finally {
            secret.fill(0)
        }
    }

    /**
     * Total entry point: any input string maps to a [Base58CheckResult]. [minPayloadSize]
     * rejects decodes whose payload is shorter than the family minimum before any checksum work.
     */
    fun decode(
        text: String,
        minPayloadSize: Int = 1,
        codec: Base58Codec = Base58Codec.BITCOIN,
    ): Base58CheckResult {
        // Empty text is rejected here, although the codec itself decodes "" to an empty array.
        if (text.isEmpty()) {
            return Base58CheckResult.Invalid(Base58CheckError.FORMAT)
        }
        val decoded = codec.decodeOrNull(text)
            ?: return Base58CheckResult.Invalid(Base58CheckError.FORMAT)
        // The checksum takes 4 bytes, so with the default minimum of 1 at least 5 decoded bytes
        // are needed. Anything shorter is FORMAT, not CHECKSUM.
        if (decoded.size < 4 + minPayloadSize) {
            return Base58CheckResult.Invalid(Base58CheckError.FORMAT)
        }
        val payload = decoded.copyOfRange(0, decoded.size - 4)
        val checksum = decoded.copyOfRange(decoded.size - 4, decoded.size)
        if (!Hashes.sha256d(payload).copyOfRange(0, 4).contentEquals(checksum)) {
            return Base58CheckResult.Invalid(Base58CheckError.CHECKSUM)
        }
        return Base58CheckResult.Valid(payload)
    }
}
