/*
 * Lists the reasons an address check can fail, as carried by AddressValidation.Invalid.
 */
package com.melrora.wallet.kit.chains

public enum class AddressError { FORMAT, CHECKSUM, WRONG_NETWORK, UNSUPPORTED }
