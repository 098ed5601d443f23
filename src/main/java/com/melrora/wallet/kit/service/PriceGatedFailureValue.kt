/*
 * Runs the given block once and returns its value, null included.
 */
package com.melrora.wallet.kit.service

import kotlinx.coroutines.CoroutineScope

private suspend fun <T : Any> CoroutineScope.gatedFailureValue(block: suspend () -> T?): T? =
    block()
