package com.melrora.wallet.kit.net

import java.util.concurrent.CopyOnWriteArrayList

/** Test-only client. Replays scripted responses and records every outbound request. */
class MockHttpClient : HttpClient {
    /**
     * Copy-on-write lists let routes be added while execute iterates them from another coroutine.
     */
    private val routes = CopyOnWriteArrayList<Route>()
    private val recorded = CopyOnWriteArrayList<HttpRequest>()

    /** Request history, oldest first. */
    val requests: List<HttpRequest> get() = recorded.toList()

    /**
     * Respond [body] with [code] when the URL contains [urlPart] and, if [bodyPart] is non-null, the request body contains it too.
     * Routes match in registration order, so register specific routes before general ones.
     */
    fun on(
        method: HttpMethod,
        urlPart: String,
        bodyPart: String? = null,
        code: Int = 200,
        body: String,
    ): MockHttpClient = apply {
        // When bodyPart is set, a request with a null body never matches.
        routes += Route(method, matches = { url, reqBody -> url.contains(urlPart) && (bodyPart == null || (reqBody?.contains(bodyPart) == true)) }) {
            HttpResponse(code, body)
        }
    }

    /** Shorthand for a GET route. */
    fun onGet(urlPart: String, body: String, code: Int = 200): MockHttpClient = on(HttpMethod.GET, urlPart, body = body, code = code)

    /** Shorthand for a POST route, optionally keyed on a body fragment (e.g. the RPC method name). */
    fun onPost(urlPart: String, body: String, bodyPart: String? = null, code: Int = 200): MockHttpClient = on(HttpMethod.POST, urlPart, bodyPart, code, body)

    /** Make matching requests fail with [error]. */
    fun fail(method: HttpMethod?, urlPart: String, error: () -> NetworkException): MockHttpClient = apply {
        // The error is built on each request, so every failure throws a fresh exception. The body
        // is not checked.
        routes += Route(method, matches = { url, _ -> url.contains(urlPart) }) { throw error() }
    }

    /** Full control: the responder decides the response (or throw a [NetworkException]). */
    fun route(route: Route): MockHttpClient = apply { routes += route }

    /** Recorded requests whose URL contains [urlPart]. */
    fun requestsTo(urlPart: String): List<HttpRequest> = recorded.filter { it.url.contains(urlPart) }

    override suspend fun execute(request: HttpRequest): HttpResponse {
        // Recorded before matching, so unmatched and failing requests still appear in the history.
        recorded += request
        // First registered match wins, and a null method matches any method. With no match the
        // reply is 404 with an empty body.
        val route = routes.firstOrNull { (it.method == null || it.method == request.method) && it.matches(request.url, request.body) }
            ?: return HttpResponse(404, "")
        return route.respond(request)
    }

    class Route(
        internal val method: HttpMethod?,
        internal val matches: (url: String, body: String?) -> Boolean,
        internal val respond: (HttpRequest) -> HttpResponse,
    )

    companion object {
        fun route(
            method: HttpMethod?,
            matches: (url: String, body: String?) -> Boolean,
            respond: (HttpRequest) -> HttpResponse,
        ): Route = Route(method, matches, respond)
    }
}
