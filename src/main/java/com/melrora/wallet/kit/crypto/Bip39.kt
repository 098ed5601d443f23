package com.melrora.wallet.kit.crypto

import com.melrora.wallet.kit.data.SharedData
import java.text.Normalizer
import java.util.Locale

/** BIP-39 with the English word list (bundled as `bip39-english.txt`). */
object Bip39 {
    /** The 2048 words, sorted. */
    val wordlist: List<String> = SharedData.text("bip39-english.txt").lines().filter { it.isNotEmpty() }

    private val indexOf: Map<String, Int> = wordlist.withIndex().associate { it.value to it.index }

    private val WHITESPACE = Regex("\\s+")

    /** NFKD, lowercase, trimmed, whitespace runs collapsed to one space; "" when blank. */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD).lowercase(Locale.ROOT).trim().replace(WHITESPACE, " ")

    /** Words starting with [prefix]; `listOf(prefix)` when it is a complete word with no longer match. */
    fun suggestions(prefix: String): List<String> = wordlist.filter { it.startsWith(prefix) }

    fun isWord(word: String): Boolean = word in indexOf

    /** True when every word is known and the trailing checksum bits match the entropy. */
    fun checksumMatches(words: List<String>): Boolean {
        if (words.isEmpty() || words.size % 3 != 0) return false
        val bits = BooleanArray(words.size * 11)
        for ((w, word) in words.withIndex()) {
            val index = indexOf[word] ?: return false
            for (b in 0 until 11) bits[w * 11 + b] = (index shr (10 - b)) and 1 == 1
        }
        val checksumBits = bits.size / 33
        val entropy = ByteArray((bits.size - checksumBits) / 8) { i ->
            (0 until 8).fold(0) { acc, b -> (acc shl 1) or (if (bits[i * 8 + b]) 1 else 0) }.toByte()
        }
        val hash = Hashes.sha256(entropy)
        entropy.fill(0)
        return (0 until checksumBits).all { b ->
            bits[entropy.size * 8 + b] == ((hash[b / 8].toInt() shr (7 - b % 8)) and 1 == 1)
        }
    }

    /** Entropy of 16..32 bytes (a multiple of 4) → words joined by a space. */
    fun entropyToMnemonic(entropy: ByteArray): String {
        require(entropy.size in 16..32 && entropy.size % 4 == 0) { "entropy must be 16-32 bytes, a multiple of 4" }
        val hash = Hashes.sha256(entropy)
        val totalBits = entropy.size * 8 + entropy.size / 4
        fun bit(i: Int): Int {
            val byte = if (i < entropy.size * 8) entropy[i / 8] else hash[(i - entropy.size * 8) / 8]
            return (byte.toInt() shr (7 - i % 8)) and 1
        }
        return (0 until totalBits / 11).joinToString(" ") { w ->
            wordlist[(0 until 11).fold(0) { acc, b -> (acc shl 1) or bit(w * 11 + b) }]
        }
    }

    /** PBKDF2-HMAC-SHA512, 2048 rounds, salt "mnemonic" + passphrase, both NFKD; 64 bytes. */
    fun seed(phrase: String, passphrase: String): ByteArray {
        val password = Normalizer.normalize(phrase, Normalizer.Form.NFKD).toByteArray(Charsets.UTF_8)
        val salt = ("mnemonic" + Normalizer.normalize(passphrase, Normalizer.Form.NFKD)).toByteArray(Charsets.UTF_8)
        return try {
            Hashes.pbkdf2HmacSha512(password, salt, 2048, 64)
        } finally {
            password.fill(0)
        }
    }
}
