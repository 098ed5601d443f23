package com.melrora.wallet.ui.send

/** The memo a send carries, by chain: an XRP destination tag or a text comment. */
data class MemoValue(val destinationTag: Long? = null, val comment: String? = null) {
    /**
     * A blank comment or a zero tag still counts as a memo here.
     */
    val isEmpty: Boolean get() = destinationTag == null && comment == null
}
