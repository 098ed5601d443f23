/*
 * A call either succeeds with its returned bytes or fails with no detail.
 */
package com.melrora.wallet.kit.assets

public sealed interface CallOutcome {
    public class Success(public val returnData: ByteArray) : CallOutcome {
        /**
         * Prints only the byte count, not the contents.
         */
        override fun toString(): String = "Success(${returnData.size} bytes)"
    }
    public data object Failed : CallOutcome
}
