/*
 * Marks assets as native or token; Asset derives isToken and its default source from it.
 */
package com.melrora.wallet.kit.chains

enum class AssetKind {
    NATIVE,
    TOKEN,
}
