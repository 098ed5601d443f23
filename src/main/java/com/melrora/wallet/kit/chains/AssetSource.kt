package com.melrora.wallet.kit.chains

/** Where an asset definition came from. */
enum class AssetSource {
    /** The network's native coin. */
    NATIVE,
    /** A bundled or curated token. */
    CATALOG,
    /** A user-imported token, not part of the bundled catalog. */
    CUSTOM,
}
