/*
 * Stand-in for a chain's JSON-RPC node, which cannot be reached here: an HTTP server on a
 * loopback port with a little state of its own. The block number advances on every read, and
 * balances are kept per address; any other method gets a JSON-RPC error.
 */
package com.welraren.connectsdk.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RpcNodeStandIn(private val chainId: Long = 1) : Closeable {

    /** Balance in wei per lowercase address. */
    val balances = ConcurrentHashMap<String, Long>()

    private val blockNumber = AtomicLong(BLOCK_START)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val body = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", request["id"] ?: JsonPrimitive(0))
                val result = answer(request.getValue("method").jsonPrimitive.content, request["params"])
                if (result != null) {
                    put("result", result)
                } else {
                    put("error", buildJsonObject { put("code", METHOD_NOT_FOUND); put("message", "Method not found") })
                }
            }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private fun answer(method: String, params: JsonElement?): JsonElement? = when (method) {
        "eth_blockNumber" -> hex(blockNumber.getAndIncrement())
        "eth_chainId" -> hex(chainId)
        "eth_getBalance" -> hex(balances[params!!.jsonArray[0].jsonPrimitive.content.lowercase()] ?: 0)
        else -> null
    }

    private fun hex(value: Long) = JsonPrimitive("0x" + value.toString(16))

    override fun close() = server.stop(0)

    private companion object {
        const val BLOCK_START = 0x100L
        const val METHOD_NOT_FOUND = -32601
    }
}
