/*
 * Lists each reason authentication can be requested for, paired with a string resource whose text
 * titles the biometric prompt and appears as the passcode sheet's subtitle.
 */
package com.melrora.wallet.ui.auth

import androidx.annotation.StringRes
import com.melrora.wallet.R

/** Typed product intent for the biometric gate. */
internal enum class AuthReason(@param:StringRes val promptTitle: Int) {
    UNLOCK(R.string.biometrics_reason_unlock),
    SIGN(R.string.biometrics_reason_sign),
    REVEAL(R.string.biometrics_reason_reveal),
    PRIVATE_KEYS(R.string.biometrics_reason_private_keys),
    RESET(R.string.biometrics_reason_reset_app),
    DELETE_WALLET(R.string.biometrics_reason_delete_wallet),
    ENABLE_BIOMETRICS(R.string.biometrics_reason_enable),
}
