package com.melrora.wallet.kit.service

/** The kind of problem a [CustomFeeIssue] reports, and whether it stops the send. */
enum class CustomFeeIssueKind(val blocking: Boolean) {
    NOT_APPLICABLE(blocking = true),
    BELOW_NETWORK_MINIMUM(blocking = true),
    TOO_LARGE(blocking = true),
    PRIORITY_FEE_ABOVE_MAX_FEE(blocking = true),
    GAS_LIMIT_BELOW_MINIMUM(blocking = true),
    REPLACEMENT_FEE_TOO_LOW(blocking = true),
    /**
     * From here on, kinds do not block: an evaluation with only these issues is still valid once
     * an option is built.
     */
    BELOW_SLOW_TIER(blocking = false),
    ABOVE_FAST_TIER(blocking = false),
    MAX_FEE_BELOW_BASE_FEE(blocking = false),
    MAX_FEE_NEAR_BASE_FEE(blocking = false),
    GAS_LIMIT_BELOW_ESTIMATE(blocking = false),
    FEE_LIMIT_BELOW_ESTIMATE(blocking = false)
}
