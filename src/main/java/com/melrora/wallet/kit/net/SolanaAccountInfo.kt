package com.melrora.wallet.kit.net

import java.math.BigInteger
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SolanaAccountInfo internal constructor(
    val lamports: BigInteger,
    val owner: String,
    val executable: Boolean,
    val space: Long,
    val data: JsonElement?,
) {

    /** Zdekodowane bajty konta; `null`, gdy dane nie są w base64 albo nie dają się zdekodować. */
    val bytes: ByteArray?
        get() {
            val pair = this.data as? JsonArray ?: return null
            // Base64 data arrives as ["<payload>", "base64"]. Any other shape or encoding yields
            // null.
            if (pair.size != 2 || (pair[1] as? JsonPrimitive)?.content != "base64") return null
            return runCatching {
                // A non-primitive payload or invalid base64 throws inside runCatching, so both
                // cases become null.
                Base64.getDecoder().decode((pair[0] as JsonPrimitive).content)
            }.getOrNull()
        }

    /** Obiekt `parsed` danych w kodowaniu `jsonParsed`. Null dla base64. */
    val parsed: JsonObject?
        get() {
            // jsonParsed data is an object, so array-shaped base64 data yields null.
            val obj = this.data as? JsonObject ?: return null
            return obj["parsed"] as? JsonObject
        }

    /** Pole `info` obiektu [parsed]. */
    val parsedInfo: JsonObject?
        get() {
            val parsed = this.parsed ?: return null
            return parsed["info"] as? JsonObject
        }

    override fun toString() = "SolanaAccountInfo($owner)"
}
