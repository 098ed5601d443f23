package com.melrora.wallet.kit.wallets

/** The list of wallets and which of them is active. */
data class WalletsState(val wallets:List<WalletInfo> = emptyList(),val activeId:String? = null,val loaded:Boolean = false){
    /**
     * Null when no id is active or it matches no wallet.
     */
    val active:WalletInfo? get() = activeId?.let(::byId)
    val isEmpty:Boolean get() = wallets.isEmpty()
    /**
     * Adding stays allowed only below 20 wallets.
     */
    val canAdd:Boolean get() = wallets.size < WalletRegistry.MAX_WALLETS
    val hasSeveral:Boolean get() = wallets.size > 1
    fun byId(id:String):WalletInfo? = wallets.firstOrNull{it.id == id }
}
