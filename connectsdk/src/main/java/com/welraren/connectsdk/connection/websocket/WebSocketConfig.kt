/*
 * Holds the WebSocket settings: candidate URLs tried in list order, request headers, ping
 * interval, timeouts and reconnect delay, all in milliseconds.
 */
package com.welraren.connectsdk.connection.websocket

data class WebSocketConfig(
    val urls: List<String>,
    val headers: Map<String, String> = emptyMap(),
    val pingInterval: Long = 30_000L,
    val connectTimeout: Long = 10_000L,
    val readTimeout: Long = 10_000L,
    val writeTimeout: Long = 10_000L,
    val reconnectDelayMillis: Long = 500L
)
