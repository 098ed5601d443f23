package com.melrora.wallet.kit.net

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The production [HttpClient]: one HTTPS request per [execute] over OkHttp. Every status comes back as an
 * [HttpResponse]; transport failures become [NetworkException]s. Pacing, health and failover are layered on
 * top by [ManagedHttpClient].
 */
class OkHttpHttpClient(private val userAgent: String) : HttpClient {
    // Redirects are not followed, so a 3xx reaches the caller as an unsuccessful response.
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    override suspend fun execute(request: HttpRequest): HttpResponse {
        val url = request.url.toHttpUrlOrNull()?.takeIf { it.isHttps } ?: throw NetworkException.InsecureUrl()
        val body = request.body?.toRequestBody(request.contentType?.toMediaTypeOrNull())
        val builder = Request.Builder().url(url).header("User-Agent", userAgent)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        builder.method(request.method.name, if (request.method == HttpMethod.POST) body ?: ByteArray(0).toRequestBody() else null)
        val call = client.newCall(builder.build())
        // The call runs on OkHttp's own threads, so the caller's dispatcher is never blocked.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        response.use {
                            HttpResponse(it.code, it.body.string(), it.header("Retry-After")?.trim()?.toLongOrNull())
                        }
                    } catch (e: IOException) {
                        continuation.resumeWithException(mapFailure(e))
                        return
                    }
                    continuation.resume(result)
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(mapFailure(e))
                }
            })
        }
    }

    private fun mapFailure(e: IOException): NetworkException = when (e) {
        is UnknownHostException, is ConnectException, is NoRouteToHostException -> NetworkException.Offline(e)
        is SocketTimeoutException -> NetworkException.Timeout(e)
        else -> NetworkException.Transport(e)
    }

    companion object {
        fun userAgent(appVersion: String, platformInfo: String): String = "MelroraWallet/$appVersion ($platformInfo)"
    }
}
