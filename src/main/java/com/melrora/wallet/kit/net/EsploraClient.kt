package com.melrora.wallet.kit.net

import com.melrora.wallet.kit.chains.NetworkEndpoints
import java.math.RoundingMode
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Client for one Esplora-compatible REST API.
 *
 * Reads go through [EndpointGroup], which picks among the configured API URLs.
 */
internal class EsploraClient(
    private val http: HttpClient,
    private val endpoints: NetworkEndpoints.Esplora,
) {
    private val api = EndpointGroup(endpoints.apiUrls, http)

    suspend fun address(address: String): EsploraAddress =
        api.read { http.getJson("$it/address/$address", EsploraAddress.serializer()) }

    suspend fun utxos(address: String): List<EsploraUtxo> =
        api.read { http.getJson("$it/address/$address/utxo", ListSerializer(EsploraUtxo.serializer())) }

    suspend fun transactions(address: String): List<EsploraTransaction> =
        transactionsPage(address, null).first

    /**
     * Paginated history. Returns the page together with the cursor for the next
     * page, which is present only when at least [CHAIN_PAGE_SIZE] confirmed
     * transactions came back.
     */
    suspend fun transactionsPage(
        address: String,
        lastSeenTxid: String?,
    ): Pair<List<EsploraTransaction>, String?> {
        // Reject a malformed cursor before it is put into the URL path. Any 64 hex digits in
        // either case pass.
        lastSeenTxid?.let { txid ->
            if (!TXID.matches(txid)) {
                throw NetworkException.InvalidResponse("last_seen_txid")
            }
        }
        val path =
            if (lastSeenTxid == null) "/address/$address/txs"
            else "/address/$address/txs/chain/$lastSeenTxid"
        val body =
            api.read { http.getJson("$it$path", ListSerializer(EsploraTransaction.serializer())) }
        // Paging follows the confirmed chain. An unconfirmed transaction carries
        // no block and is not addressable, so it cannot be a cursor.
        val confirmed = body.filter { it.status.confirmed }
        // A cursor is returned only for a full page of at least 25 confirmed transactions. A
        // shorter page ends the history. The returned page still includes unconfirmed entries.
        val cursor = if (confirmed.size >= CHAIN_PAGE_SIZE) confirmed.last().txid else null
        return body to cursor
    }

    suspend fun status(txid: String): EsploraStatus =
        api.read { http.getJson("$it/tx/$txid/status", EsploraStatus.serializer()) }

    suspend fun transaction(txid: String): EsploraTransaction =
        api.read { http.getJson("$it/tx/$txid", EsploraTransaction.serializer()) }

    suspend fun outspends(txid: String): List<EsploraOutspend> =
        api.read { http.getJson("$it/tx/$txid/outspends", ListSerializer(EsploraOutspend.serializer())) }

    suspend fun tipHeight(): Long =
        api.read {
            http.getText("$it/blocks/tip/height").trim().toLongOrNull()
                ?: throw NetworkException.InvalidResponse("tip height")
        }

    suspend fun recommendedFees(): BitcoinFeeRates {
        try {
            val estimate = http.getJson(endpoints.feeEstimatesUrl, MempoolFees.serializer())
            return BitcoinFeeRates(
                estimate.fastestFee.atLeastOne(),
                estimate.halfHourFee.atLeastOne(),
                estimate.hourFee.atLeastOne(),
            )
        } catch (e: NetworkException) {
            // Only a retryable NetworkException with a second API URL configured falls through to
            // the fallback. Anything else propagates.
            if (!e.isRetryable || endpoints.apiUrls.size < 2) throw e
        }

        // Fall back to the secondary API's raw estimates, keyed by confirmation target.
        val confirmUrl = "${endpoints.apiUrls[1]}/fee-estimates"
        val estimates = http.getJson(confirmUrl, JsonObject.serializer())
        return BitcoinFeeRates(
            estimates.feeRate("1", "2"),
            estimates.feeRate("3"),
            estimates.feeRate("6"),
        )
    }

    /** Returns the txid the node accepted, or a typed rejection. */
    suspend fun broadcast(rawTransactionHex: String): String {
        // The transaction is posted once to the primary URL only, with no rotation to other URLs.
        val response = http.execute(
            HttpRequest.postText("${api.primary}/tx", rawTransactionHex)
        )
        // Esplora returns 400 with the rejection reason as the body.
        if (response.code == 400) {
            // The rejection reason is capped at 300 characters.
            throw NetworkException.Rpc(400, response.body.take(300))
        }
        if (!response.isSuccessful) {
            throw NetworkException.Http(response.code)
        }
        val txid = response.body.trim()
        // Only lowercase hex is accepted here, unlike the cursor check.
        if (!txid.matches(Regex("[0-9a-f]{64}"))) {
            throw NetworkException.InvalidResponse("txid")
        }
        return txid
    }

    /**
     * Zero or negative rates become 1.
     */
    private fun Long.atLeastOne() = if (this < 1) 1L else this

    private fun JsonObject.feeRate(vararg blocks: String): Long {
        val rate = blocks.firstNotNullOfOrNull { block -> this[block]?.bigDecimalOrNull() }
            ?: throw NetworkException.InvalidResponse("fee estimates")
        // Round fractional rates up: 2.1 becomes 3, and 0 becomes 1.
        return rate.setScale(0, RoundingMode.CEILING).toLong().atLeastOne()
    }

    private companion object {
        const val CHAIN_PAGE_SIZE = 25
        val TXID = Regex("[0-9a-fA-F]{64}")
    }
}
