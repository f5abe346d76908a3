/*
 * Stand-in for the wallet app, a host program that cannot be had here. It does the wallet side
 * of the protocol for real and talks to the SDK only through the relay stand-in: it learns the
 * topic from the deep link that the SDK opened, fetches the dApp's connect request, answers with
 * its own X25519 key and the same box encryption, and answers each encrypted request with a
 * result computed from it, or with a user-rejected error when told to refuse. It grants the
 * methods that a namespace asks for, or all that it knows when none are named. Split packages are
 * joined, and to a dApp of protocol version 2 or more a long answer goes in split packages.
 */
package com.welraren.connectsdk.stubs

import java.io.Closeable
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.libsodium.jni.NaCl
import org.libsodium.jni.crypto.Box
import org.libsodium.jni.keys.KeyPair
import org.libsodium.jni.keys.PublicKey

class WalletStandIn(relayUrl: String, private val maxProtocolVersion: Int = 2) : Closeable {

    /** When set, the wallet refuses the connect request and every request. */
    @Volatile
    var refuse = false

    /** Every request that the wallet received, decrypted, in order. */
    val requests: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Set when the dApp's disconnect event arrives. */
    @Volatile
    var dappDisconnected = false
        private set

    private val signingKey = Ed25519PrivateKeyParameters(SecureRandom())
    /**
     * An Ethereum address is the last 20 bytes of the Keccak-256 hash of a secp256k1 public key,
     * but this one hashes the Ed25519 public key instead, so it has the right form while no
     * secp256k1 key can sign for it.
     */
    val evmAddress = "0x" + hex(keccak(signingKey.generatePublicKey().encoded)).takeLast(40)
    val solanaAddress = base58(signingKey.generatePublicKey().encoded)

