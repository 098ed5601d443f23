/*
 * Holds an optional fingerprint that kotlinx.serialization decodes, left null when the field is
 * absent.
 */
package com.melrora.wallet.kit.net

import kotlinx.serialization.Serializable

@Serializable
internal data class TronGridMeta(val fingerprint: String? = null)
