package com.melrora.wallet.kit.service

import java.math.BigInteger

/**
 * One reason a [CustomFee] was rejected or drawn to the user's attention.
 *
 * [kind] and [field] together describe the finding; [limit] is the bound on the offending value, when
 * there is one.
 */
data class CustomFeeIssue(
    val kind: CustomFeeIssueKind,
    val field: CustomFeeField?,
    val limit: BigInteger? = null
) {
    /**
     * Follows the kind alone; field and limit never change whether an issue blocks.
     */
    val blocking: Boolean get() = kind.blocking

    /**
     * Names no field, since it concerns the whole fee.
     */
    companion object {
        /** The fee does not apply to the chain. */
        val NotApplicable = CustomFeeIssue(CustomFeeIssueKind.NOT_APPLICABLE, null)
    }
}
