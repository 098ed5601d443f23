package com.melrora.wallet.kit.assets

/** Why a `decimals()` read failed. */
enum class DecimalsError { CALL_FAILED, EMPTY, MALFORMED, OUT_OF_RANGE }
