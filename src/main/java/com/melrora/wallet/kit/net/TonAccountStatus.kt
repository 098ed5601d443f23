/*
 * Names the three account states that TonWalletState carries in its status field.
 */
package com.melrora.wallet.kit.net

public enum class TonAccountStatus { ACTIVE, UNINIT, FROZEN }
