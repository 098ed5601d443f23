package com.melrora.wallet.kit.crypto

/**
 * The structured result of parsing a mnemonic. [Invalid] carries the [MnemonicError] and, when
 * non-null, the index of the offending word.
 */
public sealed interface MnemonicParseResult {
    /** The input parsed cleanly. */
    public class Valid(public val mnemonic: Mnemonic) : MnemonicParseResult

    /** The input failed to parse; [error] says why and [wordIndex] (if any) locates the bad word. */
    public data class Invalid(
        val error: MnemonicError,
        val wordIndex: Int? = null,
    ) : MnemonicParseResult
}
