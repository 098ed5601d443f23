/*
 * Polls pending assets, skipping the pollPending call entirely when the map is empty.
 */
package com.melrora.wallet.session

internal suspend fun WalletRepository.pollPendingIfAny(pending: Map<String, Long>) {
    if (pending.isNotEmpty()) pollPending(pending)
}
