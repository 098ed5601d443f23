package com.melrora.wallet.kit.service

/** Returns the failure with the higher ordinal; on a tie, [a]. */
fun worse(a: PriceFailure, b: PriceFailure): PriceFailure =
    if (a.ordinal >= b.ordinal) a else b
