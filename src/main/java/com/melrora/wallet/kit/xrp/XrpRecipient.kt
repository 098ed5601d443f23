/*
 * Holds a decoded recipient, its classic address and account ID, and an optional tag.
 */
package com.melrora.wallet.kit.xrp

/** A decoded payment recipient. */
class XrpRecipient(
    /** The underlying classic address. */
    val classicAddress: String,
    val accountId: ByteArray,
    val tag: Long?,
    val isXAddress: Boolean,
) {
    /**
     * accountId is left out of equality and hashing, so two recipients compare by address, tag and
     * X-address flag only.
     */
    override fun equals(other: Any?): Boolean =
        other is XrpRecipient && other.classicAddress == classicAddress && other.tag == tag && other.isXAddress == isXAddress

    override fun hashCode(): Int = ((classicAddress.hashCode() * 31) + (tag?.hashCode() ?: 0)) * 31 + isXAddress.hashCode()

    override fun toString() = "XrpRecipient(xAddress=$isXAddress)"
}
