package com.melrora.wallet.data

import java.io.IOException

/**
 * Failure of the secure storage. `keyInvalidated` is true when the secure storage key is no
 * longer available.
 */
class SecureStoreException(
    val keyInvalidated: Boolean,
    cause: Throwable? = null,
) : IOException(
    if (keyInvalidated) "secure storage key is no longer available" else "secure storage failure",
    cause,
)
