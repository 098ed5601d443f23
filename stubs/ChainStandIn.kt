// Stands in for the chain and price servers that kit/net calls (Esplora, Blockbook, BlockCypher, EVM JSON-RPC,
// Blockscout v2, Solana RPC, toncenter v3 / TonAPI v2, TronGrid / the TRON node API, rippled, CoinGecko, DefiLlama,
// Coinbase and the FX endpoint): one HTTPS server on 127.0.0.1 that answers from small in-memory ledgers (UtxoChain,
// EvmChain, SolanaChain, TonChain, TronChain, XrplChain, PriceBoard) a test seeds. The clients refuse http, so the
// server's own certificate is put in a test trust store (javax.net.ssl.trustStore) before any client is built.
// URLs: https://127.0.0.1:PORT/<network id>/<kind>/<n>/… for the chains (src/test/resources networks.json),
// https://127.0.0.1:PORT/<coingecko|defillama|coinbase|fx>/… for prices (prices.json and the service's parameters).
package com.melrora.wallet.stubs

import com.melrora.wallet.kit.chains.ChainFamily
import com.melrora.wallet.kit.chains.Networks
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.bouncycastle.crypto.digests.KeccakDigest

object ChainStandIn {
    const val PORT = 47231
    const val BASE = "https://127.0.0.1:$PORT"

    private var server: MockWebServer? = null
    private val utxo = ConcurrentHashMap<String, UtxoChain>()
    private val evm = ConcurrentHashMap<String, EvmChain>()
    private val solana = ConcurrentHashMap<String, SolanaChain>()
    private val ton = ConcurrentHashMap<String, TonChain>()
    private val tron = ConcurrentHashMap<String, TronChain>()
    private val xrp = ConcurrentHashMap<String, XrplChain>()
    private val faults = ConcurrentHashMap<String, Int>()
    @Volatile var prices = PriceBoard()
        private set

    /** Starts the server once per JVM and gives every test fresh, empty ledgers and no faults. */
    @Synchronized
    fun start(): ChainStandIn {
        if (server == null) {
            val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", held.certificate) }
            val file = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            server = MockWebServer().apply {
                useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
                dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
                }
                start(InetAddress.getByName("127.0.0.1"), PORT)
            }
        }
        utxo.clear(); evm.clear(); solana.clear(); ton.clear(); tron.clear(); xrp.clear(); faults.clear(); prices = PriceBoard()
        return this
    }

    fun utxo(networkId: String): UtxoChain = utxo.getOrPut(networkId) { UtxoChain(Networks.byId(networkId)!!) }
    fun evm(networkId: String): EvmChain = evm.getOrPut(networkId) { EvmChain(Networks.byId(networkId)!!) }
    fun solana(networkId: String): SolanaChain = solana.getOrPut(networkId) { SolanaChain(Networks.byId(networkId)!!) }
    fun ton(networkId: String): TonChain = ton.getOrPut(networkId) { TonChain(Networks.byId(networkId)!!) }
    fun tron(networkId: String): TronChain = tron.getOrPut(networkId) { TronChain(Networks.byId(networkId)!!) }
    fun xrp(networkId: String): XrplChain = xrp.getOrPut(networkId) { XrplChain(Networks.byId(networkId)!!) }

    /** Every request whose path starts with [pathPrefix] (e.g. "/ethereum/rpc/0") answers [code] from now on. */
    fun fail(pathPrefix: String, code: Int) { faults[pathPrefix] = code }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.pathSegments.filter { it.isNotEmpty() }
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val body = request.body?.utf8().orEmpty()
        // A registered fault answers every method on a matching path with its code and a "{}"
        // body, ahead of any routing; no real server has such injected faults.
        val reply = faults.entries.firstOrNull { url.encodedPath.startsWith(it.key) }?.let { Reply(it.value, "{}") }
            ?: try {
                route(request.method, path, query, body)
            } catch (e: Rejected) {
                Reply(e.code, e.body)
            }
        return MockResponse.Builder().code(reply.code).setHeader("Content-Type", reply.type).body(reply.body).build()
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: String): Reply {
        val rest = path.drop(3)
        return when (path.getOrNull(0)) {
            "coingecko" -> prices.coinGecko(path.drop(1), query)
            "defillama" -> prices.defiLlama(path.drop(1), query)
            "coinbase" -> prices.coinbase(path.drop(1))
            "fx" -> prices.fx()
            else -> {
                // An unknown network id, or an unknown kind after it, answers 404 with "{}" rather
                // than each service's own error format.
                val network = path.getOrNull(0)?.let { Networks.byId(it) } ?: throw Rejected(404, "{}")
                when (path.getOrNull(1)) {
                    "esplora" -> utxo(network.id).esplora(method, rest, body)
                    "blockbook" -> utxo(network.id).blockbook(method, rest, query, body)
                    "blockcypher" -> utxo(network.id).blockCypher(method, rest, query, body)
                    "rpc" -> when (network.family) {
                        ChainFamily.EVM -> evm(network.id).rpc(body)
                        ChainFamily.SOLANA -> solana(network.id).rpc(body)
                        else -> throw Rejected(404, "{}")
                    }
                    "blockscout" -> evm(network.id).blockscout(rest, query)
                    "toncenter-v3", "tonapi-v2" -> ton(network.id).api(path[1], method, rest, query, body)
                    "meta" -> ton(network.id).metadata(path.getOrNull(2).orEmpty())
                    "trongrid", "tron-wallet" -> tron(network.id).api(method, rest, query, body)
                    "rippled" -> xrp(network.id).rpc(path[2].toInt(), body)
                    else -> throw Rejected(404, "{}")
                }
            }
        }
    }
}

/** One HTTP answer. */
class Reply(val code: Int, val body: String, val type: String = "application/json") {
    companion object {
        fun json(element: JsonElement) = Reply(200, element.toString())
        fun text(text: String) = Reply(200, text, "text/plain")
    }
}

/** An answer other than 200, thrown from deep inside a handler. */
class Rejected(val code: Int, val body: String) : RuntimeException(body)

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> error("no JSON for ${value::class}")
}

fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

fun keccak(data: ByteArray): ByteArray =
    KeccakDigest(256).run { update(data, 0, data.size); ByteArray(32).also { doFinal(it, 0) } }

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun unhex(text: String): ByteArray = text.removePrefix("0x").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
