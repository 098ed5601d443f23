package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.Network
import com.melrora.wallet.kit.chains.NetworkEndpoints
import com.melrora.wallet.kit.chains.RateLimit
import java.net.URI

/**
 * Throttling/health decorator over the [HttpClient] transport contract.
 * Paces requests per host and tracks endpoint health so failing hosts can be skipped
 * for a cooldown.
 */
public class ManagedHttpClient(
    private val base: HttpClient,
    rateLimits: Map<String, RateLimit> = emptyMap(),
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    skipMillis: Long = EndpointHealth.SKIP_MILLIS,
) : HttpClient {
    /** Endpoint health tracking with a cooldown (see [EndpointHealth]). */
    public val health: EndpointHealth = EndpointHealth(nowMillis = nowMillis, skipMillis = skipMillis)

    // Shares the clock with health, so pacing and cooldowns measure the same monotonic time.
    private val pacer = HostPacer(rateLimits, nowMillis)

    // Requests to the same host share one pacing slot, even when several networks use that host.
    override suspend fun execute(request: HttpRequest): HttpResponse =
        pacer.run(hostOf(request.url)) { base.execute(request) }

    /** Backoff after an HTTP 429 for [url]'s host, if its rate limit declares one. */
    public fun retryAfter429Millis(url: String): Long? = pacer.rule(hostOf(url))?.retryAfter429Millis

    public companion object {
        /**
         * Build the shared managed client for [networks]' endpoints over [base], with a
         * per-host rate limit for each distinct endpoint host (the longest declared interval
         * wins where several networks share a host). Idempotent — passing an already-managed
         * client returns it unchanged.
         */
        public fun forNetworks(
            base: HttpClient,
            networks: List<Network>,
            nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
        ): ManagedHttpClient {
            // An already-managed client is returned with its own limits and clock, so the given
            // networks and nowMillis are not applied to it.
            if (base is ManagedHttpClient) return base
            return ManagedHttpClient(base, rateLimits(networks), nowMillis)
        }

        /**
         * Per-host rate limits for [networks]: each [RateLimit] declared on a network applies
         * to the hosts from [RateLimit.hosts], or — when that is null — to every host parsed
         * out of the network's endpoint URLs. A host carried by several networks keeps the
         * longest declared interval.
         */
        public fun rateLimits(networks: List<Network>): Map<String, RateLimit> {
            val byHost = mutableMapOf<String, RateLimit>()
            for (network in networks) {
                val rule = network.rateLimit ?: continue
                // Declared hosts are used verbatim, while lookups go through hostOf, so only
                // lower-case declared hosts match.
                val hosts = rule.hosts ?: endpointUrls(network).map { hostOf(it) }
                for (host in hosts) {
                    val existing = byHost[host]
                    // Only a strictly longer interval replaces the stored rule, so on a tie the
                    // earlier network's rule and its retryAfter429Millis stay. With intervals of
                    // 200 and 500 for one host, 500 is kept.
                    byHost[host] = if (existing == null ||
                        rule.minIntervalMillis > existing.minIntervalMillis
                    ) {
                        rule
                    } else {
                        existing
                    }
                }
            }
            return byHost
        }

        private fun endpointUrls(network: Network): List<String> {
            val structured = when (val endpoints = network.endpoints) {
                is NetworkEndpoints.Esplora ->
                    endpoints.apiUrls + endpoints.feeEstimatesUrl
                is NetworkEndpoints.Evm ->
                    endpoints.rpcUrls + listOfNotNull(endpoints.blockscoutUrl)
                is NetworkEndpoints.Tron -> endpoints.apiUrls + endpoints.indexerUrls + endpoints.balanceUrls
                is NetworkEndpoints.Utxo ->
                    endpoints.apis.map { it.baseUrl } + listOfNotNull(endpoints.feeRateSource) +
                        endpoints.historyUrls
                is NetworkEndpoints.Xrpl -> endpoints.rpcUrls
                is NetworkEndpoints.Solana -> endpoints.rpcUrls
                is NetworkEndpoints.Ton -> endpoints.apis.map { it.baseUrl }
            }
            // The token detection host is included so its requests are paced under the network's
            // rule as well.
            return structured + listOfNotNull(network.tokenDetectionUrl)
        }

        /** Lower-cased host of [url]; falls back to [url] itself when it has no parsable host. */
        internal fun hostOf(url: String): String =
            runCatching { URI(url).host?.lowercase() }.getOrNull() ?: url
    }
}
