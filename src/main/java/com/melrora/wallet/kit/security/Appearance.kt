package com.melrora.wallet.kit.security

/** The wallet's appearance preference. */
public enum class Appearance {
    /** Follow the platform's system setting. */
    SYSTEM,

    /** Always use the light appearance. */
    LIGHT,

    /** Always use the dark appearance. */
    DARK,
}
