package com.melrora.wallet.kit.assets

/** Which wire layout produced a decoded string. */
public enum class TextLayout { ABI_STRING, BYTES32 }
