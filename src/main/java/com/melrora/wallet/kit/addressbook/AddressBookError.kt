package com.melrora.wallet.kit.addressbook

/** Why an address-book write is rejected. Carries no user-supplied string. */
enum class AddressBookError {
    // name
    NAME_EMPTY,
    NAME_TOO_LONG,
    NAME_INVALID,
    // note
    NOTE_TOO_LONG,
    // address
    ADDRESS_EMPTY,
    ADDRESS_INVALID,
    // cross-EVM flag inconsistent with network family
    ALL_EVM_NOT_EVM,
    // memo
    MEMO_INVALID,
    MEMO_TOO_LONG,
    MEMO_CONFLICT,
    // cross-cutting
    DUPLICATE,
    /**
     * Like DUPLICATE and NOT_FOUND, this depends on what the store already holds, not on the draft
     * alone.
     */
    TOO_MANY_ENTRIES,
    NOT_FOUND,           // id absent (delete / edit target)
}
