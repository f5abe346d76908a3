/*
 * Stand-in for the relay server (OKXConnectNetworkConfig.WS_URLS), which cannot be had here: a
 * small WebSocket server on a loopback port. It checks each login JWT's signature, keeps the
 * subscriptions of each connection, stores every published message for its TTL, pushes it to
 * the topic's other subscribers, hands stored messages to a subscriber that fetches, and pushes
 * a disconnect for a topic when a client asks it to end that topic.
 */
package com.welraren.connectsdk.stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayStandIn : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {

    private class Client {
        @Volatile
        var id: String? = null
        val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private class Stored(val data: JsonObject, val publisher: String, val expiresAt: Long)

    private val clients = ConcurrentHashMap<WebSocket, Client>()
    private val stored = ConcurrentHashMap<String, MutableList<Stored>>()
    private val ready = CountDownLatch(1)

    /** The URL that the SDK's relay URL setting takes. */
    val url: String get() = "ws://127.0.0.1:$port/ws"

    fun startAndWait(): RelayStandIn {
        isReuseAddr = true
        start()
        ready.await()
        return this
    }

    /** The texts published on [topic] that are still stored, oldest first. */
    fun messagesOn(topic: String): List<String> =
        stored[topic].orEmpty().map { it.data.getValue("message").jsonPrimitive.content }

    /** The number of open connections. */
    val connectionCount: Int get() = clients.size

    /** Cuts every connection but those of [keep] without a close handshake, as a network failure does. */
    fun dropConnections(keep: String) {
        clients.filterValues { it.id != keep }.keys.forEach { it.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped") }
    }

    override fun onStart() = ready.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        clients[conn] = Client()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        clients.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) = Unit

    override fun onMessage(conn: WebSocket, text: String) {
        val client = clients[conn] ?: return
        val request = Json.parseToJsonElement(text).jsonObject
        val id = request.getValue("id")
        val params = request["params"]?.jsonObject ?: JsonObject(emptyMap())
        val method = request.getValue("method").jsonPrimitive.content
        val topic = params["topic"]?.jsonPrimitive?.content
        val reply: JsonElement = when {
            method == "login" && client.id != null -> return conn.send(error(id, REPEATED_LOGIN, "Already logged in"))
            method == "login" -> login(client, params) ?: return conn.send(error(id, -32002, "Bad token"))
            client.id == null -> return conn.send(error(id, -32003, "Not logged in"))
            topic == null -> return conn.send(error(id, -32602, "No topic"))
            method == "subscribe" -> JsonPrimitive(true).also { client.topics += topic }
            method == "unsubscribe" -> JsonPrimitive(true).also { client.topics -= topic }
            method == "publish" -> publish(client, topic, params)
            method == "fetch" -> return conn.send(fetch(id, client, topic))
            method == "disconnect" -> endTopic(client, topic)
            else -> return conn.send(error(id, -32601, "Method not found"))
        }
        conn.send(buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", reply) }.toString())
    }

    private fun login(client: Client, params: JsonObject): JsonElement? {
        client.id = params["token"]?.jsonPrimitive?.content?.let(StandInJwt::verifiedIssuer) ?: return null
        return JsonPrimitive(true)
    }

    private fun publish(client: Client, topic: String, params: JsonObject): JsonElement {
        val now = System.currentTimeMillis()
        val data = buildJsonObject {
            put("messageId", UUID.randomUUID().toString())
            put("topic", topic)
            put("message", params.getValue("message").jsonPrimitive.content)
            put("publishedAt", now)
        }
        val ttl = params["ttl"]?.jsonPrimitive?.long ?: 0
        stored.getOrPut(topic) { CopyOnWriteArrayList() } += Stored(data, client.id!!, now + ttl)
        push(client, topic, buildJsonObject { put("method", "push"); put("params", data) })
        return JsonPrimitive(true)
    }

    private fun fetch(id: JsonElement, client: Client, topic: String): String {
        val now = System.currentTimeMillis()
        val messages = stored[topic].orEmpty().filter { it.expiresAt > now && it.publisher != client.id }
        return buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("result", buildJsonArray { messages.forEach { add(it.data) } })
            put("hasMore", false)
        }.toString()
    }

    private fun endTopic(client: Client, topic: String): JsonElement {
        stored.remove(topic)
        val params = buildJsonObject { put("topic", topic); put("publishedAt", System.currentTimeMillis()) }
        push(client, topic, buildJsonObject { put("method", "disconnect"); put("params", params) })
        return JsonPrimitive(true)
    }

    /** Sends [message] to every other client subscribed to [topic]. */
    private fun push(sender: Client, topic: String, message: JsonObject) {
        clients.forEach { (conn, client) ->
            if (client.id != sender.id && topic in client.topics && conn.isOpen) conn.send(message.toString())
        }
    }

    private fun error(id: JsonElement, code: Int, message: String): String = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        put("error", buildJsonObject { put("code", code); put("message", message) })
    }.toString()

    private companion object {
        /** The relay's answer to a second login on one connection (ERR_CODE_REPEATED_LOGIN). */
        const val REPEATED_LOGIN = -32001
    }
}
