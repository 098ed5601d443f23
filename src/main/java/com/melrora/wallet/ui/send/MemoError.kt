package com.melrora.wallet.ui.send

/** A reason the optional memo invalidates the transaction, for the memo field's error text. */
sealed interface MemoError {
    /** A destination-tag–required address submitted with no tag. */
    data object TagRequired : MemoError

    /** The typed destination tag is not a valid destination tag. */
    data object TagInvalid : MemoError

    /** The comment exceeds the network's byte limit. */
    data object CommentTooLong : MemoError
}
