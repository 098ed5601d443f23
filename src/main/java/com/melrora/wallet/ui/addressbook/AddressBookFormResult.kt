package com.melrora.wallet.ui.addressbook

/**
 * Result token of the address book editor: a `saved:` or `deleted:` prefix followed by the
 * entry id, stored under [KEY].
 */
object AddressBookFormResult {
    const val KEY: String = "address_book_form_result"

    /**
     * Neither prefix begins the other, so a token decodes as at most one kind.
     */
    private const val SAVED: String = "saved:"
    private const val DELETED: String = "deleted:"

    /**
     * saved("a1") gives "saved:a1"; an empty id still decodes to "", not null.
     */
    fun saved(id: String): String = SAVED + id

    fun deleted(id: String): String = DELETED + id

    /** The saved entry's id carried by [result], or `null` when absent or not a save token. */
    fun savedId(result: String?): String? = result?.takeIf { it.startsWith(SAVED) }?.removePrefix(SAVED)

    /** The deleted entry's id carried by [result], or `null` when absent or not a delete token. */
    fun deletedId(result: String?): String? = result?.takeIf { it.startsWith(DELETED) }?.removePrefix(DELETED)
}
