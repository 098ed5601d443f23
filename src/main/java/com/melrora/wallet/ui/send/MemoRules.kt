package com.melrora.wallet.ui.send

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkMemo
import com.melrora.wallet.kit.service.RecipientState
import com.melrora.wallet.kit.xrp.XrpAddress

/**
 * Derives the effective memo and validates it against the network and recipient.
 */
object MemoRules {
    /** The memo the effective network requires. */
    fun kind(network: Network): NetworkMemo? = network.memo

    /**
     * Whether an X-address already encodes the tag, so the field must not drive the transfer.
     */
    fun lockedByXAddress(recipient: RecipientCheck): Boolean = recipient.xrp?.isXAddress == true

    /**
     * Every error comes with an empty memo value, never a partial one.
     */
    fun check(
        network: Network,
        input: String,
        recipient: RecipientCheck,
        recipientState: RecipientState?,
    ): Pair<MemoValue, MemoError?> {
        // Networks without a memo kind ignore the input and never report an error.
        val kind = network.memo ?: return MemoValue() to null

        return when (kind) {
            NetworkMemo.DestinationTag -> {
                val xrp = recipient.xrp
                when {
                    // An X-address already encodes the tag, so the typed input is ignored.
                    xrp?.isXAddress == true -> MemoValue(destinationTag = xrp.tag) to null

                    // A blank tag is an error only when the recipient state says a tag is
                    // required, so a null or non-XRP state passes.
                    input.isBlank() -> MemoValue() to
                        if ((recipientState as? RecipientState.Xrp)?.requiresDestinationTag == true) {
                            MemoError.TagRequired
                        } else {
                            null
                        }

                    else -> {
                        val tag = XrpAddress.parseDestinationTag(input.trim())
                        if (tag != null) MemoValue(destinationTag = tag.toLong()) to null
                        else MemoValue() to MemoError.TagInvalid
                    }
                }
            }
            is NetworkMemo.Comment -> {
                val text = input.trim()
                when {
                    text.isEmpty() -> MemoValue() to null
                    // The limit counts UTF-8 bytes of the trimmed text, so multi-byte characters
                    // fill it faster, and commentBytes counts the same way.
                    text.toByteArray().size > kind.maxBytes -> MemoValue() to MemoError.CommentTooLong
                    else -> MemoValue(comment = text) to null
                }
            }
        }
    }

    /** The comment's byte length, shown as a live counter against the limit. */
    fun commentBytes(input: String): Int = input.trim().toByteArray().size
}
