package com.melrora.wallet.kit.service

/**
 * The result of validating a [CustomFee]: the fee option built from it, if any, and the issues found.
 */
data class CustomFeeEvaluation(
    /** The custom fee as entered. */
    val customFee: CustomFee,
    /** The fee option to submit, or `null` when none could be built. */
    val option: FeeOption?,
    /** Everything found wrong. */
    val issues: List<CustomFeeIssue>
) {
    /** The reasons a send at this fee cannot go out as entered. */
    val errors: List<CustomFeeIssue> get() = issues.filter { it.blocking }

    /** The reasons to look again that do not stop the send. */
    val warnings: List<CustomFeeIssue> get() = issues.filterNot { it.blocking }

    /** `true` when an option was built and nothing blocks submission. */
    val isValid: Boolean get() = option != null && errors.isEmpty()
}
