/*
 * Three layout constants that tag a JettonContent's values.
 */
package com.melrora.wallet.kit.ton

enum class JettonContentLayout {
    OFF_CHAIN,
    ON_CHAIN,
    SEMI_CHAIN
}
