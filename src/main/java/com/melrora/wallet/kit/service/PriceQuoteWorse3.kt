package com.melrora.wallet.kit.service

/**
 * Holds worse as a function value so it can be passed where a lambda is expected.
 */
private val worse3: (PriceFailure, PriceFailure) -> PriceFailure = ::worse
