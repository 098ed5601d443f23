/*
 * Describes one outgoing HTTP call; the factory helpers build a GET with no body, or a POST whose
 * body is paired with its content type.
 */
package com.melrora.wallet.kit.net

class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val body: String? = null,
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun get(url: String): HttpRequest = HttpRequest(HttpMethod.GET, url)

        fun postJson(url: String, json: String): HttpRequest =
            HttpRequest(HttpMethod.POST, url, json, contentType = "application/json")

        /** Sends [text] as a `text/plain` body. */
        fun postText(url: String, text: String): HttpRequest =
            HttpRequest(HttpMethod.POST, url, text, contentType = "text/plain")
    }

    /**
     * Shows only the method; the URL, body and headers are left out of this text.
     */
    override fun toString(): String = "HttpRequest($method)"
}
