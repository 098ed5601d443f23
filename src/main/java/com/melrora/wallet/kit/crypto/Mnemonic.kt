package com.melrora.wallet.kit.crypto

import java.security.SecureRandom

/**
 * A validated BIP-39 mnemonic phrase. Only instances produced by
 * [parse], [generate] or [fromEntropy] can exist — input sanitization
 * cannot be bypassed.
 */
class Mnemonic private constructor(val phrase: String) {

    val words: List<String> get() = phrase.split(' ')
    val wordCount: Int get() = words.size

    /** Seed derived with an empty passphrase. */
    fun seed(): ByteArray = Bip39.seed(phrase, "")

    override fun toString(): String = "Mnemonic($wordCount words)"

    override fun equals(other: Any?): Boolean =
        other is Mnemonic && other.phrase == phrase

    override fun hashCode(): Int = phrase.hashCode()

    companion object {
        val ALLOWED_WORD_COUNTS: Set<Int> = setOf(12, 15, 18, 21, 24)

        /**
         * Normalize with [Bip39.normalize], then check the word count,
         * every word against the wordlist, and the checksum.
         */
        fun parse(input: String): MnemonicParseResult {
            val normalized = Bip39.normalize(input)
            val words = if (normalized.isEmpty()) {
                emptyList()
            } else {
                normalized.split(' ')
            }
            if (words.size !in ALLOWED_WORD_COUNTS) {
                return MnemonicParseResult.Invalid(MnemonicError.INVALID_WORD_COUNT)
            }
            val unknown = words.indexOfFirst { !Bip39.isWord(it) }
            if (unknown >= 0) {
                return MnemonicParseResult.Invalid(MnemonicError.UNKNOWN_WORD, unknown)
            }
            if (!Bip39.checksumMatches(words)) {
                return MnemonicParseResult.Invalid(MnemonicError.INVALID_CHECKSUM)
            }
            return MnemonicParseResult.Valid(Mnemonic(normalized))
        }

        /** Build from BIP-39 entropy. */
        fun fromEntropy(entropy: ByteArray): Mnemonic =
            Mnemonic(Bip39.entropyToMnemonic(entropy))

        fun generate(wordCount: Int = 12, random: SecureRandom = SecureRandom()): Mnemonic {
            require(wordCount in ALLOWED_WORD_COUNTS) { "unsupported word count" }
            val entropy = ByteArray(wordCount / 3 * 4)
            random.nextBytes(entropy)
            return try {
                fromEntropy(entropy)
            } finally {
                entropy.fill(0)
            }
        }
    }
}
