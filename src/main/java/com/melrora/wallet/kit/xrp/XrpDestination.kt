package com.melrora.wallet.kit.xrp

import com.melrora.wallet.kit.chains.AddressError

/** sealed so `when` must be exhaustive */
sealed interface XrpDestination {
    data class Resolved(val destination: String, val destinationTag: Long?) : XrpDestination

    /** the tag embedded in the X-address */
    data class TagConflict(val xAddressTag: Long?) : XrpDestination

    data class Invalid(val error: AddressError) : XrpDestination
}
