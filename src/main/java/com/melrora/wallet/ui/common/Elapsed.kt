package com.melrora.wallet.ui.common

/** Elapsed time since a timestamp, coarse-grained to a single unit. */
data class Elapsed(val amount: Long, val unit: ElapsedUnit)
