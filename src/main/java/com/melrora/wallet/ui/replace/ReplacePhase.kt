/*
 * Six phases declared from LOADING to DONE, so their ordinals follow this order.
 */
package com.melrora.wallet.ui.replace

enum class ReplacePhase { LOADING, READY, PREPARING, SIGNING, BROADCASTING, DONE }
