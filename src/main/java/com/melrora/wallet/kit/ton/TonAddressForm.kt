/*
 * Records whether a parsed address came in raw or Base64 form.
 */
package com.melrora.wallet.kit.ton

enum class TonAddressForm { RAW, USER_FRIENDLY }
