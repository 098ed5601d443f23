@file:JvmName("HttpClientKt")

package com.melrora.wallet.kit.net

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A code in this set counts as overloaded whatever the message says.
 */
private val OVERLOADED_RPC_CODES = setOf(-32005L, -32603L, 429L)

/**
 * "timed? ?out" matches "timeout", "time out" and "timed out".
 */
private val OVERLOADED_MESSAGE = Regex(
    "rate.?limit|limit exceeded|request limit|too many|capacity|busy|timed? ?out|" +
        "temporarily unavailable|overload|try again later|" +
        "header not found|missing trie node|upstream|internal error",
    RegexOption.IGNORE_CASE,
)

/**
 * Whether an RPC rejection means "slow down and retry" rather than "the request is wrong".
 */
internal fun NetworkException.Rpc.isOverloaded(): Boolean =
    code in OVERLOADED_RPC_CODES || serverMessage?.contains(OVERLOADED_MESSAGE) == true

// Replaces long hex runs (65+ digits, optional 0x prefix) with an ellipsis.
fun redactHex(text: String): String =
    text.replace(Regex("(0x)?[0-9a-fA-F]{65,}"), "…")
