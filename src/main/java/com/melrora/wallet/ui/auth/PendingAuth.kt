/*
 * Pairs an authentication reason with a callback that receives a Boolean result.
 */
package com.melrora.wallet.ui.auth

internal class PendingAuth(
    val reason: AuthReason,
    val onResult: (Boolean) -> Unit,
)
