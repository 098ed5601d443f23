/*
 * Lists the two wallet contract versions that TonWallets builds code and data for.
 */
package com.melrora.wallet.kit.ton

enum class TonWalletVersion {
    V4R2,
    W5,
}
