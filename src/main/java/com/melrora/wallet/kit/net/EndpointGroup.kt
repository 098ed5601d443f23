package com.melrora.wallet.kit.net

/**
 * A non-empty, ordered list of endpoint URLs, primary first. [read] runs
 * the call through [readFailover] across them.
 */
class EndpointGroup(
    val urls: List<String>,
    private val http: HttpClient,
) {
    init {
        // At least one URL is required so that primary's first() cannot throw.
        require(urls.isNotEmpty())
    }

    val primary: String get() = urls.first()

    suspend fun <T> read(block: suspend (String) -> T): T =
        http.readFailover(urls, block)
}
