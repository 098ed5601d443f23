package com.melrora.wallet.ui.common

/** Test tags for elements that repeat. */
object TestTags {
    /** A recovery-phrase cell, by its 1-based word number. */
    fun phraseWord(number: Int): String = "phrase_word_$number"

    /** A passcode keypad key. */
    fun passcodeKey(digit: Char): String = "passcode_key_$digit"

    /** A custom-fee input field, by its lower-case field name. */
    fun customFeeField(name: String): String = "custom_fee_$name"
}
