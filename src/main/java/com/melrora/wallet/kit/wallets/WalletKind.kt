package com.melrora.wallet.kit.wallets

/** What a wallet is, with the name it is stored under. */
enum class WalletKind(val storedName: String) {
    MNEMONIC("mnemonic");

    companion object {
        /**
         * Unknown stored names give null instead of throwing.
         */
        fun fromStored(name: String): WalletKind? = entries.find { it.storedName == name }
    }
}
