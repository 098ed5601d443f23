package com.melrora.wallet.kit.net

import java.io.IOException

/**
 * Errors callers can act on. Messages carry no raw HTTP or JSON-RPC error payloads.
 */
sealed class NetworkException(message: String, cause: Throwable? = null) : IOException(message, cause) {
    /** No connection to the host. */
    class Offline(cause: Throwable? = null) : NetworkException("offline", cause)

    /** The server did not answer in time. */
    class Timeout(cause: Throwable? = null) : NetworkException("timeout", cause)

    /** Anything else at the transport layer. */
    class Transport(cause: Throwable? = null) : NetworkException("transport failure", cause)

    /** The response body did not have the expected shape. */
    class InvalidResponse(detail: String, cause: Throwable? = null) : NetworkException("invalid response: $detail", cause)

    /** The endpoint serves a different chain than this client. */
    class WrongChain : NetworkException("wrong chain")

    /** A URL validator rejected the endpoint (only `https` is allowed). */
    class InsecureUrl : NetworkException("only https URLs are allowed")

    /** The server answered with a non-success status. */
    class Http(val code: Int, val retryAfterSeconds: Long? = null) : NetworkException("http $code")

    /** The node answered a method call with a JSON-RPC error. */
    class Rpc(val code: Long, serverMessage: String?) : NetworkException("rpc error $code") {
        /** Server-provided message with hex runs redacted. */
        val serverMessage: String? = serverMessage?.let(::redactHex)
    }

    /** Transient errors that may succeed on a later attempt or another endpoint. */
    val isRetryable: Boolean
        get() = when (this) {
            is Offline, is Timeout, is Transport, is InvalidResponse, is WrongChain -> true
            is InsecureUrl -> false
            is Http -> code == 408 || code == 425 || code == 429 || code >= 500
            is Rpc -> isOverloaded()
        }
}
