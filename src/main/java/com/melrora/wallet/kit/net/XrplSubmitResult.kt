package com.melrora.wallet.kit.net

/** Result of a transaction submission: the engine result code and an optional message. */
data class XrplSubmitResult(val engineResult: String, val message: String?)
