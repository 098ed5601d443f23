/*
 * Lists the two EVM transaction types EvmFeePolicy can select, with EIP1559 as its default.
 */
package com.melrora.wallet.kit.chains

enum class EvmTransactionType {
    EIP1559,
    LEGACY,
}