    private val boxKeys = NaCl.sodium().let { KeyPair() }
    private val http = OkHttpClient()
    private val worker = Executors.newSingleThreadExecutor()
    private val calls = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
    private val nextId = AtomicLong()
    private val packages = ConcurrentHashMap<String, MutableMap<Int, String>>()
    private val opened = CompletableFuture<Unit>()
    private val socket: WebSocket = http.newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            val id = message["id"]?.jsonPrimitive?.content
            if (id != null) calls.remove(id)?.complete(message) else worker.execute { onPush(message) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            opened.completeExceptionally(t)
        }
    })

    /** The identity under which the wallet is logged in to the relay. */
    val relayId = StandInJwt.issuer(signingKey)

    /** The session's topic, once a deep link has been opened. */
    @Volatile
    var topic: String? = null
        private set

    /** Whether the dApp takes messages in split packages (protocol version 2 or more). */
    @Volatile
    private var dappSplits = false

    @Volatile
    private var dappKey: String? = null

    init {
        opened.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        call("login", buildJsonObject { put("token", StandInJwt.sign(signingKey)) })
    }

    /** Opens the deep link: fetches the connect request of its topic and answers it. */
    fun connect(deepLink: String) {
        val link = deepLink.substringAfter("topic=")
        val topic = link.dropLast(SUFFIX_LENGTH)
        call("subscribe", buildJsonObject { put("topic", topic) })
        val request = call("fetch", buildJsonObject { put("topic", topic) }).getValue("result").jsonArray
            .map { Json.parseToJsonElement(it.jsonObject.getValue("message").jsonPrimitive.content).jsonObject }
            .first { "requests" in it }
        val clientId = request.getValue("clientId").jsonPrimitive.content
        check(md5(clientId).takeLast(SUFFIX_LENGTH) == link.takeLast(SUFFIX_LENGTH)) { "Deep link and request differ" }
        this.topic = topic
        dappKey = clientId
        dappSplits = (request["protocolVersion"]?.jsonPrimitive?.int ?: 0) >= SPLIT_PROTOCOL_VERSION
        send(
            if (refuse) {
                buildJsonObject { put("method", "connect_error"); put("payload", rejection()) }
            } else {
                val accountsRequest = request.getValue("requests").jsonArray.first().jsonObject
                buildJsonObject {
                    put("method", "connect")
                    put("payload", buildJsonObject {
                        put("wallet", walletInfo())
                        put("responses", buildJsonArray { add(accounts(accountsRequest)) })
                    })
                }
            }
        )
    }

    /** Ends the session from the wallet's side with a disconnect event. */
    fun sendDisconnect() = send(buildJsonObject {
        put("requestId", System.currentTimeMillis().toString())
        put("method", "disconnect")
    })

    /** Asks the relay to end the topic, which pushes a disconnect to the dApp. */
    fun endTopic() {
        call("disconnect", buildJsonObject { put("topic", topic) })
    }

    override fun close() {
        socket.close(1000, null)
        worker.shutdown()
    }

    private fun walletInfo() = buildJsonObject {
        put("walletName", WALLET_NAME)
        put("appName", "stand-in-wallet")
        put("appVersion", "1.0.0")
        put("platform", "android")
        put("maxProtocolVersion", maxProtocolVersion)
    }

    private fun accounts(request: JsonObject): JsonObject {
        val namespaces = listOf("requiredNamespaces", "optionalNamespaces")
            .flatMap { (request[it] as? JsonArray).orEmpty() }
            .map { it.jsonObject }
            .groupBy { it.getValue("namespace").jsonPrimitive.content }
        return buildJsonObject {
            put("name", "requestAccounts")
            put("walletName", WALLET_NAME)
            put("accounts", buildJsonArray {
                namespaces.forEach { (namespace, entries) ->
                    val address = if (namespace == "solana") solanaAddress else evmAddress
                    val chains = entries.flatMap { it.getValue("chains").jsonArray }.map { it.jsonPrimitive.content }.distinct()
                    val asked = entries.flatMap { (it["methods"] as? JsonArray).orEmpty() }.map { it.jsonPrimitive.content }
                    val methods = METHODS[namespace].orEmpty().filter { asked.isEmpty() || it in asked }
                    add(buildJsonObject {
                        put("namespace", namespace)
                        put("addresses", JsonArray(chains.map { JsonPrimitive("$it:$address") }))
                        put("methods", JsonArray(methods.map(::JsonPrimitive)))
                    })
                }
            })
            put("connectRequestMethods", buildJsonArray {
                (request["connectRequestMethods"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { item ->
                    val method = item.getValue("method").jsonPrimitive.content
                    add(buildJsonObject {
                        put("method", method)
                        put("chainId", item.getValue("chainId"))
                        put("result", answer(method, item["params"]?.jsonObject ?: JsonObject(emptyMap())))
                    })
                }
            })
        }
    }

    private fun onPush(message: JsonObject) {
        if (message["method"]?.jsonPrimitive?.content != "push") return
        val data = message.getValue("params").jsonObject
        if (data.getValue("topic").jsonPrimitive.content != topic) return
        val text = join(data.getValue("message").jsonPrimitive.content) ?: return
        val envelope = Json.parseToJsonElement(text).jsonObject
        val request = Json.parseToJsonElement(decrypt(envelope.getValue("message").jsonPrimitive.content)).jsonObject
        val method = request.getValue("method").jsonPrimitive.content
        if (method == "disconnect") {
            dappDisconnected = true
            return
        }
        requests += request
        val result = if (refuse) null else answer(method, request["params"]?.jsonObject ?: JsonObject(emptyMap()))
        send(buildJsonObject {
            put("requestId", request.getValue("requestId"))
            put("method", method)
            if (result != null) put("result", result) else put("error", rejection())
        })
    }

    /** The whole message once every package of its group is in, or the message if unsplit. */
    private fun join(message: String): String? {
        if (!message.contains("\"packageGroupId\"")) return message
        val item = Json.parseToJsonElement(message).jsonObject
        val group = packages.getOrPut(item.getValue("packageGroupId").jsonPrimitive.content) { ConcurrentHashMap() }
        group[item.getValue("index").jsonPrimitive.int] = item.getValue("content").jsonPrimitive.content
        if (group.size < item.getValue("totalCount").jsonPrimitive.int) return null
        return group.toSortedMap().values.joinToString("")
    }

    private fun answer(method: String, params: JsonObject): String? {
        fun param(name: String) = params[name]?.jsonPrimitive?.content.orEmpty()
        // Ethereum wallets sign personal_sign (with the EIP-191 prefix) and eth_signTypedData_v4
        // (over the EIP-712 hash) with secp256k1 and return 65 bytes; these branches return a
        // 64-byte Ed25519 signature over the raw text instead. eth_sendTransaction broadcasts
        // nothing and returns the Keccak-256 of the params JSON as the hash. The Solana methods
        // sign the UTF-8 bytes of the data string, not a decoded transaction, and signAndSend
        // sends nothing.
        return when (method) {
            "personal_sign" -> "0x" + hex(sign(param("message")))
            "eth_signTypedData_v4" -> "0x" + hex(sign(param("typedDataJson")))
            "eth_sendTransaction" -> "0x" + hex(keccak(params.toString().toByteArray()))
            "wallet_addEthereumChain" -> "eip155:${param("chainId").removePrefix("0x").toLong(16)}:$evmAddress"
            "wallet_switchEthereumChain" -> param("chainId")
            "wallet_watchAsset" -> "true"
            "solana_signMessage" -> base58(sign(param("message")))
            "solana_signTransaction", "solana_signAndSendTransaction" -> base58(sign(param("data")))
            "solana_signAllTransactions" -> JsonArray(params.getValue("transactions").jsonArray.map {
                JsonPrimitive(base58(sign(it.jsonObject["data"]?.jsonPrimitive?.content.orEmpty())))
            }).toString()
            else -> null
        }
    }

    private fun rejection() = buildJsonObject {
        put("code", USER_REJECTED)
        put("message", "User rejected the request")
    }

    private fun send(payload: JsonObject) {
        val envelope = buildJsonObject {
            put("clientId", boxKeys.publicKey.toString())
            put("message", encrypt(payload.toString()))
        }
        val text = envelope.toString()
        if (!dappSplits || text.length <= MAX_MESSAGE_LENGTH) return publish(text)
        val group = System.nanoTime().toString()
        val parts = text.chunked(MAX_MESSAGE_LENGTH / 2)
        parts.forEachIndexed { index, part ->
            publish(buildJsonObject {
                put("packageGroupId", group)
                put("index", index)
                put("totalCount", parts.size)
                put("content", part)
            }.toString())
        }
    }

    private fun publish(text: String) {
        call("publish", buildJsonObject {
            put("topic", topic)
            put("message", text)
            put("ttl", MESSAGE_TTL_MS)
        })
    }

    private fun call(method: String, params: JsonObject): JsonObject {
        val id = "wallet-${nextId.incrementAndGet()}"
        val answer = CompletableFuture<JsonObject>().also { calls[id] = it }
        socket.send(buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params) }.toString())
        return answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS).also { check("error" !in it) { "Relay refused $method: $it" } }
    }

    /** The box encryption of the SDK: Base64 of the hex of nonce and box output. */
    private fun encrypt(text: String): String {
        val nonce = ByteArray(NONCE_LENGTH).also { SecureRandom().nextBytes(it) }
        val sealed = box().encrypt(nonce, text.toByteArray())
        return Base64.getEncoder().encodeToString(hex(nonce + sealed).toByteArray())
    }

    private fun decrypt(text: String): String {
        val hexText = String(Base64.getDecoder().decode(text))
        val bytes = ByteArray(hexText.length / 2) { hexText.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        return String(box().decrypt(bytes.copyOfRange(0, NONCE_LENGTH), bytes.copyOfRange(NONCE_LENGTH, bytes.size)))
    }

    private fun box() = Box(PublicKey(dappKey), boxKeys.privateKey)

    private fun sign(message: String): ByteArray = Ed25519Signer().run {
        init(true, signingKey)
        val bytes = message.toByteArray()
        update(bytes, 0, bytes.size)
        generateSignature()
    }

    private companion object {
        const val WALLET_NAME = "Stand-in Wallet"
        const val SUFFIX_LENGTH = 6
        const val NONCE_LENGTH = 24
        const val USER_REJECTED = 300
        const val TIMEOUT_SECONDS = 10L
        const val MESSAGE_TTL_MS = 5 * 60 * 1000L
        const val MAX_MESSAGE_LENGTH = 63000
        const val SPLIT_PROTOCOL_VERSION = 2
        const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        val METHODS = mapOf(
            "eip155" to listOf(
                "personal_sign", "eth_signTypedData_v4", "eth_sendTransaction",
                "wallet_addEthereumChain", "wallet_switchEthereumChain", "wallet_watchAsset",
            ),
            "solana" to listOf(
                "solana_signMessage", "solana_signTransaction",
                "solana_signAllTransactions", "solana_signAndSendTransaction",
            ),
        )

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun md5(text: String) = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

        fun keccak(bytes: ByteArray): ByteArray = KeccakDigest(256).run {
            update(bytes, 0, bytes.size)
            ByteArray(32).also { doFinal(it, 0) }
        }

        fun base58(bytes: ByteArray): String {
            var value = BigInteger(1, bytes)
            val out = StringBuilder()
            while (value > BigInteger.ZERO) {
                val (quotient, remainder) = value.divideAndRemainder(BigInteger.valueOf(58)).let { it[0] to it[1] }
                out.append(BASE58[remainder.toInt()])
                value = quotient
            }
            bytes.takeWhile { it == 0.toByte() }.forEach { _ -> out.append('1') }
            return out.reverse().toString()
        }
    }
}
