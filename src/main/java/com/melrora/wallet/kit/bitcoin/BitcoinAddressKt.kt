@file:JvmName("BitcoinAddressKt")

package com.melrora.wallet.kit.bitcoin

import com.melrora.wallet.kit.chains.AddressError
import com.melrora.wallet.kit.encoding.Base58CheckError

/** Maps a Base58Check decoding failure to the matching address error. */
fun Base58CheckError.toAddressError(): AddressError = when (this) {
    // Because this when is exhaustive, a new Base58CheckError constant fails to compile until it
    // is mapped here.
    Base58CheckError.FORMAT -> AddressError.FORMAT
    Base58CheckError.CHECKSUM -> AddressError.CHECKSUM
}
