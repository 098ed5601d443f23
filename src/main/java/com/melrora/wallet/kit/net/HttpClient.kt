package com.melrora.wallet.kit.net

/** Transport that performs a single HTTP request. */
interface HttpClient {
    suspend fun execute(request: HttpRequest): HttpResponse
}
