/*
 * Pairs a content layout with string key/value pairs, and uri returns the "uri" entry or null.
 */
package com.melrora.wallet.kit.ton

data class JettonContent(
    val layout: JettonContentLayout,
    val values: Map<String, String>
) {
    val uri: String? get() = values["uri"]
}
