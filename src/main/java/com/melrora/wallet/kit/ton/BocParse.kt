/*
 * Parse outcome: the root and cell count, or the error kind and a reason.
 */
package com.melrora.wallet.kit.ton

sealed interface BocParse {
    class Valid(val root: Cell, val cellCount: Int) : BocParse
    data class Invalid(val error: BocError, val reason: String) : BocParse
}
