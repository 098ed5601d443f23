/*
 * Builds explorer links by replacing placeholders in template strings.
 */
package com.melrora.wallet.kit.chains

data class ExplorerLinks(
    val transactionTemplate: String,
    val addressTemplate: String,
    val tokenTemplate: String? = null,
    val name: String = "",
) {
    fun transaction(hash: String) = transactionTemplate.replace("{hash}", hash)
    fun address(address: String) = addressTemplate.replace("{address}", address)
    /**
     * Returns null when no token template is set; otherwise {contract} is filled first, then
     * {address} is filled with the holder.
     */
    fun token(contract: String, holder: String) =
        tokenTemplate?.replace("{contract}", contract)?.replace("{address}", holder)
}
