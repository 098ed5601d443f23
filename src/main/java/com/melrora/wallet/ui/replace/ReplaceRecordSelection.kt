package com.melrora.wallet.ui.replace

import com.melrora.wallet.kit.addressbook.AddressBookEntry
import com.melrora.wallet.kit.service.TxRecord

// The entries are ignored; only the record is passed on.
@Suppress("UNUSED_PARAMETER")
internal suspend fun selectRecord(entries: List<AddressBookEntry>, record: TxRecord?): TxRecord? = record
