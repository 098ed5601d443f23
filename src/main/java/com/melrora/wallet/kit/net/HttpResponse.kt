/*
 * Wraps one HTTP reply; it counts as successful when the status is anywhere from 200 to 299.
 */
package com.melrora.wallet.kit.net

class HttpResponse(val code: Int, val body: String, val retryAfterSeconds: Long? = null) {
    val isSuccessful: Boolean get() = code in 200..299

    override fun toString(): String = "HttpResponse($code)"
}
