package com.melrora.wallet.kit.assets

/** Decoder failure modes. */
public enum class TextError { CALL_FAILED, EMPTY, OVERSIZED, MALFORMED, INVALID_UTF8, BLANK, TOO_LONG }
