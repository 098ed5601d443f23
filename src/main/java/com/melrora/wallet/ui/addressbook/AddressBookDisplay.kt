package com.melrora.wallet.ui.addressbook

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.addressbook.AddressBookRules
import com.melrora.wallet.kit.format.AddressFormatter
import java.util.Locale

/**
 * Presentation rules for the address book list.
 */
object AddressBookDisplay {

    /** On-screen contact address: the first 6 and last 5 characters kept, the middle elided. */
    fun shortAddress(address: String): String = AddressFormatter.shorten(address, 6, 5)

    /**
     * The rows to render: narrowed by [query], then name-ordered for [locale] by
     * [AddressBookRules].
     */
    fun filter(entries: List<AddressBookEntry>, query: String, locale: Locale): List<AddressBookEntry> =
        AddressBookRules.sortedByName(AddressBookRules.search(entries, query), locale)

}
