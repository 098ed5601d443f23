/*
 * Reasons parsing rejects a phrase: word count, unknown word, checksum.
 */
package com.melrora.wallet.kit.crypto

enum class MnemonicError {
    INVALID_WORD_COUNT,
    UNKNOWN_WORD,
    INVALID_CHECKSUM,
}
